/*
 * Chooses camera preview and picture sizes from the lists the camera reports, using the screen
 * dimensions, the detected device id and values stored in shared preferences. The constructor
 * saves a sizing strategy. initPreviewSize reads it, keeps the camera parameters, and applies a
 * preview size chosen either by fixed size tiers or by the screen's aspect ratio. initPictureSize
 * works on those same parameters, including the chosen preview size, so it does nothing until
 * initPreviewSize has run with a camera that returned parameters.
 */
package com.velraria;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;

import com.camera.Camera;
import com.camera.Size;
import com.camera.parameter.CameraParameters;
import com.alletro.CameraCapture;
import com.alletro.render.PixelBuffer;
import com.utils.Log;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PreViewStrategy {
	/**
	 * Two ratios count as equal when they differ by at most 0.01. For example, 1.3333 and 1.3400
	 * pass, while 1.7778 and 1.3333 do not.
	 */
	private static final double ASPECT_TOLERANCE = 0.01;
	private static final String TAG = "DeviceStrategy";
	private static final int DEFAULT_PHOTO_HEIGHT = 1500;
	/**
	 * Set by initPreviewSize and read by every later step. It stays null if the camera returned
	 * none.
	 */
	private CameraParameters parameters;

	public static final int STRATEGY_SCREEN_ASPECT_RATIO = 1;
	public static final int STRATEGY_FIX_ASPECT_RATIO = 2;
	public static final String STRATEGY_ASPECT_RATIO = "strategyAspectRatio";

	/**
	 * The strategy is saved globally, so the newest instance overrides any earlier choice.
	 * initPreviewSize tests only for FIX, so any other value gets the screen-ratio strategy.
	 */
	public PreViewStrategy(int sizeStrategy) {
		SharedPrefsUtil.saveInt(STRATEGY_ASPECT_RATIO, sizeStrategy);
	}

	public void initPreviewSize(Context context, Camera camera) {
		parameters = camera.getParameters();
		if (parameters != null) {
			if (SharedPrefsUtil.getInt(STRATEGY_ASPECT_RATIO, STRATEGY_FIX_ASPECT_RATIO) == STRATEGY_FIX_ASPECT_RATIO) {
				fixAspectRatio(context);
			} else {
				screenAspectRatio(context);
			}
		}
	}

	private void fixAspectRatio(Context context) {
		ArrayList<Size> sizes = parameters.getPreviewSizes();
		Size previewSize = parameters.getPreviewSize();
		boolean isFind = false;
		// Width and height are taken crosswise, from the screen's height and width respectively.
		int dst_w = Utils.getScreenHeight();
		int dst_h = Utils.getScreenWidth();
		// Tiers by screen area. Below 115200 pixels the target is 320x240 with no support check.
		// Below 230400, a listed 480x320 or 320x240 is used, otherwise the target is 640x480.
		// Larger screens also target 640x480. For example, a 480x320 screen has area 153600 and
		// lands in the middle tier.
		if ((dst_w * dst_h) < 320 * 360) {
			dst_w = 320;
			dst_h = 240;
		} else if ((dst_w * dst_h) < 320 * 720) {
			if (hasSize(480, 320, sizes)) {
				isFind = true;
				dst_w = 480;
				dst_h = 320;
			} else if (hasSize(320, 240, sizes)) {
				isFind = true;
				dst_w = 320;
				dst_h = 240;
			} else {
				dst_w = 640;
				dst_h = 480;
			}
		} else {
			dst_w = 640;
			dst_h = 480;
		}
		if (isFind ) {
			previewSize.width = dst_w;
			previewSize.height = dst_h;
		} else {
			int minDiff_w = Integer.MAX_VALUE;
			int minDiff_h = Integer.MAX_VALUE;	
			double minDiff_r = Double.MAX_VALUE;
			// A size is taken when at least two of three tests pass against the last size taken:
			// width gap no larger, height gap no larger, ratio deviation smaller. The first size
			// always passes. For example, aiming at 640x480 over 1280x720, 800x480 and 640x480
			// takes each one in turn, ending at 640x480 with gaps 0, 0 and 0.
			for (Size size : sizes) {
				int count = 0;
				int diff_w = Math.abs(size.width - dst_w);
				int diff_h = Math.abs(size.height - dst_h);
				// Equals 1.0 when the size has the target's aspect ratio. For example, 800x480
				// against 640x480 gives 1.25.
				double diff_r = (1.0 * size.width * dst_h) / (size.height * dst_w);
				if (diff_w <= minDiff_w)
					count++;
				if (diff_h <= minDiff_h)
					count++;
				if (Math.abs(diff_r - 1.0 ) < minDiff_r)
					count++;
				if (count > 1) {
					previewSize.setSize(size);
					minDiff_w = diff_w;
					minDiff_h = diff_h;
					minDiff_r = Math.abs(diff_r - 1.0);
				}
			}
		}
        // For one specific device id the chosen size is halved before it is applied. A failure
        // while setting the size is only logged.
        try {
            if (DeviceHelper.device_id == DeviceHelper.Device_Samsung_I9000) {
                parameters.setPreviewSize(previewSize.width / 2, previewSize.height / 2);
            } else {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }
            // The size is read back after setting so the log shows what the parameters now hold.
            previewSize = parameters.getPreviewSize();
            Log.v(TAG, "preview size = " + previewSize.toString());
        } catch (Exception e) {
            Log.v(TAG, "initialize preview size = " + e.getMessage());
        }
	}

	private boolean hasSize(int width, int height, ArrayList<Size> sizes) {
		for (Size size : sizes) {
			if (size.width == width && size.height == height) {
				return true;
			}
		}
		return false;
	}

	private void screenAspectRatio(Context context) {
		Point screenResolution = Utils.getScreenResolution(context);
		Size previewSize;
		ArrayList<Size> sizes = parameters.getPreviewSizes();
		String config;
		if (Camera.isFront()) {
			config = "is_front_full_screen_aspect_ratio";
		} else {
			config = "is_back_full_screen_aspect_ratio";
		}
		Point p = Utils.getScreenResolution(context);
		// A stored flag for the current camera facing takes precedence. The ratio support check
		// only supplies its default.
		if (SharedPrefsUtil.getBoolean(config, parameters.isSupportedRatio(p.x, p.y))) {
			previewSize = getPreviewPictureOptimalSize(sizes, screenResolution.x, screenResolution.y);
		} else {
			// Falls back to a 4:3 target built on the screen's short side. For example, a
			// 1080x1920 screen gives a 1440x1080 target.
			int height = Math.min(screenResolution.x, screenResolution.y);
			previewSize = getPreviewPictureOptimalSize(sizes, height * 4 / 3, height);
		}
        try {
            if (DeviceHelper.device_id == DeviceHelper.Device_Samsung_I9000) {
                parameters.setPreviewSize(previewSize.width / 2, previewSize.height / 2);
            } else {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }
            previewSize = parameters.getPreviewSize();
            Log.v(TAG, "preview size = " + previewSize.toString());
        } catch (Exception e) {
            Log.v(TAG, "initialize preview size = " + e.getMessage());
        }
	}

	/**
	 * Puts the target in long-by-short order, then returns the first listed size that is strictly
	 * smaller on both sides and within ASPECT_TOLERANCE of the target ratio. With no such size, it
	 * returns the size whose height is nearest the short side. A null list gives null.
	 */
	private Size getPreviewPictureOptimalSize(List<Size> sizes, int w, int h) {
		if (sizes != null) {
			int width = Math.max(w, h);
			int height = Math.min(w, h);
			Size optimalSize = null;
			double targetRatio = (double) width / height;
			for (Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (size.width < width && size.height < height && !(Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)) {

                    optimalSize = size;
                    break;
                }
			}
            if (optimalSize == null) {
                optimalSize = getMinDiffSize(sizes, height);
            }
			return optimalSize;
		}
		return null;
	}

	/**
	 * Returns the size string cached for this camera facing when one exists. Otherwise it returns
	 * the first listed 4:3 size that a PixelBuffer reports as supported, and caches it. If none
	 * qualifies it returns the 1280x960 default, which is not cached, so the search repeats on the
	 * next call.
	 */
	private Size getOpenGLMaxSize(ArrayList<Size> sizes) {
		Size pictureSize = new Size(1280, 960);
		String config;
		if (Camera.isFront()) {
			config = "front_superpicsize";
		} else {
			config = "back_superpicsize";
		}
		String str = SharedPrefsUtil.getString(config, "");
		if (str == null || str.length() <= 0) {
			//FIXME 这里的PixelBuffer会不会造成卡顿或卡死
			PixelBuffer buffer = new PixelBuffer();
			for (Size size : sizes) {
				if (buffer.isValid() && buffer.isSupportWidthAndHeight(size.width, size.height)
						&& size.width * 3 == size.height * 4) {
					pictureSize.setSize(size);
					SharedPrefsUtil.saveString(config, size.toString());
					break;
				}

			}
			buffer.destroy();
		} else {
			pictureSize.setSize(str);
		}
		return pictureSize;
	}

	public void initPictureSize(CameraCapture capture) {
		if(parameters != null) {
			parameters.setPictureFormat(ImageFormat.JPEG);
			// The saved setting takes precedence, and the capability check only supplies its
			// default.
			boolean superResolution = SharedPrefsUtil.getBoolean("save_high_resolution",
					Utils.isSupportHighResolution());
			Size pictureSize;
			if (superResolution) {
				pictureSize = getOpenGLMaxSize(parameters.getPictureSizes());
			} else {
				// Keeps the preview ratio at a 1500-pixel short side. For example, a 640x480
				// preview gives a 2000x1500 target.
				pictureSize = getPictureOptimalSize(parameters.getPictureSizes(), (parameters.getPreviewSize().width
						* DEFAULT_PHOTO_HEIGHT) / parameters.getPreviewSize().height, DEFAULT_PHOTO_HEIGHT, true);
			}
			capture.setPictureSize(pictureSize.width, pictureSize.height);
			Log.v(TAG, "picture size = " + pictureSize.toString());
		}
	}

	/**
	 * With closedValue true, the loop keeps the buffer-supported size nearest the target height
	 * among sizes within tolerance of the ratio; with false, it takes the first such size. Only a
	 * fallback result is written to the cache.
	 */
	private Size getPictureOptimalSize(List<Size> sizes, int w, int h, boolean closedValue) {
		Size pictureSize = new Size(1280, 960);
		String config;
		if (Camera.isFront()) {
			config = "front_normalpicsize";
		} else {
			config = "back_normalpicsize";
		}
		String str = SharedPrefsUtil.getString(config, "");
		if (str != null && str.length() > 0) {
			pictureSize.setSize(str);
		} else {
			double targetRatio;
			// The ratio is always long over short, so the order of w and h does not matter.
			if (w > h) {
				targetRatio = (double) w / h;
			} else {
				targetRatio = (double) h / w;
			}
			if (sizes != null) {
				Size optimalSize = null;
				double minDiff = Double.MAX_VALUE;
				int targetHeight = Math.min(w, h);
				PixelBuffer buffer = new PixelBuffer();
				for (Size size : sizes) {
					double ratio = (double) size.width / size.height;
					if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
						continue;
					if (Math.abs(size.height - targetHeight) < minDiff) {
						if (!buffer.isValid() || !buffer.isSupportWidthAndHeight(size.width, size.height))
							continue;
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
						if (!closedValue) {
							break;
						}
					}
				}
				buffer.destroy();
				if (optimalSize == null) {
					// Reached when no size matched the ratio or the buffer supported none of them.
					// The nearest height is then used regardless of ratio.
					optimalSize = getMinDiffSize(sizes, targetHeight);
					SharedPrefsUtil.saveString(config, optimalSize.toString());
				}
				pictureSize = optimalSize;
			} else {
				pictureSize = null;
			}
		}
		return pictureSize;
	}

	/**
	 * Returns the size whose height is nearest to length, keeping the earliest one on a tie. An
	 * empty list gives null.
	 */
	private Size getMinDiffSize(List<Size> sizes, int length) {
		double minDiff = Double.MAX_VALUE;
		Size minDiffSize = null;
		for (Size size : sizes) {
			if (Math.abs(size.height - length) < minDiff) {
				minDiffSize = size;
				minDiff = Math.abs(size.height - length);
			}
		}
		return minDiffSize;
	}
}
