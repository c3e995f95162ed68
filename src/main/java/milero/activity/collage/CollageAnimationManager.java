/*
 * Animates puzzle cells, layers and the background. For cells, a temporary ImageView copy is drawn
 * over the puzzle and moved into place while the real view stays hidden. cellSwitchAnim walks the
 * cells, flags the first and last, and hands each to the core cellAnim after a 200 ms delay;
 * cellAnim hides the cell, moves a snapshot from its old rectangle to its new one, then shows the
 * cell and removes the copy. The listener gets one start call and one end call per batch, the end
 * call posted through a handler. cellDragAnim does the same between two cells, and
 * backgroundSwitchAnim cross-fades using the views from setBackgroundView.
 */
package milero.activity.collage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.utils.BitmapHelper;

import java.util.ArrayList;

public class CollageAnimationManager {
	protected static final String TAG = "CollageAnimationManager";
	//单次动画，包括只有一个格子，或者是调整格子的间距
	public static final int ANIM_FLAG_SINGLE = 3;
	//第一个开始的动画，用于隐藏元素
	public static final int ANIM_FLAG_START = 1;
	//最后一个结束的动画，用于显示元素
	public static final int ANIM_FLAG_END = 2;
	//普通格子切换动画
	public static final int ANIM_FLAG_NORMAL = 0;
	
	/**
	 * Every cell, layer and background animation lasts 500 ms.
	 */
	private long durationMillis = 500;
	/**
	 * Set by setBackgroundView; it must be non-null before backgroundSwitchAnim reaches its
	 * animated branch.
	 */
	private ImageView tmpView;
    private View oriView;
    private PuzzleBase puzzleView;
    private AnimationManagerListener animationListener;
    
    /**
     * Any message here means a batch has ended. The start call is made directly, but end calls
     * always pass through this handler's queue.
     */
    private Handler handler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			if(animationListener != null) animationListener.onAnimationEnd();
			return true;
		}
	});
    
    public CollageAnimationManager(PuzzleBase puzzleView){
    	this.puzzleView = puzzleView;
    }
    
    public void setAnimationListener(AnimationManagerListener animationListener){
    	this.animationListener = animationListener;
    }
    
    public void setPuzzleView(PuzzleBase puzzleView){
    	this.puzzleView = puzzleView;
    }
    
	/**
	 * 多个格子切换操作，格子的切换动画、格子的显示、显示当中的图片数量、是否新格子弹出动画
	 * 
	 * @param cellCount
	 * @param tmpCellRectList
	 * @param topFlag
	 */
    public void cellSwitchAnim(int cellCount, ArrayList<Rect> tmpCellRectList, boolean topFlag){
    	cellSwitchAnim(cellCount, tmpCellRectList, null, topFlag);
    }
	
    /**
     * 多个格子切换操作，格子的切换动画、格子的显示、显示当中的图片数量、是否新格子弹出动画
     * 
     * @param cellCount
     * @param tmpCellRectList
     * @param tmpBmpList
     * @param topFlag
     */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void cellSwitchAnim(int cellCount, ArrayList<Rect> tmpCellRectList, ArrayList<Bitmap> tmpBmpList, boolean topFlag){
		// A non-null bitmap list supplies each cell's image; otherwise each cell's drawing cache
		// is copied.
		boolean bmpFlag = false;
		if(tmpBmpList != null) bmpFlag = true;
		
		if(tmpCellRectList!=null){
			// The rect list, and the bitmap list when given, must hold at least cellCount entries
			// because items are read by index; an empty rect list ends the loop at once.
			for (int i = 0; i < cellCount; i++) {
			    if(tmpCellRectList.isEmpty()) break;
				Rect oriRect = tmpCellRectList.get(i);
				CollageCellBase dstCell = puzzleView.getCellView(i);
				//设置样式的时候，从上方移入
				if(topFlag){
					FrameLayout.LayoutParams dstParams = (FrameLayout.LayoutParams) dstCell.getLayoutParams();
					oriRect = new Rect(0, -dstParams.height, dstParams.width, 0);
				}
				// Flags by index: with 3 cells, indices 0, 1, 2 get START, NORMAL, END; with 2
				// they get START, END. A single cell gets SINGLE, which overrides START.
				int flag = 0;
                if (i == 0) flag = ANIM_FLAG_START;
	        	else if (i == cellCount-1) flag = ANIM_FLAG_END;
				if(cellCount == 1) flag = ANIM_FLAG_SINGLE;
				
	        	if(!bmpFlag){
	        		cellAnim(oriRect, dstCell, flag);
	        	}else{
	        		Bitmap bmp = tmpBmpList.get(i);
	        		cellAnimDelayed(oriRect, dstCell, bmp, flag);
	        	}
			}
		}
	}

	@SuppressWarnings("deprecation")
    public void cellAnim(final Rect oriRect, final CollageCellBase dstCell, final int flag){
		// Snapshots the cell's drawing cache into an ARGB_4444 copy. If the cache is null or the
		// copy runs out of memory, bitmap stays null and the moving copy shows no image.
		Bitmap bitmap = null;
        dstCell.setDrawingCacheEnabled(true);
        if(dstCell.getDrawingCache()!=null){
        	try{
        		bitmap = dstCell.getDrawingCache().copy(Bitmap.Config.ARGB_4444, true);
        	}catch(OutOfMemoryError error){
        	}
        }
        dstCell.setDrawingCacheEnabled(false);
        cellAnimDelayed(oriRect, dstCell, bitmap, flag);
    }
    
    public void cellAnimDelayed(final Rect oriRect, final CollageCellBase dstCell, final Bitmap bitmap, final int flag){
     	// A new Handler on the calling thread's looper runs the animation 200 ms later, so this
     	// must be called from a looper thread.
     	new Handler(new Handler.Callback(){
    		@Override
    		public boolean handleMessage(Message msg) {
    		    cellAnim(oriRect, dstCell, bitmap, flag);
    		    return false;
    		}
    	}).sendEmptyMessageDelayed(0, 200);
    }

    /**
     * 格子动画。
     * 格子位置，是否动画结束更新格子，动画结束更新图片
     * 
     * @param oriRect
     * @param dstCell
     * @param bitmap
     * @param flag
     */
	@SuppressLint({ "InlinedApi", "NewApi" })
	@SuppressWarnings("deprecation")
    public void cellAnim(final Rect oriRect, final CollageCellBase dstCell, final Bitmap bitmap, final int flag){
		try{
	    	// The real cell stays hidden during the move; a copy with the same size and margins
	    	// stands in for it.
	    	dstCell.setVisibility(View.INVISIBLE);
	        ViewGroup.MarginLayoutParams dstParams = (ViewGroup.MarginLayoutParams) dstCell.getLayoutParams();
	        
	        final ImageView tmpCell = new ImageView(puzzleView.getContext());
	        FrameLayout.LayoutParams tmpParams = new FrameLayout.LayoutParams(dstParams);
	        tmpParams.gravity = Gravity.TOP;
	        puzzleView.addView(tmpCell, tmpParams);
	        
	        dstCell.setDrawingCacheEnabled(false);
	        if(bitmap!=null) tmpCell.setImageBitmap(bitmap);
	        
	        AnimationSet anim=new AnimationSet(false);
	        
	        // Start scale and offset put the copy over oriRect. Example: dst margin 0, width 200
	        // (center 100), oriRect left 300, width 100 (center 350), gives scaleX 0.5 and moveX
	        // 100 - 350 = -250. Halves use integer division.
	        float scaleX = 1.0f*oriRect.width()/dstParams.width;
	        float scaleY = 1.0f*oriRect.height()/dstParams.height;
	        float moveX = dstParams.leftMargin + dstParams.width/2 - (oriRect.left + oriRect.width()/2);
	        float moveY = dstParams.topMargin + dstParams.height/2 - (oriRect.top + oriRect.height()/2);
	        int angle = 0;
	        if(dstCell instanceof CollageCellFreedom){
	        	angle = ((CollageCellFreedom)dstCell).getAngle();
	        }
	        
	        // In the set the translation is applied before the scale, so its offset gets scaled.
	        // Dividing by scaleX makes -(-250)/0.5 = 500, which the 0.5 scale turns into 250 on
	        // screen, putting the copy's center at 350, the old center.
	        Animation tmpTranAnim = new TranslateAnimation(
	        		Animation.ABSOLUTE,-moveX/scaleX,  
	        		Animation.ABSOLUTE,0,  
	        		Animation.ABSOLUTE,-moveY/scaleY,
	        		Animation.ABSOLUTE,0);
	        Animation tmpScaleAnim = new ScaleAnimation(scaleX,1.0f, scaleY,1.0f, 
	                Animation.RELATIVE_TO_SELF,0.5f,
	                Animation.RELATIVE_TO_SELF,0.5f);
	        // Freedom cells turn from 0 to their current angle; other cells keep angle 0.
	        Animation tmpRotateAnim=new RotateAnimation((float)0, angle,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	        tmpTranAnim.setDuration(durationMillis);
	        tmpScaleAnim.setDuration(durationMillis);
	        tmpRotateAnim.setDuration(durationMillis);
	        anim.addAnimation(tmpTranAnim);
	        anim.addAnimation(tmpScaleAnim);
	        anim.addAnimation(tmpRotateAnim);
	        // fillAfter holds the last frame until the copy is removed.
	        anim.setFillAfter(true);
	        tmpCell.startAnimation(anim);
	        
	        Handler.Callback handlerCallback = new Handler.Callback(){
				@Override
				public boolean handleMessage(Message msg) {
					BitmapHelper.recycle(bitmap);
					tmpCell.setImageBitmap(null);
					puzzleView.removeView(tmpCell);
					return true;
				}
			};
	        final Handler animHandler = new Handler(handlerCallback);
	        anim.setAnimationListener(new SimpleAnimationListener(){
	            @Override
	            public void onAnimationStart(Animation animation) {
	            	// Only START or SINGLE cells report the start, so a batch gives the listener
	            	// one start call.
	            	if(animationListener != null && (flag == ANIM_FLAG_START || flag == ANIM_FLAG_SINGLE))
	            		animationListener.onAnimtionStart();
	            }
	        	
				@Override
				public void onAnimationEnd(Animation animation) {
				    // Shows the real cell and removes and recycles the copy 200 ms later; END or
				    // SINGLE also posts the end call through handler.
				    dstCell.setVisibility(View.VISIBLE); 
				    animHandler.sendEmptyMessageDelayed(0, 200);
				    if(animationListener != null && (flag == ANIM_FLAG_END || flag == ANIM_FLAG_SINGLE))
					    handler.sendEmptyMessageDelayed(0, 0);
				}
			});
		}catch(OutOfMemoryError e){
			// On out of memory the same start and end calls still fire, the end after 100 ms, so
			// the listener still gets its pair.
			e.printStackTrace();
			if(animationListener != null){
				if(flag == ANIM_FLAG_START || flag == ANIM_FLAG_SINGLE)
	            	animationListener.onAnimtionStart();
			    if(flag == ANIM_FLAG_END || flag == ANIM_FLAG_SINGLE)
			        handler.sendEmptyMessageDelayed(0, 100);
			}
		}
    }
	
	/**
	 * 格子拖动动画。
	 * 
	 * @param oriCell
	 * @param dstCell
	 */
	@SuppressLint("NewApi")
    public void cellDragAnim(final CollageCellBase oriCell, final CollageCellBase dstCell){
		// The copy is laid out at the origin cell's params; the animation begins at the
		// destination's place and size and returns to the origin.
		oriCell.setVisibility(View.INVISIBLE);
		ViewGroup.MarginLayoutParams orgParams = (ViewGroup.MarginLayoutParams) oriCell.getLayoutParams();
	    FrameLayout.LayoutParams dstParams = (FrameLayout.LayoutParams) dstCell.getLayoutParams();
	    
	    final ImageView tmpCell = new ImageView(puzzleView.getContext());
	    oriCell.setDrawingCacheEnabled(true);
	    Bitmap cache = oriCell.getDrawingCache();
	    // Without a drawing cache no copy can be made, so both cells are shown again and nothing
	    // moves.
	    if(cache == null){
	    	oriCell.setDrawingCacheEnabled(false);
	    	dstCell.setVisibility(View.VISIBLE);
	    	oriCell.setVisibility(View.VISIBLE);
	    	return;
	    }
	    final Bitmap bmp = Bitmap.createBitmap(cache);
	    oriCell.setDrawingCacheEnabled(false);
	    tmpCell.setImageBitmap(bmp);
	    FrameLayout.LayoutParams tmpParams = new FrameLayout.LayoutParams(orgParams);
        tmpParams.gravity = Gravity.TOP;
        puzzleView.addView(tmpCell, tmpParams);
	    
	    // Example: origin width 100 at margin 0 (center 50), destination width 200 at margin 300
	    // (center 400), gives scaleX 2 and moveX 350. The translation starts at 175, which the 2×
	    // scale turns into 350.
	    float scaleX = 1.0f*dstParams.width/orgParams.width;
	    float scaleY = 1.0f*dstParams.height/orgParams.height;
	    float moveX = dstParams.leftMargin + dstParams.width/2 - (orgParams.leftMargin + orgParams.width/2);
	    float moveY = dstParams.topMargin + dstParams.height/2 - (orgParams.topMargin + orgParams.height/2);

	    Animation tmpTranAnim = new TranslateAnimation(
        		Animation.ABSOLUTE,moveX/scaleX,  
        		Animation.ABSOLUTE,0,  
        		Animation.ABSOLUTE,moveY/scaleY,
        		Animation.ABSOLUTE,0);
	    Animation tmpScaleAnim = new ScaleAnimation(scaleX,1.0f, scaleY,1.0f, 
                Animation.RELATIVE_TO_SELF,0.5f,
                Animation.RELATIVE_TO_SELF,0.5f);
	    Animation tmpRotateAnim=new RotateAnimation((float)0, 0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	    tmpTranAnim.setDuration(durationMillis);
	    tmpScaleAnim.setDuration(durationMillis);
	    tmpRotateAnim.setDuration(durationMillis);
	    // One shared interpolator keeps the three parts in step.
	    AnimationSet anim=new AnimationSet(true);
	    anim.addAnimation(tmpTranAnim);
	    anim.addAnimation(tmpScaleAnim);
	    anim.addAnimation(tmpRotateAnim);
	    tmpCell.startAnimation(anim);
	    
	    Handler.Callback handlerCallback = new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
				tmpCell.setImageBitmap(null);
				puzzleView.removeView(tmpCell);
				bmp.recycle();
				return true;
			}
		};
	    final Handler animHandler = new Handler(handlerCallback);
	    anim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            	// Both real cells are shown and the copy hidden at once; the copy is removed and
            	// its bitmap recycled 100 ms later.
            	tmpCell.clearAnimation();
            	dstCell.clearAnimation();
            	oriCell.clearAnimation();
                dstCell.setVisibility(View.VISIBLE);
                oriCell.setVisibility(View.VISIBLE);
                tmpCell.setVisibility(View.GONE);
                
                animHandler.sendEmptyMessageDelayed(0, 100);
            }
        });
    }

	/**
	 * 拼图中间层的缩放动画
	 * 
	 * @param animView 需要动画的view
	 * @param scaleW  缩放动画的宽度比
	 * @param scaleH  缩放动画的高度比
	 */
	public void puzzleAnimMiddle(View animView,float scaleW,float scaleH){
		 // Scales from the given ratios back to full size about the view's center.
		 Animation scaleAnim = new ScaleAnimation(scaleW,1.0f, scaleH,1.0f,
		            Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		 scaleAnim.setDuration(durationMillis);
		 animView.startAnimation(scaleAnim);
	}
	
	/**
	 * 拼图顶层的缩放动画(以顶部为基准缩放)
	 * 
	 * @param animView 需要动画的view
	 * @param scaleW  缩放动画的宽度比
	 * @param scaleH  缩放动画的高度比
	 */
	public void puzzleAnimTop(View animView,float scaleW,float scaleH){
		// Pivot Y of 0 keeps the top edge fixed while scaling.
		Animation scaleAnim = new ScaleAnimation(scaleW,1.0f, scaleH,1.0f,
	            Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.0f);
		scaleAnim.setDuration(durationMillis);
		animView.startAnimation(scaleAnim);
	}
	
	public void setBackgroundView(View oriView, ImageView tmpView){
		this.oriView = oriView;
		this.tmpView = tmpView;
	}
	
	/**
	 * 拼图背景图切换
	 * 
	 * @param bmp
	 */
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
    public void backgroundSwitchAnim(final Bitmap bmp){
		if(bmp != null){
	        // With a heap limit of 16 MB (16<<20 bytes) or less, bmp is recycled at once and
	        // nothing fades; either way the caller gives up bmp.
	        if(Runtime.getRuntime().maxMemory()<=(16<<20)){
	            if(bmp!=null) bmp.recycle();
	        }else{
	            // tmpView shows bmp on top while oriView fades in over 500 ms. tmpView fades from
	            // 1 to 0.5 during the second 250 ms, then is cleared and hidden, and bmp is
	            // recycled.
	            tmpView.setVisibility(View.VISIBLE);
	            tmpView.setImageBitmap(bmp);
	            
	            Animation oriAnim = new AlphaAnimation(0.0f, 1.0f);
	            oriAnim.setDuration(durationMillis);
	            oriAnim.setAnimationListener(new SimpleAnimationListener());
	            oriView.startAnimation(oriAnim);
	            
	            Animation tmpAnim = new AlphaAnimation(1.0f, 0.5f);
	            tmpAnim.setStartOffset(durationMillis/2);
	            tmpAnim.setDuration(durationMillis/2);
	            tmpAnim.setAnimationListener(new SimpleAnimationListener(){
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tmpView.setImageBitmap(null);
                        BitmapHelper.recycle(bmp);
                        tmpView.setVisibility(View.GONE);
                    }
                });
	            tmpView.startAnimation(tmpAnim);
			}
		}
	}
	
	/**
	 * 动画回调
	 */
	public interface AnimationManagerListener{
		/**
		 * The start call comes straight from the animation callback; the end call is posted
		 * through the manager's handler.
		 */
		void onAnimtionStart();
		void onAnimationEnd();
	}
	
	/**
	 * Empty base listener, so callers override only the callbacks they need.
	 */
	public static class SimpleAnimationListener implements Animation.AnimationListener{
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
	}
}
