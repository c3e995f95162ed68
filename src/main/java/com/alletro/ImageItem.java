/*
 * Tracks one captured photo from capture to gallery, holding its original file (img_org), its
 * processed output (img_last), its size, and the rotation, flip and effect settings. One of the
 * capture paths runs first. saveImage(Context, byte[]) writes JPEG bytes unchanged, and
 * saveImage(String) moves or flips an existing JPEG. saveImageGL and the raw-frame saveImage feed
 * pixels straight into the shared ImageEngine. For file-based captures, storeImage then renders
 * img_org into a new img_last with rotation, time stamp, watermark, effect parameters and
 * decoration. saveContent finishes by keeping or deleting the original and registering img_last.
 * Every engine run follows the same order: create a source, set parameters, process, then release.
 */
package com.alletro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.alletro.effect.DecorateFilterBridge;
import com.alletro.render.openglfilters.DecorateEffectFilter;
import com.database.DataBaseManager;
import com.database.SystemDataBase;
import com.velraria.DeviceHelper;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;
import com.rensabex.ImageEngine;
import com.tools.TimeStamp;
import com.utils.BitmapHelper;
import com.utils.FileHelper;
import com.utils.Log;
import com.utils.MediaFile;
import com.utils.SharedPrefsUtil;
import com.utils.ThumbnailManager;
import com.utils.Utils;

import java.io.File;

import milero.activity.ActivityHelper;
import milero.activity.autoreview.WatermarkAdapter;

public class ImageItem
{
    private static final String TAG = "ImageItem";
    /**
     * One engine reused by every save path; each path loads a source into it and releases it
     * afterwards, so two paths running at once would share its state.
     */
    private final ImageEngine imageEngine;
    private DecorateEffectFilter mDecorateEffectFilter;

    private String img_org, img_last, img_locate;
    public int  img_width, img_height;
    /**
     * org_angle is checked against 0, 90, 180 and 270; org_flip goes to setParam1 and is reset to
     * 0 after the raw-frame, GL and file-flip paths.
     */
    public int  org_angle, org_flip;
    public int  dev_angle;
    public int  effect_id;
    public int  effect_param;
    public int  effect_percent;
    /**
     * Read in the order b, g, r, v for effects 75 and 63.
     */
    public int[]  effect_color;
    public float effect_px, effect_py;
    public float effect_radius;
    public float effect_angle;
    public float effect_yxRatio;
    public boolean isPreview;
    public boolean isPanorama;
    public boolean ts_enable;
    /**
     * has_save becomes true once saveContent has registered or skipped the file; org_save selects
     * whether saveContent keeps the original.
     */
    private boolean has_save, org_save;
    public String multiGridId = "";
    /**
     * false means a GL snapshot is pending; it starts true, so saveImageGL does not wait unless a
     * caller clears it first.
     */
    public boolean  mWaitOpenGLSnapshotResult=true;
    public boolean isFront = false;

    /**
     * The original gets a temporary name in the originals folder, and keeping the original is the
     * default.
     */
    protected ImageItem()
    {
        Log.v(TAG, "create ImageItem");
        imageEngine = new ImageEngine();
        String path = MediaFile.getOriginalPath();
        img_org = MediaFile.getImageTempName(path, MediaFile.KImageFormatJPG);
        org_save = true;
    }
    public static ImageItem create()
    {
        return new ImageItem();
    }
    public String getImg_org() {
        return img_org;
    }
    public String getImg_last() {
        return img_last;
    }
    public DecorateEffectFilter getDecorateEffect()
    {
        return mDecorateEffectFilter;
    }
    /** The decoration drawn into the saved photo, run through the image engine's filter. */
    private DecorateFilterBridge decorationParam()
    {
        // Without a decoration filter, processAndSave receives null.
        return mDecorateEffectFilter != null ? new DecorateFilterBridge(mDecorateEffectFilter) : null;
    }

    public void setDecorateEffect(DecorateEffectFilter decorateEffectFilter)
    {
        mDecorateEffectFilter = decorateEffectFilter;
    }
    public void setImg_last(String img_last) {
        this.img_last = img_last;
    }
    public void setSaveOrignal(boolean withOrg) {
    	org_save = withOrg;
    }
    public boolean getSaveOrignal(){
        return org_save;
    }
    
    public void setImg_org(String img_org) {
        this.img_org = img_org;
    }
    
    /**
     * The bytes are written only when their size can be parsed; width and height are stored as
     * encoded, with no rotation swap.
     */
    protected boolean saveImage(Context context, byte[] data, boolean isfront) {
    	isFront = isfront;
    	BitmapHelper.Size size = BitmapHelper.getImageSize(data);
    	if ( size != null ) {
    		FileHelper.saveFile(data, img_org);
    		img_width = size.width;
    		img_height = size.height;
    		return true;
    	}
        return false;
    }
    
    /**
     * Runs only while a snapshot is pending: it polls every 50 ms until the engine reports a
     * source (hasSrcImage returns 1), copies the pixels into the engine buffer, then clears the
     * pending state that saveImageGL waits on.
     */
    public void DoOpenGLScreenCapture(){
    	if(mWaitOpenGLSnapshotResult ==false){
    		while(1 != imageEngine.hasSrcImage()) {
                try {
                	 Thread.sleep(50); } catch (InterruptedException e) {
                	 e.printStackTrace(); }
    		}
    		imageEngine.savePixelsToImageBuf();
            mWaitOpenGLSnapshotResult = true;
    	}
    }
    
    /**
     * Width and height are swapped for 90 or 270, so 1920x1080 at 90 becomes 1080x1920.
     */
    protected boolean saveImageGL(int w, int h, int width, int height, boolean multi_capture) {
    	// saveBufToFile reports success as 0, so only that value makes the method return true.
    	int success = 1;//fail
    	imageEngine.createForOpenGL(w, h, width, height);
    	img_width = width;
		img_height = height;
		
		if (org_angle == 90 ||org_angle == 270) {
			int t = img_width;
			img_width = img_height;
			img_height = t;
		}
		imageEngine.setParam2(95);
        // A multi-capture writes to a temporary img_last; otherwise the engine writes straight to
        // a final name held in img_org.
        if ( multi_capture ) {
        	img_last = MediaFile.getImageTempName(MediaFile.getOriginalPath(), MediaFile.KImageFormatJPG);
        } else {
            img_org = MediaFile.getImageName(MediaFile.KImageFormatJPG);
        }
        imageEngine.setEffect(0);
		try {
        	 // wait until the OpenGL snapshot result is back
        	 while(this.mWaitOpenGLSnapshotResult ==false){
                 Thread.sleep(50);
        	 }
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		if ( multi_capture ) {
            success = imageEngine.saveBufToFile(img_last);
        } else {
            success = imageEngine.saveBufToFile(img_org);
        }
		
        
        imageEngine.release();
        // The flip is consumed here so that later engine runs do not apply it again.
        org_flip = 0;
		return (success == 0);
	}
    /**
     * Acts only when the capture_mode pref is 0 and effect_scale_size is "1:1"; otherwise it
     * returns true and leaves the file alone. It returns false if the size cannot be read.
     */
    private boolean cropImageByEffectModel(String path) {
    	if ( SharedPrefsUtil.getInt("capture_mode", 0) != 0 || !"1:1".equals(SharedPrefsUtil.getString("effect_scale_size", "4:3")) ) {
    		return true;
    	}
    	Rect rect = new Rect();
    	BitmapHelper.Size size = BitmapHelper.getImageSize(path);
    	if ( size != null ) {
        	// The centred square uses the shorter side: 3000 wide by 4000 high gives top 500,
        	// bottom 3500. With an odd difference both halves round down, so one side stays a
        	// pixel longer.
        	if ( size.height > size.width ) {
	        	rect.left = 0;
	        	rect.top = ( size.height - size.width  ) / 2;
	        	rect.right = size.width;
	        	rect.bottom = size.height - ( size.height - size.width ) / 2;
	        } else {
	        	rect.left = ( size.width - size.height ) / 2;
	        	rect.top = 0;
	        	rect.right = size.width - ( size.width - size.height ) / 2;
	        	rect.bottom = size.height;
	        }
	        EditEngine editEngine = new EditEngine();
	    	editEngine.getOrCreateHandle();
	    	editEngine.setText(path, 1);
	    	editEngine.crop(rect.left, rect.top, rect.right, rect.bottom);
	    	// The file is overwritten in place, and the stored size changes only if the save
	    	// succeeds.
	    	boolean ret = editEngine.saveImageWithQuality(path, 100);
	    	editEngine.releaseAll();
	    	if ( ret ) {
		    	img_width = rect.width();
		    	img_height = rect.height();
	    	}
	    	return ret;
    	}
    	return false;
    }
    /**
     * Only the listed formats are processed; any other format returns false without touching the
     * engine.
     */
    protected boolean saveImage(byte[] data, int jni_format, int width, int height, boolean multi_capture, boolean isfront) {
    	boolean success = false;
    	switch ( jni_format ) {
    	case ImageFormat.NV21:
    	case 18:
    	case ImageFormat.YV12:
    	case 842094176:
    	case 842094177:
    	case 842094178:
    		int format = imageFormatToColorFormat(jni_format);
    		imageEngine.createWithSrcImage(data, format, width, height);
    		imageEngine.setParam1(org_flip);
    		img_width = width;
    		img_height = height;
    		// Always swapped, because the engine rotates by 90 or 270: a 1280x720 frame is stored
    		// as 720x1280.
    		int t = img_width;
			img_width = img_height;
			img_height = t;
			
			if ((DeviceHelper.device_id == DeviceHelper.Device_LG_p999 || DeviceHelper.device_id == DeviceHelper.Device_Nexus6) && isfront) {
				imageEngine.setParam16(270);
			} else {
				imageEngine.setParam16(90);
			}
    		
    		imageEngine.setParam2(95);
    		
            // Both branches write the output to img_last; only a multi-capture uses a temporary
            // name in the originals folder.
            if ( multi_capture ) {
            	img_last = MediaFile.getImageTempName(MediaFile.getOriginalPath(), MediaFile.KImageFormatJPG);
            } else {
    			img_last = MediaFile.getImageName(MediaFile.KImageFormatJPG);
            }

        	imageEngine.setEffect(effect_id);
        	// The short-circuit skips processing when no source loaded; success needs both a
        	// source and processAndSave returning 0.
        	if( 1 == imageEngine.hasSrcImage() && imageEngine.processAndSave(img_last, decorationParam()) == 0) {
        		success = true;
        	}else {
        		success = false;
        	}
        	imageEngine.release();
    		org_flip = 0;
            break;
    	}
    	return success;
    }
	/**
	 * The return value reflects only the engine run: the rename branch leaves success false even
	 * when the move works.
	 */
	protected boolean saveImage(String path_jpg) {
	    org_save = true;
    	boolean success = false;
	    if ( org_flip != 0 ) {
	        imageEngine.createWithSrcFile(path_jpg);
	        imageEngine.setParam1(org_flip);
	        if ( imageEngine.processAndSave(img_org, null) == 0 ) {
	        	success = true;
            }else {
            	success = false;
            }
	        imageEngine.release();
	        org_flip = 0;
	    } else {
	        FileHelper.reName(path_jpg, img_org);
	    }
	    
	    // The size is read back from img_org whichever branch wrote it, and is unchanged if it
	    // cannot be read.
	    BitmapHelper.Size size = BitmapHelper.getImageSize(img_org);
	    if ( size != null ) {
	    	img_width = size.width;
	    	img_height = size.height;
	    }
		return success;
	}
	
	/**
	 * Needs a nonzero size from an earlier save. In preview mode it stops after the square crop
	 * and returns true without rendering.
	 */
	protected boolean storeImage() {
	    if ( img_width == 0 || img_height == 0 ) {
	    	return false;
	    }
		boolean success = false;
		
		cropImageByEffectModel(img_org);
		if(isPreview)
			return true;
		try {
			// Swapped before the overlays are sized, so the time stamp and watermark match the
			// rotated output.
			if (org_angle == 90 ||org_angle == 270) {
				int t = img_width;
				img_width = img_height;
				img_height = t;
			}
			
			imageEngine.createWithSrcFile(img_org);
			// Effect 22 skips the flip, but the rotation below still applies.
			if ( effect_id != 22 ) {
				imageEngine.setParam1(org_flip);
			}
			imageEngine.setParam16(org_angle);
			
			imageEngine.setParam2(95);

			// time stamp width derived from the image size, at least 80
			int ts_w = (img_width + img_height) / 2;
			ts_w = (int) (ts_w * 0.25 * 0.618);
			if ( ts_w < 80 )
				ts_w = 80;
			boolean water_mark = SharedPrefsUtil.getBoolean("water_mark", false);
			int water_mark_location_position = SharedPrefsUtil.getInt("water_mark_location_position", 0);
			
			if (ts_enable) {
				Bitmap tsb_bitmap = null;
				// the watermark is drawn together with the time stamp
				if ( water_mark  && water_mark_location_position == 0 && SharedPrefsUtil.getInt("water_mark_position", 0) != 0 ) {
					Bitmap bitmap = createWaterMark(img_width, img_height);
					tsb_bitmap = TimeStamp.create(ts_w, bitmap);
					if (bitmap != null) {
						bitmap.recycle();
					}
					water_mark = false;
				}else {
					tsb_bitmap = TimeStamp.create(ts_w, null);
				}
			    
				int bitmap_w=tsb_bitmap.getWidth();
				int bitmap_h=tsb_bitmap.getHeight();
				
				// getPixels fills a row-major ARGB int array, which is the form the engine's
				// overlay setters take.
				int[] pbuff=new int[bitmap_w*bitmap_h];
				tsb_bitmap.getPixels(pbuff, 0, bitmap_w, 0, 0, bitmap_w, bitmap_h);

				imageEngine.setTimeStamp(pbuff, bitmap_w, bitmap_h);
				tsb_bitmap.recycle();
			}
			
			if (SharedPrefsUtil.getInt("water_mark_position", 0) != 0) {
				if ( water_mark ) {
					setWaterMark(water_mark_location_position, img_width, img_height);
				}
			}
			
			// The returned handle is the target for the EffectEngine parameter calls below.
			int effectEngine = imageEngine.setEffect(effect_id);
			
			// Effect 1041 takes a centre, a radius, a ratio from effect_param and an angle; the
			// y/x ratio is sent only when it is not NaN.
			if ( effect_id == 1041 ) {
				int x = (int)effect_px;
				int y = (int)effect_py;
				int radius = (int)effect_radius;
				int angle = (int) effect_angle;
				int circleRatio = effect_param;
				float yxRatio = effect_yxRatio;
				EffectEngine.setPairParam(effectEngine, x, y);
				EffectEngine.setParam512(effectEngine, radius);
				EffectEngine.setParam2048(effectEngine, circleRatio);
				EffectEngine.setAuxParam(effectEngine, angle);
				if ( !Float.isNaN(yxRatio)) {
					EffectEngine.setScaleParam(effectEngine,yxRatio);
				}
			}else if ( effect_id == 75 || effect_id == 63) {
				if ( effect_color != null ) {
					int b=effect_color[0];
					int g=effect_color[1];
					int r=effect_color[2];
					int v=effect_color[3];
					EffectEngine.setRectParam(effectEngine, b, g, r, v);
				}else {
					float cx = effect_px;
					float cy = effect_py;
					EffectEngine.setPointParam(effectEngine, cx, cy);
				}
			}
			// Output goes to a new final name; img_org remains on disk for saveContent.
			img_last = MediaFile.getImageName(MediaFile.KImageFormatJPG);
		    if( 1 == imageEngine.hasSrcImage() && imageEngine.processAndSave(img_last, decorationParam()) == 0) {
		    	success = true;
		    }else {
		    	success = false;
		    }
		    imageEngine.release();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	imageEngine.release();
		} catch (Error e) {
			e.printStackTrace();
			imageEngine.release();
		}
	    return success;
	}

	/**
	 * Does nothing when the watermark resource cannot be decoded.
	 */
	private void setWaterMark(int water_mark_location_position, float img_width, float img_height) {
		Bitmap bitmap = createWaterMark(img_width, img_height);
		if (bitmap != null) {
			int bitmap_w = bitmap.getWidth();
			int bitmap_h = bitmap.getHeight();
			int[] pbuff = new int[bitmap_w * bitmap_h];
			bitmap.getPixels(pbuff, 0, bitmap_w, 0, 0, bitmap_w, bitmap_h);
			imageEngine.setWaterMark(pbuff, bitmap_w, bitmap_h, water_mark_location_position);
			bitmap.recycle();
		}
	}

	/**
	 * Scales the selected resource uniformly so its width is a quarter of the shorter image side:
	 * for 4000x3000 and a 200-pixel resource, size is 750 and scale 3.75. Returns null if decoding
	 * fails; the caller recycles the result.
	 */
	private Bitmap createWaterMark(float img_width, float img_height) {

		Bitmap tempBitmap = BitmapFactory.decodeResource(ActivityHelper.getTopActivity().getResources(), WatermarkAdapter.getSelectedRes());
		Bitmap newBitmap = null;
		if (null != tempBitmap) {
			int width = tempBitmap.getWidth();
			int height = tempBitmap.getHeight();

			Matrix matrix = new Matrix();
			float size = img_width > img_height ? img_height * 0.25f : img_width * 0.25f;
			float scale = size / width;
			matrix.postScale(scale, scale);
			newBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, width, height, matrix, true);
			tempBitmap.recycle();
		}
		return newBitmap;
	}
	
    public boolean saveContent()
    {
        return saveContent(org_save);
    }

    /**
     * Once has_save is true, later calls return at once. A missing img_last or missing file counts
     * as saved with nothing registered. A failed database insert leaves has_save false, so a later
     * call runs again.
     */
    public boolean saveContent(boolean with_original)
    {
        if ( has_save ) {
            return has_save;
        }
        if ( img_last == null ) {
            has_save = true;
            return has_save;
        }
        File file = new File(img_last);
        if ( !file.exists() ) {
            has_save = true;
            return has_save;
        }
        // When kept, the original is moved next to img_last's name and re-encoded with a mirror
        // for the front camera plus a 90 or 270 rotation. Panoramas and discarded originals are
        // deleted instead.
        if ( with_original && !isPanorama) {
        	String newFilePath = MediaFile.getImageOrginalName(MediaFile.getOriginalPath(), img_last);
            FileHelper.reName(img_org, newFilePath);
            if ( with_original ) {
            	EditEngine editEngine = new EditEngine();
            	editEngine.getOrCreateHandle();
            	editEngine.setText(newFilePath, 1);
            	if(isFront){
            		editEngine.flip(1);
            	}
            	if ( (DeviceHelper.device_id == DeviceHelper.Device_LG_p999 || DeviceHelper.device_id == DeviceHelper.Device_Nexus6) && isFront) {
    				editEngine.rotate(270);
    			} else {
    				editEngine.rotate(90);
    			}
            	
            	editEngine.saveImage(newFilePath);
            	editEngine.releaseAll();
            }
            img_org = newFilePath;
        } else {
            FileHelper.delete(img_org);
        }
        // The scan is requested for whatever path img_org now holds.
        SystemDataBase.notifyScanByFilePath(Utils.getApplictionContext(), img_org);

		long img_time = file.lastModified();
		int index = img_last.lastIndexOf(File.separator);
		// The display name is the text after the last separator: /a/b/IMG.jpg gives IMG.jpg.
		String displayName = img_last.substring(index + 1);

		// The flip goes in the upper 16 bits and the angle in the lower: flip 1 with 90 gives
		// 65626.
		int org_orientation = (org_flip << 16 | org_angle);
		has_save = DataBaseManager.getInstance().insert(img_last, displayName, img_time, img_locate, org_orientation, null);
        ThumbnailManager.saveOrUpdateThumbnail(img_last);
		SystemDataBase.replace(Utils.getApplictionContext(), img_last);
        // The file count is saved only after a successful insert.
        if ( has_save ) {
            MediaFile.saveFileCount();
        }
        return has_save;    
    }
    
    public void deleteContent()
    {
        FileHelper.delete(img_org);
        FileHelper.delete(img_last);
    }
    
    /**
     * Maps an ImageFormat code to the engine's colour-format code; any unmatched format gives 0.
     */
    protected static int imageFormatToColorFormat(int image_format) {
    	int color_format = 0;
    	switch (image_format) {
        case ImageFormat.RGB_565:
            color_format = 8195;
            break;
        case 5:
            color_format = 8193;
            break;
        case ImageFormat.NV21: // camera preview
            color_format = 4115;
            break;
        case 18:
            color_format = 4114;
            break;
        case ImageFormat.JPEG:
            color_format = 61441;
            break;
        case ImageFormat.YV12:
            color_format = 4097;
            break;
        case 842094176:
            color_format = 4098;
            break;
        case 842094177:
            color_format = 4099;
            break;
        default:
            break;
    	}
		return color_format;
	}
	
	/**
	 * Maps an angle and a flip to one code, for example flip 2 with 90 gives 7. Pairs not listed,
	 * such as flip 3 with 180, flips outside 0 to 3 or other angles, give 0.
	 */
	protected static int getOrietation(int org_angle, int org_flip) {
		int orientation = 0;
		switch ( org_flip ) {
		case 0: {
			switch ( org_angle ) {
            case 0: 
                orientation = 0;
                break;
            case 90:
                orientation = 8;
                break;
            case 180:
                orientation = 3;
                break;
            case 270:
                orientation = 6;
                break;
        	}
		}
		break;
		case 1: {
			switch ( org_angle ) {
			case 0:
				orientation = 2;
                break;
            case 90:
                orientation = 5;
                break;
            case 180:
                orientation = 4;
                break;
            case 270:
                orientation = 7;
                break;
			}
			
		}
		break;
		case 2: {
			switch ( org_angle ) {
			case 0:
				orientation = 4;
				break;
			case 90:
				orientation = 7;
				break;
			case 180:
				orientation = 2;
				break;
			case 270:
				orientation = 5;
				break;
			}
		}
		break;
		case 3: {
			switch (org_angle) {
			case 0:
				orientation = 3;
				break;
			case 90:
				orientation = 6;
				break;
			case 270:
				orientation = 8;
				break;
			}
		}
		break;
		}
		return orientation;
	}

}
