/*
 * Runs a collapsible picker for the capture screen's grid overlay, with three options. Tapping the
 * collapsed button grows layout_grid in steps driven by handler messages, then shows the option
 * row. Tapping an option, or anything else that reaches onClick, shrinks it back. The choice in
 * flashMode is applied, stored under the "grid" preference and passed to the capture model only
 * when the collapse finishes. zoom_state blocks a new expand or collapse while one is running.
 */
package milero.activity.capture;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alletro.RotateImageView;
import com.tools.WeakHandler;
import com.ui.ViewHelper;
import com.utils.SharedPrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;

public final class GridControl extends AbstractControl implements View.OnClickListener, Handler.Callback
{
	private RotateImageView[] grid_butn = new RotateImageView[3];
	private View[] grid_layout = new View[3];
	/**
	 * Index-aligned with grid_butn and grid_src: option i reports model value grid_name[i] and
	 * shows drawable grid_src[i] on the collapsed button.
	 */
	private int[] grid_name = new int[3];
	private int[] grid_src = new int[3];
	private ImageView butn_grid;
	private ViewGroup layout_grid, grid_select;
	/**
	 * zoom_state is 0 when idle, 1 while expanding and -1 while collapsing. height is the current
	 * animated height of layout_grid and zoom_height is the height being animated toward.
	 */
	private int zoom_state, zoom_height, zoom_step, flash_width, flash_height;
	private int flashMode, height;
	private EffectCaptureModel captureModel;
	private CaptureActivity captureActivity;
	private Handler handler;

	/**
	 * flash_width and flash_height come from the intrinsic size of butn_grid's background, so that
	 * view must have a background drawable when this runs.
	 */
	protected GridControl(EffectCaptureModel captureModel, CaptureActivity captureActivity, ViewGroup parent)
	{
		this.captureModel = captureModel;
		this.captureActivity = captureActivity;
		layout_grid = (ViewGroup) parent.findViewById(R.id.layout_grid);
		grid_select = (ViewGroup) parent.findViewById(R.id.grid_select);
		butn_grid = (ImageView) parent.findViewById(R.id.butn_grid);
		grid_butn[0] = (RotateImageView) parent.findViewById(R.id.grid_default);
		grid_butn[1] = (RotateImageView) parent.findViewById(R.id.grid_gold);
		grid_butn[2] = (RotateImageView) parent.findViewById(R.id.grid_now);
		grid_layout[0] = parent.findViewById(R.id.layout_grid_default);
		grid_layout[1] = parent.findViewById(R.id.layout_grid_gold);
		grid_layout[2] = parent.findViewById(R.id.layout_grid_now);
		grid_name[0] = 0;
		grid_name[1] = 1;
		grid_name[2] = 2;
		grid_src[0] = R.drawable.top_grid_default_bg;
		grid_src[1] = R.drawable.top_grid_gold_bg;
		grid_src[2] = R.drawable.top_grid_now_bg;
		grid_butn[0].setOnClickListener(this);
		grid_butn[1].setOnClickListener(this);
		grid_butn[2].setOnClickListener(this);
		butn_grid.setOnClickListener(this);
		handler = new WeakHandler(this);
		flash_width = butn_grid.getBackground().getIntrinsicWidth();
		flash_height = butn_grid.getBackground().getIntrinsicHeight();
	}

	/**
	 * Shows the collapsed button for the given model and sizes layout_grid to exactly one button,
	 * without saving anything.
	 */
	protected void initModel(int model)
	{
		this.flashMode = model;
		showView(model);
		ViewHelper.setViewSize(layout_grid, flash_width, flash_height);
		this.layout_grid.setVisibility(View.VISIBLE);
	}

	/**
	 * Only acts when idle. The target is one button height per option; with flash_height 60 that
	 * gives zoom_height 180, height starting at 60 and zoom_step 30.
	 */
	private void showSelect()
	{
		if (zoom_state == 0)
		{
			zoom_height = 0;
			height = flash_height;
			zoom_step = (int) (flash_height / 2);
			for (int i = 0; i < grid_name.length; i++)
				zoom_height += height;
			// Cancels any pending collapse step before the expand steps start.
			handler.removeMessages(2);
			handler.sendEmptyMessage(1);
			zoom_state = 1;
			butn_grid.setImageResource(R.drawable.light_none);
			butn_grid.setVisibility(ViewGroup.GONE);
			layout_grid.setBackgroundResource(R.drawable.flash_butn_bg);
			layout_grid.setPadding(0, 0, 0, 0);
			ViewHelper.setViewSize(layout_grid, flash_width, height);
			captureModel.switchControl(this);
		}
	}

	/**
	 * Animates from the expanded height (height = old zoom_height, e.g. 180) down to one button
	 * (zoom_height = 60). Lowering zoom_height to flash_height makes isSelecting false right away.
	 */
	private void hideSelect()
	{
		if (zoom_state == 0)
		{
			height = zoom_height;
			zoom_height = flash_height;
			zoom_step = (int) (flash_height / 2);
			handler.removeMessages(1);
			handler.sendEmptyMessage(2);
			zoom_state = -1;
			captureModel.switchControl(null);
		}
	}

	/**
	 * Picks the collapsed icon whose grid_name matches model, then hides the option row and
	 * restores the transparent background.
	 */
	private void showView(int model)
	{
		for (int i = 0; i < grid_name.length; i++)
		{
			if (grid_name[i] == model)
				butn_grid.setImageResource(grid_src[i]);
			if (i != 0)
			{
				butn_grid.setSelected(true);
			}
		}
		butn_grid.setVisibility(ViewGroup.VISIBLE);
		grid_select.setVisibility(ViewGroup.GONE);
		layout_grid.setBackgroundResource(R.drawable.translate_bg);
		layout_grid.setPadding(0, 0, 0, 0);
	}

	/**
	 * Runs only at the end of a collapse. It persists the model and tells the capture model to
	 * switch the overlay.
	 */
	private void setCurModel(int model)
	{
		showView(model);
		SharedPrefsUtil.saveInt("grid", model);
		captureModel.switchGridView(model);
	}

	/**
	 * A tap on an option records its model value but does not apply it. Every click other than
	 * butn_grid starts a collapse, which applies flashMode once it ends.
	 */
	@Override
	public void onClick(View view)
	{
		for (int i = 0; i < grid_butn.length; i++)
			if (grid_butn[i] == view)
			{
				flashMode = grid_name[i];
				break;
			}
		if (view == butn_grid)
			showSelect();
		else
			hideSelect();
	}

	/**
	 * True only after an expand has set zoom_height above one button height and before a collapse
	 * resets it.
	 */
	@Override
	protected boolean isSelecting()
	{
		return zoom_height > flash_height;
	}

	/**
	 * Expands or collapses only when that changes the current state, so repeated calls with the
	 * same flag do nothing.
	 */
	@Override
	protected void showSelect(boolean isShow)
	{
		boolean inSelecting = isSelecting();
		if (inSelecting && !isShow)
			hideSelect();
		else if (!inSelecting && isShow)
			showSelect();
	}

	@Override
	protected void rotate(int srcAngle, int dstAngle, long time)
	{
		if (grid_select.getVisibility() != View.VISIBLE)
		{
		}
		{
			for (int i = 0; i < grid_butn.length; i++)
			{
				grid_butn[i].setDegree(dstAngle);
			}
		}
	}

	@Override
	protected void setEnabled(boolean enabled)
	{
		for (int i = 0; i < grid_butn.length; i++)
			grid_butn[i].setEnabled(enabled);
		butn_grid.setEnabled(enabled);
	}

	/**
	 * Each message moves height by 4 * zoom_step (about twice flash_height), clamps it at
	 * zoom_height and reposts itself after 2 ms. Message 1 expands and message 2 collapses. With
	 * 60 → 180 the first step reaches 180 and the next message finishes.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 1:
				// Expand finished: the option row becomes visible and zoom_state returns to idle
				// so new clicks are accepted.
				if (zoom_height == height)
				{
					grid_select.setVisibility(ViewGroup.VISIBLE);
					zoom_state = 0;
				}
				else
				{
					if (height == zoom_height)
					{}
					else
						height += zoom_step * 4;
					if (height > zoom_height)
						height = zoom_height;
					ViewHelper.setViewSize(layout_grid, flash_width, height);
					handler.sendEmptyMessageDelayed(1, 2);
				}
				break;
			case 2:
				// Collapse finished: go idle, then apply the option chosen during the selection.
				if (zoom_height == height)
				{
					zoom_state = 0;
					setCurModel(flashMode);
				}
				else
				{
					if (height == zoom_height)
					{}
					else
						height -= zoom_step * 4;
					if (height < zoom_height)
						height = zoom_height;
					ViewHelper.setViewSize(layout_grid, flash_width, height);
					handler.sendEmptyMessageDelayed(2, 2);
				}
				break;
		}
		return true;
	}
}
