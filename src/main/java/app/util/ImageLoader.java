/*
 * Loads bitmaps for image views and keeps them in a shared url-keyed map of weak references, which
 * the garbage collector may clear at any time. display() decodes a path on the shared ThreadPool
 * and hands the result back through a Handler to an OnImageLoadedListener. loadImage() downloads
 * over HTTP with an AsyncTask and sets the view itself. downloadImage() and fetchBytes() are
 * standalone helpers that save a remote image to the thumbnail folder or read it into memory.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import wshz.share.utils.CommonUtil;

public class ImageLoader {
	public Map<String, WeakReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
	private static ImageLoader instance = null;

	public static ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}

		return instance;
	}

	public interface OnImageLoadedListener {
		public void onImageLoaded(Bitmap bitmap, ImageView iv, String url);
	}

	public void display(final Context context, final String url, final ImageView imageView, final Bitmap defaultBitmap,
			final int scaleImageSize, final OnImageLoadedListener listener) {

		// The Handler binds to the calling thread's Looper, so display() must run on a thread that
		// has one, and the listener is called on that thread even for a cache hit.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bitmap bitmap = (Bitmap) msg.obj;
				listener.onImageLoaded(bitmap, imageView, url);
			}
		};

		if (cache != null && cache.containsKey(url)) {
			WeakReference<Bitmap> bf = cache.get(url);
			// A present key with a null reference stops here, without loading or showing the
			// default.
			if (bf == null) {
				return;
			}

			Bitmap bitmap = bf.get();
			if (bitmap != null) {
				handler.sendMessage(handler.obtainMessage(0, bitmap));
				return;
			}
		}

		if (url != null && imageView != null) {
			imageView.setImageBitmap(defaultBitmap);
		}

		// On a miss or a collected bitmap, the default shows first and the decode task reports
		// later through the same Handler.
		ImageDecodeTask task = new ImageDecodeTask(url, scaleImageSize, handler);
		ThreadPool.getInstance().addTask(task);
	}

	public class ImageDecodeTask implements Runnable {
		private String path;
		private int size;
		private Handler handler;

		public ImageDecodeTask(String path, int size, Handler handler) {
			this.path = path;
			this.size = size;
			this.handler = handler;
		}

		public void run() {
			Bitmap result = null;
			try {
				if (path != null) {
					int idx = path.lastIndexOf(".");
					String ext = path.substring(idx + 1);
					if (ext.equals("mp4") || ext.equals("3gp")) {
						// Width and height of 0 keep the micro thumbnail at its own size.
						result = MediaStorage.createVideoThumbnail(path, 0, 0, MediaStore.Images.Thumbnails.MICRO_KIND, true);
					} else {
						result = BitmapHelper.loadScaledBitmap(path, size, size);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Failures are not cached, but the message is still sent, so the listener gets a null
			// bitmap.
			if (result != null) {
				cache.put(path, new WeakReference<Bitmap>(result));
			}

			if (handler != null) {
				Message message = handler.obtainMessage(0, result);
				handler.sendMessage(message);
			} else {
				Logger.info("ImageUtil", "ImageUtil,task handler==null");
			}
		}
	}

	public static String downloadImage(String imgUrl) {
		String imagePath = "";
		try {
			StringBuffer sb = new StringBuffer(MediaStorage.getThumbDir());
			sb.append(CommonUtil.getMd5(imgUrl));
			sb.append(".jpg");

			File imageFile = new File(sb.toString());
			// An existing file named by the MD5 of the URL is reused without a network request.
			if (!imageFile.exists()) {
				URL url = new URL(imgUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(imageFile);
					byte[] buf = new byte[1024];
					InputStream is = conn.getInputStream();
					int ch = -1;
					while ((ch = is.read(buf)) != -1) {
						fos.write(buf, 0, ch);
					}
					fos.flush();
				} catch (Exception e) {
					e.printStackTrace();
					// A partly written file is deleted, yet the path below is still returned, so
					// callers cannot rely on the file existing.
					imageFile.delete();
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
			}

			imagePath = sb.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imagePath;
	}

	public void cancelAll() {
		ThreadPool.getInstance().shutdown();
	}

	public void loadImage(Context context, String url, ImageView iv) {
		// Uses the cached bitmap only if it is still referenced and not recycled; otherwise it
		// downloads again.
		if (cache.containsKey(url) && cache.get(url).get() != null && !cache.get(url).get().isRecycled()) {
			iv.setImageBitmap(cache.get(url).get());
		} else {
			new ImageDownloadTask(iv).execute(new String[] { url });
		}
	}

	private class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {
		private final WeakReference<ImageView> imageViewRef;
		private String url = null;

		public ImageDownloadTask(ImageView iv) {
			imageViewRef = new WeakReference<ImageView>(iv);
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			byte[] data = null;
			Bitmap bitmap = null;
			url = params[0];

			try {
				if (url != null) {
					data = fetchBytes(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (data != null && data.length != 0) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageViewRef != null && bitmap != null) {
				ImageView view = imageViewRef.get();
				if (view != null) {
					view.setImageBitmap(bitmap);
					// Caching happens only when the view is still alive, so a result for a
					// discarded view is dropped.
					ImageLoader.this.cache.put(url, new WeakReference<Bitmap>(bitmap));
				}
			}
		}
	}

	public static byte[] fetchBytes(String url) throws IOException {

		HttpURLConnection urlc = (HttpURLConnection) (new URL(url).openConnection());
		urlc.setRequestMethod("GET");
		// Only connecting is limited, to 20 seconds; the body is buffered whole in memory in
		// 6144-byte chunks.
		urlc.setConnectTimeout(20000);

		InputStream in = urlc.getInputStream();

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] tmp = new byte[6144];
		int len = -1;
		while ((len = in.read(tmp)) != -1) {
			outStream.write(tmp, 0, len);
		}
		in.close();

		return outStream.toByteArray();
	}
}
