/*
 * Callback that receives the bytes downloaded so far and the total file length.
 */
package milero.mall.download;

public   interface DownloadProgressListener {
	public void onDownloadSize(int size,int filelen);
  }
