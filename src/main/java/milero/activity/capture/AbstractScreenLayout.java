/*
 * Base class for screen-level panels toggled by a switcher view. The panel view takes the attach
 * view's size, starts hidden, and a click on it asks LayoutControl to switch to this panel. show
 * restores subclass state and then selects the switcher, while dismiss deselects it first.
 * Messages reach handleMessage through a WeakHandler and are left unhandled by default.
 */
package milero.activity.capture;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.tools.WeakHandler;

import milero.activity.CaptureActivity;

public abstract class AbstractScreenLayout extends AbstractLayout implements Handler.Callback {
	protected Handler mHandler;
	protected View mSwitcher;
	protected boolean mIsDestroyed;
	
	public AbstractScreenLayout(CaptureActivity activity, ViewGroup attachView,View switcher,int layoutResId) {
		super(activity,attachView,attachView.getWidth(),attachView.getHeight(),layoutResId);
		this.mSwitcher=switcher;
		this.mHandler=new WeakHandler(this);
		this.childView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Made unclickable before the check, so it stays unclickable even when the switch
				// is skipped.
				v.setClickable(false);
				AbstractScreenLayout layout= layoutControl.getScreenLayout();
				// No switch happens while the effect list or the full model selection is on
				// screen.
				if(layout instanceof EffectListShowLayout||layout instanceof ModelFullSelectLayout){
					return;
				}
				layoutControl.switchOnScreenLayout(AbstractScreenLayout.this);
			}
		});
		this.childView.setVisibility(View.GONE);
	}
	
	@Override
	protected void init() {
	}
	
	@Override
	protected ViewGroup inflateView(CaptureActivity context, int aLayoutId) {
		return null;
	}

	protected abstract void restoreState();

	public boolean onBackKeyPressed() {
		return false;
	}

	@Override
	public void show() {
		super.show();
		this.restoreState();
		if(this.mSwitcher!=null){
			this.mSwitcher.setSelected(true);
		}
	}
	
	@Override
	public void dismiss() {
		if(this.mSwitcher!=null){
			this.mSwitcher.setSelected(false);
		}
		super.dismiss();
	}

	@Override
	public void destroy() {
		// Clears the click listener, which refers back to this layout, before the references are
		// dropped.
		if (this.childView != null) {
			this.childView.setOnClickListener(null);
		}
		this.childView = null;
		this.mSwitcher=null;
		this.mHandler=null;
		super.destroy();
	}
	
	@Override
	protected void onAnimationEnd(Animation animation) {
		super.onAnimationEnd(animation);
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	
}
