/*
 * Lets the user pick a fragment type from a grid, and a spacing style and a space colour from two
 * groups of three option views. Each choice is stored through PrefsUtil. createView inflates the
 * layout, restores each group's selection from the stored preferences and routes every option
 * click to onClick. While the panel is visible, the owner's capture session preview is flagged as
 * paused, and hiding clears the flag. Closing the panel or picking a grid item calls
 * captureConfig.switchPanel(this), which closes the panel when it is showing.
 */
package milero.activity.capture;

import milero.activity.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.PrefsUtil;
import milero.activity.CaptureActivity;

public class StylePanel extends PanelCaptureModel implements View.OnClickListener
{
	private RelativeLayout rootLayout;
	private int[] typeIconIds;
	private int[] typeLabelIds;
	private TypeGridAdapter typeAdapter;
	private GridView typeGrid;
	private EffectCaptureLayout owner;
	private LayoutInflater inflater;
	private OnTypeSelectedListener typeListener;

	/**
	 * ecl supplies the captureSession that is paused while the panel shows. l may be null, in
	 * which case type picks are only stored.
	 */
	public StylePanel(CaptureActivity activity, ViewGroup parent, View model, int layoutId, EffectCaptureLayout ecl, OnTypeSelectedListener l)
	{
		super(activity, parent, model, layoutId);
		owner = ecl;
		typeListener = l;
	}


	@Override
	public void hide()
	{
		// Both owner and its captureSession are null-checked, so hiding works before a session
		// exists.
		if (owner != null && owner.captureSession != null)
		{
			owner.captureSession.setPreviewPausedFlag(false);
		}
		super.hide();
	}


	@Override
	public void show2()
	{
		if (owner != null && owner.captureSession != null)
		{
			owner.captureSession.setPreviewPausedFlag(true);
		}
		super.show2();
	}

	private RelativeLayout noneOption;
	private RelativeLayout lightOption;
	private RelativeLayout boldOption;
	private RelativeLayout whiteOption;
	private RelativeLayout blackOption;
	private RelativeLayout blueOption;
	private ImageView closeButton;

	@Override
	public void onClick(View v)
	{
		// Each group of three views acts as a radio group: the clicked view is selected, the other
		// two are cleared, and the matching value is stored. Clicks on the frame view reach here
		// too but match no case.
		switch (v.getId())
		{
			case R.id.capture_new_space_close:
				// The panel is showing when its close button is clicked, so this toggle hides and
				// releases it.
				captureConfig.switchPanel(this);
				break;
			case R.id.capture_style_option_none:
				noneOption.setSelected(true);
				lightOption.setSelected(false);
				boldOption.setSelected(false);
				PrefsUtil.putString("fragment_space", "none");
				break;

			case R.id.capture_style_option_light:
				noneOption.setSelected(false);
				lightOption.setSelected(true);
				boldOption.setSelected(false);
				PrefsUtil.putString("fragment_space", "light");
				break;

			case R.id.capture_style_option_bold:
				noneOption.setSelected(false);
				lightOption.setSelected(false);
				boldOption.setSelected(true);
				PrefsUtil.putString("fragment_space", "bold");
				break;
			case R.id.capture_style_option_white:
				whiteOption.setSelected(true);
				blackOption.setSelected(false);
				blueOption.setSelected(false);
				PrefsUtil.putString("fragment_space_color", "white");
				break;
			case R.id.capture_style_option_black:
				whiteOption.setSelected(false);
				blackOption.setSelected(true);
				blueOption.setSelected(false);
				PrefsUtil.putString("fragment_space_color", "black");
				break;
			case R.id.capture_style_option_blue:
				whiteOption.setSelected(false);
				blackOption.setSelected(false);
				blueOption.setSelected(true);
				PrefsUtil.putString("fragment_space_color", "blue");
				break;
		}


	}

	@Override
	protected void onPanelShown()
	{
	}


	@Override
	protected ViewGroup createView(CaptureActivity activity, int layoutId)
	{
		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);

		rootLayout = (RelativeLayout) inflater.inflate(layoutId, null, false);

		typeGrid = (GridView) rootLayout.findViewById(R.id.capture_new_space_grid);

		// There are three icons and four labels. Position 3, the "none" entry, has no icon, and
		// getView never indexes typeIconIds for it.
		typeIconIds = new int[]{R.drawable.ic_space_comic, R.drawable.ic_space_newspaper, R.drawable.ic_space_joke};
		typeLabelIds = new int[]{R.string.capture_new_space_comic, R.string.capture_new_space_newspaper, R.string.capture_new_space_joke, R.string.capture_new_space_none};

		typeAdapter = new TypeGridAdapter();

		typeGrid.setAdapter(typeAdapter);

		rootLayout.findViewById(R.id.capture_new_space_frame).setOnClickListener(this);

		noneOption = (RelativeLayout) rootLayout.findViewById(R.id.capture_style_option_none);
		lightOption = (RelativeLayout) rootLayout.findViewById(R.id.capture_style_option_light);
		boldOption = (RelativeLayout) rootLayout.findViewById(R.id.capture_style_option_bold);

		whiteOption = (RelativeLayout) rootLayout.findViewById(R.id.capture_style_option_white);
		blackOption = (RelativeLayout) rootLayout.findViewById(R.id.capture_style_option_black);
		blueOption = (RelativeLayout) rootLayout.findViewById(R.id.capture_style_option_blue);
		closeButton = (ImageView) rootLayout.findViewById(R.id.capture_new_space_close);

		// An unset spacing value defaults to light. Any stored value other than light or bold
		// selects none, and likewise any colour other than white or black selects blue.
		String ss = PrefsUtil.getString("fragment_space", "light");
		if ("light".equals(ss))
		{
			noneOption.setSelected(false);
			lightOption.setSelected(true);
			boldOption.setSelected(false);
		}
		else if ("bold".equals(ss))
		{
			noneOption.setSelected(false);
			lightOption.setSelected(false);
			boldOption.setSelected(true);
		}
		else
		{
			noneOption.setSelected(true);
			lightOption.setSelected(false);
			boldOption.setSelected(false);
		}

		String sc = PrefsUtil.getString("fragment_space_color", "white");

		if ("white".equals(sc))
		{
			whiteOption.setSelected(true);
			blackOption.setSelected(false);
			blueOption.setSelected(false);
		}
		else if ("black".equals(sc))
		{
			whiteOption.setSelected(false);
			blackOption.setSelected(true);
			blueOption.setSelected(false);
		}
		else
		{
			whiteOption.setSelected(false);
			blackOption.setSelected(false);
			blueOption.setSelected(true);
		}

		noneOption.setOnClickListener(this);
		lightOption.setOnClickListener(this);
		boldOption.setOnClickListener(this);
		whiteOption.setOnClickListener(this);
		blackOption.setOnClickListener(this);
		blueOption.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		typeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> av, View v, int p, long id)
			{
				// Positions 0 to 2 are stored 1-based: tapping position 1 stores 2 under
				// "fragment_type" and passes 1 to the listener. Position 3 stores nothing and
				// notifies nobody, but still closes the panel.
				if (p < 3)
				{
					PrefsUtil.putInt("fragment_type", p + 1);
					if (typeListener != null)
					{
						typeListener.onTypeSelected(p);
					}
				}
				captureConfig.switchPanel(StylePanel.this);
			}
		});

		return rootLayout;
	}


	class TypeGridAdapter extends BaseAdapter
	{
		class ViewHolder
		{
			ImageView icon;
			TextView label;
		}

		private int itesize = 0;
		private int type;

		public TypeGridAdapter()
		{
			// itesize is the screen width minus 153 dp, in pixels. For example, if the screen is
			// 1080 px and 153 dp converts to 459 px, itesize is 621. Each cell is then 310 px high
			// and each icon 248 px.
			itesize = DisplayUtil.getScreenWidth(activity) - DisplayUtil.dipToPx(activity, 153.0F);
			// The stored type is read once, here, so the highlight shows the value at the time the
			// adapter was built.
			type = PrefsUtil.getInt("fragment_type", 1);
		}

		@Override
		public int getCount()
		{
			return typeLabelIds.length;
		}

		@Override
		public Object getItem(int p)
		{
			return typeLabelIds[p];
		}

		@Override
		public long getItemId(int p)
		{
			return p;
		}

		@Override
		public View getView(int p, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(activity).inflate(R.layout.capture_mode_item, null);

				ViewHolder holder = new ViewHolder();

				holder.icon = (ImageView) convertView.findViewById(R.id.capture_mode_icon);
				holder.label = (TextView) convertView.findViewById(R.id.capture_mode_label);

				// The cell height is set only when a view is first inflated. Recycled views keep
				// it.
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itesize / 2));

				convertView.setTag(holder);
			}


			ViewHolder holder = (ViewHolder) convertView.getTag();

			RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) holder.label.getLayoutParams();

			if (p == 3)
			{
				holder.icon.setVisibility(View.GONE);
				ll.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			else
			{
				// The stored type is 1-based, so the label at position p is highlighted when type
				// equals p + 1.
				if (type == p + 1)
				{
					holder.label.setSelected(true);
				}
				else
				{
					holder.label.setSelected(false);
				}
				RelativeLayout.LayoutParams il = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();

				il.height = itesize * 2 / 5;
				holder.icon.setLayoutParams(il);
				holder.icon.setImageResource(typeIconIds[p]);

				ll.addRule(RelativeLayout.BELOW, holder.icon.getId());
			}
			holder.label.setLayoutParams(ll);
			holder.label.setText(typeLabelIds[p]);
			return convertView;
		}
	}

	/**
	 * Receives the zero-based grid position, from 0 to 2, of the chosen type.
	 */
	public interface OnTypeSelectedListener
	{
		void onTypeSelected(int type);
	}
}
