/*
 * Shows one bitmap in a child ImageView inside this frame, and scales or pans it by rewriting the
 * child's layout size and margins rather than an image matrix. Setting a new bitmap or a new frame
 * size marks the layout stale. fitParent then computes the aspect-preserving fit size and the zoom
 * ceiling, and centres the image; that fit size becomes the floor for later moves and zooms. Zoom
 * and move calls act only while zooming is enabled, and they end in imageMoveTo, which writes the
 * child's layout params. Scale types take effect only once a source bitmap size is known.
 */
package com.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FrameView extends FrameLayout {

	private ImageView imageView;
	private int frameWidth;
	private int frameHeight;
	/**
	 * Pixel size of the current bitmap. It stays zero until a non-null bitmap is set, and while it
	 * is zero fitParent and imageToScaleType do nothing.
	 */
	private int imageSrcW, imageSrcH;
	/**
	 * Aspect-fit size computed by fitParent. imageMoveTo never lets the child shrink below it;
	 * while both values are zero there is no floor.
	 */
	private int fitWidth, fitHeight;
	private Bitmap bitmap;
	/**
	 * Set when the bitmap or the frame size changes and cleared by fitParent, so repeated
	 * fitParent calls do no work until something changes again.
	 */
	private boolean sizeChanged;

	private ImageView.ScaleType scaleType;
	private boolean canZoom;
	/**
	 * Stored and returned only; nothing in this class reads it.
	 */
	private int position;
	private float maxScale, minScale;

	/**
	 * Modes for imageFit: natural source size, fit inside the frame, cover the frame, and stretch
	 * to the frame.
	 */
	private static final int KImageFitCenter = 0;
	private static final int KImageFitIn = 1;
	private static final int KImageFitOut = 2;
	private static final int KImageFitXY = 3;

	public FrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FrameView(Context context) {
		super(context);
		init(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero-area size is skipped so the last real frame size stays in use.
		if ((w * h) != 0) {
			frameWidth = w;
			frameHeight = h;
		}
		logv(String.format("onSizeChanged = (%d, %d)", w, h));
	}

	private void init(Context context) {
		minScale = 1.0f;
		maxScale = 4.0f;
		// The default is only recorded here; nothing is applied to the image until setScaleType is
		// called.
		scaleType = ImageView.ScaleType.CENTER_INSIDE;
		imageView = new ImageView(context);
		imageView.setBackgroundColor(0);
		imageView.setPadding(2, 2, 2, 2);
		// FIT_XY stretches the bitmap to whatever size the layout params give the child, so every
		// resize below shows up as a zoom.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setAdjustViewBounds(true);
		// The child starts centred at its wrapped size; imageMoveTo later switches it to top-left
		// gravity placed by margins.
		addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setScaleType(ImageView.ScaleType type) {
		scaleType = type;
		imageToScaleType(type);
	}

	public ImageView.ScaleType getScaleType() {
		return scaleType;
	}

	public void setZoomable(boolean able) {
		canZoom = able;
	}

	public boolean getZoomable() {
		return canZoom;
	}

	/**
	 * Child bounds in this frame's coordinates from the last layout pass, so layout param changes
	 * that have not been laid out yet are not reflected.
	 */
	public Rect getImageRect() {
		Rect rect = new Rect();
		rect.left = imageView.getLeft();
		rect.top = imageView.getTop();
		rect.right = imageView.getRight();
		rect.bottom = imageView.getBottom();
		return rect;
	}

	public void setImageBitmap(Bitmap bitmap) {
		// Passing the same bitmap again is ignored and does not trigger a refit. A null bitmap
		// clears the image but keeps the old source size.
		if (this.bitmap != bitmap) {
			sizeChanged = true;
			this.bitmap = bitmap;
			imageView.setImageBitmap(bitmap);
			if (bitmap != null) {
				logv(String.format("setImageBitmap = (%d,%d) -> (%d,%d)",
						imageSrcW, imageSrcH, bitmap.getWidth(),
						bitmap.getHeight()));
				imageSrcW = bitmap.getWidth();
				imageSrcH = bitmap.getHeight();
			}
		}
	}

	public void setFrameSize(int width, int height) {
		if ((frameWidth != width) || (frameHeight != height)) {
			logv(String.format("setFrameSize = (%d,%d) -> (%d,%d)", frameWidth,
					frameHeight, width, height));
			sizeChanged = true;
			frameWidth = width;
			frameHeight = height;
			// This view's own layout params are updated only once they exist; before that, only
			// the fields change.
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp != null) {
				lp.width = frameWidth;
				lp.height = frameHeight;
				setLayoutParams(lp);
			}
		}
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		if (this.position != position) {
			this.position = position;
			logv(String.format("setPosition = %d", position));
		}
	}

	public void fitParent() {
		if ((imageSrcW * imageSrcH != 0) && (sizeChanged)) {
			sizeChanged = false;
			logv(String.format("fitParent"));
			calcMaxScale(frameWidth, frameHeight, imageSrcW, imageSrcH);
			int w = imageSrcW, h = imageSrcH;
			// Cross-multiplying compares the aspect ratios without division. Example: frame
			// 1000x500 and image 400x400 give 200000 < 400000, so height limits: w = 400*500/400 =
			// 500 and h = 500, centred at (500, 250).
			if (imageSrcW * frameHeight < imageSrcH * frameWidth) {
				w = imageSrcW * frameHeight / imageSrcH;
				h = frameHeight;
			} else {
				w = frameWidth;
				h = imageSrcH * frameWidth / imageSrcW;
			}
			fitWidth = w;
			fitHeight = h;
			imageMoveTo(frameWidth / 2, frameHeight / 2, w, h);
		}
	}

	/**
	 * Does nothing until a source size is known. CENTER_INSIDE shows the natural size if the
	 * image fits inside the frame; CENTER_CROP shows it if either side is smaller than the frame.
	 * Scale types not listed here are ignored.
	 */
	private void imageToScaleType(ImageView.ScaleType type) {
		if ((imageSrcW * imageSrcH) != 0) {
			if (type == ImageView.ScaleType.CENTER_INSIDE) {
				if ((imageSrcW <= frameWidth) && (imageSrcH <= frameHeight)) {
					imageFit(KImageFitCenter);
				} else {
					imageFit(KImageFitIn);
				}
			} else if (type == ImageView.ScaleType.CENTER_CROP) {
				if ((imageSrcW < frameWidth) || (imageSrcH < frameHeight)) {
					imageFit(KImageFitCenter);
				} else {
					imageFit(KImageFitOut);
				}
			} else if (type == ImageView.ScaleType.CENTER) {
				imageFit(KImageFitCenter);
			} else if (type == ImageView.ScaleType.FIT_XY) {
				imageFit(KImageFitXY);
			} else if (type == ImageView.ScaleType.FIT_CENTER) {
				imageFit(KImageFitIn);
			}
		}
	}

	/**
	 * Ratio of the child's laid-out size to the frame, taking the larger of the two axes; a zero
	 * frame side counts as 1. A 1500x750 child in a 1000x500 frame gives 1.5.
	 */
	public float getScale() {
		float wScale = 1.0f, hScale = 1.0f;
		if (frameWidth != 0) {
			wScale = 1.0f * imageView.getWidth() / frameWidth;
		}
		if (frameHeight != 0) {
			hScale = 1.0f * imageView.getHeight() / frameHeight;
		}
		return Math.max(wScale, hScale);
	}

	public float getMaxScale() {
		return maxScale;
	}

	public float getMinScale() {
		return minScale;
	}

	/**
	 * The aspect ratio of the fitted image relative to the frame, times 1.382, with a floor of 6.
	 * For 400x400 in 1000x500: 400*1000*1.382/(400*500) = 2.764, which is raised to 6.0. Zero
	 * inputs leave the previous value in place, initially 4.0.
	 */
	private void calcMaxScale(int parentW, int parentH, int imageW, int imageH) {
		if (((imageW * imageH) != 0) && (parentW > 0) && (parentH > 0)) {
			if (imageW * parentH < imageH * parentW) {
				maxScale = (imageH * parentW * 1.382f) / (imageW * parentH);
			} else {
				maxScale = (imageW * parentH * 1.382f) / (imageH * parentW);
			}
			maxScale = (maxScale < 6.0f) ? 6.0f : maxScale;
		}
	}

	/**
	 * Converts an absolute target scale into a relative factor by dividing by the current scale,
	 * then zooms about the child's centre.
	 */
	public void imageZoomTo(float scaleX, float scaleY) {
		if (canZoom) {
			float scale = getScale();
			int midX = (imageView.getLeft() + imageView.getRight()) / 2;
			int midY = (imageView.getTop() + imageView.getBottom()) / 2;
			imageZoom(midX, midY, scaleX / scale, scaleY / scale);
		}
	}

	public void imageZoom(float scaleX, float scaleY) {
		if (canZoom) {
			int midX = (imageView.getLeft() + imageView.getRight()) / 2;
			int midY = (imageView.getTop() + imageView.getBottom()) / 2;
			imageZoom(midX, midY, scaleX, scaleY);
		}
	}

	public void imageZoom(float zoomX, float zoomY, float scaleX, float scaleY) {
		if (canZoom) {
			float scale = getScale();
			// The factors are clamped so that current scale times factor stays within
			// minScale..maxScale. At scale 2 with a range of 1 to 6, the factor is capped at 3 and
			// floored at 0.5.
			scaleX = (scaleX > minScale / scale) ? scaleX : minScale / scale;
			scaleX = (scaleX < maxScale / scale) ? scaleX : maxScale / scale;
			scaleY = (scaleY > minScale / scale) ? scaleY : minScale / scale;
			scaleY = (scaleY < maxScale / scale) ? scaleY : maxScale / scale;
			int midX = (imageView.getLeft() + imageView.getRight()) / 2;
			int midY = (imageView.getTop() + imageView.getBottom()) / 2;
			int imageW = imageView.getWidth();
			int imageH = imageView.getHeight();
			// Scaling the centre's offset from the pivot keeps the point under the pivot fixed:
			// centre 500, pivot 300 and factor 2 give a new centre of 700.
			midX = (int) (((midX - zoomX) * scaleX) + zoomX);
			midY = (int) (((midY - zoomY) * scaleY) + zoomY);
			imageW = (int) (imageW * scaleX);
			imageH = (int) (imageH * scaleY);
			imageMoveTo(midX, midY, imageW, imageH);

		}
	}

	/**
	 * Shifts the centre by the given offsets and applies the given size instead of the current
	 * one.
	 */
	public void imageMove(float moveX, float moveY, float width, float height) {
		if (canZoom) {
			int midX = (int) ((imageView.getLeft() + imageView.getRight()) / 2 + moveX);
			int midY = (int) ((imageView.getTop() + imageView.getBottom()) / 2 + moveY);
			int imageW = (int) width;
			int imageH = (int) height;
			imageMoveTo(midX, midY, imageW, imageH);
		}
	}

	/**
	 * Pans by the given offsets while keeping the child's current size.
	 */
	public void imageMove(float moveX, float moveY) {
		if (canZoom) {
			int imageW = imageView.getWidth();
			int imageH = imageView.getHeight();
			int midX = (int) ((imageView.getLeft() + imageView.getRight()) / 2 + moveX);
			int midY = (int) ((imageView.getTop() + imageView.getBottom()) / 2 + moveY);
			imageMoveTo(midX, midY, imageW, imageH);
		}
	}

	private void imageMoveTo(int midX, int midY, int imageW, int imageH) {

		// If either side falls below the fit size, both sides snap to it. A zoom therefore cannot
		// shrink the image below the fitted view, and the image returns to the fitted aspect.
		if ((imageW < fitWidth) || (imageH < fitHeight)) {
			imageW = fitWidth;
			imageH = fitHeight;
		}

		LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
		if (lp != null) {
			// With top-left gravity, the left and top margins position the child so its centre
			// lands on midX, midY. The right and bottom margins hold the remaining space and go
			// negative when the image is larger than the frame.
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.width = imageW;
			lp.height = imageH;
			lp.leftMargin = midX - imageW / 2;
			lp.rightMargin = frameWidth - midX - imageW / 2;
			lp.topMargin = midY - imageH / 2;
			lp.bottomMargin = frameHeight - midY - imageH / 2;
			imageView.setLayoutParams(lp);
		}
		logv(String.format("imageMoveTo = (%d, %d) (%d, %d)", midX, midY,
				imageW, imageH));
	}

	private void imageFit(int fitType) {
		int parentW = frameWidth;
		int parentH = frameHeight;
		// Starts from the current laid-out size, falling back to the source size when the child
		// has not been laid out yet.
		int imageW = imageView.getWidth();
		int imageH = imageView.getHeight();
		if ((imageW * imageH) == 0) {
			imageW = imageSrcW;
			imageH = imageSrcH;
		}
		if ((parentW != 0) && (parentH != 0) && (imageW != 0) && (imageH != 0)) {
			if (fitType == KImageFitIn) {
				// Example, frame 1000x500 with image 400x400: 400000 < 200000 is false, so fit-in
				// gives 500x500. Fit-out with the same inputs takes its else branch and gives
				// 1000x1000, which covers the frame.
				if (parentW * imageH < parentH * imageW) {
					imageH = parentW * imageH / imageW;
					imageW = parentW;
				} else {
					imageW = parentH * imageW / imageH;
					imageH = parentH;
				}
			} else if (fitType == KImageFitOut) {
				if (parentW * imageH < parentH * imageW) {
					imageW = imageW * parentH / imageH;
					imageH = parentH;
				} else {
					imageH = imageH * parentW / imageW;
					imageW = parentW;
				}
			} else if (fitType == KImageFitCenter) {
				imageW = imageSrcW;
				imageH = imageSrcH;
			} else if (fitType == KImageFitXY) {
				imageW = parentW;
				imageH = parentH;
			}

			// Every fit mode centres its result in the frame.
			imageMoveTo(parentW / 2, parentH / 2, imageW, imageH);
		}
	}

	// Logging is disabled.
	private void logv(String msg) {
	}
}
