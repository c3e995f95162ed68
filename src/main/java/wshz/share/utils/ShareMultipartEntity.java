/*
 * A multipart request body that reports upload progress. writeTo wraps the target stream in a
 * CountingOutputStream; each write adds to a running byte total, stores it in the ShareTask and
 * calls the listener's onProgress. The count covers the whole encoded body, boundaries and part
 * headers included, so it ends above the combined size of the files.
 */
package wshz.share.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import wshz.share.ShareHelper;

/**
 * 自定义类继承MultipartEntity,带share进度回调功能
 */
public class ShareMultipartEntity extends MultipartEntity {

	private final ShareHelper.ShareTaskListener listener;
	private final ShareTask shareTask;

	public ShareMultipartEntity(ShareHelper.ShareTaskListener listener,
			ShareTask shareTask) {
		super();
		this.listener = listener;
		this.shareTask = shareTask;
	}

	public ShareMultipartEntity(HttpMultipartMode mode,
			ShareHelper.ShareTaskListener listener, ShareTask shareTask) {
		super(mode);
		this.listener = listener;
		this.shareTask = shareTask;
	}

	public ShareMultipartEntity(final HttpMultipartMode mode,
			final String boundary, final Charset charset,
			ShareHelper.ShareTaskListener listener, ShareTask shareTask) {
		super(mode, boundary, charset);
		this.listener = listener;
		this.shareTask = shareTask;
	}


	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A fresh counter is made for each writeTo call, so a repeated write starts again from
		// zero.
		super.writeTo(new CountingOutputStream(outstream , listener , shareTask));
	}

	public class CountingOutputStream extends FilterOutputStream {

		private final ShareHelper.ShareTaskListener listener;
		private long transferred;
		private final ShareTask shareTask ;

		public CountingOutputStream(final OutputStream out,
									ShareHelper.ShareTaskListener listener, ShareTask shareTask) {
			super(out);
			this.listener = listener;
			this.shareTask = shareTask ;
			this.transferred = 0;
		}

		private long tempSize = 0 ;

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			// Overriding the array form sends data straight to out. Otherwise the inherited
			// FilterOutputStream version would pass every byte through write(int) and call the
			// listener once per byte.
			out.write(buffer, offset, length);
			transferred += length;
			// Progress is reported only when both a listener and a task were given, and onProgress
			// runs on whichever thread writes the body.
			if(listener!=null&&shareTask!=null)
			{
				shareTask.setCurrentSize(transferred);
				listener.onProgress(shareTask);
			}
		}

		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			this.transferred++;
			if(listener!=null&&shareTask!=null)
			{
				shareTask.setCurrentSize(transferred);
				listener.onProgress(shareTask);
			}
		}
	}
}
