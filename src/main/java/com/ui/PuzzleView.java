/*
 * Lays out TouchView children inside a FrameLayout and fills them with bitmaps. addTouchViews must
 * first create at least as many children as later calls use, because relayoutTouchViews and
 * setImages look up the pool by position. For each image, relayoutTouchViews gets the cell
 * rectangle from a LayoutFactory layout inside a reference rectangle. It then maps that cell
 * proportionally onto the image size to set the child's size and its top-gravity margins.
 * clearImages empties every child, and release also removes the children and drops the pool.
 */
package com.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.util.Logger;
import com.util.Size;

import java.util.ArrayList;
import java.util.List;

import milero.activity.R;
import animation.LayoutFactory;

public class PuzzleView extends FrameLayout {
	
	/**
	 * Children in creation order, where entry i has view id i; it is a raw list, so each read
	 * casts back to TouchView.
	 */
	private List touchViews = new ArrayList();
	private Context context;
	
	public PuzzleView(Context context) {
		this(context, null);
	}

	public PuzzleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PuzzleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setBackgroundResource(R.drawable.translate_bg);
	}

	/**
	 * Scales the image size by the cell's share of the outer rectangle on each axis and truncates
	 * to int. Example: a cell 100 wide in an outer width of 400 with image width 800 gives 800 *
	 * 0.25 = 200.
	 */
	private Size scaleSize(Rect inner, Rect outer, Size imageSize) {
		float widthRatio = inner.width() * 1.0f / outer.width();
		int imageWidth = (int) (((Integer) imageSize.width).intValue() * widthRatio);

		float heightRatio = inner.height() * 1.0f / outer.height();
		int imageHeight = (int) (((Integer) imageSize.height).intValue() * heightRatio);

		return new Size(imageWidth, imageHeight);
	}

	/**
	 * Turns the cell's gap to each outer edge into a fraction of the outer size, then into image
	 * pixels. Example: a left gap of 50 in outer width 400 with image width 800 gives a left
	 * margin of 100.
	 */
	private Rect computeMargins(Rect inner, Rect outer, Size imageSize) {
		Rect margins = new Rect();

		float left = (inner.left - outer.left) * 1.0f / outer.width();
		margins.left = (int) (((Integer) imageSize.width).intValue() * left);

		float top = (inner.top - outer.top) * 1.0f / outer.height();
		margins.top = (int) (((Integer) imageSize.height).intValue() * top);

		float right = (outer.right - inner.right) * 1.0f / outer.width();
		margins.right = (int) (((Integer) imageSize.width).intValue() * right);

		float bottom = (outer.bottom - inner.bottom) * 1.0f / outer.height();
		margins.bottom = (int) (((Integer) imageSize.height).intValue() * bottom);

		return margins;
	}

	public void release(){
		// Images are cleared first, while the list still holds the children.
		clearImages();
		removeAllViews();
		touchViews.clear();
		touchViews = null;
	}
	
	/**
	 * Only grows the pool: with 2 children and numImages 4 it adds views with ids 2 and 3, and a
	 * smaller count removes nothing.
	 */
	public void addTouchViews(int numImages){
		if(touchViews.size() < numImages){
			for(int i = touchViews.size(); i < numImages; i++) {
				TouchView touchView = new TouchView(context);
				touchViews.add(touchView);
				touchView.setId(i);
				addView((View) touchViews.get(i));
			}
		}
	}

	public void relayoutTouchViews(int numImages, Rect outerRect, int spacing, Size imageSize) {
		Logger.log("PuzzleView", "relayoutTouchViews start");
		LayoutFactory.Layout layout = LayoutFactory.createLayout(numImages);
		for (int i = 0; i < numImages; i++) {
			Rect inner = layout.getCellBounds(i, outerRect, spacing);
			Size scaledTo = scaleSize(inner, outerRect, imageSize);
			((TouchView) touchViews.get(i)).setSize(scaledTo);

			Rect margins = computeMargins(inner, outerRect, imageSize);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(((Integer) scaledTo.width).intValue(),
					((Integer) scaledTo.height).intValue());
			params.gravity = Gravity.TOP;
			params.setMargins(margins.left, margins.top, margins.right, margins.bottom);

			((TouchView) touchViews.get(i)).setLayoutParams(params);
		}
		Logger.log("PuzzleView", "relayoutTouchViews end");
	}

	/**
	 * paths must have at least as many entries as bitmaps, and the pool at least as many views,
	 * because both are read at index i.
	 */
	public void setImages(List<Bitmap> bitmaps, List<String> paths) {
		for (int i = 0; i < bitmaps.size(); i++) {
			Bitmap bitmap = bitmaps.get(i);
			TouchView touchView = ((TouchView) touchViews.get(i));
			if (touchView != null) {
				touchView.setImage(paths.get(i), bitmap);
			}
		}
	}

	public TouchView getTouchView(int index) {
		return ((TouchView) touchViews.get(index));
	}
	
	public void clearImages(){
		for (int i = 0; i < touchViews.size(); i++) {
			TouchView touchView = ((TouchView) touchViews.get(i));
			if (touchView != null) {
				touchView.setImage(null,null);
			}
		}
	}
}
