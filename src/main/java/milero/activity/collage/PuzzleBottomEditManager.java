/*
 * Runs the bottom edit panel of the collage screen. It builds thumbnail bitmaps for templates,
 * sizes and four kinds of background (side, inner, color, freedom), feeds them into horizontal
 * list views, and forwards item taps and seek bar moves to an OnEditListener. The constructor
 * finds the views, creates the list views and helpers, then initData fills the path lists.
 * initView loads the bitmaps on a background task and then, on the UI thread, binds the lists and
 * creates the two seek bars. The inner and freedom bitmap lists exclude each other: loading one
 * recycles and nulls the other, and a null list tells the matching update method to reload it.
 */
package milero.activity.collage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.utils.BitmapHelper;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import milero.activity.PuzzleActivity;
import milero.activity.R;

public class PuzzleBottomEditManager {
    
    protected static final String TAG = "PuzzleBottomEditManager";
    
    /**
     * The four SELECT_VIEW values serve two uses. showEditBottomView reads 0, 1 and 2 as tool bars
     * (template, freedom and erect views). loadImageBmp also receives them as load types:
     * SELECT_VIEW_TEMPLATE for side backgrounds and SELECT_VIEW_FRAME for freedom backgrounds.
     */
    public static final int SELECT_VIEW_TEMPLATE = 0;

    public static final int SELECT_VIEW_SIZE = 1;

    public static final int SELECT_VIEW_BACGROUND = 2;

    public static final int SELECT_VIEW_FRAME = 3;

    
    /**
     * Decoded in initView's background task and only freed in recycle.
     */
    private Bitmap templateBorder;

    private ArrayList<BottomEditHelper.TemplateBase> mTemplateRects;

    private ArrayList<BottomEditHelper.SizeRect> mSizeRects;

    /**
     * Starts as an empty CopyOnWriteArrayList in initData. initView and updateTemplate then
     * replace it with the plain ArrayList returned by getTemplateBmps.
     */
    private List<Bitmap> templateBmps;

    private List<Bitmap> sizeBmps;
    
    private List<Bitmap> sideBgBmps;
    
    /**
     * Holds the inner background thumbnails, or null when they are not loaded. Null means
     * updateNormalImage must rebuild the list; updateFreedomImage and recycle set it to null.
     */
    private List<Bitmap> innerBgBmps;
    
    private List<Bitmap> colorBgBmps;
    
    /**
     * Holds the built-in freedom thumbnails, then one thumbnail per extendsList path, then the add
     * tile last. It is null until loaded, and again after updateNormalImage or recycle.
     */
    private List<Bitmap> freedomBgBmps;

    private HListView templateLV;

    private HListView sizeLV;

    private HListView sideBgLV;

    private HListView innerBgLV;

    private HListView colorBgLV;

    private HListView freedomBgLV;

    private PuzzleActivity activity;

    private BottomEditHelper bottomEditHelper;

    private BottomViewHelper bottomViewHelper;

    private CollageToolsHelper mToolsHelper;

    private OnEditListener onEditListener;

    /**
     * Scale between an edge value and edge seek bar progress: progress = value * 8 +
     * frameInitVale.
     */
    private static final float FRMAE_RATE = 8.0f; // 放大倍数

    /**
     * Evaluated once when the class loads, so the density must already be available from Utils at
     * that point.
     */
    public static final float ITEM_PADDING = 4 * Utils.getPixelDensity();

    private int imagesCount;

    private int[] colorBgs;

    private ArrayList<String> sideBgs;

    private ArrayList<String> innerBgs;

    private ArrayList<String> freedomBgs;

    /**
     * Extra freedom background paths whose thumbnails are appended after the built-in ones. They
     * are only picked up by a load that starts after setFreedomExtends.
     */
    private ArrayList<String> extendsList;

    private ViewGroup parentView;

    private View currentToolsView;

    private Button switchBtn;

    private ViewGroup mCollageMiddleEdit;

    /**
     * Square thumbnail size from initItem. It is shared by every list view, the color tiles and
     * the add tile.
     */
    private BitmapHelper.Size itemSize;

    private PuzzleSeekBar edgeSeekBar;

    private PuzzleSeekBar roundSeekBar;
    
    /**
     * Remembered selections. Only freedomSelectPosition is read back, by switchItemClick and
     * getFreedomSelectView.
     */
    private int sideSelectPosition;
    
    private int innerSelectPosition;
    
    private int freedomSelectPosition;

    private int colorSelectPosition;
    
    private RadioButton switchPattern;

    private RadioButton switchStyle;

    private RadioButton switchColor;

    private View.OnClickListener switchItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            v.getId();
            if (bottomViewHelper == null)
                return;
            // mode type 1 is the freedom collage mode
            if (bottomViewHelper.getModeType() == 1) {
                bottomViewHelper.setBgType(3);
                freedomBgLV.setSelect(freedomSelectPosition);
            } else {
                bottomViewHelper.setSwitchViewVisibility(View.GONE);
            }
        }
    };

    /**
     * Suppresses one echo. Each programmatic setProgress clears this flag, so the
     * onProgressChanged it triggers is not forwarded. Every onProgressChanged then sets the flag
     * again, so the next change does reach the listener. Both seek bars share the flag.
     */
    private boolean feedbackFlag = false;

    /**
     * Edge seek bar progress that stands for an edge value of 0. The default is 2 * 8 = 16, and
     * initFrame replaces it with value * 8.
     */
    private float frameInitVale = 2 * FRMAE_RATE;

    /**
     * No-op adapter, so a caller can override only the animation callbacks it needs.
     */
    public static class SimpleAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Every index is a position in the matching list view. edgeChange receives the progress
     * converted back to an edge value, and roundChange receives raw progress from 0 to 100.
     */
    public interface OnEditListener {
        public void templateItemClick(int index);

        public void sizeItemClick(int index);

        public void styleBgItemClick(int index);

        public void colorBgItemClick(int index);

        public void imageBgItemClick(int index);

        public void freedomBgItemClick(int index);

        public void freedomBgItemDelete(int index);

        public void edgeChange(float value);

        public void roundChange(int value);
    }

    /**
     * The activity's layout must already contain the looked-up ids; switchBtn is dereferenced
     * right away. bottomViewHelper is created before initData so that setOnEditListener can
     * forward to it later.
     */
    public PuzzleBottomEditManager(PuzzleActivity activity, int imagesCount) {
        this.activity = activity;
        this.imagesCount = imagesCount;
        mCollageMiddleEdit = (ViewGroup)activity.findViewById(R.id.collage_bottom_category_layout);
        parentView = (ViewGroup)activity.findViewById(R.id.collage_edit_layout);

        switchBtn = (Button)activity.findViewById(R.id.edit_tools_back_btn);
        // The back button brings the category bar back in from the right. The end of that
        // animation hides parentView, which is the reverse of switchView.
        switchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCollageMiddleEdit.setVisibility(View.VISIBLE);
                setRightInAnimation(mCollageMiddleEdit);
            }
        });
        templateLV = new HListView(activity, R.id.edit_view_template_view,
                R.id.edit_view_template_container);
        sizeLV = new HListView(activity, R.id.edit_view_size_view,
                R.id.edit_view_size_container);

        sideBgLV = new HListView(activity, R.id.edit_view_style_bg_view,
                R.id.edit_view_style_bg_container);
        colorBgLV = new HListView(activity, R.id.edit_view_color_bg_view,
                R.id.edit_view_color_bg_container);
        innerBgLV = new HListView(activity, R.id.edit_view_image_bg_view,
                R.id.edit_view_image_bg_container);
        freedomBgLV = new HListView(activity, R.id.edit_view_freedom_bg_view,
                R.id.edit_view_freedom_bg_container);
        freedomBgLV.setFullFlag(false);
        bottomViewHelper = new BottomViewHelper(activity);
        mToolsHelper = new CollageToolsHelper(activity, this);
        initData();
    }

    /**
     * Pairs with switchView: the category bar slides out, and parentView becomes visible only when
     * the slide has finished.
     */
    private void setLeftOutAnimation(View view) {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_left_out);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {                
            }

            @Override
            public void onAnimationRepeat(Animation animation) {                
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                parentView.setVisibility(View.VISIBLE);
            }
        });
        view.setAnimation(animation);
    }

    /**
     * Reverse of setLeftOutAnimation: parentView becomes invisible only after the category bar has
     * slid back in.
     */
    private void setRightInAnimation(View view) {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_right_in);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {                
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                parentView.setVisibility(View.INVISIBLE);
            }
        });
        view.setAnimation(animation);
    }
    
    public void setSwitchAdjust(boolean pressed){
    	this.mToolsHelper.setSwitchAdjustSelected(pressed);
    }

    /**
     * Fills the data lists only; bitmaps are built later in initView(). freedomBgBmps stays null
     * here, so the first updateFreedomImage() call loads it, while updateNormalImage() does
     * nothing until innerBgBmps is nulled.
     */
    private void initData() {
        // Files found in three folders under the external storage root are appended, in place, to
        // the lists that BottomEditHelper returns. On disk the folders are side, inner and freedom
        // backgrounds, listed after the built-in entries.
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        // itemSize must exist before BottomEditHelper is built, because the helper takes it in its
        // constructor.
        itemSize = initItem(activity);
        bottomEditHelper = new BottomEditHelper(activity, itemSize);
        mTemplateRects = bottomEditHelper.getTemplateRects(imagesCount);
        mSizeRects = bottomEditHelper.getSizeRects();

        sideBgs = bottomEditHelper.getSideBgs();
        if(sideBgs != null) {    	
        	synchronized (sideBgs) {
        		String sideFolder = sdcard + "/MileRo/.side";
        		ArrayList<String> sideList = bottomEditHelper.getFiles(sideFolder);
        		sideBgs.addAll(sideList);
			}        	
        }

        innerBgs = bottomEditHelper.getInnerBgs();
        if(innerBgs != null) {
        	synchronized (innerBgs) {
        		String innerFolder = sdcard + "/MileRo/.inner";
        		ArrayList<String> innerList = bottomEditHelper.getFiles(innerFolder);
        		innerBgs.addAll(innerList);
			}        	
        }

        // Instance field initializers run before the constructor body, so colorBgGroup is already
        // set here even though it is declared further down. The clone keeps edits made through
        // getColors away from the array that initView draws from.
        colorBgs = colorBgGroup.clone();
        
        freedomBgs = bottomEditHelper.getFreedomBgs();
        if(freedomBgs != null) {
        	synchronized (freedomBgs) {
        		String freedomFolder = sdcard + "/MileRo/.freedom";
        		ArrayList<String> freedomList = bottomEditHelper.getFiles(freedomFolder);
        		freedomBgs.addAll(freedomList);
			}        	
        }

        // Empty lists keep these fields non-null until initView's background task replaces them.
        templateBmps = new CopyOnWriteArrayList<Bitmap>();
        sizeBmps = new CopyOnWriteArrayList<Bitmap>();

        sideBgBmps = new CopyOnWriteArrayList<Bitmap>();
        innerBgBmps = new CopyOnWriteArrayList<Bitmap>();
        colorBgBmps = new CopyOnWriteArrayList<Bitmap>();
    }

    public void showEditBottomView(int mode) {
        View toolsView = null;
        switch (mode) {
            case SELECT_VIEW_TEMPLATE:
                toolsView = mToolsHelper.getTemplateView();
                break;
            case SELECT_VIEW_SIZE:
                toolsView = mToolsHelper.getFreedomView();
                break;
            case SELECT_VIEW_BACGROUND:
                toolsView = mToolsHelper.getErectView();
                break;
        }

        // Integer.MIN_VALUE means "no animation". It stays set when nothing is shown yet or either
        // view lacks a String tag.
        int animIn = Integer.MIN_VALUE;
        int animOut = Integer.MIN_VALUE;
        if (currentToolsView != null) {
            String inTag = (String)toolsView.getTag();
            String outTag = (String)currentToolsView.getTag();
            if (inTag != null && outTag != null) {
                // Tags are compared as strings. If the incoming tag sorts after the outgoing one,
                // both views use the push-left pair; otherwise they use the push-right pair.
                if (inTag.compareTo(outTag) > 0) {
                    animIn = R.anim.push_left_in;
                } else {
                    animIn = R.anim.push_right_in;
                }
                if (inTag.compareTo(outTag) > 0) {
                    animOut = R.anim.push_left_out;
                } else {
                    animOut = R.anim.push_right_out;
                }
            }
        }
        currentToolsView = toolsView;
        // The old bar gets its out animation before removal so that it animates while leaving. The
        // container holds one bar at a time.
        if (mCollageMiddleEdit.getChildCount() > 0) {
            View oldToolbar = mCollageMiddleEdit.getChildAt(0);
            if (oldToolbar != null && animOut != Integer.MIN_VALUE) {
                oldToolbar.setAnimation(AnimationUtils.loadAnimation(activity, animOut));
            }
        }
        if (animIn != Integer.MIN_VALUE) {
            toolsView.setAnimation(AnimationUtils.loadAnimation(activity, animIn));
        }
        mCollageMiddleEdit.removeAllViews();
        mCollageMiddleEdit.addView(toolsView);
    }

    /**
     * Works from the shorter screen side, so rotation does not change the result. The side is
     * split into columns of about 60 dp, with at least 5 columns. The height is 3/4 of the column
     * width, and the width is then set equal to the height, giving a square. Example: short side
     * 1080 px at density 3 gives item_normal 180, 6 columns, column width 180, height 135, so the
     * size is 135 x 135.
     */
    private BitmapHelper.Size initItem(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);        
        int width = 0;
        if(dm.widthPixels > dm.heightPixels) {
        	width = dm.heightPixels;
        } else {
        	width = dm.widthPixels;
        }
        int item_normal = (int)(60.0f * Utils.getPixelDensity());

        int numColumns = width / item_normal;
        if (numColumns < 5) {
            numColumns = 5;
        }

        int iWidth = width / numColumns;
        int iHeight = iWidth * 3 / 4;
        iWidth = iHeight;
        return (new BitmapHelper.Size(iWidth, iHeight));
    }

    /**
     * The same listener is shared with bottomViewHelper. After release that helper is gone and
     * only the field is set.
     */
    public void setOnEditListener(OnEditListener onEditListener) {
        this.onEditListener = onEditListener;
        if (bottomViewHelper != null) {
            bottomViewHelper.setOnEditListener(onEditListener);
        }
    }

    /**
     * Sets a new zero point for the edge bar and puts both bars back at 0 without reporting the
     * change. Example: initFrame(3) makes frameInitVale 24. A later user move to progress 48 then
     * reports (48 - 24) / 8 = 3.0.
     */
    public void initFrame(int value) {
        if (edgeSeekBar != null) {
            feedbackFlag = false;
            frameInitVale = value * FRMAE_RATE;
            edgeSeekBar.setProgress(0);
        }
        if (roundSeekBar != null) {
            feedbackFlag = false;
            roundSeekBar.setProgress(0);
        }
    }

    public void setFreedomExtends(ArrayList<String> extendsList) {
        this.extendsList = extendsList;
    }

    public void updateFreedomImage() {
        // Runs only when no freedom list exists. The empty placeholder stops repeat calls from
        // starting a second task while one is still loading.
        if (freedomBgBmps == null) {
            freedomBgBmps = new CopyOnWriteArrayList<Bitmap>();
            freedomBgLV.releaseBitmap();
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Freeing the inner thumbnails and nulling the list means the next
                    // updateNormalImage reloads them.
                    releaseBitmap(innerBgBmps);
                    innerBgBmps = null;
                    freedomBgBmps.clear();
                    if (bottomEditHelper != null) {
                        // Replaces the placeholder with the helper's list. If bottomEditHelper is
                        // null, the placeholder stays empty and no add tile is added.
                        freedomBgBmps = bottomEditHelper.loadImageBmp(SELECT_VIEW_FRAME, freedomBgs);
                        if (extendsList != null) {
                            for (String path : extendsList) {
                                // Extension thumbnails are 3/4 of the item width. The add tile is
                                // the full item size minus the padding.
                                Bitmap ext = bottomEditHelper.getExtendsBitmap(path, itemSize.width * 3 / 4,
                                        itemSize.height);
                                freedomBgBmps.add(ext);
                            }
                        }
                        Bitmap add = bottomEditHelper.getAddBitmap(itemSize.width - (int)ITEM_PADDING, itemSize.height
                                - (int)ITEM_PADDING);
                        freedomBgBmps.add(add);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // onPostExecute runs on the UI thread, so the list view is only touched there.
                    updateListView(freedomBgLV, itemSize, freedomBgBmps, new OnBottomItemClickListener() {

                        @Override
                        public void itemClick(int position, View view) {
                            if (onEditListener != null) {
                                onEditListener.freedomBgItemClick(position);
                                freedomSelectPosition = position;
                            }
                        }

                        @Override
                        public void itemDelete(int position, View view) {
                            deleteFreedomExtends(position);
                        }

                        @Override
                        public void itemLong(int position, View view) {
                            // Only a long press on an extension item (any position at or after the
                            // built-in count) starts the shake.
                            if (position >= freedomBgs.size())
                                shakeFreedomExtends();
                        }
                    });
                    if (freedomBgBmps != null) {
                        // The last position is always the add tile, and it is passed to
                        // setUnselectPosition.
                        freedomBgLV.setUnselectPosition(freedomBgBmps.size() - 1);
                    }
                }
            }.execute();
        }

    }

    public void updateNormalImage() {
        // Mirror of updateFreedomImage: a placeholder guards against a second task, and freedom
        // bitmaps are freed so they reload later.
        if (innerBgBmps == null) {
            innerBgBmps = new ArrayList<Bitmap>();
            innerBgLV.releaseBitmap();
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    releaseBitmap(freedomBgBmps);
                    freedomBgBmps = null;
                    if (bottomEditHelper != null) {
                        // Load type 1 is used for inner backgrounds here and in initView.
                        innerBgBmps = bottomEditHelper.loadImageBmp(1, innerBgs);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    updateListView(innerBgLV, itemSize, innerBgBmps, new OnBottomItemClickListener() {

                        @Override
                        public void itemClick(int position, View view) {
                            if (onEditListener != null) {
                                onEditListener.imageBgItemClick(position);
                                innerSelectPosition = position;
                            }
                        }
                    });

                }
            }.execute();
        }
    }

    public ArrayList<BottomEditHelper.TemplateBase> getTemplates() {
        return mTemplateRects;
    }

    /**
     * Only a null or empty list gives null; any other index must be in range.
     */
    public BottomEditHelper.TemplateBase getCurTemplate(int templateIndex) {
        return mTemplateRects == null || mTemplateRects.isEmpty() ? null : mTemplateRects
                .get(templateIndex);
    }

    public ArrayList<BottomEditHelper.SizeRect> getSizes() {
        return mSizeRects;
    }

    public BottomEditHelper.SizeRect getCurSize(int sizeIndex) {
        return mSizeRects == null || mSizeRects.isEmpty() ? null : mSizeRects.get(sizeIndex);
    }

    public ArrayList<String> getInners() {
        return innerBgs;
    }

    /**
     * An index out of range falls back to entry 0, so the list must hold at least one path.
     * getCurSide and getCurFreedom follow the same rule.
     */
    public String getCurInner(int innerIndex) {
        if (innerIndex < 0 || innerIndex > innerBgs.size() - 1)
            innerIndex = 0;
        return innerBgs.get(innerIndex);
    }

    public ArrayList<String> getSides() {
        return sideBgs;
    }

    public String getCurSide(int sideIndex) {
        if (sideIndex < 0 || sideIndex > sideBgs.size() - 1)
            sideIndex = 0;
        return sideBgs.get(sideIndex);
    }

    public int[] getColors() {
        return colorBgs;
    }

    /**
     * Same fallback over the palette copy: for example -1 or 9 both resolve to index 0, the first
     * color.
     */
    public int getCurColor(int colorIndex) {
        if (colorIndex < 0 || colorIndex > colorBgs.length - 1)
            colorIndex = 0;
        return colorBgs[colorIndex];
    }

    public ArrayList<String> getFreedoms() {
        return freedomBgs;
    }

    public String getCurFreedom(int innerIndex) {
        if (innerIndex < 0 || innerIndex > freedomBgs.size() - 1)
            innerIndex = 0;
        return freedomBgs.get(innerIndex);
    }

    public void initView() {
        // All bitmap decoding happens off the UI thread. The order is: border, templates, sizes,
        // side backgrounds, colors, then either inner or freedom backgrounds.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                templateBorder = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.collage_bottom_edit_item_seletor_border);
                templateBmps = getTemplateBmps(mTemplateRects);
                sizeBmps = getSizeBmps(mSizeRects);
                if (bottomEditHelper != null) {
                    sideBgBmps = bottomEditHelper.loadImageBmp(SELECT_VIEW_TEMPLATE, sideBgs);
                }

                colorBgBmps = getColorBmps(colorBgGroup); 
                // Mode type 1 (freedom) loads the freedom list and leaves innerBgBmps null. Any
                // other mode loads the inner list and leaves freedomBgBmps as initData left it,
                // null, so the first updateFreedomImage call loads it.
                if (bottomEditHelper != null && bottomViewHelper != null
                        && bottomViewHelper.getModeType() != 1) {
                    innerBgBmps = bottomEditHelper.loadImageBmp(1, innerBgs);
                } else {
                    innerBgBmps = null;
                    if (bottomEditHelper != null) {
                        freedomBgBmps = bottomEditHelper.loadImageBmp(SELECT_VIEW_FRAME, freedomBgs);
                        if (extendsList != null) {
                            for (String path : extendsList) {
                                Bitmap ext = bottomEditHelper.getExtendsBitmap(path, itemSize.width * 3 / 4,
                                        itemSize.height);
                                // If the helper gave no freedom list, the task returns at once and
                                // no add tile is added.
                                if (freedomBgBmps != null) {
                                    freedomBgBmps.add(ext);
                                } else
                                    return null;
                            }
                        }
                    }

                    if (freedomBgBmps != null && bottomEditHelper != null && itemSize != null) {
                        Bitmap add = bottomEditHelper.getAddBitmap(itemSize.width - (int)ITEM_PADDING, itemSize.height
                                - (int)ITEM_PADDING);
                        freedomBgBmps.add(add);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Binding happens only after every bitmap is ready.
                updateView();
            }
        }.execute();
    }

    /**
     * Must run on the UI thread. It binds templates and sizes, then the four background lists,
     * then creates the seek bars if they are missing.
     */
    private void updateView() {
        updateListView(templateLV, itemSize, templateBmps, new OnBottomItemClickListener() {

            @Override
            public void itemClick(int position, View view) {
                if (onEditListener != null) {
                    onEditListener.templateItemClick(position);
                }
            }
        });
        updateListView(sizeLV, itemSize, sizeBmps, new OnBottomItemClickListener() {

            @Override
            public void itemClick(int position, View view) {
                if (onEditListener != null) {
                    onEditListener.sizeItemClick(position);
                }
            }
        });
        updateBbView();
        updateFrame();
    }

    /**
     * The shake covers the range from the first extension to the last item, which is the add tile.
     * Example: 5 built-in, 2 extensions and the add tile make 8 bitmaps, so the range is 5..7.
     */
    private void shakeFreedomExtends() {
        int start = freedomBgs.size(), end = freedomBgBmps.size() - 1;
        freedomBgLV.shakeView(start, end);
    }
    
    /**
     * The listener sees the position first. The view and the bitmap are then removed at the same
     * index, so both stay aligned, and the remaining extensions shake again.
     */
    private void deleteFreedomExtends(int position) {
        if (onEditListener != null) {
            onEditListener.freedomBgItemDelete(position);
        }
        freedomBgLV.removeView(position);
        freedomBgBmps.remove(position);
        shakeFreedomExtends();
    }

    /**
     * Unlike initView, this rebuilds on the calling thread. The mode type chooses between normal
     * and freedom template sets for the new image count, and the method returns how many templates
     * there are.
     */
    public int updateTemplate(int imagesCount) {
        this.imagesCount = imagesCount;
        releaseBitmap(templateBmps);
        if (bottomEditHelper != null) {
            if (bottomViewHelper != null && bottomViewHelper.getModeType() != 1)
                mTemplateRects = bottomEditHelper.getTemplateRects(imagesCount);
            else
                mTemplateRects = bottomEditHelper.getTemplateRectsFreedom(imagesCount);
        }
        templateBmps = getTemplateBmps(mTemplateRects);
        updateListView(templateLV, itemSize, templateBmps, new OnBottomItemClickListener() {

            @Override
            public void itemClick(int position, View view) {
                if (onEditListener != null) {
                    onEditListener.templateItemClick(position);
                }
            }
        });
        return mTemplateRects.size();
    }

    /**
     * Collects each template's own bitmap in order into a new list; a null input gives an empty
     * list. getSizeBmps does the same for sizes.
     */
    private List<Bitmap> getTemplateBmps(ArrayList<BottomEditHelper.TemplateBase> templateRects) {
        List<Bitmap> templateBmps = new ArrayList<Bitmap>();
        if (templateRects != null) {
            for (BottomEditHelper.TemplateBase tb : templateRects) {
                Bitmap rectBmp = tb.getBitmap();
                templateBmps.add(rectBmp);
            }
        }
        return templateBmps;
    }

    private List<Bitmap> getSizeBmps(ArrayList<BottomEditHelper.SizeRect> sizeRects) {
        List<Bitmap> sizeBmps = new ArrayList<Bitmap>();
        if (sizeRects != null) {
            for (BottomEditHelper.SizeRect sb : sizeRects) {
                Bitmap rectBmp = sb.getBitmap();
                sizeBmps.add(rectBmp);
            }
        }
        return sizeBmps;
    }

    /**
     * Nine opaque ARGB colors; a color's position in this array is its position in the color list.
     */
    private int[] colorBgGroup = {
            0xffffffff, 0xffffff00, 0xffff0000, 0xffcccccc, 0xffaeeeee, 0xff9932cc,
            0xff0000ee, 0xff00ff00, 0xff000000
    };

    /**
     * Draws one item-sized tile per color, then rounds its corners with radius 4. When rounding
     * returns a different bitmap, the square original is recycled at once so only one copy is
     * kept. itemSize must be set before this runs.
     */
    private List<Bitmap> getColorBmps(int[] colorBgs) {
        List<Bitmap> colorBgBmps = new ArrayList<Bitmap>();
        if (colorBgs != null) {
            int width = itemSize.width;
            int height = itemSize.height;
            Bitmap colorBmp = null;
            for (int color : colorBgs) {
                // ARGB_4444 uses 2 bytes per pixel against 4 for ARGB_8888, which is enough for
                // flat color fills.
                colorBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(colorBmp);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                canvas.drawColor(color);
                canvas.save();
                Bitmap roundB = BitmapHelper.getRoundedCornerBitmap(colorBmp, 4);
                if (roundB != null && roundB != colorBmp) {
                    colorBmp.recycle();
                    colorBmp = roundB;
                }
                colorBgBmps.add(colorBmp);
            }
        }
        return colorBgBmps;
    }

    private void updateBbView() {
        // style
        updateListView(sideBgLV, itemSize, sideBgBmps, new OnBottomItemClickListener() {

            @Override
            public void itemClick(int position, View view) {
                if (onEditListener != null) {
                    onEditListener.styleBgItemClick(position);
                    sideSelectPosition = position;
                }
            }
        });

        // inner
        updateListView(innerBgLV, itemSize, innerBgBmps, new OnBottomItemClickListener() {

            @Override
            public void itemClick(int position, View view) {
                if (onEditListener != null) {
                    onEditListener.imageBgItemClick(position);
                    innerSelectPosition = position;
                }
            }
        });

        // color
        updateListView(colorBgLV, itemSize, colorBgBmps, new OnBottomItemClickListener() {

            @Override
            public void itemClick(int position, View view) {
                if (onEditListener != null) {
                    onEditListener.colorBgItemClick(position);
                    colorSelectPosition = position;
                }
            }
        });

        // freedom
        updateListView(freedomBgLV, itemSize, freedomBgBmps, new OnBottomItemClickListener() {

            @Override
            public void itemClick(int position, View view) {
                if (onEditListener != null) {
                    onEditListener.freedomBgItemClick(position);
                    freedomSelectPosition = position;
                }
            }

            @Override
            public void itemDelete(int position, View view) {
                deleteFreedomExtends(position);                
            }

            @Override
            public void itemLong(int position, View view) {
                if (position >= freedomBgs.size())
                    shakeFreedomExtends();
            }
        });
        if (freedomBgBmps != null && freedomBgLV != null) {
            freedomBgLV.setUnselectPosition(freedomBgBmps.size() - 1);
        }

    }

    /**
     * Does nothing when the list view, the bitmaps or the size is null. That is how released views
     * and unloaded lists are passed over.
     */
    private void updateListView(HListView hListView, BitmapHelper.Size itemSize, List<Bitmap> bmpList,
            OnBottomItemClickListener itemClickListener) {
        if (hListView != null && bmpList != null && itemSize != null) {
            hListView.setItemSize(itemSize.width, itemSize.height);
            hListView.setBitmaps(bmpList);
            hListView.setItemPadding((int)ITEM_PADDING);
            hListView.initView();
            hListView.setOnItemClickListener(itemClickListener);
        }
    }

    private void updateFrame() {
        // Each bar is created once, with a range of 0..100. Later calls only reuse it.
        if (edgeSeekBar == null && activity != null) {
            LinearLayout frameView = (LinearLayout)activity.findViewById(R.id.frame_view_edge);
            edgeSeekBar = new PuzzleSeekBar(activity);
            edgeSeekBar.setMax(100);
            edgeSeekBar.setThumb(R.drawable.collage_thumb);
            edgeSeekBar.setProgressResource(R.drawable.progress);
            edgeSeekBar.setProgress2Resource(R.drawable.progress2);

            if (frameView != null) {
                frameView.addView(edgeSeekBar);
            }
            // Progress is set before the listener is attached, so this set is never reported.
            edgeSeekBar.setProgress(0);
            edgeSeekBar.setSecondaryProgress(0);
            edgeSeekBar.fillParent();
            edgeSeekBar.setThumbOffset((int)(10 * Utils.getPixelDensity()));
            edgeSeekBar.setPadding(edgeSeekBar.getPaddingLeft(),
                    edgeSeekBar.getPaddingTop() + 5, edgeSeekBar.getPaddingRight(),
                    edgeSeekBar.getPaddingBottom() + 5);
            edgeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (onEditListener != null && feedbackFlag) {
                        // Turns progress back into an edge value. Example: with the default offset
                        // of 16, progress 40 reports (40 - 16) / 8 = 3.0, and progress 0 reports
                        // -2.0.
                        onEditListener.edgeChange((progress - frameInitVale) / FRMAE_RATE);
                    }
                    feedbackFlag = true;
                }
            });
        }

        if (roundSeekBar == null && activity != null) {

            LinearLayout roundView = (LinearLayout)activity.findViewById(R.id.frame_view_round);
            roundSeekBar = new PuzzleSeekBar(activity);
            roundSeekBar.setMax(100);
            roundSeekBar.setProgress(0);
            roundSeekBar.setThumb(R.drawable.collage_thumb);
            roundSeekBar.setProgressResource(R.drawable.progress);
            roundSeekBar.setProgress2Resource(R.drawable.progress2);
            if (roundView != null) {
                roundView.addView(roundSeekBar);
            }
            roundSeekBar.fillParent();
            roundSeekBar.setThumbOffset((int)(10 * Utils.getPixelDensity()));
            roundSeekBar.setPadding(roundSeekBar.getPaddingLeft(),
                    roundSeekBar.getPaddingTop() + 5, roundSeekBar.getPaddingRight(),
                    roundSeekBar.getPaddingBottom() + 5);

            roundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (onEditListener != null && feedbackFlag) {
                        onEditListener.roundChange(progress);
                    }
                    feedbackFlag = true;
                }
            });
        }
    }

    /**
     * Frees every thumbnail and nulls each list. After this, updateNormalImage and
     * updateFreedomImage will reload their lists because they find null.
     */
    public void recycle() {
        if (templateBorder != null) {
        	synchronized (templateBorder) {
        		templateBorder.recycle();
                templateBorder = null;
			}            
        }

        releaseBitmap(templateBmps);
        templateBmps = null;
        releaseBitmap(sizeBmps);
        sizeBmps = null;
        releaseBitmap(sideBgBmps);
        sideBgBmps = null;
        releaseBitmap(innerBgBmps);
        innerBgBmps = null;
        releaseBitmap(colorBgBmps);
        colorBgBmps = null;
        releaseBitmap(freedomBgBmps);
        freedomBgBmps = null;
    }

    /**
     * Tears down in this order: list views, seek bars detached from their containers, bitmaps,
     * helpers, then every remaining reference. The instance cannot be used after this, because
     * fields such as mCollageMiddleEdit and the path lists are null and are never rebuilt.
     */
    public void release() {
        if (templateLV != null) {
            templateLV.release();
            templateLV = null;
        }
        if (sizeLV != null) {
            sizeLV.release();
            sizeLV = null;
        }
        if (sideBgLV != null) {
            sideBgLV.release();
            sideBgLV = null;
        }
        if (innerBgLV != null) {
            innerBgLV.release();
            innerBgLV = null;
        }
        if (colorBgLV != null) {
            colorBgLV.release();
            colorBgLV = null;
        }
        if (freedomBgLV != null) {
            freedomBgLV.release();
            freedomBgLV = null;
        }
        if (edgeSeekBar != null) {
            LinearLayout edgeView = (LinearLayout)activity.findViewById(R.id.frame_view_edge);
            edgeView.removeView(edgeSeekBar);
            edgeSeekBar.release();
            edgeSeekBar = null;
        }
        if (roundSeekBar != null) {
            LinearLayout roundView = (LinearLayout)activity.findViewById(R.id.frame_view_round);
            roundView.removeView(roundSeekBar);
            roundSeekBar.release();
            roundSeekBar = null;
        }
        // Bitmaps are recycled only after the list views holding them have been released.
        recycle();
        feedbackFlag = false;
        currentToolsView = null;
        mCollageMiddleEdit.removeAllViews();
        mCollageMiddleEdit = null;
        if (bottomEditHelper != null) {
            bottomEditHelper.release();
            bottomEditHelper = null;
        }
        if (bottomViewHelper != null) {
            bottomViewHelper.release();
            bottomViewHelper = null;
        }
        activity = null;
        parentView.removeAllViews();
        parentView = null;
        if (extendsList != null) {
            extendsList.clear();
            extendsList = null;
        }
        mTemplateRects.clear();
        mTemplateRects = null;
        mSizeRects.clear();
        mSizeRects = null;
        synchronized (sideBgs) {
        	sideBgs.clear();
            sideBgs = null;
		}
        synchronized (innerBgs) {
        	innerBgs.clear();
            innerBgs = null;
		}
        colorBgGroup = null;
        switchItemClick = null;
        synchronized (freedomBgs) {
        	freedomBgs.clear();
            freedomBgs = null;
		}
        if (mToolsHelper != null) {
            mToolsHelper.clear();
            mToolsHelper = null;
        }
        itemSize = null;
        colorBgs = null;
        switchBtn = null;
    }

    /**
     * Recycles each bitmap through BitmapHelper and then empties the list. A null list is ignored.
     */
    private void releaseBitmap(List<Bitmap> bmps) {
        if (bmps != null) {
            for (Bitmap bmp : bmps) {
                BitmapHelper.recycle(bmp);
            }
            bmps.clear();
        }
    }

    /**
     * The same number serves as the tool bar mode for showEditBottomView and as the mode type that
     * later decides template sets and which background list is loaded.
     */
    public void setCollageMode(int modeType) {
        showEditBottomView(modeType);
        setCategoryView();
        if (bottomViewHelper != null)
            bottomViewHelper.setModeType(modeType);
    }

    public void setViewBgType(int viewBgType) {
        // The background type is only set when it differs from the current one.
        if (bottomViewHelper != null && bottomViewHelper.getBgType() != viewBgType) {
            bottomViewHelper.setBgType(viewBgType);
        }
    }

    public void setPuzzleMode(int puzzleMode) {
    }

    /**
     * Returns 0 once the helper has been released.
     */
    public int getViewBgType() {
        return bottomViewHelper != null ? bottomViewHelper.getBgType() : 0;
    }

    public View getView() {
        return bottomViewHelper != null ? bottomViewHelper.getView() : null;
    }
    
    /**
     * Returns the view at the last tapped or set freedom position; freedomBgLV must not have been
     * released.
     */
    public View getFreedomSelectView() {
        return freedomBgLV.getView(freedomSelectPosition);
    }

    public void setTemplate(int position) {
        if (templateLV != null) {
            templateLV.setSelect(position);
        }
    }

    public void setSize(int position) {
        if (sizeLV != null) {
            sizeLV.setSelect(position);
        }
    }

    /**
     * The position is recorded even when the list view is gone. setImageBg, setFreedomBg and
     * setColorBg do the same.
     */
    public void setStyleBg(int position) {
        sideSelectPosition = position;
        if (sideBgLV != null) {
            sideBgLV.setSelect(position);
        }
    }

    public void setImageBg(int position) {
        innerSelectPosition = position;
        if (innerBgLV != null)
            innerBgLV.setSelect(position);
    }

    public void setFreedomBg(int position) {
        freedomSelectPosition = position;
        if (freedomBgLV != null)
            freedomBgLV.setSelect(position);
    }

    public void setColorBg(int position) {
        colorSelectPosition = position;
        if (colorBgLV != null)
            colorBgLV.setSelect(position);
    }

    /**
     * Maps an edge value to progress and keeps the resulting callback from reaching the listener.
     * Example: value 2 with the default offset gives 2 * 8 + 16 = 32.
     */
    public void setFrameEdge(int progress) {
        feedbackFlag = false;
        if (edgeSeekBar != null) {
            edgeSeekBar.setProgress((int)(progress * FRMAE_RATE) + (int)frameInitVale);
        }
    }

    /**
     * The round bar takes raw progress; clearing the flag keeps the resulting callback from being
     * forwarded.
     */
    public void setFrameRound(int progress) {
        feedbackFlag = false;
        if (roundSeekBar != null) {
            roundSeekBar.setProgress(progress);
        }
    }
    
    /**
     * Hides the category bar and slides it out to the left; parentView appears when the slide
     * ends. The helper then shows the bar with the given id.
     */
    public void switchView(int showBarId) {
    	mCollageMiddleEdit.setVisibility(View.INVISIBLE);
        setLeftOutAnimation(mCollageMiddleEdit);
        if (bottomViewHelper != null) {
            bottomViewHelper.switchView(showBarId);
        }
    }
    
    /**
     * The direct, unanimated way back: the category bar is shown and parentView is hidden at once.
     */
    public void setCategoryView() {
        mCollageMiddleEdit.setVisibility(View.VISIBLE);
        parentView.setVisibility(View.INVISIBLE);
    }
    
    public void setVisibility(int visibility) {
        // Any value other than VISIBLE first calls shakeView(-1, 0) on the freedom list, so
        // freedomBgLV must still exist.
        if(visibility != View.VISIBLE) {
            freedomBgLV.shakeView(-1, 0);
        }
        if (bottomViewHelper != null) {
            bottomViewHelper.setVisibility(visibility);
        }
    }

    public int getVisibility() {
        // Reports GONE once the helper has been released.
        return bottomViewHelper != null ? bottomViewHelper.getVisibility() : View.GONE;
    }
}
