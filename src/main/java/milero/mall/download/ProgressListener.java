/*
 * Callback receiving a download's current byte count and expected length.
 */
package milero.mall.download;

public interface ProgressListener {
	public void onProgress(int progress,int total);
}
