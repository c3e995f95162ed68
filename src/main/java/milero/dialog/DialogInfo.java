/*
 * Shows a details dialog for a file path: name, absolute path, last-modified time, a size scaled
 * to KB, M or G, and a resolution. initLayout binds every view and shows the dialog, so setText
 * works only after it has run. setText then fills the views from the file, or dismisses the dialog
 * when the path is null or does not exist. Paths ending in mp4 or 3gp switch the labels to video
 * titles, reveal the duration row and read metadata through MediaMetadataRetriever. Any other path
 * gets its resolution from BitmapHelper.getImageSize.
 */
package milero.dialog;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.BitmapHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;

import milero.activity.R;

public class DialogInfo extends DialogBase implements View.OnClickListener{
	
	private TextView name;
	private TextView path;
	private TextView size;
	private TextView resolution;
	private Button ok;
	private LinearLayout duration_time_layout;
	private TextView modify_time;
	private TextView path_title;
	private TextView size_title;
	private TextView resolution_title;
	private TextView duration_time_title;
	private TextView modify_time_title;
	private TextView duration_time;
	private boolean isLoad = false;

	public DialogInfo(Context context, int theme) {
		super(context, theme);
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void initLayout() {
		this.setContentView(R.layout.dialog_info);
		show();
		path = (TextView) findViewById(R.id.dialog_path);
		size = (TextView) findViewById(R.id.dialog_size);
		name = ((TextView) findViewById(R.id.dialog_name));
		resolution = (TextView) findViewById(R.id.dialog_resolution);
		modify_time = (TextView) findViewById(R.id.dialog_modify_time);
		duration_time = (TextView) findViewById(R.id.dialog_duration_time);
		duration_time_layout = (LinearLayout) findViewById(R.id.dialog_duration_time_layout);
		path_title = (TextView) findViewById(R.id.dialog_path_title);
		size_title = (TextView) findViewById(R.id.dialog_size_title);
		resolution_title = (TextView) findViewById(R.id.dialog_resolution_title);
		duration_time_title = (TextView) findViewById(R.id.dialog_duration_time_title);
		ok = (Button) findViewById(R.id.dialog_butn_ok);
		ok.setOnClickListener(this);
	}
	
	public void setText(String imagePath){
		if(imagePath == null){
			dismiss();
			return;
		}
		File file = new File(imagePath);
		if (file != null && file.exists()) {
			name.setText(file.getName());
			path.setText(file.getAbsolutePath());
			modify_time.setText(getLastModified(file));
			// The byte count is divided as a long before it becomes a float, so fractions of a KB
			// are dropped. For example, 500000 bytes gives 488 and shows "488.0KB". 5000000 bytes
			// gives 4882, which divided by 1024 is about 4.77 and shows "4.77M".
			float temp = file.length() / 1024;
			if (temp < 1024) {
				size.setText(temp + "KB");
			} else {
				DecimalFormat df = new DecimalFormat("#.00");
				temp /= 1024;
				if (temp < 1024) {
					size.setText(df.format(temp) + "M");
				} else {
					temp /= 1024;
					size.setText(df.format(temp) + "G");
				}
			}
			// The extension is whatever follows the last dot and is compared case-sensitively, so
			// "MP4" takes the image branch. With no dot, lastIndexOf gives -1, the index becomes
			// 0, and the whole path is compared.
			int typeIndex = imagePath.lastIndexOf(".") + 1;
			String typeValue = imagePath.substring(typeIndex);
			if(typeValue.equals("mp4")||typeValue.equals("3gp")){
				path_title.setText(R.string.video_path_title);
				size_title.setText(R.string.video_size_title);
				resolution_title.setText(R.string.video_resolution_title);
				duration_time_title.setText(R.string.video_duration_time_title);
				duration_time_layout.setVisibility(View.VISIBLE);
				try {
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					mmr.setDataSource(imagePath);
					String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
					// The duration is in milliseconds and is truncated to whole seconds, then
					// split into hours, minutes and seconds, with minutes and seconds zero-padded.
					// For example, 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as
					// "1:02:05".
					int totalTime = (int) (Long.parseLong(duration) / 1000);
					int currentHour = totalTime / 3600;
					int currentMinute = (totalTime - (currentHour * 3600)) / 60;
					int currentSecond = totalTime % 60;
					duration_time.setText(currentHour+":"+(currentMinute>9?currentMinute:("0"+currentMinute))+":"+(currentSecond>9?currentSecond:("0"+currentSecond)));
					// With no width in the metadata a fixed "640 * 480" is shown. A rotation of 90
					// or 270 swaps the order, so width 1920 and height 1080 shows "1080 * 1920".
					if(width == null){
						resolution.setText("640 * 480");
					}else if("90".equals(rotation) || "270".equals(rotation)){
						resolution.setText(height+ " * "+width);
					}else{
						resolution.setText(width+ " * "+height);
					}
				} catch (Exception e) {
					// Any failure above lands here, for example parseLong on a missing duration,
					// and zero values are shown instead.
					duration_time.setText("0:00:00");
					resolution.setText("0 * 0");
					e.printStackTrace();
				}
			}else{
				resolution.setText(getResolution(imagePath));
			}
		}else{
			dismiss();
		}
	}

	/**
	 * Returns "width * height" from BitmapHelper, or "0 * 0" when it cannot size the image. It
	 * returns null only for a null path, which setText never passes.
	 */
	private CharSequence getResolution(String imagePath) {
		String s = null;
		if (imagePath != null) {
			BitmapHelper.Size size = BitmapHelper.getImageSize(imagePath);
			if (size != null) {
				s = size.width + " * " + size.height;
			} else {
				s = "0 * 0";
			}
		}
		return s;
	}

	@Override
	public void onClick(View v) {
		this.dismiss();
	}

	/**
	 * Formats the file's modification time in the default locale through Date.toLocaleString, and
	 * returns null for a null file.
	 */
	private String getLastModified(File file) {
		String s = null;
		if (file != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(file.lastModified());
			s = calendar.getTime().toLocaleString();
		}
		return s;
	}

}
