package milero.upload.share;

import android.app.Activity;
import android.content.Intent;

import com.utils.SharedPrefsUtil;

import java.util.ArrayList;

import milero.activity.share.ShareActivity;
import milero.share.snsmanager.SnsFactory;
import milero.share.snsmanager.SnsUtils;
import wshz.share.utils.ShareTask;

/**
 * One-shot sharing: the photo goes straight to the account chosen for instant sharing
 * ("instant_current_selection"). Without a usable account the share screen opens instead.
 */
public class ShareHelper {

	public static void share(String imagePath, Activity activity) {
		int snsId = SharedPrefsUtil.getInt("instant_current_selection", -1);
		if (snsId != -1 && SnsFactory.getSns(activity.getApplicationContext(), snsId) != null
				&& SnsFactory.getSns(activity.getApplicationContext(), snsId).isTokenAvailable()) {
			ArrayList<ShareTask> tasks = new ArrayList<ShareTask>();
			tasks.add(new ShareTask(imagePath, SnsUtils.getSnsNameById(snsId), "",
					String.valueOf(System.currentTimeMillis())));
			SnsUtils.startShare(tasks, activity.getApplicationContext());
		} else {
			Intent intent = new Intent(activity, ShareActivity.class);
			intent.putExtra("image_path", imagePath);
			activity.startActivity(intent);
		}
	}
}
