/*
 * Hosts a GL surface that owns one renderer and forwards preview rotation, flip, effect, mapping
 * and camera frames to it. Every setter passes its arguments straight through to the renderer.
 * Only setPreviewData also asks the render thread to draw, so settings take effect on the next
 * delivered frame.
 */
package com.alletro;

import android.content.Context;

import com.lannonia.GLSurfaceView;
import com.lannonia.OpenGLRenderer;

public class CameraPreview extends GLSurfaceView {
	/**
	 * Created with the view and handed to the base class in the constructor, so the render thread
	 * and these setters share the same instance.
	 */
	private final OpenGLRenderer	renderer	= new OpenGLRenderer();
	
	public CameraPreview(Context context){
		super(context);
		setRenderer(renderer);
	}
	
	public void setPreviewRotate(int RotateID)
	{
		if(renderer != null)
			renderer.setPreviewRotate(RotateID);
	}

	public void setPreviewFlip(int flipID)
	{
		if(renderer != null)
			renderer.setPreviewFlip(flipID);
	}

	public void setPreviewEffect(int effectID)
	{
		if(renderer != null)
			renderer.setPreviewEffect(effectID);
	}

	/**
	 * Stores the frame in the renderer first, then requests a render, so the draw that the request
	 * wakes sees this frame rather than the previous one.
	 */
	public void setPreviewData(byte[] capdata, int capwidth, int capheight, int format)
	{
		if(renderer != null)
			renderer.setPreviewData(capdata, capwidth, capheight, format);
		
		// Update display surface.
		requestRender();
	}
	
	public void setPreviewMapping(int mapID)
	{
		if(renderer != null)
			renderer.setPreviewMapping(mapID);
	}
	
	public void setEffectPercent(int percent)
	{
		if(renderer != null)
			renderer.setEffectPercent(percent);
	}
	
	public void setEffectPosition(float x, float y)
	{
		if(renderer != null)
			renderer.setEffectPosition(x, y);
	}
	
	public void setEffectColor(int ids[])
	{
		if(renderer != null)
			renderer.setEffectColor(ids);
	}
	
	/**
	 * Returns nothing; the caller's array is handed to the renderer, which is the only way a
	 * result can come back to the caller.
	 */
	public void getEffectColor(int ids[])
	{
		if(renderer != null)
			renderer.getEffectColor(ids);
	}
}
