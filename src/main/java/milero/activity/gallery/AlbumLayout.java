/*
 * Shows up to four thumbnails in a 2x2 grid inflated from album_layout. Each cell is a FrameLayout
 * holding an ImageView sized to a quarter of the screen's short side. setImages maps a list of
 * paths onto the cells, row by row, or column by column after setIsVertical(true). Each path is
 * handed to ImageLoader with a shared placeholder and an alpha value. When a load finishes, the
 * callback adds a centered play icon to the cell's container if the path ends in mp4 or 3gp, and
 * removes it otherwise. setDefaultImage and the Bitmap setters write to the cells directly and
 * bypass the loader.
 */
package milero.activity.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.ApplicationUtils;
import app.util.ImageLoader;

import java.util.ArrayList;

import milero.R;

public class AlbumLayout extends LinearLayout {

    /**
     * Kept so play icons can be created later and passed to ImageLoader.
     */
    private Context context;

    private ImageView leftTopImage;
    private ImageView rightTopImage;
    private ImageView leftBottomImage;
    private ImageView rightBottomImage;
    private FrameLayout leftTopContainer;
    private FrameLayout rightTopContainer;
    private FrameLayout leftBottomContainer;
    private FrameLayout rightBottomContainer;
    /**
     * Side length of every cell in pixels; for example, a short side of 1080 gives 270, so a play
     * icon is 90 pixels square.
     */
    private int cellSize;
	/**
	 * False by default, which gives the row-first order; setImages reads it only at the moment it
	 * is called.
	 */
	private boolean isVertical = false;

    /**
     * The layout must be inflated before init, because init looks up the child views by id.
     */
    public AlbumLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.album_layout, this);
        init(context);
    }

    public AlbumLayout(Context context) {
        super(context);
        inflate(context, R.layout.album_layout, this);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        cellSize = ApplicationUtils.getScreenShortSide() / 4;
        leftTopImage = (ImageView) findViewById(R.id.left_top_image);
        rightTopImage = (ImageView) findViewById(R.id.right_top_image);
        leftBottomImage = (ImageView) findViewById(R.id.left_bottom_image);
        rightBottomImage = (ImageView) findViewById(R.id.right_bottom_image);
        leftTopContainer = (FrameLayout) findViewById(R.id.left_top_container);
        rightTopContainer = (FrameLayout) findViewById(R.id.right_top_container);
        leftBottomContainer = (FrameLayout) findViewById(R.id.left_bottom_container);
        rightBottomContainer = (FrameLayout) findViewById(R.id.right_bottom_container);
        // This decoded placeholder is used only until the first setImages call replaces it.
        defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.album_item_placeholder);
        setViewLayoutParams(leftTopImage);
        setViewLayoutParams(rightTopImage);
        setViewLayoutParams(leftBottomImage);
        setViewLayoutParams(rightBottomImage);
    }

    /**
     * A null image hides the cell with INVISIBLE rather than GONE, so the cell keeps its space and
     * the grid doesn't collapse.
     */
    private void setLeftBottom(Bitmap image) {
        leftBottomImage.setImageBitmap(image);
        if (image == null) {
            leftBottomImage.setVisibility(View.INVISIBLE);
        } else {
            leftBottomImage.setVisibility(View.VISIBLE);
        }

    }

    private void setLeftTop(Bitmap image) {
        leftTopImage.setImageBitmap(image);
        if (image == null) {
            leftTopImage.setVisibility(View.INVISIBLE);
        } else {
            leftTopImage.setVisibility(View.VISIBLE);
        }

    }

    private void setRightBottom(Bitmap image) {
        rightBottomImage.setImageBitmap(image);
        if (image == null) {
            rightBottomImage.setVisibility(View.INVISIBLE);
        } else {
            rightBottomImage.setVisibility(View.VISIBLE);
        }

    }

    private void setRightTop(Bitmap image) {
        rightTopImage.setImageBitmap(image);
        if (image == null) {
            rightTopImage.setVisibility(View.INVISIBLE);
        } else {
            rightTopImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the layout params type that the XML gave the view and overwrites only its size; a view
     * without params gets LinearLayout params of the same square size.
     */
    private void setViewLayoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = params.width = cellSize;
            view.setLayoutParams(params);
        } else {
            view.setLayoutParams(new LinearLayout.LayoutParams(cellSize, cellSize));
        }
    }

    /**
     * Sets the image source for all the cells.
     */
    public void setDefaultImage(Bitmap image) {
        // Unlike the single-cell Bitmap setters, this changes no cell's visibility, so a cell
        // hidden earlier stays hidden.
        leftTopImage.setImageBitmap(image);
        rightTopImage.setImageBitmap(image);
        leftBottomImage.setImageBitmap(image);
        rightBottomImage.setImageBitmap(image);
    }

    /**
     * Sets the image for all the cells by id.
     */
    public void setDefaultImage(int resourceId) {
        leftTopImage.setImageResource(resourceId);
        rightTopImage.setImageResource(resourceId);
        leftBottomImage.setImageResource(resourceId);
        rightBottomImage.setImageResource(resourceId);
    }

    /**
     * Adds the video play icon to the container or removes it from there.
     */
    public ImageView togglePlayIcon(FrameLayout container, boolean show) {
        // The icon is found by its id inside the container, so repeated calls never add a second
        // one. The return value is the existing or new icon, the view just removed, or null when
        // hiding and there was none.
        ImageView videoIcon = (ImageView) container.findViewById(R.id.video_icon);
        if (show) {
            if (videoIcon == null) {
                videoIcon = new ImageView(context);
                videoIcon.setId(R.id.video_icon);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cellSize / 3, cellSize / 3);
                params.gravity = Gravity.CENTER;
                videoIcon.setLayoutParams(params);
                container.addView(videoIcon);
                videoIcon.setImageResource(R.drawable.ic_trans_play);
            }
        } else {
            if (videoIcon != null) {
                container.removeView(videoIcon);
            }
        }

        return videoIcon;
    }

    /**
     * Sets the image scale type for all the cells.
     */
    public void setImageScaleType(ImageView.ScaleType type) {
        leftTopImage.setScaleType(type);
        rightTopImage.setScaleType(type);
        leftBottomImage.setScaleType(type);
        rightBottomImage.setScaleType(type);
    }

    private int alpha;
    
	/**
	 * Sets the image sources for all the cells. Order of images goes from leftTop, rightTop, leftBottom
	 * to rightBottom, or from leftTop, leftBottom, rightTop to rightBottom when vertical.
	 */
    public void setImages(ArrayList<String> thumbnails, Bitmap placeholder, int maxAlpha) {
    	// Half the caller's maximum is used; for example, 255 gives 127. A result of 0 (maxAlpha 0
    	// or 1) is replaced by 255.
    	alpha = maxAlpha / 2;
		if (alpha == 0) {
			alpha = 255;
		}
		// This placeholder is passed to ImageLoader for the cells set in this call and in later
		// ones.
		defaultBitmap = placeholder;
    	// A null or empty list leaves every cell as it was.
    	if(isVertical){
			if(thumbnails != null)
			{
				if(thumbnails.size() > 0)
				{
				    switch(thumbnails.size())
				    {
				    // Column-first order; for example, three paths a, b, c go to leftTop,
				    // leftBottom and rightTop, and rightBottom is cleared.
				    case 1:
				    	setLeftTop(thumbnails.get(0));
				    	// The cast picks the String overload, so a cleared cell still goes through
				    	// ImageLoader; if the loader calls back with a null path, the cell gets
				    	// the placeholder resource and loses its play icon.
				    	setLeftBottom((String) null);
				    	setRightTop((String) null);
				    	setRightBottom((String) null);
				    	break;
				    case 2:
				    	setLeftTop(thumbnails.get(0));
				    	setLeftBottom(thumbnails.get(1));
				    	setRightTop((String) null);
				    	setRightBottom((String) null);
				    	break;
				    case 3:
				    	setLeftTop(thumbnails.get(0));
				    	setLeftBottom(thumbnails.get(1));
				    	setRightTop(thumbnails.get(2));
				    	setRightBottom((String) null);
				    	break;
					// With more than four paths, only the first four are shown.
					default:
						setLeftTop(thumbnails.get(0));
						setLeftBottom(thumbnails.get(1));
						setRightTop(thumbnails.get(2));
						setRightBottom(thumbnails.get(3));
						break;
				    }
				}
			}
    	}else{
			if(thumbnails != null)
			{
				if(thumbnails.size() > 0)
				{
				    switch(thumbnails.size())
				    {
				    // Row-first order; for example, three paths a, b, c fill the top row with a
				    // and b and put c at leftBottom.
				    case 1:
				    	setLeftTop(thumbnails.get(0));
				    	setRightTop((String) null);
				    	setLeftBottom((String) null);
				    	setRightBottom((String) null);
				    	break;
				    case 2:
				    	setLeftTop(thumbnails.get(0));
				    	setRightTop(thumbnails.get(1));
				    	setLeftBottom((String) null);
				    	setRightBottom((String) null);
				    	break;
				    case 3:
				    	setLeftTop(thumbnails.get(0));
				    	setRightTop(thumbnails.get(1));
				    	setLeftBottom(thumbnails.get(2));
				    	setRightBottom((String) null);
				    	break;
					default:
						setLeftTop(thumbnails.get(0));
						setRightTop(thumbnails.get(1));
						setLeftBottom(thumbnails.get(2));
						setRightBottom(thumbnails.get(3));
						break;
				    }
				}
			}
    	}
	 }

    /**
     * Package-visible; set in init and replaced by each setImages call.
     */
    Bitmap defaultBitmap = null;

    private void setLeftBottom(String path) {
		// The same callback logic is repeated for each of the four cells, differing only in which
		// container gets the play icon.
		ImageLoader.getInstance().display(context, path, leftBottomImage, defaultBitmap, alpha,
				new ImageLoader.OnImageLoadedListener() {
					@Override
					public void onImageLoaded(Bitmap bitmap, ImageView target, String path) {
						if (bitmap != null) {
							// The extension is the text after the last dot, compared
							// case-sensitively; for example, "x/clip.mp4" gives "mp4", and a path
							// with no dot yields the whole path.
							String ext = path.substring(path.lastIndexOf(".") + 1);
							if (ext.equals("mp4") || ext.equals("3gp")) {
								togglePlayIcon(leftBottomContainer, true);
							} else {
								togglePlayIcon(leftBottomContainer, false);
							}
							target.setImageBitmap(bitmap);
						} else if(path == null) {
							target.setImageResource(R.drawable.album_item_placeholder);
							togglePlayIcon(leftBottomContainer, false);
						}
					}
				});
	}

	private void setLeftTop(String path) {
		// Same flow as setLeftBottom, but for the top-left cell and its container.
		ImageLoader.getInstance().display(context, path, leftTopImage, defaultBitmap, alpha,
				new ImageLoader.OnImageLoadedListener() {
					@Override
					public void onImageLoaded(Bitmap bitmap, ImageView target, String path) {
						if (bitmap != null) {
							String ext = path.substring(path.lastIndexOf(".") + 1);
							if (ext.equals("mp4") || ext.equals("3gp")) {
								togglePlayIcon(leftTopContainer, true);
							} else {
								togglePlayIcon(leftTopContainer, false);
							}
							target.setImageBitmap(bitmap);
						} else if(path == null) {
							target.setImageResource(R.drawable.album_item_placeholder);
							togglePlayIcon(leftTopContainer, false);
						}
					}
				});
	}

	private void setRightBottom(String path) {
		// Same flow as setLeftBottom, but for the bottom-right cell and its container.
		ImageLoader.getInstance().display(context, path, rightBottomImage, defaultBitmap, alpha,
				new ImageLoader.OnImageLoadedListener() {
					@Override
					public void onImageLoaded(Bitmap bitmap, ImageView target, String path) {
						if (bitmap != null) {
							String ext = path.substring(path.lastIndexOf(".") + 1);
							if (ext.equals("mp4") || ext.equals("3gp")) {
								togglePlayIcon(rightBottomContainer, true);
							} else {
								togglePlayIcon(rightBottomContainer, false);
							}
							target.setImageBitmap(bitmap);
						} else if(path == null) {
							target.setImageResource(R.drawable.album_item_placeholder);
							togglePlayIcon(rightBottomContainer, false);
						}
					}
				});
	}

	private void setRightTop(String path) {
		// Same flow as setLeftBottom, but for the top-right cell and its container.
		ImageLoader.getInstance().display(context, path, rightTopImage, defaultBitmap, alpha,
				new ImageLoader.OnImageLoadedListener() {
					@Override
					public void onImageLoaded(Bitmap bitmap, ImageView target, String path) {
						if (bitmap != null) {
							String ext = path.substring(path.lastIndexOf(".") + 1);
							if (ext.equals("mp4") || ext.equals("3gp")) {
								togglePlayIcon(rightTopContainer, true);
							} else {
								togglePlayIcon(rightTopContainer, false);
							}
							target.setImageBitmap(bitmap);
						} else if(path == null) {
							target.setImageResource(R.drawable.album_item_placeholder);
							togglePlayIcon(rightTopContainer, false);
						}
					}
				});
	}
	
	/**
	 * Takes effect on the next setImages call; images already shown are not rearranged.
	 */
	public void setIsVertical(boolean isVertical){
		this.isVertical = isVertical;
	}
}
