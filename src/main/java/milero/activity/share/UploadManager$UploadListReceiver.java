/*
 * Refreshes the upload list on broadcast: onReceive tells the owning UploadManager's adapter that
 * its data changed, so the list redraws.
 */
package milero.activity.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadManager$UploadListReceiver extends BroadcastReceiver {
	final UploadManager uploadManager;

	public UploadManager$UploadListReceiver(UploadManager paramUploadManager) {
		uploadManager = paramUploadManager;
	}

	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
		uploadManager.adapter.notifyDataSetChanged();
	}
}
