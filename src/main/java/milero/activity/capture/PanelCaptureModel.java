/*
 * Base for a panel mode with the same size as its container. Tapping its view asks the mode holder
 * to switch to this panel, unless a CapturePanel2 or ModelSelectLayout panel is current. The
 * linked panelView is selected on show2 and deselected on hide.
 */
package milero.activity.capture;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import app.handler.ActivityHandler;
import milero.activity.CaptureActivity;

/**
 * 点击后切换到自身的面板模式基类
 */
public abstract class PanelCaptureModel extends BaseCaptureModel implements
		Handler.Callback {
	protected Handler handler;
	protected View panelView;

	public PanelCaptureModel(CaptureActivity activity, ViewGroup container,
			View panelView, int id) {
		// The fields match the container. An unmeasured container gives 0.
		super(activity, container, container.getWidth(), container.getHeight(),
				id);
		this.panelView = panelView;
		handler = new ActivityHandler(this);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clickable is cleared before the panel check, even when no switch follows.
				v.setClickable(false);
				PanelCaptureModel panel = captureConfig.getPanel();
				if (!(panel instanceof CapturePanel2))
					if (!(panel instanceof ModelSelectLayout))
						captureConfig.switchPanel(PanelCaptureModel.this);
			}
		});
		// The view starts GONE until show2 makes it visible.
		view.setVisibility(View.GONE);
	}

	@Override
	protected void applyVisibility(Animation animation) {
		super.applyVisibility(animation);
	}

	@Override
	public void hide() {
		if (this.panelView != null)
			this.panelView.setSelected(false);
		super.hide();
	}

	protected abstract void onPanelShown();

	@Override
	public void release() {
		// The click listener is detached before the view is dropped, since the anonymous listener
		// refers to this model.
		if (this.view != null)
			this.view.setOnClickListener(null);
		this.view = null;
		this.panelView = null;
		this.handler = null;
		super.release();
	}

	@Override
	public void show2() {
		// The base show2 runs first so the view is attached and visible before onPanelShown, and
		// the panel is selected after that.
		super.show2();
		onPanelShown();
		if (this.panelView != null)
			this.panelView.setSelected(true);
	}

	public boolean isDismissable() {
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	protected void setup() {
	}
}
