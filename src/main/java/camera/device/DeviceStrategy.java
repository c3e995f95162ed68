/*
 * Chooses camera preview and picture sizes from the lists a CameraSettings object reports, using
 * screen dimensions, stored preferences and DeviceHelper's device id. The constructor stores a
 * mode in preferences, and configure reads it to choose either a fixed-target or an
 * aspect-ratio-based preview size. configurePictureSize must run after configure, because it needs
 * cameraParams and reads the chosen preview size. Picture sizes can be stored in preferences under
 * keys split by front or back camera; once a key holds a value, later calls return it without
 * scanning.
 */
package camera.device;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;

import app.util.ApplicationUtils;
import app.util.Logger;
import app.util.PrefsUtil;

import com.camera.CameraManager;
import com.camera.Size;
import com.camera.params.CameraSettings;
import com.alletro.CameraCapture;
import com.alletro.support.SizeSupportChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机预览与拍照尺寸配置
 */
public class DeviceStrategy {

	private static final String TAG = "DeviceStrategy";

	/**
	 * Set by configure; it stays null until then, and configurePictureSize returns early in that
	 * case.
	 */
	private CameraSettings cameraParams;

	private static final String KEY_STRATEGY_ASPECT_RATIO = "strategyAspectRatio";
	
	/**
	 * The mode is kept in preferences rather than a field, so configure on any instance reads the
	 * last value stored; 2 selects the fixed-target preview path.
	 */
	public DeviceStrategy(int mode) {
		PrefsUtil.putInt(KEY_STRATEGY_ASPECT_RATIO, mode);
	}

	/**
	 * 配置方案
	 */
	public void configure(Context context, CameraManager cameraManager) {
		cameraParams = cameraManager.getCameraSettings();

		if (cameraParams == null) {
			return;
		}
		
		// With no stored value the default 2 selects the fixed path.
		int mode = PrefsUtil.getInt(KEY_STRATEGY_ASPECT_RATIO, 2);
		if (mode == 2) {
			applyPreviewSizeFixed(context);
		} else {
			applyPreviewSizeByAspect(context);
		}
	}

	/**
     * 配置预览尺寸
     */
    private void applyPreviewSizeFixed(Context context) {
        // size is the object getPreviewSize returns; it is changed in place and then passed to
        // setPreviewSize.
        final ArrayList<Size> supportedPreviewSizes = cameraParams.getPreviewSizes();
        Size size = cameraParams.getPreviewSize();

        int expect_w;
        int expect_h;
        
        // The pixel area picks the target. Below 115200 it aims at 320x240; below 230400 it looks
        // for an exact 480x320, then 320x240; otherwise it aims at 640x480. A 480x800 screen has
        // area 384000 and takes the 640x480 path.
        final int expectSize = ApplicationUtils.getScreenShortSide() * ApplicationUtils.getScreenLongSide();
        boolean matched = true;

        if (expectSize < 320 * 360) {
            matched = false;
            expect_w = 320;
            expect_h = 240;
        } else if (expectSize < 480 * 480) {
            if (containsSize(480, 320, supportedPreviewSizes)) {
                expect_w = 480;
                expect_h = 320;
            } else if (containsSize(320, 240, supportedPreviewSizes)) {
                expect_w = 320;
                expect_h = 240;
            } else {
                matched = false;
                expect_w = 640;
                expect_h = 480;
            }
        } else {
            matched = false;
            expect_w = 640;
            expect_h = 480;
        }

        // matched is true only when an exact supported size was found; otherwise the scoring loop
        // picks the nearest one.
        if (matched) {
            size.width = expect_w;
            size.height = expect_h;
        } else {
            double minRatioDiff = Double.MAX_VALUE;
            int minDiffW = Integer.MAX_VALUE;
            int minDiffH = Integer.MAX_VALUE;

            // A candidate earns a point for width distance no worse than the best so far, one for
            // height distance no worse, and one for a strictly closer aspect ratio; two or more
            // points replace the pick. With target 640x480, 800x600 first scores 3; 640x480 then
            // scores 2 and wins. If nothing scores, the current preview size stays.
            for (Size support_size : supportedPreviewSizes) {
                int diff_w = Math.abs(support_size.width - expect_w);
                int diff_h = Math.abs(support_size.height - expect_h);
                double support_diff = support_size.width * 1.0 * expect_h / (support_size.height * expect_w);
                int score = 0;

                if (diff_w <= minDiffW) {
                    score++;
                }
                if (diff_h <= minDiffH) {
                    score++;
                }

                support_diff = support_diff - 1.0;
                if (Math.abs(support_diff) < minRatioDiff) {
                    score++;
                }

                if (score > 1) {
                    size.setSize(support_size);

                    minDiffW = diff_w;
                    minDiffH = diff_h;
                    minRatioDiff = Math.abs(support_diff);
                }
            }
        }
       // Any exception from setting the size is logged and swallowed, so configure itself does not
       // throw here.
       try {
           // For device id 0x02009000 both dimensions are halved, e.g. 640x480 becomes 320x240.
           if (DeviceHelper.deviceId == 0x02009000){ // GT-I9000
               cameraParams.setPreviewSize(size.width / 2, size.height / 2);
           }else{
               cameraParams.setPreviewSize(size.width, size.height);
           }
           Logger.debug(TAG, "preview size = " + cameraParams.getPreviewSize().toString());
       } catch (Exception e){
           Logger.debug(TAG, "initialize preview size = " + e.getMessage());
       }
    }
    
    /**
     * The match is exact and order-sensitive: 480x320 does not match a listed 320x480.
     */
    private boolean containsSize(int w, int h, final ArrayList<Size> supportedSizes) {
        boolean ret = false;
        for (Size it : supportedSizes) {
            if (it.width == w && it.height == h) {
                ret = true;
                break;
            }
        }
        return ret;
    }
	
	/**
	 * 配置预览尺寸(选择与指定宽高比一致的).
	 */
	private void applyPreviewSizeByAspect(Context context) {
		Size size;
		
		// 获取最佳匹配预览尺寸
		Point screenSize = ApplicationUtils.getRealScreenSize(context);
		ArrayList<Size> sizes = cameraParams.getPreviewSizes();
		
		// The preference is kept per camera facing and defaults to whether the settings support
		// the real screen's aspect ratio. If it is true, the target is the screen size; otherwise
		// it is 4:3 on the short side, e.g. 1080x1920 gives 1440x1080.
		String key = CameraManager.isFrontCamera() ? "is_front_full_screen_aspect_ratio" : "is_back_full_screen_aspect_ratio";
		Point realScreenSize = ApplicationUtils.getRealScreenSize(context);
		if (PrefsUtil.getBoolean(key, cameraParams.isAspectRatioSupported(realScreenSize.x, realScreenSize.y))) {
			size = findClosestSize(sizes, screenSize.x, screenSize.y);
		} else {
			// 按屏幕短边取 4:3 尺寸
			int shortSide = Math.min(screenSize.x, screenSize.y);
			size = findClosestSize(sizes, shortSide * 4 / 3, shortSide);
		}
		
		// 设置预览尺寸参数
		try {
			if (DeviceHelper.deviceId == 0x02009000) { // GT-I9000
				cameraParams.setPreviewSize(size.width / 2, size.height / 2);
			} else {
				cameraParams.setPreviewSize(size.width, size.height);
			}
			Logger.debug(TAG, "preview size = " + cameraParams.getPreviewSize().toString());
		} catch (Exception e) {
			Logger.debug(TAG, "initialize preview size = " + e.getMessage());
		}
	}

	/**
	 * The target is normalised to landscape. The first size in list order that is strictly smaller
	 * in both dimensions and within 0.01 of the ratio is taken, not the largest such one; e.g. a
	 * 1920x1080 target takes 1280x720 if that is the first qualifying entry. Otherwise the nearest
	 * height wins; null input returns null.
	 */
	private Size findClosestSize(List<Size> sizes, final int w , final int h) {
		Size targetSize = null;
		if( sizes == null ) return null;
		
		int expectW = Math.max(w, h);
		int expectH = Math.min(w, h);
		
		double ratio = (double)expectW/expectH;
		
		for( Size s : sizes ){
			int curW = s.width;
			int curH = s.height;
			if(curW < expectW && curH < expectH && !(Math.abs((double)curW/curH -ratio)>0.01)){
				targetSize = s;
				break;
			}
		}
		
		if(targetSize == null)
			targetSize = findSizeByHeight(sizes, expectH);
		
		return targetSize;
	}

	/**
	 * Use super size when it is set.
	 */
	private Size pickSuperPictureSize(ArrayList<Size> sizes) {
		// 1280x960 is the result when no stored value exists and no 4:3 size passes the checker.
		Size targetSize = new Size(1280, 960);
		String sizeStr = null;
		String key ;
		if (CameraManager.isFrontCamera()) {
			key = "front_superpicsize";
		} else {
			key = "back_superpicsize";
		}
		sizeStr = PrefsUtil.getString(key, "");

		if ( sizeStr != null && sizeStr.length() > 0) {
			// The stored string is the one written by size.toString() below and is read back
			// through setSize(String).
			targetSize.setSize(sizeStr);
		} else {
			// The first 4:3 size in list order that the checker accepts is stored for this camera
			// facing; the checker is released whether or not a size was found.
			SizeSupportChecker checker = new SizeSupportChecker();
			for (Size size : sizes) {
				if (checker.isAvailable()
						&& checker.isSizeSupported(size.width, size.height)) {
					// make sure we have the 4:3 size
					if ((size.width * 3 == size.height * 4)) {
						targetSize.setSize(size);
						PrefsUtil.putString(key, size.toString());
						break;
					}
				}
			}

			checker.release();
		}

		return targetSize;
	}

	public void configurePictureSize(CameraCapture capture) {
		if (cameraParams == null) {
			return;
		}

		cameraParams.setPictureFormat(ImageFormat.JPEG);

		Size targetSize;
		// The high-resolution default comes from ApplicationUtils.isHighEndDevice when no
		// preference is stored.
		boolean highRes = PrefsUtil.getBoolean("save_high_resolution", ApplicationUtils.isHighEndDevice());
		if (highRes) {
			targetSize = pickSuperPictureSize(cameraParams.getPictureSizes());
		} else {
			// The target height is fixed at 1500, with the preview's aspect ratio: a 1280x720
			// preview gives 1500*1280/720 = 2666 after integer division.
			targetSize = findPictureSize(cameraParams.getPictureSizes(),
					1500 * cameraParams.getPreviewSize().width / cameraParams.getPreviewSize().height, 1500, true);
		}

		capture.setPictureSize(targetSize.width, targetSize.height);
		Logger.debug(TAG, "picture size = " + targetSize.toString());
	}

	/**
	 * A stored value returns at once, before the null check on sizes. Otherwise sizes within 0.01
	 * of the ratio compete on height closeness to the short side, and the checker must accept
	 * them. With perf true the best one is kept; with false the first accepted one is taken. For
	 * 2666x1500, 2688x1512 (height distance 12) beats 4000x2250.
	 */
	private Size findPictureSize(List<Size> sizes, final int w, final int h, boolean perf) {
		Size targetSize = new Size(1280, 960);
		String sizeStr = null;
		String key ;
		if (CameraManager.isFrontCamera()) {
			key = "front_normalpicsize";
		} else {
			key = "back_normalpicsize";
		}
		sizeStr = PrefsUtil.getString(key, "");

		if (sizeStr != null && sizeStr.length() > 0) {
			targetSize.setSize(sizeStr);
			return targetSize;
		}

		double expectW; double expectH;

		if (w > h) {
			expectW = w;
			expectH = h;
		} else {
			expectW = h;
			expectH = w;
		}

		double ratio = expectW / expectH;

		if (sizes == null) {
			return null;
		}

		double minHeightDiff = Double.MAX_VALUE;
		int targetHeight = Math.min(w, h);
		Size findSize = null;

		SizeSupportChecker checker = new SizeSupportChecker();

		for (Size s : sizes) {
			int curW = s.width;
			int curH = s.height;
			double ratioDiff = Math.abs((double) curW / curH - ratio);
			int diffH = Math.abs(curH - targetHeight);
			if (ratioDiff > 0.01) {
				continue;
			}
			if (diffH < minHeightDiff) {
				if (checker.isAvailable() && checker.isSizeSupported(curW, curH)) {
					targetSize = s;
					minHeightDiff = Math.abs(curH - targetHeight);
					findSize = s;
					if(!perf) break;
				}
			}

		}

		checker.release();
		
		// Only this nearest-height fallback, which ignores aspect ratio, is written to the
		// preference; a ratio-matched result is returned without being stored.
		if(findSize == null) {
			targetSize = findSizeByHeight(sizes, targetHeight);
			PrefsUtil.putString(key, targetSize.toString());
		}

		return targetSize;
	}
	
	/**
	 * Width and ratio are ignored; on equal height distance the earlier entry stays, and an empty
	 * list returns null.
	 */
	private Size findSizeByHeight(List<Size> sizes, final int h) {
		Size targetSize = null;
		double minHeightDiff = Double.MAX_VALUE;

		for (Size s : sizes) {
			int curH = s.height;
			int hDiff = Math.abs(curH - h);
			if (hDiff < minHeightDiff) {
				targetSize = s;
				minHeightDiff = hDiff;
			}

		}
		return targetSize;
	}
}
