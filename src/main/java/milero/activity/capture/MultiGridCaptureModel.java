/*
 * Runs a camera mode that takes a set number of shots and joins them into one collage. While the
 * round fills, it draws a small indicator bitmap whose cells turn highlighted one by one.
 * takePhoto captures each shot and records it in lastImgList in shot order; for the "strip" model
 * it also crops the shot for the chosen layout. setSelectBitmap then redraws the indicator and,
 * when the count reaches totalNum, posts MULTI_GRID_CAP_TAKE_FINISH. handleMessage passes the
 * ordered paths to MultiGridSaveFile, whose onEditEngineSave callback posts the result back so
 * setReceiverData can delete the single shots and register the collage. The layout choice lives in
 * shared preferences, and inflateView must run first because it creates lastImgList and the first
 * indicator.
 */
package milero.activity.capture;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talmetec.AnalyticsConstant;
import com.talmetec.AnalyticsUtil;
import com.camera.Size;
import com.alletro.CameraCapture;
import com.alletro.ImageItem;
import com.alletro.ImageManager;
import com.database.SystemDataBase;
import com.evrilia.EffectHelper;
import com.evrilia.EffectItem;
import com.evrilia.EffectSpecialHelper;
import com.ui.ViewHelper;
import com.utils.BitmapHelper;
import com.utils.FileHelper;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class MultiGridCaptureModel extends EffectCaptureModel implements MultiGridItemViewLayout.OnMultiGridClickListener, MultiGridSaveFile.OnEditEngineSaveListener {

	private static final String TAG = "MultiGridCaptureModel";
	/**
	 * Preference key for the layout name, either a size string or an "art_" name; every reader in
	 * this class falls back to "2x2".
	 */
	public static final String MULTI_GRID_TYPE = "multi_grid_type";
	/**
	 * Preference key for the cell model; this class branches on "4:3", "1:1" and "strip", with
	 * "4:3" as the fallback.
	 */
	public static final String MULTI_GRID_MODEL = "multi_grid_model";
	public static final String MULTI_GRID_SPACE = "multi_grid_space";
	public static final String MULTI_GRID_SPACE_COLOR ="multi_grid_space_color";
	/**
	 * Message codes for mHandler, handled in handleMessage; destroy removes any that are still
	 * queued.
	 */
	public static final int MULTI_GRID_CAP_START = 70178;
	public static final int MULTI_GRID_CAP_END = 70179;
	public static final int MULTI_GRID_CAP_TAKE_FINISH = 70180;
	public static final int MULTI_GRID_COLLAGE_TAKE_FINISH = 70181;
	/**
	 * Number of shots the current layout needs; initTotalNum sets it, and it is compared with
	 * lastImgList.size() to decide when the round is complete.
	 */
	private int totalNum;
	private ImageView multiGridView;
	/**
	 * Holds whatever createMultiGridBitmap last returned, which is the finalBitmap object or null;
	 * multiGridView shows it.
	 */
	private Bitmap multiGirdBitmap;
	private RelativeLayout layout_priority;
	/**
	 * Unselected and selected cell tiles decoded by createMultiBitmap for the current model; every
	 * indicator size is derived from normalBitmap's dimensions.
	 */
	private Bitmap normalBitmap;
	private Bitmap selectedBitmap;
	private Bitmap finalBitmap;
	/**
	 * Parsed layout size; for art layouts it is built from strings such as "5x0", and the shot
	 * count comes from totalNum instead.
	 */
	private Size selectedSize;	
	private RelativeLayout layout_multi_grid;
	/**
	 * Shots taken so far, keyed by file path in insertion order so the collage keeps shot order;
	 * each value maps that shot's filter name to its decoration name. A repeated path would
	 * overwrite its entry without raising the count.
	 */
	private LinkedHashMap<String, Map<String,String>> lastImgList;
	/**
	 * Set once show has switched to the front camera, so later calls do not switch again.
	 */
	private boolean isShow = false;
	/**
	 * Model whose tiles are currently loaded; createMultiGridBitmap compares it with the stored
	 * preference and reloads the tiles only when it differs.
	 */
	private String model;

	public MultiGridCaptureModel(CaptureActivity activity, ViewGroup attachView, int width, int height, int layoutResId) {
		super(activity, attachView, width, height, layoutResId);
	}

	/**
	 * Handles result code 1 itself and sends every other code to the base class. It restores the
	 * controls hidden during capture, passes any ImageItem to doAfterSave and empties lastImgList
	 * so the next round starts at zero. It returns true when it handled the code here.
	 */
	@Override
	public boolean onCaptureResult(CameraCapture.CaptureMessage message, CameraCapture thread) {
		boolean result;
		if (1 == message.what) {
			activity.dismissProcessingDialog();
			// The zoom bar comes back only when "camera_level_touch" is non-zero, the mirror of
			// takePhoto, which hides it only when that value is zero.
			int touch = SharedPrefsUtil.getInt("camera_level_touch",0);
			if(touch != 0)
				showZoomBar(true);
			enableAllFunction(true);
			initAssitStatus();
			if (message.obj instanceof ImageItem) {
				ImageItem imageItem = (ImageItem) message.obj;
				doAfterSave(imageItem);
			}
			recoverVolume();
			// This clear resets the count after a collage has been saved, because setReceiverData
			// keeps the entries on success.
			lastImgList.clear();
			result = true;
		} else {
			result = super.onCaptureResult(message, thread);
		}
		return result;
	}

	/**
	 * Finishes a collage save by removing every single shot from disk and from SystemDataBase and
	 * resetting the indicator to no cells selected. It then either registers the collage file as a
	 * new ImageItem, when a path is present and result is 0, or restores the capture controls. The
	 * files are deleted first, but the map entries stay because the success branch still reads
	 * their filter and decoration names.
	 */
	private void setReceiverData(String path,int result) {
		Set<Entry<String, Map<String,String>>> entrySet = lastImgList.entrySet();
		for (Entry<String, Map<String,String>> entry : entrySet) {
			FileHelper.delete(entry.getKey());
			SystemDataBase.delete(activity.getApplicationContext(), entry.getKey());
		}
		
		activity.dismissProcessingDialog();
		// The old indicator reference is kept so it can be recycled after the view has received
		// the empty one.
		Bitmap temp = multiGirdBitmap;
		multiGirdBitmap = createMultiGridBitmap(selectedSize,0);
		multiGridView.setImageBitmap(multiGirdBitmap);
		temp.recycle();
		// result comes from onEditEngineSave: 0 on success and -1 on failure.
		if (path != null && 0 == result) {
			ImageItem item = ImageItem.create();
			item.effect_id = 0;
			item.org_angle = 0;
			
			// Builds multiGridId as a flat comma list of filter and decoration pairs in shot
			// order. With two shots using filter A with decoration X and filter B with decoration
			// Y, the appended text is "A,X,B,Y,", and the substring below cuts it off before the
			// last comma.
			Set<Entry<String, Map<String,String>>> entrySetEffectNames = lastImgList.entrySet();
			for (Entry<String, Map<String,String>> fileRacks : entrySetEffectNames) {
	             Map<String, String> map = fileRacks.getValue();
	             Set<Entry<String, String>> entrySetEffectName = map.entrySet();
	             for (Entry<String, String> effectName : entrySetEffectName) {
	            	 item.multiGridId += effectName.getKey() + "," + effectName.getValue() + ",";
				}

			}
			item.multiGridId = item.multiGridId.substring(0, item.multiGridId.lastIndexOf(","));
			item.org_flip = 0;
			item.isPreview = false;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels, which
			// is enough to record the collage size.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			item.img_width = opts.outWidth;
			item.img_height = opts.outHeight;
			item.setImg_org(path);
			item.ts_enable = SharedPrefsUtil.getBoolean("time_stamp", false);
			item.setSaveOrignal(false);
			ImageManager.getInstance().addItem(item);
		} else {
			// The failure path restores the zoom bar, controls, assist state and volume and
			// empties lastImgList, the same steps onCaptureResult takes for result code 1.
			activity.dismissProcessingDialog();
			int touch = SharedPrefsUtil.getInt("camera_level_touch",0);
			if(touch != 0)
				showZoomBar(true);
			enableAllFunction(true);
			initAssitStatus();
			recoverVolume();
			lastImgList.clear();
		}
	}
	
	/**
	 * Returns the number of shots in the current round; it is zero after inflateView, after a
	 * layout pick and after a finished collage.
	 */
	public int getLastImgListSize(){
		return lastImgList.size();
	}

	/**
	 * Looks up the indicator views and sets their spacing and padding. It then calls initTotalNum
	 * before the first createMultiGridBitmap, because that draw reads selectedSize and totalNum.
	 * lastImgList is created only here, so takePhoto and every other list user depend on this call
	 * having run.
	 */
	@Override
	public ViewGroup inflateView(CaptureActivity activity, int layoutId) {
		rootView = super.inflateView(activity, layoutId);
		layout_priority = (RelativeLayout) rootView.findViewById(R.id.layout_priority);
		multiGridView = (ImageView) rootView.findViewById(R.id.current_grid);
		layout_multi_grid = (RelativeLayout) rootView.findViewById(R.id.layout_multi_grid);
		rootView.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout_multi_grid.getLayoutParams();
		int dst = activity.getBottomDstPadding();
		// The grid bar sits above the activity's bottom padding plus getBottomDstPadding plus 5 dp
		// converted to pixels.
		lp.bottomMargin = activity.getBottomPadding() + dst + Utils.dpToPixel(5);
		layout_multi_grid.setLayoutParams(lp);
		initTotalNum();
		lastImgList = new LinkedHashMap<String, Map<String,String>>();
		multiGirdBitmap = createMultiGridBitmap(selectedSize,0);
		multiGridView.setImageBitmap(multiGirdBitmap);
		multiGridView.setOnClickListener(this);
		if (layout_priority != null) {
			layout_priority.setPadding(0, 0, 0, activity.getBottomPadding());
		}

		return rootView;
	}

	/**
	 * Derives totalNum and selectedSize from the stored layout name. Art names get fixed counts:
	 * "art_3" gives 13 shots, and "art_8" or "art_14" give 3. Any other name is parsed as a size,
	 * and the count is width times height, so a size of 3 by 3 needs 9 shots. An "art" name not
	 * listed leaves both fields unchanged.
	 */
	private void initTotalNum() {
		String type = SharedPrefsUtil.getString(MULTI_GRID_TYPE, "2x2");
		if(type.contains("art")){
			if(type.equals("art_1") || type.equals("art_2") || type.equals("art_9") || type.equals("art_11")){
				totalNum = 5;
				selectedSize = new Size("5x0");
			}else if(type.equals("art_3")){
				totalNum = 13;
				selectedSize = new Size("13x0");
			}else if(type.equals("art_4") || type.equals("art_5") || type.equals("art_7") || type.equals("art_10")){
				totalNum = 6;
				selectedSize = new Size("6x0");
			}else if(type.equals("art_6")){
				totalNum = 16;
				selectedSize = new Size("16x0");
			}else if(type.equals("art_8") || type.equals("art_14")){
				totalNum = 3;
				selectedSize = new Size("3x0");
			}else if(type.equals("art_12")){
				totalNum = 9;
				selectedSize = new Size("9x0");
			}else if(type.equals("art_13")){
				totalNum = 4;
				selectedSize = new Size("4x0");
			}
		}else{
			selectedSize = new Size(type);
			totalNum = selectedSize.width * selectedSize.height;
		}
	}


	/**
	 * Mode number of this class; show compares the activity's previous mode against this same
	 * value.
	 */
	@Override
	public int getModel() {
		return 9;
	}

	/**
	 * After the base show, it switches to the front camera only on the first call. It does so only
	 * when the device has more than one camera, the back camera is active and the previous mode
	 * was not this one.
	 */
	@Override
	public void show() {
		super.show();
		if (mCameraCapture.hasMoreThanOneCamera() && !mCameraCapture.isFront() && !isShow && activity.getPreCaptureModel() != 9) {
			isShow = true;
			switchCamera(true);
		}
	}

	/**
	 * Runs on mHandler. START and END toggle the activity's foreground overlay around each shot,
	 * and TAKE_FINISH starts the collage save. COLLAGE_TAKE_FINISH carries the saved path in obj
	 * and the 0 or -1 outcome in arg1. When activity is null nothing is handled and false is
	 * returned.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = false;
		if (activity != null) {
			switch (msg.what) {
			case MULTI_GRID_CAP_START:
				activity.showForeground(true);
				ret = true;
				break;
			case MULTI_GRID_CAP_END:
				activity.showForeground(false);
				ret = true;
				break;
			case MULTI_GRID_CAP_TAKE_FINISH:
				// The processing dialog opened here stays up through the save and is dismissed in
				// setReceiverData; the activity's grid view is reset to zero first.
				activity.showProcessingDialog();
				activity.changeMultiGridView(0,false);
				addAnalytics();
				MultiGridSaveFile saveFile = new MultiGridSaveFile(activity, MultiGridCaptureModel.this);
				// Iterating the LinkedHashMap keeps shot order, so the first shot taken fills the
				// first collage slot.
				List<String> imglist = new ArrayList<String>();
				Set<Entry<String, Map<String,String>>> entrySet = lastImgList.entrySet();
				for (Entry<String, Map<String,String>> entry : entrySet) {
					imglist.add(entry.getKey());
				}
				// The collage grid dimensions come from selectedSize, and the list holds only
				// paths; the filter names stay in lastImgList for setReceiverData.
				saveFile.setCollageFiles(selectedSize.width, selectedSize.height, imglist);
				saveFile.startSaveCollage();
				ret = true;
				break;
			case MULTI_GRID_COLLAGE_TAKE_FINISH:
				setReceiverData((String) msg.obj, msg.arg1);
				ret = true;
				break;
			default:
				ret = super.handleMessage(msg);
				break;
			}
		}
		return ret;
	}

	/**
	 * Removes queued mode messages first so none reach handleMessage during teardown. It then
	 * deletes the files and SystemDataBase rows of an unfinished round, recycles and nulls the
	 * tile and indicator bitmaps, and calls the base destroy last. A null lastImgList, when
	 * inflateView never ran, skips the file cleanup.
	 */
	@Override
	public void destroy() {
		mHandler.removeMessages(MULTI_GRID_CAP_START);
		mHandler.removeMessages(MULTI_GRID_CAP_END);
		mHandler.removeMessages(MULTI_GRID_CAP_TAKE_FINISH);
		mHandler.removeMessages(MULTI_GRID_COLLAGE_TAKE_FINISH);
		if(lastImgList != null) {
			Set<Entry<String, Map<String, String>>> entrySet = lastImgList.entrySet();
			for (Entry<String, Map<String, String>> entry : entrySet) {
				FileHelper.delete(entry.getKey());
				// activity is checked here because the database call needs its application
				// context.
				if (activity != null) {
					SystemDataBase.delete(activity.getApplicationContext(), entry.getKey());
				}
			}	
			lastImgList.clear();	
		}
		BitmapHelper.recycle(normalBitmap);
		normalBitmap = null;
		BitmapHelper.recycle(selectedBitmap);
		selectedBitmap = null;
		BitmapHelper.recycle(finalBitmap);
		finalBitmap = null;
		super.destroy();
	}

	/**
	 * Turns the indicator together with the other controls, using the same start angle, end angle
	 * and duration.
	 */
	@Override
	public void rotate(int start, int end, int during) {
		super.rotate(start, end, during);
		ViewHelper.rotateView(multiGridView, start, end, during);
	}

	/**
	 * Draws the grid indicator, with the first maxNumSelected cells highlighted.
	 */
	private Bitmap createMultiGridBitmap(Size size,int maxNumSelected) {
		
		// The tiles are reloaded only when the stored model differs from the one loaded, so
		// repeated redraws during a round reuse the same pair. The "strip" model fills sky-blue
		// and white shapes sized from the tiles, while other models stamp the tile bitmaps
		// themselves.
		String currentModel = SharedPrefsUtil.getString(MULTI_GRID_MODEL, "4:3");
		if(model==null){
			model = currentModel;
			createMultiBitmap(currentModel);
		}else if(!currentModel.equals(model)){
			model = currentModel;
			createMultiBitmap(currentModel);
		}
		int widthSpace = Utils.dpToPixel(2);//间距大小，单位pix
		Bitmap retBitmap = null;
		// Without both tiles there is nothing to size the cells by, so null is returned before
		// finalBitmap is touched.
		if(normalBitmap==null||selectedBitmap==null){
			return retBitmap;
		}
		// Every layout scales from one tile's size; some branches overwrite width or height below
		// to change the cell proportions.
		int width = normalBitmap.getWidth();
		int height = normalBitmap.getHeight();
		Canvas cv;
		// The previous result is recycled before a new one is allocated; callers set the returned
		// bitmap on the view afterwards.
		BitmapHelper.recycle(finalBitmap);
		Paint paint;
		// k counts cells in fill order, and a cell is highlighted when maxNumSelected > k, so
		// passing 2 highlights the first two cells visited.
		int k = 0;
		//单独处理艺术照
		String currentType = SharedPrefsUtil.getString(MULTI_GRID_TYPE, "2x2");
		if ("strip".equals(currentModel)) {
			// For art_1, take 30 by 40 tiles and a 2 px gap as example values. The canvas is 96 by
			// 126 and holds a wide top bar (0,0)-(62,40), a tall right bar (64,0)-(94,82), a wide
			// bottom bar (32,84)-(94,124) and a tall left bar (0,42)-(30,124). The centre cell
			// (32,42)-(62,82) comes last, so selection runs round the pinwheel and ends in the
			// middle.
			if(currentType.equals("art_1")){
				finalBitmap = Bitmap.createBitmap(3*(width + widthSpace), 3*(height + widthSpace), Config.ARGB_8888);
				paint = new Paint();			
				cv = new Canvas(finalBitmap);
				int w1 = width*2+widthSpace;
				int h1 = height*2+widthSpace;
				Rect[] rects = new Rect[5];
				rects[0] = new Rect(0, 0, w1, height);
				rects[1] = new Rect(w1+widthSpace, 0, 3*(width+widthSpace)-widthSpace, h1);
				rects[2] = new Rect(width+widthSpace, h1+widthSpace, 3*(width+widthSpace)-widthSpace, 3*(height+widthSpace)-widthSpace);
				rects[3] = new Rect(0, height+widthSpace, width, 3*(height+widthSpace)-widthSpace);
				rects[4] = new Rect(width+widthSpace, height+widthSpace, w1, h1);
				for (int i=0; i<rects.length; i++) {
					if (maxNumSelected > i) {
						paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
					} else {
						paint.setColor(activity.getResources().getColor(R.color.color_white));
					}
					cv.drawRect(rects[i], paint);
				}
			}else if(currentType.equals("art_2")){
				paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				finalBitmap = Bitmap.createBitmap(width*2+widthSpace, height*2+widthSpace, Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				// Each order value packs the row into the units digit and the column into the tens
				// digit, so 10 is row 0, column 1 and 11 is row 1, column 1. This list visits the
				// four corners clockwise from the top-left.
				for (int order : new int[]{0,10,11,1}) {
					int i = order%10, j = order/10;
					if (maxNumSelected > k) {
						cv.drawBitmap(selectedBitmap, j*(width + widthSpace), i*(height + widthSpace), null);
					} else {
						cv.drawBitmap(normalBitmap, j*(width + widthSpace), i*(height + widthSpace), null);
					}
					k++;
				}
				//绘制中间
				Bitmap tmp = Bitmap.createBitmap(widthSpace*2+width, widthSpace*2+height, Config.ARGB_8888);
				// The centre cell is drawn into a tile padded by widthSpace on every side. The
				// paint uses SRC, which replaces pixels rather than blending them, so the
				// transparent padding cuts a gap into the corner cells beneath it.
				Canvas tmpcv = new Canvas(tmp);
				
				// The centre is the fifth shot and is highlighted only once all five are taken.
				if (maxNumSelected == 5) {
					tmpcv.drawBitmap(selectedBitmap, widthSpace, widthSpace, null);
				} else {
					tmpcv.drawBitmap(normalBitmap, widthSpace, widthSpace, null);
				}
				Matrix matrix = new Matrix();
				// Rotating about the padded tile's centre and then shifting by half of (width -
				// widthSpace) and half of (height - widthSpace) puts that centre in the middle of
				// the canvas. With 30 by 40 tiles and a 2 px gap, the tile centre (17,22) moves to
				// (31,41), the middle of a 62 by 82 canvas.
				matrix.postRotate(45, width/2+widthSpace, height/2+widthSpace);
				matrix.postTranslate((width-widthSpace)/2, (height-widthSpace)/2);
				cv.drawBitmap(tmp, matrix, paint);
				tmp.recycle();
			}else if(currentType.equals("art_3")){
				finalBitmap = Bitmap.createBitmap(4*(width + widthSpace), 4*(height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				// The twelve order values below walk the border of a 4 by 4 grid clockwise from
				// the top-left: along the top row, down the right column, back along the bottom
				// row and up the left column.
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				//绘制圈
				for (int order : new int[]{0,10,20,30,31,32,33,23,13,3,2,1}) {
					int i = order%10, j = order/10;
					if (maxNumSelected > k) {
						paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
					} else {
						paint.setColor(activity.getResources().getColor(R.color.color_white));
					}
					cv.drawRect(j*(width + widthSpace), i*(height + widthSpace), j*(width + widthSpace)+width, i*(height + widthSpace)+height, paint);
					k++;
				}
				//绘制中间
				if (maxNumSelected == 13) {
					paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
				} else {
					paint.setColor(activity.getResources().getColor(R.color.color_white));
				}
				// The centre block covers the inner two by two cells plus their gaps and is
				// highlighted only when the thirteenth shot is taken.
				cv.drawRect(width + widthSpace, height + widthSpace, 3*(width + widthSpace)-widthSpace, 3*(height + widthSpace)-widthSpace,paint);
			}else if(currentType.equals("art_4")){
				// The height is reset to 1.5 times the width, so a 30 px wide tile gives 45 px
				// tall cells, laid out in 3 columns and 2 rows.
				height = (width*3)/2;
				finalBitmap = Bitmap.createBitmap(3*(width + widthSpace), 2*(height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				k = 0;
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 3; j++) {
						if (maxNumSelected > k) {
							paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
						} else {
							paint.setColor(activity.getResources().getColor(R.color.color_white));
						}
						cv.drawRect(j*(width + widthSpace), i*(height + widthSpace), j*(width + widthSpace)+width, i*(height + widthSpace)+height, paint);
						k++;
					}
				}
			}else if(currentType.equals("art_5")){
				// Here the width becomes 1.5 times the height instead, so a 40 px tall tile gives
				// 60 px wide cells, laid out in 2 columns and 3 rows.
				width = (height*3)/2;
				finalBitmap = Bitmap.createBitmap(2*(width + widthSpace), 3*(height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				k = 0;
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 2; j++) {
						if (maxNumSelected > k) {
							paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
						} else {
							paint.setColor(activity.getResources().getColor(R.color.color_white));
						}
						cv.drawRect(j*(width + widthSpace), i*(height + widthSpace), j*(width + widthSpace)+width, i*(height + widthSpace)+height, paint);
						k++;
					}
				}
			}else if(currentType.equals("art_6")){
				finalBitmap = Bitmap.createBitmap(4*(width + widthSpace), 4*(height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 4; j++) {
						if (maxNumSelected > k) {
							paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
						} else {
							paint.setColor(activity.getResources().getColor(R.color.color_white));
						}
						cv.drawRect(j*(width + widthSpace), i*(height + widthSpace), j*(width + widthSpace)+width, i*(height + widthSpace)+height, paint);
						k++;
					}
				}
			}else if(currentType.equals("art_7")){
				finalBitmap = Bitmap.createBitmap(3*(width + widthSpace), 3*(height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				k = 0;
				// The five small cells run along the top row from left to right and then down the
				// left column. The large bottom-right block, two cells plus a gap each way, is the
				// sixth shot.
				for (int order : new int[]{0,10,20,1,2}) {
					int i = order%10, j = order/10;
					if (maxNumSelected > k) {
						paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
					} else {
						paint.setColor(activity.getResources().getColor(R.color.color_white));
					}
					cv.drawRect(j*(width + widthSpace), i*(height + widthSpace), j*(width + widthSpace)+width, i*(height + widthSpace)+height, paint);
					k++;
				}
				if (maxNumSelected == 6) {
					paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
				} else {
					paint.setColor(activity.getResources().getColor(R.color.color_white));
				}
				cv.drawRect(width + widthSpace, height + widthSpace, 3*(width + widthSpace)-widthSpace, 3*(height + widthSpace)-widthSpace,paint);		
			}else if(currentType.equals("art_8")){
				finalBitmap = Bitmap.createBitmap(2*(width + widthSpace), 2*(height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				k=0;
				// Two stacked cells fill the left column first. The right cell spans the full
				// height of both rows and is the third shot.
				for (int order : new int[]{0,1}) {
					int i = order%10, j = order/10;
					if (maxNumSelected > k) {
						paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
					} else {
						paint.setColor(activity.getResources().getColor(R.color.color_white));
					}
					cv.drawRect(j*(width + widthSpace), i*(height + widthSpace), j*(width + widthSpace)+width, i*(height + widthSpace)+height, paint);
					k++;
				}
				if (maxNumSelected == 3) {
					paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
				} else {
					paint.setColor(activity.getResources().getColor(R.color.color_white));
				}
				cv.drawRect(width + widthSpace, (float) 0, 2*(width + widthSpace)-widthSpace, 2*(height + widthSpace)-widthSpace,paint);				
			}else if(currentType.equals("art_9")){
				// Uses the same corners and padded centre as art_2 but without rotation: the
				// translation alone centres the tile, and the SRC paint's transparent padding
				// leaves a gap around the middle cell.
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				finalBitmap = Bitmap.createBitmap(width*2+widthSpace, height*2+widthSpace, Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				k = 0;
				for (int order : new int[]{0,10,11,1}) {
					int i = order%10, j = order/10;
					if (maxNumSelected > k) {
						cv.drawBitmap(selectedBitmap, j*(width + widthSpace), i*(height + widthSpace), null);
					} else {
						cv.drawBitmap(normalBitmap, j*(width + widthSpace), i*(height + widthSpace), null);
					}
					k++;
				}
				//绘制中间
				Bitmap tmp = Bitmap.createBitmap(widthSpace*2+width, widthSpace*2+height, Config.ARGB_8888);
				Canvas tmpcv = new Canvas(tmp);
				
				if (maxNumSelected == 5) {
					tmpcv.drawBitmap(selectedBitmap, widthSpace, widthSpace, null);
				} else {
					tmpcv.drawBitmap(normalBitmap, widthSpace, widthSpace, null);
				}
				Matrix matrix = new Matrix();
				matrix.postTranslate((width-widthSpace)/2, (height-widthSpace)/2);
				cv.drawBitmap(tmp, matrix, paint);
				tmp.recycle();
			}else if(currentType.equals("art_10")){
				finalBitmap = Bitmap.createBitmap(3*(width + widthSpace), 3*(height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				k = 0;
				// The cells run down the right column from top to bottom and then along the bottom
				// row from right to left. The large top-left block, two cells plus a gap each way,
				// is the sixth shot.
				for (int order : new int[]{20,21,22,12,2}) {
					int i = order%10, j = order/10;
					if (maxNumSelected > k) {
						paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
					} else {
						paint.setColor(activity.getResources().getColor(R.color.color_white));
					}
					cv.drawRect(j*(width + widthSpace), i*(height + widthSpace), j*(width + widthSpace)+width, i*(height + widthSpace)+height, paint);
					k++;
				}
				//绘制中间
				if (maxNumSelected == 6) {
					paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
				} else {
					paint.setColor(activity.getResources().getColor(R.color.color_white));
				}
				cv.drawRect(0, (float) 0, 2*(width + widthSpace)-widthSpace, 2*(height + widthSpace)-widthSpace,paint);
			}else if(currentType.equals("art_11")){
				// The corner cells are drawn with SRC so that the later transparent circle erases
				// pixels rather than blending with them. The cleared circle's radius is widthSpace
				// larger than the solid one, leaving a ring-shaped gap. With 30 px tiles and a 2
				// px gap, the solid radius is 15 × 1.3 = 19.5 and the cleared radius is 21.5.
				int w = width;
				int h = height;
				finalBitmap = Bitmap.createBitmap(w*2+widthSpace, h*2+widthSpace,
						Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				k = 0;
				for (int order : new int[]{0,10,11,1}) {
					int i = order%10, j = order/10;
					if (maxNumSelected > k) {
						paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
					} else {
						paint.setColor(activity.getResources().getColor(R.color.color_white));
					}
					cv.drawRect(j*(w + widthSpace), i*(h + widthSpace), j*(w + widthSpace)+width, i*(h + widthSpace)+height, paint);
					k++;
				}
				//绘制透明圈
				paint.setColor(activity.getResources().getColor(android.R.color.transparent));
				cv.drawCircle(widthSpace/2+w, widthSpace/2+h, (float)((w/2)*1.3+widthSpace), paint);
				//绘制实心圈
				if (maxNumSelected == 5) {
					paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
				} else {
					paint.setColor(activity.getResources().getColor(R.color.color_white));
				}
				cv.drawCircle(widthSpace/2+w, widthSpace/2+h, (float)((w/2)*1.3), paint);
			}else if(currentType.equals("art_12")){
				// Builds a 3 by 3 grid of slanted quadrilaterals on a canvas 2.2 times the tile
				// size. Column lines run from top x = w1 and w1+w2 to bottom x = w and w+w2. Row
				// lines run from left y = w and w+w2 to right y = w1 and w1+w2. With a 30 px tile,
				// w1 is 12, w2 is 24 and W is 66.
				int w = width;
				int h = height;
				int W = (int)(w * 2.2);
				int H = (int)(h * 2.2);
				finalBitmap = Bitmap.createBitmap(W, H, Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				
				int w1 = (int) (w*0.40f);
				int w2 = (int) (w*0.8f);
				Point[] points = new Point[16];
				points[0] = new Point(0, 0);
				points[1] = new Point(w1, 0);
				points[2] = new Point(w1+w2, 0);
				points[3] = new Point(W, 0);
				
				points[4] = new Point(0, w);
				points[5] = new Point();
				points[6] = new Point();
				points[7] = new Point(W, w1);
				
				points[8] = new Point(0, w+w2);
				points[9] = new Point();
				points[10] = new Point();
				points[11] = new Point(W, w1+w2);
				
				points[12] = new Point(0, H);
				points[13] = new Point(w, H);
				points[14] = new Point(w+w2, H);
				points[15] = new Point(W, H);
				
				// The four inner lattice points come from Utils.GetIntersection, each given the
				// ends of one slanted column line and one slanted row line. Each cell path below
				// joins a lattice point, its right neighbour and the two points under them.
				points[5] = Utils.GetIntersection(points[1], points[13], points[4], points[7]);
				points[6] = Utils.GetIntersection(points[2], points[14], points[4], points[7]);
				points[9] = Utils.GetIntersection(points[1], points[13], points[8], points[11]);
				points[10] = Utils.GetIntersection(points[2], points[14], points[8], points[11]);
				
				Path p1 = new Path();
				p1.moveTo(points[0].x, points[0].y);
				p1.lineTo(points[1].x, points[1].y);
				p1.lineTo(points[5].x, points[5].y);
				p1.lineTo(points[4].x,points[4].y);
				p1.close();
				
				Path p2 = new Path();
				p2.moveTo(points[1].x, points[1].y);
				p2.lineTo(points[2].x, points[2].y);
				p2.lineTo(points[6].x, points[6].y);
				p2.lineTo(points[5].x,points[5].y);
				p2.close();
				
				Path p3 = new Path();
				p3.moveTo(points[2].x, points[2].y);
				p3.lineTo(points[3].x, points[3].y);
				p3.lineTo(points[7].x, points[7].y);
				p3.lineTo(points[6].x,points[6].y);
				p3.close();
				
				Path p4 = new Path();
				p4.moveTo(points[4].x, points[4].y);
				p4.lineTo(points[5].x, points[5].y);
				p4.lineTo(points[9].x, points[9].y);
				p4.lineTo(points[8].x, points[8].y);
				p4.close();
				
				Path p5 = new Path();
				p5.moveTo(points[5].x, points[5].y);
				p5.lineTo(points[6].x, points[6].y);
				p5.lineTo(points[10].x, points[10].y);
				p5.lineTo(points[9].x,points[9].y);
				p5.close();
				
				Path p6 = new Path();
				p6.moveTo(points[6].x, points[6].y);
				p6.lineTo(points[7].x, points[7].y);
				p6.lineTo(points[11].x, points[11].y);
				p6.lineTo(points[10].x,points[10].y);
				p6.close();
				
				Path p7 = new Path();
				p7.moveTo(points[8].x, points[8].y);
				p7.lineTo(points[9].x, points[9].y);
				p7.lineTo(points[13].x, points[13].y);
				p7.lineTo(points[12].x,points[12].y);
				p7.close();
				
				Path p8 = new Path();
				p8.moveTo(points[9].x, points[9].y);
				p8.lineTo(points[10].x, points[10].y);
				p8.lineTo(points[14].x, points[14].y);
				p8.lineTo(points[13].x,points[13].y);
				p8.close();
				
				Path p9 = new Path();
				p9.moveTo(points[10].x, points[10].y);
				p9.lineTo(points[11].x, points[11].y);
				p9.lineTo(points[15].x, points[15].y);
				p9.lineTo(points[14].x,points[14].y);
				p9.close();
				
				Path[] paths = new Path[]{p1, p2, p3, p4, p5, p6, p7, p8, p9};
				
				// Cells are filled row by row from the top-left, so selection moves left to right
				// along each band.
				for (int i=0; i<paths.length; i++) {
					if (maxNumSelected > i) {
						paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
					} else {
						paint.setColor(activity.getResources().getColor(R.color.color_white));
					}
					cv.drawPath(paths[i], paint);
				}
				//绘制空白
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// A fresh paint with a transparent colour and SRC mode punches widthSpace-wide
				// strips along each of the four dividing lines, opening the gaps between the
				// filled quadrilaterals.
				paint.setColor(activity.getResources().getColor(android.R.color.transparent));
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				//fill 1
				Path p10 = new Path();
				p10.moveTo(w1-widthSpace/2, 0);
				p10.lineTo(w1+widthSpace/2, 0);
				p10.lineTo(w+widthSpace/2,H);
				p10.lineTo(w-widthSpace/2,H);
				p10.close();
				cv.drawPath(p10, paint);
				
				//fill 2
				Path p11 = new Path();
				p11.moveTo(w1+w2-widthSpace/2, 0);
				p11.lineTo(w1+w2+widthSpace/2, 0);
				p11.lineTo(w+w2+widthSpace/2,H);
				p11.lineTo(w+w2-widthSpace/2,H);
				p11.close();
				cv.drawPath(p11, paint);
				
				Path p12 = new Path();
				p12.moveTo(0, w-widthSpace/2);
				p12.lineTo(0, w+widthSpace/2);
				p12.lineTo(W,w1+widthSpace/2);
				p12.lineTo(W,w1-widthSpace/2);
				p12.close();
				cv.drawPath(p12, paint);
				
				Path p13 = new Path();
				p13.moveTo(0, w+w2-widthSpace/2);
				p13.lineTo(0, w+w2+widthSpace/2);
				p13.lineTo(W,w1+w2+widthSpace/2);
				p13.lineTo(W,w1+w2-widthSpace/2);
				p13.close();
				cv.drawPath(p13, paint);
				
			}else if(currentType.equals("art_13")){
				// Uses the same construction reduced to 2 by 2, on a canvas 1.8 times the tile
				// size. One column line runs from top x = w1 to bottom x = w, and one row line
				// runs from left y = w to right y = w1; they meet at point 4.
				int w = width;
				int h = height;
				int W = (int)(w * 1.8);
				int H = (int)(h * 1.8);
				finalBitmap = Bitmap.createBitmap(W, H, Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				
				int w1 = (int) (w*0.80f);
				Point[] points = new Point[9];
				points[0] = new Point(0, 0);
				points[1] = new Point(w1, 0);
				points[2] = new Point(W, 0);
				points[3] = new Point(0, w);
				
				points[4] = new Point();
				points[5] = new Point(W, w1);
				points[6] = new Point(0, H);
				points[7] = new Point(w, H);
				points[8] = new Point(W, H);
				
				points[4] = Utils.GetIntersection(points[1], points[7], points[3], points[5]);
				
				Path p1 = new Path();
				p1.moveTo(points[0].x, points[0].y);
				p1.lineTo(points[1].x, points[1].y);
				p1.lineTo(points[4].x, points[4].y);
				p1.lineTo(points[3].x,points[3].y);
				p1.close();
				
				Path p2 = new Path();
				p2.moveTo(points[1].x, points[1].y);
				p2.lineTo(points[2].x, points[2].y);
				p2.lineTo(points[5].x, points[5].y);
				p2.lineTo(points[4].x,points[4].y);
				p2.close();
				
				Path p3 = new Path();
				p3.moveTo(points[3].x, points[3].y);
				p3.lineTo(points[4].x, points[4].y);
				p3.lineTo(points[7].x, points[7].y);
				p3.lineTo(points[6].x,points[6].y);
				p3.close();
				
				Path p4 = new Path();
				p4.moveTo(points[4].x, points[4].y);
				p4.lineTo(points[5].x, points[5].y);
				p4.lineTo(points[8].x, points[8].y);
				p4.lineTo(points[7].x,points[7].y);
				p4.close();
				
				Path[] paths = new Path[]{p1, p2, p3, p4};
				for (int i=0; i<paths.length; i++) {
					if (maxNumSelected > i) {
						paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
					} else {
						paint.setColor(activity.getResources().getColor(R.color.color_white));
					}
					cv.drawPath(paths[i], paint);
				}
				//绘制空白
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(activity.getResources().getColor(android.R.color.transparent));
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				//fill 1
				Path p10 = new Path();
				p10.moveTo(w1-widthSpace/2, 0);
				p10.lineTo(w1+widthSpace/2, 0);
				p10.lineTo(w+widthSpace/2,H);
				p10.lineTo(w-widthSpace/2,H);
				p10.close();
				cv.drawPath(p10, paint);
				//fill 2
				Path p11 = new Path();
				p11.moveTo(0, w-widthSpace/2);
				p11.lineTo(0, w+widthSpace/2);
				p11.lineTo(W,w1+widthSpace/2);
				p11.lineTo(W,w1-widthSpace/2);
				p11.close();
				cv.drawPath(p11, paint);	
			}else if(currentType.equals("art_14")){
				finalBitmap = Bitmap.createBitmap(2*(width + widthSpace), 2*(height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// The tall left cell is the first shot and is highlighted for any non-zero count.
				// k then starts at 1, so the right column's top and bottom cells are the second
				// and third shots.
				if (maxNumSelected == 0) {
					paint.setColor(activity.getResources().getColor(R.color.color_white));
				} else {
					paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
				}
				cv.drawRect((float)0, (float) 0, width, 2*(height + widthSpace)-widthSpace,paint);
				 k = 1;
				for (int order : new int[]{10,11}) {
					int i = order%10, j = order/10;
					if (maxNumSelected > k) {
						paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
					} else {
						paint.setColor(activity.getResources().getColor(R.color.color_white));
					}
					cv.drawRect(j*(width + widthSpace), i*(height + widthSpace), j*(width + widthSpace)+width, i*(height + widthSpace)+height, paint);
					k++;
				}
			}else if(size.width > size.height){
				height = (size.width*width)/size.height;
				finalBitmap = Bitmap.createBitmap(size.width*(width + widthSpace), size.height*(height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				k = 0;
				for (int i = 0; i < size.height; i++) {
					for (int j = 0; j < size.width; j++) {
						if (maxNumSelected > k) {
							paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
						} else {
							paint.setColor(activity.getResources().getColor(R.color.color_white));
						}
						cv.drawRect(j*(width + widthSpace), i*(height + widthSpace), j*(width + widthSpace)+width, i*(height + widthSpace)+height, paint);
						k++;
					}
				}
			}else {
				// Otherwise the width is scaled instead: size.width 1, size.height 3 and a 40 px
				// tall tile give cells 120 px wide.
				width = (size.height*height)/size.width;
				finalBitmap = Bitmap.createBitmap(size.width*(width + widthSpace), size.height*(height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				k = 0;
				for (int i = 0; i < size.height; i++) {
					for (int j = 0; j < size.width; j++) {
						if (maxNumSelected > k) {
							paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
						} else {
							paint.setColor(activity.getResources().getColor(R.color.color_white));
						}
						cv.drawRect(j*(width + widthSpace), i*(height + widthSpace), j*(width + widthSpace)+width, i*(height + widthSpace)+height, paint);
						k++;
					}
				}
			}
			
		} else {
			// Non-strip models stamp the tiles in a single row of totalNum when size.width is
			// larger, or in a single column when size.height is larger. Each step adds widthSpace,
			// so the canvas also ends with one trailing gap.
			if (size.width > size.height) {
				finalBitmap = Bitmap.createBitmap(totalNum * (width + widthSpace), height, Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				for (int i = 0; i < totalNum; i++) {
					if (maxNumSelected > i) {
						cv.drawBitmap(selectedBitmap, i * (width + widthSpace), 0, null);
					} else {
						cv.drawBitmap(normalBitmap, i * (width + widthSpace), 0, null);
					}
				}
	
			} else if (size.width < size.height) {
				finalBitmap = Bitmap.createBitmap(width, totalNum * (height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);
				for (int i = 0; i < totalNum; i++) {
					if (maxNumSelected > i) {
						cv.drawBitmap(selectedBitmap, 0, i * (height + widthSpace), null);
					} else {
						cv.drawBitmap(normalBitmap, 0, i * (height + widthSpace), null);
					}
				}
			} else {
				// Equal sides are laid out as a square whose side is the truncated square root of
				// totalNum, so 9 shots give a 3 by 3 grid.
				int cNumber = (int) Math.sqrt(totalNum);		
				finalBitmap = Bitmap.createBitmap(cNumber*(width + widthSpace), cNumber*(height + widthSpace), Config.ARGB_8888);
				cv = new Canvas(finalBitmap);		
				k = 0;
				for (int i = 0; i < cNumber; i++) {
					for (int j = 0; j < cNumber; j++) {
						if (maxNumSelected > k) {
							cv.drawBitmap(selectedBitmap,j*(width + widthSpace), i*(height + widthSpace), null);
						} else {
							cv.drawBitmap(normalBitmap,j*(width + widthSpace), i*(height + widthSpace), null);
						}
						k++;
					}
				}
	
			}
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
		}
		// The result is also held in finalBitmap, which the next redraw and destroy recycle.
		return finalBitmap;
	}

	/**
	 * Recycles the current tile pair and decodes a new one. Only "4:3" picks the 4x3 drawables;
	 * "1:1", "strip" and any other value use the 1x1 pair.
	 */
	private void createMultiBitmap(String type) {
		BitmapHelper.recycle(normalBitmap);
		BitmapHelper.recycle(selectedBitmap);
		if ("4:3".equals(type)) {
			normalBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.multi_grid_4x3_normal_bg);
			selectedBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.multi_grid_4x3_selected_bg);
		} else if ("1:1".equals(type)) {
			normalBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.multi_grid_1x1_normal_bg);
			selectedBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.multi_grid_1x1_selected_bg);
		} else {
			normalBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.multi_grid_1x1_normal_bg);
			selectedBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.multi_grid_1x1_selected_bg);
		}
	}
	
	/**
	 * Takes one shot, but only when the camera reports more than five frames and the round is not
	 * yet full. The shot is recorded in lastImgList, cropped for strip layouts, and the indicator
	 * is advanced. When the stored "time_smile_steady" value is 2 or 3, the next shot is chained
	 * through doCapture until the round fills.
	 */
	@Override
	protected void takePhoto() {
		if (mCameraCapture != null && mCameraCapture.getFrameCount()> 5) {
			if (lastImgList.size() < totalNum) {
				// START raises the foreground overlay; setSelectBitmap posts END 100 ms later to
				// lower it.
				mHandler.sendEmptyMessage(MULTI_GRID_CAP_START);
				showFocusView(View.GONE);
				showMeterView(View.GONE);
				if(SharedPrefsUtil.getInt("camera_level_touch",0)==0)
					hideZoomBar(false);
				int effect_id = SharedPrefsUtil.getInt("effect_type_id", 0);
				// The shutter sound file is played only when "sound" is false; muteVolume receives
				// the same flag, and recoverVolume undoes it after the capture.
				muteVolume(SharedPrefsUtil.getBoolean("sound", false));
				photoParam.effect_id = effect_id;
				photoParam.type = 0;
				isCapturePhoto = false;
				if (!SharedPrefsUtil.getBoolean("sound",false)) {
					File f = new File("/system/media/audio/ui/camera_click.ogg");
					if (f.exists()) {
						Utils.playSound("/system/media/audio/ui/camera_click.ogg");
					} else {
						f = new File("/system/media/audio/ui/Camera_Sound.ogg");
						if (f.exists()) {
							Utils.playSound("/system/media/audio/ui/Camera_Sound.ogg");
						}
					}
				}
				String currentType = SharedPrefsUtil.getString(MULTI_GRID_MODEL, "4:3");
				boolean liveEffect = SharedPrefsUtil.getBoolean("live_effect", true);
				ImageItem item;
				// "live_effect" selects the GL capture path. Either call may return null, which
				// leaves path null, so the shot is not recorded and nothing is cropped.
				if(liveEffect) {
					item = mCameraCapture.capturePhotoGL(photoParam, true, false);
				} else {
					item = mCameraCapture.capturePhoto(photoParam, true);
				}
				String path = null;
				if (item != null) {
					path = item.getImg_last();
				}
				boolean addOK = false;
				if (path != null && !"".equals(path)) {
					if (new File(path).exists()) {	
						// The filter and decoration names stay empty when no effect matches the
						// stored ids. The pair becomes this shot's single map entry and is later
						// flattened into multiGridId.
						String filterName = "";
						String decorateName = "";
						EffectItem effectItem = EffectHelper.getEffectItemById(effect_id);
						if(effectItem != null)
						{
							filterName = effectItem.getChineseName();
						}
						effectItem = EffectSpecialHelper.getEffectSpecialByEffectId(SharedPrefsUtil.getInt("special_effect_decorate_id", 0));
						if(effectItem != null)
						{
							decorateName = effectItem.getChineseName();
						}
						Map<String, String> map = new HashMap<String, String>();
						map.put(filterName, decorateName);
						lastImgList.put(path, map);
						addOK = true;
					}
				}
				// Cropping happens after insertion, so the index passed is 1 for the first shot.
				// art_1 also passes whether that index is odd, which is true for shots 1, 3 and 5;
				// non-art strip layouts crop to selectedSize.
				if ("strip".equals(currentType) && addOK) {
					String type = SharedPrefsUtil.getString(MULTI_GRID_TYPE, "2x2");
					if(type.equals("art_1")){
						mCameraCapture.cropFile_art1(path, lastImgList.size()%2 !=0, lastImgList.size());
					}else if(type.equals("art_2")){
						mCameraCapture.cropFile_art2(path, lastImgList.size());
					}else if(type.equals("art_3")){
						mCameraCapture.cropFile_art3(path, lastImgList.size());
					}else if(type.equals("art_4")){
						mCameraCapture.cropFile_art4(path, lastImgList.size());
					}else if(type.equals("art_5")){
						mCameraCapture.cropFile_art5(path, lastImgList.size());
					}else if(type.equals("art_6")){
						mCameraCapture.cropFile_art6(path, lastImgList.size());
					}else if(type.equals("art_7")){
						mCameraCapture.cropFile_art7(path, lastImgList.size());
					}else if(type.equals("art_8")){
						mCameraCapture.cropFile_art8(path, lastImgList.size());
					}else if(type.equals("art_9")){
						mCameraCapture.cropFile_art9(path, lastImgList.size());
					}else if(type.equals("art_10")){
						mCameraCapture.cropFile_art10(path, lastImgList.size());
					}else if(type.equals("art_11")){
						mCameraCapture.cropFile_art11(path, lastImgList.size());
					}else if(type.equals("art_12")){
						mCameraCapture.cropFile_art12(path, lastImgList.size());
					}else if(type.equals("art_13")){
						mCameraCapture.cropFile_art13(path, lastImgList.size());
					}else if(type.equals("art_14")){
						mCameraCapture.cropFile_art14(path, lastImgList.size());
					}else{
						mCameraCapture.cropFile(path, selectedSize.width, selectedSize.height);
					}
				}
				
				recoverVolume();
				// Redraws the indicator; when this shot completed the round, the collage save is
				// queued from inside this call.
				setSelectBitmap();
				final int mutiModel = SharedPrefsUtil.getInt("time_smile_steady", -1);
				if(mutiModel==2 || mutiModel ==3){
					enableAllFunction(true);
					initFlashSwitcher();
					// Chaining continues only while shots remain. The shot that fills the round
					// cancels timed capture and shows the mode's tip instead.
					if (lastImgList.size() < totalNum) {
						doCapture();
					}
					else{
						cancleTimeCapture();
						if(mutiModel==3)
							setTips(activity.getString(R.string.capture_model_steady_poen));
						else
							setTips(R.string.share_empty);
						stopCaptureAnimation();
					}
				}
			}
		}else{
			// This branch runs when the camera is missing or has not yet produced enough frames.
			// In the chained modes, it stops the timer and animation so the capture does not hang
			// waiting.
			final int mutiModel = SharedPrefsUtil.getInt("time_smile_steady", -1);
			if(mutiModel==2 || mutiModel ==3){
				enableAllFunction(true);
				cancleTimeCapture();
				if(mutiModel==3)
					setTips(activity.getString(R.string.capture_model_steady_poen));
				else
					setTips(R.string.share_empty);
				stopCaptureAnimation();
			}
		}
	}
	

	/**
	 * Tapping the indicator opens the grid picker. A MultiGridListShowLayout is built only if it
	 * is not already the current screen layout, and this class is registered on its three grid
	 * lists so picks reach multiGridClick. Grid, level, focus and meter views are hidden while the
	 * picker is shown; other clicks go to the base class.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.current_grid) {
			if(layoutControl != null)
			{
				AbstractScreenLayout layout = layoutControl.getScreenLayout();
				if (!(layout instanceof MultiGridListShowLayout)) {
					layout = new MultiGridListShowLayout(activity, attachView,v, R.layout.capture_multi_list_layout, this);
					((MultiGridListShowLayout)layout).multiGrid_4x3_layout.setOnMultiGridClickListener(this);
					((MultiGridListShowLayout)layout).multiGrid_1x1_layout.setOnMultiGridClickListener(this);
					((MultiGridListShowLayout)layout).multiGrid_strip_layout.setOnMultiGridClickListener(this);
				}
				
				// Any open effect drawer is closed before the picker layout is switched in.
				if (null != slding_drawer_effect && slding_drawer_effect.isOpened()) {
					slding_drawer_effect.close();
				}
				
				activity.showGridView(View.GONE);
				activity.showLevelView(View.GONE);
				showFocusView(View.GONE);
				showMeterView(View.GONE);
				
				layoutControl.switchOnScreenLayout(layout);
			}
		} else {
			super.onClick(v);
		}
	}
	
	/**
	 * Redraws the indicator with one highlighted cell per recorded shot and schedules
	 * MULTI_GRID_CAP_END after 100 ms. When the count equals totalNum, it logs the layout once and
	 * posts MULTI_GRID_CAP_TAKE_FINISH, which starts the collage save. Counts above totalNum do
	 * nothing.
	 */
	private void setSelectBitmap(){
		if(lastImgList.size()<=totalNum){
			Bitmap temp = multiGirdBitmap;
			multiGirdBitmap = createMultiGridBitmap(selectedSize,lastImgList.size());
			multiGridView.setImageBitmap(multiGirdBitmap);
			temp.recycle();
			mHandler.sendEmptyMessageDelayed(MULTI_GRID_CAP_END, 100);
			activity.changeMultiGridView(lastImgList.size(),true);
			if (lastImgList.size() == totalNum) {
				String currentModel = SharedPrefsUtil.getString(MULTI_GRID_MODEL, "4:3");
				if ("strip".equals(currentModel)) {
					// The array position is the index into PARAM_STRIP_GD, so this order must
					// match that constant array entry for entry; "art_3" at position 14 logs
					// PARAM_STRIP_GD[14]. A type not in the list logs nothing.
					String[] multi_String = new String[]{"1x2","2x1","1x3","3x1","art_8","1x4","4x1","art_1","art_2","art_9",
							"art_4","art_5","art_7","art_10","art_3","art_6","art_11","art_12","art_13","art_14"};
					String type = SharedPrefsUtil.getString(MULTI_GRID_TYPE, "2x2");
					for (int i = 0; i < multi_String.length; i++) {
						if(multi_String[i].equals(type)){
							AnalyticsUtil.logAnalyticsGroupEvent("Grids", AnalyticsConstant.PARAM_STRIP_GD[i]);
							break;
						}
					}
				 }else {
					// This list is matched against selectedSize.toString(), not the stored string.
					// The index selects from PARAM_4X3_GD for the "4:3" model and from
					// PARAM_1X1_GD otherwise, so "2x2" at position 4 logs entry 4.
					String[] multi_String = new String[]{"1x2","2x1","1x3","3x1","2x2","4x1","1x4","3x3"};
					for (int i = 0; i < multi_String.length; i++) {
						if(multi_String[i].equals(selectedSize.toString())){
							if("4:3".equals(currentModel)){
								AnalyticsUtil.logAnalyticsGroupEvent("Grids", AnalyticsConstant.PARAM_4X3_GD[i]);
							}else{
								AnalyticsUtil.logAnalyticsGroupEvent("Grids", AnalyticsConstant.PARAM_1X1_GD[i]);
							}
							break;
						}
					}
				}
				// Posted after the indicator and analytics are updated, so handleMessage reads a
				// complete lastImgList.
				mHandler.sendEmptyMessage(MULTI_GRID_CAP_TAKE_FINISH);
			}
		}
	}

	/**
	 * Runs when a layout is picked. It discards the round so far (files, database rows and list
	 * entries) and re-reads the layout with initTotalNum. It then restores the grid and level
	 * views, refreshes the zoom frame for the activity's aspect height and shows an empty
	 * indicator.
	 */
	@Override
	public void multiGridClick(AdapterView<?> parent, View view, int position,
			long id) {
		activity.changeMultiGridView(0,true);
		Set<Entry<String, Map<String,String>>> entrySet = lastImgList.entrySet();
		for (Entry<String, Map<String,String>> entry : entrySet) {
			FileHelper.delete(entry.getKey());
			SystemDataBase.delete(activity.getApplicationContext(), entry.getKey());
		}
		lastImgList.clear();
		initTotalNum();
		Bitmap temp = multiGirdBitmap;
		activity.showGridView(View.VISIBLE);
		activity.showLevelView(View.VISIBLE);
		refreshZoomFrameLayout(activity.getAspectHeight());
		multiGirdBitmap = createMultiGridBitmap(selectedSize,0);
		multiGridView.setImageBitmap(multiGirdBitmap);
		// The old indicator is recycled last, and only if one existed.
		if(temp != null)
			temp.recycle();
	}

	/**
	 * Collage save callback that posts COLLAGE_TAKE_FINISH with arg1 set to 0 on success or -1 on
	 * failure, so setReceiverData runs on mHandler's thread. It always returns false.
	 */
	@Override
	public boolean onEditEngineSave(String path, boolean result) {
		Message m = mHandler.obtainMessage();
		m.what = MULTI_GRID_COLLAGE_TAKE_FINISH;
		m.arg1 = result?0:-1;
		m.obj = path;
		mHandler.sendMessage(m);
		return false;
	}

	/**
	 * The indicator is disabled while the capture animation runs, so the picker cannot be opened
	 * during a shot.
	 */
	@Override
	public void startCaptureAnimation() {
		super.startCaptureAnimation();
		if(multiGridView != null)
			multiGridView.setEnabled(false);
	}

	/**
	 * Re-enables indicator taps once the capture animation ends; takePhoto's chained modes call
	 * this when the round is full or capture cannot start.
	 */
	@Override
	public void stopCaptureAnimation() {
		super.stopCaptureAnimation();
		if(multiGridView != null)
			multiGridView.setEnabled(true);
	}

}
