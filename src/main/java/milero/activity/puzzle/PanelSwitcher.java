/*
 * Chooses which control panel or toolbar is shown. selectPanel maps a portrait or landscape toggle
 * id to one of six panel content views or the toolbar, and tells the listener when a border, color
 * or texture panel is chosen. If there was an earlier selection, the new view is shown at once; a
 * message is then posted that, after twice animDuration, hides every panel and the toolbar and
 * shows the current view again. The handler and all view changes run on the thread that built this
 * object, which must have a Looper.
 */
package milero.activity.puzzle;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import milero.R;

public class PanelSwitcher 
{
	private View toolbar;
	private View bottomBar;
	
	private PanelButton panelOne;
	private PanelButton panelTwo;
	private PanelButton panelThree;
	private PanelButton panelFour;
	private PanelButton panelFive;
	private PanelButton panelSix;
	
	private PuzzleManager.PuzzleListener listener;
	
	/**
	 * Stored for callers only; nothing in this class reads it.
	 */
	private int mode = 0;
	/**
	 * In milliseconds; the delayed show is posted after twice this, which is 400 ms.
	 */
	private long animDuration = 200;

	private View previousView;
	private View currentView;
	private int currentId;
	
	private static final int ID_SHOW_BAR = 0;
	private static final int ID_HIDE_PANELS = 1;
	private static final int ID_SHOW_PANEL_VIEW = 2;
		
	/**
	 * Built without an explicit Looper, so it uses the constructing thread's looper, and messages
	 * run on that thread.
	 */
	private Handler handler = new Handler(
		new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message message)
			{
				switch(message.what)
				{
				case ID_SHOW_PANEL_VIEW:
					showPanelView();
					break;
				case ID_HIDE_PANELS:
					hidePanels();
					break;
				case ID_SHOW_BAR:
					showBar();
					break;
				}
				return true;
			}
		}
	);
	
	public PanelSwitcher(Activity activity)
	{
		activity.findViewById(
			R.id.panelContainer);
		bottomBar = activity.findViewById(
			R.id.bottomBar);
		
		toolbar = activity.findViewById(
			R.id.toolbar);
		
		panelOne = new PanelButton(activity,
			R.id.quickControls, R.id.quickToggle);
		panelTwo = new PanelButton(activity,
			R.id.layoutControls, R.id.layoutToggle);
		panelThree = new PanelButton(activity,
			R.id.borderControls, R.id.borderToggle);
		panelFour = new PanelButton(activity,
			R.id.colorControls, R.id.colorToggle);
		panelFive = new PanelButton(activity,
			R.id.textureControls, R.id.textureToggle);
		panelSix = new PanelButton(activity,
			R.id.filterControls, R.id.filterToggle);
	}
	
	private void hidePanels()
	{
		showPanelView();
	}
	
	/**
	 * panelOne is made INVISIBLE and keeps its layout space, while the others and the toolbar are
	 * GONE. currentView is made visible last, so a selected toolbar still ends up shown. Requires
	 * currentView to be non-null, which selectPanel ensures before posting.
	 */
	private void showPanelView()
	{
		panelOne.setVisibility(View.INVISIBLE);
		panelTwo.setVisibility(View.GONE);
		panelFour.setVisibility(View.GONE);
		panelFive.setVisibility(View.GONE);
		panelThree.setVisibility(View.GONE);
		panelSix.setVisibility(View.GONE);
		toolbar.setVisibility(View.GONE);
		
		currentView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Does nothing on the first selection, so that view appears only when the delayed message
	 * runs.
	 */
	private void hideOverlay()
	{
		if(previousView != null)
		{
			previousView.setVisibility(View.INVISIBLE);
			currentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void showBar()
	{
		bottomBar.setVisibility(View.VISIBLE);
		showPanelView();
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public void reset()
	{}
	
	/**
	 * An unmatched id leaves currentView unchanged and makes it previousView too, so that view is
	 * hidden, shown again and re-posted. Each call queues its own delayed message, and each
	 * message shows whatever view is current when it runs.
	 */
	public void selectPanel(int id)
	{
		currentId = id;
		if(currentView != null)
			previousView = currentView;
		switch(id)
		{
		case R.id.layoutToggle_p:
			currentView = toolbar;
			break;
		case R.id.layoutToggle_l:
			currentView = toolbar;
			break;

		case R.id.quickToggle_p:
			currentView = panelOne.getContentView();
			break;
		case R.id.quickToggle_l:
			currentView = panelOne.getContentView();
			break;

		case R.id.layoutPanelToggle_p:
			currentView = panelTwo.getContentView();
			break;

		case R.id.borderToggle_p:
			currentView = panelThree.getContentView();
			if(listener != null)
				listener.onSideSelected(
					panelThree.getPanelId());
			break;
		case R.id.borderToggle_l:
			currentView = panelThree.getContentView();
			if(listener != null)
				listener.onSideSelected(
					panelThree.getPanelId());
			break;
	
		case R.id.colorToggle_p:
			currentView = panelFour.getContentView();
			if(listener != null)
				listener.onColorSelected(
					panelFour.getPanelId());
			break;
		case R.id.colorToggle_l:
			currentView = panelFour.getContentView();
			if(listener != null)
				listener.onColorSelected(
					panelFour.getPanelId());
			break;
		
		case R.id.textureToggle_p:
			currentView = panelFive.getContentView();
			if(listener != null)
				listener.onInnerSelected(
					panelFive.getPanelId());
			break;
		case R.id.textureToggle_l:
			currentView = panelFive.getContentView();
			if(listener != null)
				listener.onInnerSelected(
					panelFive.getPanelId());
			break;
	
		case R.id.filterToggle_l:
			currentView = panelSix.getContentView();
			break;
		}
		
		if(currentView != null)
		{
			hideOverlay();
			
			Message message = new Message();
			message.what = ID_SHOW_PANEL_VIEW;
			message.arg1 = -1;
			// arg1 is not read by the handler.
			handler.sendMessageDelayed(message, 2 * animDuration);
		}
	}
	
	public void setListener(PuzzleManager.PuzzleListener listener)
	{
		this.listener = listener;
	}
	
	private void fadeAnimation(int animId)
	{
		// animId 0 fades in from 0 to 1; any other value fades out.
		float fromAlpha = 1, toAlpha = 0;
		if(animId == 0)
		{
			fromAlpha = 0;
			toAlpha = 1;
		}
		Animation anim = new AlphaAnimation(fromAlpha, toAlpha);
		anim.setDuration(animDuration);
		anim.setAnimationListener(new PuzzleManager.EmptyAnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation anim)
			{
				
			}
		});
	}
	
	private void onSwitchDone(boolean showBar)
	{
		
	}
	
	public void animateSlide(int animId)
	{
		fadeAnimation(animId);
		PuzzleManager.EmptyAnimationListener listener =
			new PuzzleManager.EmptyAnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation anim)
			{
				onSwitchDone(true);
			}
			
			@Override
			public void onAnimationStart(Animation anim)
			{
				
			}
		};
		// Offsets are fractions of the view's own width: animId 0 slides in from one width to the
		// left, and any other value slides out to the left, with onSwitchDone(false) called first.
		float fromDelta = -1, toDelta = 0;
		if(animId != 0)
		{
			onSwitchDone(false);
			fromDelta = 0;
			toDelta = -1;
		}
		Animation slideLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, fromDelta,
				Animation.RELATIVE_TO_SELF, toDelta,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		slideLeft.setDuration(animDuration);
		slideLeft.setAnimationListener(listener);
	}
	
	/**
	 * Repeats the last selection, so the listener is notified again and another delayed show is
	 * posted; animId is not used.
	 */
	public void reselect(int animId)
	{
		selectPanel(currentId);
	}
}
