package milero.upload.share;

import android.app.Activity;
import android.content.Intent;

import com.utils.SharedPrefsUtil;

import java.util.ArrayList;

import milero.activity.share.ShareActivity;
import milero.share.ShareTaskManager;
import milero.share.provider.ShareUtils;

import wshz.share.utils.ShareTask;

/**
 * One-shot share: the photo goes straight to the instant-share account chosen in the settings
 * ("instant_current_selection"), or, while none is chosen and signed in, to the share screen.
 */
public class ShareHelper {
	public static void share(String imagePath, Activity activity) {
		String snsName = ShareUtils.getSnsNameById(SharedPrefsUtil.getInt("instant_current_selection", -1));
		if (snsName != null && SharedPrefsUtil.getBoolean(snsName, false)) {
			ArrayList<ShareTask> tasks = new ArrayList<ShareTask>();
			tasks.add(new ShareTask(imagePath, snsName, "", String.valueOf(System.currentTimeMillis())));
			ShareTaskManager.getInstance(activity.getApplicationContext()).addAll(tasks);
		} else {
			Intent intent = new Intent(activity, ShareActivity.class);
			intent.putExtra("image_path", imagePath);
			activity.startActivity(intent);
		}
	}
}
