/*
 * Drives the collage screen's bottom edit bar. It finds the bar, its top panel and the frame view
 * in the activity, wraps six option lists in HListView objects, and shows one of them at a time.
 * switchView maps a view id to the list to show and, for background ids, reports that list's
 * selected position to the edit listener. The pick is shown at once and applied again by a delayed
 * handler message. setVisibility slides the bar in from below or hides it, and the show path ends
 * in switchViewByView, so switchView must have set selectView before the bar is first shown.
 */
package milero.activity.collage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import milero.activity.R;

public class BottomViewHelper {
	private View parentView;
	private View topView;
	private View selectView;
	private View frameView;
	private HListView templateLV;				//模板
	private HListView sizeLV;					//大小
	private HListView sideBgLV;				//样式背景
	private HListView colorBgLV;				//颜色背景
	private HListView innerBgLV;				//内置图片背景
	private HListView freedomBgLV;
	
	public static final int SELECT_VIEW_TEMPLATE	=	0;//模板
	public static final int SELECT_VIEW_SIZE		=	1;//大小
	public static final int SELECT_VIEW_BACGROUND	=	2;//背景、样式、图片、颜色背景
	public static final int SELECT_VIEW_FRAME		= 	3;//边框
	/**
	 * Set only by the template, size and frame ids in switchView; the background ids leave the
	 * previous value in place.
	 */
	private int selectViewId;					//记录当前选中子view类型
	
	
	public static final int VIEW_BG_TYPE_IMAGE		=	0;
	public static final int VIEW_BG_TYPE_COLOR		=	1;
	public static final int VIEW_BG_TYPE_STYLE		=	2;
	public static final int VIEW_BG_TYPE_FREEDOM	=	3;
	private int viewBgType;						//背景view是哪一种类型的（图片、颜色、样式）

	public static final int MODE_TYPE_TEMPLATE	=	0;
	public static final int MODE_TYPE_FREEDOM	=	1;
	public static final int MODE_TYPE_ERECT		=	2;
	private int modeType ;

	/**
	 * View id from the last switchView call; setBgType passes it again to refresh the shown list.
	 */
	private int showBarId;
	private int showBarIdPre;
	
	private int switchVisibility 					= 0;
    private PuzzleBottomEditManager.OnEditListener onEditListener;
	private View selectViewPre;					//上一个选中的view
	private Activity activity;
	
	/**
	 * Each bar animation lasts 200 ms, and a view switch applies the list visibility again after
	 * twice this, 400 ms.
	 */
	private long durationMillis = 100*2;
	
	/**
	 * Message codes for animHandler, each mapped to one private step.
	 */
	private static final int KMessageAnimBar                = 0;
	private static final int KMessageAnimEdit		        = 1;
	private static final int KMessageAnimSwitch             = 2;
	
	@SuppressLint("NewApi")
	private Handler animHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case KMessageAnimBar:
				editShowAnim();
				break;
            case KMessageAnimEdit:
                showAnimEnd();
                break;
            case KMessageAnimSwitch:
                switchViewByView();
                break;
            }
            return true;
		}
	});
	
	/**
	 * Views are looked up in the activity's current layout, so this must run after that layout is
	 * set; findViewById returns null for any id not found there.
	 */
	public BottomViewHelper(Activity activity) {
		this.activity=activity;
		parentView=activity.findViewById(R.id.collage_bottom_category_layout);
		topView=activity.findViewById(R.id.collage_edit_layout);
		// 边框
		frameView = activity.findViewById(R.id.edit_view_frame_view);
		// 模板
        templateLV = new HListView(activity, R.id.edit_view_template_view, R.id.edit_view_template_container);
        // 大小
        sizeLV = new HListView(activity, R.id.edit_view_size_view, R.id.edit_view_size_container);
        // 样式
        sideBgLV = new HListView(activity, R.id.edit_view_style_bg_view, R.id.edit_view_style_bg_container);
        // 颜色
        colorBgLV = new HListView(activity, R.id.edit_view_color_bg_view, R.id.edit_view_color_bg_container);
        // 内置图片
        innerBgLV = new HListView(activity, R.id.edit_view_image_bg_view, R.id.edit_view_image_bg_container);
        freedomBgLV=new HListView(activity, R.id.edit_view_freedom_bg_view, R.id.edit_view_freedom_bg_container);
	}

	/**
	 * Clears only the activity reference; the views found in the constructor are still held.
	 */
	public void release(){
		activity=null;
	}
	
    public void setOnEditListener(PuzzleBottomEditManager.OnEditListener onEditListener) {
        this.onEditListener = onEditListener;
    }
	
	/**
	 * 编辑模式类型，模板、自由、对称
	 * 
	 * @param modeType
	 */
	public void setModeType(int modeType) {
		this.modeType = modeType;
	}
	public int getModeType() {
		return modeType;
	}
	
	/**
	 * 设置背景类型，图片、颜色或样式
	 */
	public void setBgType(int viewBgType) {
		// Changing the type passes the current id through switchView again, which for a background
		// id calls the edit listener again with that list's selected position.
		this.viewBgType = viewBgType;
		switchView(showBarId);		//更换背景类型也要同时更新view
	}
	public int getBgType() {
		return viewBgType;
	}
	
	public int getSelectViewId(){
		return selectViewId;
	}
	
	public View getSelectView(){
		return selectView;
	}
	
	public int getVisibility(){
		return parentView.getVisibility();
	}
	
	/**
	 * 设置底部view显示与隐藏
	 * 
	 * @param visibility
	 */
	public void setVisibility(int visibility) {
		// Any value other than VISIBLE counts as a hide request, and it acts only while the bar is
		// visible, so repeated hides do nothing.
		if(visibility==View.VISIBLE){
			parentView.setVisibility(View.VISIBLE);
			showAnim();
		}else if(parentView.getVisibility()==View.VISIBLE){
			dismissAnim();
		}
	}
	
	public View getView(){
		return parentView;
	}
	
	@SuppressLint("NewApi")
    private void showAnim(){
        // Cancels any animation on the top panel and keeps the panel invisible until the bar has
        // slid in.
        topView.clearAnimation();
        topView.setVisibility(View.INVISIBLE);
        barShowAnim();
    }
	
    @SuppressLint("NewApi")
    private void barShowAnim(){
        // Y runs from 100% of the bar's own height to 0, so the bar slides up from just below its
        // resting place.
        Animation barAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        barAnim.setDuration(durationMillis);
        barAnim.setAnimationListener(new PuzzleBottomEditManager.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The top panel and the selected list appear only after the slide ends.
                editShowAnim();
            }
        });
        parentView.startAnimation(barAnim);
    }
	
    @SuppressLint("NewApi")
    private void editShowAnim(){
        topView.setVisibility(View.VISIBLE);
        
        // Dereferences selectView, which is non-null only after switchView has matched a known id.
        switchViewByView();
    }
	
	/**
	 * 动画结束后更新视图状态
	 */
    @SuppressLint("NewApi")
    private void showAnimEnd(){
        switchViewByView();
    }
    
	/**
	 * 底部view切换，显示选中的view
	 */
    @SuppressLint("NewApi")
    private void switchViewByView(){
        // The template list becomes INVISIBLE and keeps its layout space, while the others become
        // GONE; then only the selected view is shown.
        templateLV.setVisibility(View.INVISIBLE);
        sizeLV.setVisibility(View.GONE);
        colorBgLV.setVisibility(View.GONE);
        innerBgLV.setVisibility(View.GONE);
        sideBgLV.setVisibility(View.GONE);
        freedomBgLV.setVisibility(View.GONE);
        frameView.setVisibility(View.GONE);
        
        selectView.setVisibility(View.VISIBLE);
    }
	
    @SuppressLint("NewApi")
    private void dismissAnim(){
        // The bar is hidden and the top panel shown at once, before the slide-down runs.
        topView.clearAnimation();
        parentView.setVisibility(View.GONE);
        topView.setVisibility(View.VISIBLE);
        
        Animation barAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        barAnim.setDuration(durationMillis);
        barAnim.setStartOffset(durationMillis);
        barAnim.setAnimationListener(new PuzzleBottomEditManager.SimpleAnimationListener() {
            @SuppressLint("NewApi")
            @Override
            public void onAnimationEnd(Animation animation) {
                // Sets the same end state again when the slide finishes: bar GONE, panel visible.
                topView.clearAnimation();
                parentView.setVisibility(View.GONE);
                topView.setVisibility(View.VISIBLE);
            }
        });
        parentView.startAnimation(barAnim);
    }
    
    /**
     * 切换模式以后切换选中的view
     */
	public void switchView(int id) {
		// The old id is saved before the new one is stored, and the old view is kept only when one
		// exists, so after the first call selectViewPre is still null.
		showBarIdPre = showBarId;
		showBarId = id;
		if(selectView!=null){
			selectViewPre=selectView;
		}
		// Ids from the collage, freedom and erect bars share lists. Template ids pick the template
		// list, and style, pattern and color ids pick the three background lists. Frame ids pick
		// frameView and the freedom pattern id picks its own list. An id that matches none keeps
		// the current selectView.
		switch (id) {
		case R.id.collage_edit_template:		//模板
		case R.id.freedom_edit_template:
			selectViewId=SELECT_VIEW_TEMPLATE;
			selectView=templateLV.getView();
			break;
		case R.id.collage_edit_size:		//大小
			selectViewId = SELECT_VIEW_SIZE;
			selectView=sizeLV.getView();
			break;
		case R.id.collage_edit_style:		//样式
		case R.id.erect_edit_style:
			selectView = sideBgLV.getView();
			// Background ids send the list's current selected position to the listener on every
			// switch, not only when the item changes.
			if (null != onEditListener) {
			    onEditListener.styleBgItemClick(sideBgLV.getSelectPosition());
			}
			break;
		case R.id.collage_edit_pattern:		//图片
		case R.id.erect_edit_pattern:
			selectView = innerBgLV.getView();
			if (null != onEditListener) {
			    onEditListener.imageBgItemClick(innerBgLV.getSelectPosition());
			}
			break;
		case R.id.collage_edit_color:		//颜色
		case R.id.erect_edit_color:
			selectView = colorBgLV.getView();
			if (null != onEditListener) {
                    onEditListener.colorBgItemClick(colorBgLV.getSelectPosition());
            }
			break;
        case R.id.collage_edit_frame:		//边框
        case R.id.erect_edit_frame:
        	selectViewId = SELECT_VIEW_FRAME;
        	selectView = frameView;
        	break;
		case R.id.freedom_edit_pattern:		//自由拼图的图片
        	selectView =freedomBgLV.getView();
        	break;
		}
		
		// The swap shows at once. After 400 ms (2 × 200) switchViewByView hides every list and
		// shows selectView again, so a list left visible by fast switching is hidden too.
		if (selectView != null) {
			viewSwitchAnim();
			Message msg = new Message();
			msg.what = KMessageAnimSwitch;
			msg.arg1 = -1;
			animHandler.sendMessageDelayed(msg, durationMillis*2);
		} 
	}
	
	private void setBgSwitchViewVisibility(boolean isVisible, int flag){
	}
	
	private void updateSwitchBtn(int id){
		if (modeType != MODE_TYPE_FREEDOM) {
			return;
		}
	}
	
	private void viewSwitchAnim() {
		// Nothing to hide on the first switch; without this return selectViewPre would be
		// dereferenced while null.
		if (selectViewPre == null) {
			return;
		}
		
		selectViewPre.setVisibility(View.INVISIBLE);
		selectView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 自由模式下切换背景
	 * 
	 * @param visibility
	 */
	public void setSwitchViewVisibility(int visibility){
	    switchCloseBtnAnim(visibility);
	    
        PuzzleBottomEditManager.SimpleAnimationListener animationListener = new PuzzleBottomEditManager.SimpleAnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
				setBgClickable(true);
            }
        };
        
        // VISIBLE slides from one own width to the left (-1) to rest (0). Any other value goes the
        // opposite way and turns clicking off first; the end listener turns it back on.
        float changeX;
        float changeDestX;
        if (visibility==View.VISIBLE) {
            changeX = -1;
            changeDestX = 0;
        } else {
        	setBgClickable(false);
        	changeX = 0;
            changeDestX = -1;
        }
        final Animation showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, changeX,  
                Animation.RELATIVE_TO_SELF, changeDestX,  
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f         
        );
        showAnimation.setDuration(durationMillis);
        showAnimation.setAnimationListener(animationListener); 
    }
	
	
    private void setBgClickable(boolean clickable) {
	}



	/**
     * 关闭按钮的渐隐渐显动画
     */
    @SuppressLint("NewApi")
    private void switchCloseBtnAnim(int visibility){
        // Fades 0 to 1 for VISIBLE and 1 to 0 otherwise, over 200 ms.
        float fromAlpha = 0.0f, toAlpha=0.0f;
        if(visibility == View.VISIBLE){
            toAlpha = 1.0f;
        }else{
            fromAlpha = 1.0f;
        }
        Animation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setDuration(durationMillis);
        anim.setAnimationListener(new PuzzleBottomEditManager.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }
}
