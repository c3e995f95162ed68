/*
 * Renders a live camera preview or a still image through OpenGL ES 2.0 shader filters, optionally
 * running a per-pixel effect engine and a decoration overlay on each frame. Camera frames arrive
 * through setPreviewData into the inherited preview data buffer. Each onDrawFrame picks or
 * rebuilds the effect engine and filter, runs queued GL tasks, converts the newest frame into YUV
 * or RGBA textures, draws one or two passes, and hands pixels to any frame listeners. Filter,
 * texture and engine changes made off the GL thread are queued with runOnDraw and applied at the
 * start of the next frame. Most public methods synchronize on the renderer, so they never overlap
 * a frame being drawn.
 */
package com.alletro.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.os.Environment;

import com.camera.Camera;
import com.alletro.render.openglfilters.DecorateEffectFilter;
import com.alletro.render.openglfilters.JpegAlphaFilter;
import com.alletro.render.openglfilters.LookupTableFilter;
import com.alletro.render.openglfilters.NormalEffectFilter;
import com.alletro.render.openglfilters.PreviewOnlyFilter;
import com.alletro.render.openglfilters.SakuraEffectFilter;
import com.alletro.render.openglfilters.SnowEffectFilter;
import com.alletro.render.openglfilters.ThreeColorlookupTableFilter;
import com.alletro.render.openglfilters.WhiteningFilter;
import com.alletro.render.openglfilters.YouthFreshFilter;
import com.alletro.render.openglutils.OpenGlUtils;
import com.alletro.render.openglutils.TextureRotationUtil;
import com.evrilia.EffectHelper;
import com.rensabex.CSConvEngine;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;
import com.rensabex.ImageEngine;
import com.rensabex.RotateEngine;
import com.utils.Log;
import com.utils.SharedPrefsUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import milero.activity.capture.EffectCaptureLayout;

/**
 * A null filter is only tolerated between frames; onDrawFrame calls mFilter methods without null
 * checks once a frame has been consumed.
 */
public class PreviewGL20Renderer extends PreviewRenderer
{
	public static final String TAG = "PreviewGL20Renderer";

	/**
	 * Slots 0 and 1 hold the two textures filled by loadTextureYUV for YUV filters, and slot 2
	 * holds the RGBA texture; -1 marks an empty slot, and drawing is skipped while slots 0 and 2
	 * are both empty.
	 */
	private int[] mGLPreviewTextureId = {-1, -1, -1};

	/**
	 * Size of the current source frame or image; zero after release, which makes
	 * adjustImageScaling return early.
	 */
	private int mPreviewWidth;
	private int mPreviewHeight;
	/**
	 * Surface size from onSurfaceChanged, used both for scaling and for reading pixels back.
	 */
	private int mOutputWidth;
	private int mOutputHeight;

	/**
	 * Direct RGBA buffer of mPreviewWidth × mPreviewHeight × 4 bytes, reused across frames and
	 * also fed to the frame listener on the direct path.
	 */
	private ByteBuffer mLastPreviewFrameBuffer;
	/**
	 * Holds the scaled, flipped or rotated frame for mFrameListener; dropped whenever that
	 * listener is absent.
	 */
	private ByteBuffer mLastPreviewFrameBufferRotate;
	private ByteBuffer mLastSurfaceViewFrameBuffer;
	/**
	 * Int buffers used only for mFragFrameListener and dropped when that listener is absent.
	 */
	private IntBuffer mLastSurfaceViewFrameBufferInt;
	private IntBuffer mLastPreviewFrameBufferRotateInt;

	private EffectEngine mEffectEngine = null;
	
	/**
	 * True when a filter is passed to the constructor: onDrawFrame then only initializes that
	 * filter and never picks effects from the preferences.
	 */
	private boolean mRenderSpecifiedFilter = false;
	
	 /**
	  * Held softly so the collector can drop the merge pixels; onDrawFrame reloads them through
	  * getMergeImageIntBuffer when get() returns null.
	  */
	 private SoftReference<IntBuffer> mMergeImageData = null;
	 private int mMergeImageWidth = 0;
	 private int mMergeImageHeight = 0;

	/**
	 * Full-screen quad as two triangles in strip order; adjustImageScaling scales a copy and never
	 * changes this array.
	 */
	private static final float[] PREVIEW_CUBE = {
			-1.0f, -1.0f,
			1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, 1.0f,
	};

	private final FloatBuffer mGLPrviewCubeBuffer;
	private final FloatBuffer mGLPreviewTextureCordsBuffer;
	/**
	 * Tasks queued from any thread and drained on the GL thread inside onDrawFrame, guarded by its
	 * own lock.
	 */
	private final Queue<Runnable> mRunOnDraw;

	private int mDrawCount = 0;

	private PreviewOnlyFilter mFilter = null;
	/**
	 * Filters replaced on the caller thread wait here until a queued task destroys them on the GL
	 * thread.
	 */
	private List<PreviewOnlyFilter> mOldFilterList = new ArrayList<PreviewOnlyFilter>();
	
	/**
	 * Set by release so onDrawFrame draws nothing; cleared again by the constructor and by
	 * setPreviewFlip.
	 */
	private boolean mReleased;
	
	private final FPSCounter mFPSCounter = new FPSCounter();
	
	/**
	 * Decoration id last applied; setEffectEngine compares it with the stored preference to decide
	 * whether the engine must be rebuilt.
	 */
	private int mDecorateId = 0;
	
	public PreviewGL20Renderer(PreviewOnlyFilter filter)
	{
		// mRunOnDraw is still null here, and reset ends in release, which leaves mReleased true
		// until the end of this constructor.
		reset();
		
		mRunOnDraw = new LinkedList<Runnable>();
		
		mFilter = filter;

		// Direct buffers in native order are required by GLES20 vertex attribute calls; four bytes
		// per float.
		mGLPrviewCubeBuffer = ByteBuffer.allocateDirect(PREVIEW_CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mGLPrviewCubeBuffer.put(PREVIEW_CUBE).position(0);

		// Only allocated here; adjustImageScaling fills it, so texture coordinates stay empty
		// until a size is known.
		mGLPreviewTextureCordsBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		
		mRenderSpecifiedFilter = true;
		mReleased = false;
	}
	
	public PreviewGL20Renderer()
	{
		// The default filter is kept but effect selection is turned back on, so each frame chooses
		// engine and filter from the preferences.
		this(new PreviewOnlyFilter(0));
		
		mRenderSpecifiedFilter = false;
	}

	@Override
	public synchronized void release()
	{
		// Set first so a frame started after this returns at once instead of using the buffers
		// cleared below.
		mReleased = true;

		if (null != mFilter)
		{
			// A dirty filter is discarded by the next createEffectEngine rather than reused with
			// its decoration.
			mFilter.SetDirty(true);
			mFilter.releaseNonUIRelativeRC();
		}

		if (null != mLastPreviewFrameBuffer)
		{
			mLastPreviewFrameBuffer.clear();
			mLastPreviewFrameBuffer = null;
		}

		if (null != mLastSurfaceViewFrameBuffer)
		{
			mLastSurfaceViewFrameBuffer.clear();
			mLastSurfaceViewFrameBuffer = null;
		}
		
		if (null != mLastPreviewFrameBufferRotate)
		{
			mLastPreviewFrameBufferRotate.clear();
			mLastPreviewFrameBufferRotate = null;
		}

		// Zero sizes make the next incoming frame count as a size change, which reallocates
		// buffers and recomputes scaling.
		mPreviewWidth = 0;
		mPreviewHeight = 0;

		releaseEffectEngine();

		mMergeImageData = null;
		mMergeImageWidth = 0;
		mMergeImageHeight = 0;

		System.gc();
	}

	@Override
	public void reset()
	{
		super.reset();

		mDrawCount = 0;

		// Effect engine, buffers and merge data are all dropped, so the next frame rebuilds them
		// from scratch.
		release();
	}

	/**
	 * The swap of mFilter is immediate, but destroying the old filters and initializing the new
	 * one waits for the GL thread; the queued task reads mFilter when it runs, so a later
	 * setFilter in the same frame wins.
	 */
	private void setFilter(final PreviewOnlyFilter f)
	{
		if (null != mOldFilterList && null != mFilter)
		{
			mOldFilterList.add(mFilter);
		}

		mFilter = f;

		runOnDraw(new Runnable()
		{
			public void run()
			{
				if (null != mOldFilterList)
				{
					for (int i = 0; i < mOldFilterList.size(); i++)
					{
						mOldFilterList.get(i).destroy();
					}
					mOldFilterList.clear();
				}
				if (null != mFilter)
				{
					mFilter.init();
					GLES20.glUseProgram(mFilter.getProgram());
				}
			}
		});
	}

	@Override
	public synchronized void deleteImage()
	{
		// Without a data buffer onDrawFrame stops consuming frames, while already loaded textures
		// remain until the queued task deletes them.
		if (null != mPreviewDataBuffer)
		{
			mPreviewDataBuffer = null;
		}

		// GL cleanup is queued only if a texture exists. The filter is replaced by a default one
		// on the render thread.
		if (-1 != mGLPreviewTextureId[0] || -1 != mGLPreviewTextureId[2])
		{
			runOnDraw(new Runnable()
			{
				public void run()
				{
					if (null != mOldFilterList)
					{
						for (int i = 0; i < mOldFilterList.size(); i++)
						{
							mOldFilterList.get(i).destroy();
						}
						mOldFilterList.clear();
					}
					if (null != mFilter)
					{
						mFilter.destroy();
						mFilter = new PreviewOnlyFilter(0);
						mFilter.init();
					}
					if (-1 != mGLPreviewTextureId[0])
					{
						GLES20.glDeleteTextures(1, new int[]{mGLPreviewTextureId[0]}, 0);
						mGLPreviewTextureId[0] = -1;
					}
					if (-1 != mGLPreviewTextureId[1])
					{
						GLES20.glDeleteTextures(1, new int[]{mGLPreviewTextureId[1]}, 0);
						mGLPreviewTextureId[1] = -1;
					}
					if (-1 != mGLPreviewTextureId[2])
					{
						GLES20.glDeleteTextures(1, new int[]{mGLPreviewTextureId[2]}, 0);
						mGLPreviewTextureId[2] = -1;
					}
				}
			});
		}
	}

	@Override
	public void runOnDraw(final Runnable runnable)
	{
		// Tasks sent while the queue is still null during construction are dropped silently.
		if (null != mRunOnDraw)
		{
			synchronized (mRunOnDraw)
			{
				mRunOnDraw.add(runnable);
			}
		}
	}

	/**
	 * Fits the source into the surface keeping its aspect ratio: the default scale type
	 * letterboxes by shrinking the quad, while scale type 1 fills by cropping the texture.
	 */
	@Override
	public synchronized void adjustImageScaling()
	{
		if (0 == mPreviewWidth || 0 == mPreviewHeight)
		{
			return;
		}

		float outputWidth = mOutputWidth;
		float outputHeight = mOutputHeight;
		// Rotations 1 and 3 swap output width and height so the comparison is made in the frame's
		// own orientation.
		if (mRotation == 3 || mRotation == 1)
		{
			outputWidth = mOutputHeight;
			outputHeight = mOutputWidth;
		}

		float ratio1 = outputWidth / mPreviewWidth;
		float ratio2 = outputHeight / mPreviewHeight;
		// Example: preview 640×480 on a surface seen as 1920×1080 gives ratios 3 and 2.25; the
		// smaller, 2.25, yields 1440×1080, so ratioWidth becomes 1440/1920 = 0.75 and ratioHeight
		// stays 1.
		float ratioMin = Math.min(ratio1, ratio2);
		int imageWidthNew = Math.round(mPreviewWidth * ratioMin);
		int imageHeightNew = Math.round(mPreviewHeight * ratioMin);

		float ratioWidth = 1.0f;
		float ratioHeight = 1.0f;
		// Only one axis is ever reduced; when the width already fills the output, the height is
		// checked instead.
		if (imageWidthNew != outputWidth)
		{
			ratioWidth = imageWidthNew / outputWidth;
		} else if (imageHeightNew != outputHeight)
		{
			ratioHeight = imageHeightNew / outputHeight;
		}

		float[] cube = PREVIEW_CUBE;
		float[] textureCords = TextureRotationUtil.getRotation(mRotation, mFlipHorizontal, mFlipVertical);
		if (mScaleType == 1)
		{
			// Scale type 1 crops the texture instead of shrinking the quad. With ratioWidth 0.75
			// the distance is (1 - 0.75)/2 = 0.125 on each side.
			float distHorizontal = (1 - ratioWidth) / 2;
			float distVertical = (1 - ratioHeight) / 2;
			// Even entries receive the vertical distance and odd entries the horizontal one.
			textureCords = new float[]{
					addDistance(textureCords[0], distVertical), addDistance(textureCords[1], distHorizontal),
					addDistance(textureCords[2], distVertical), addDistance(textureCords[3], distHorizontal),
					addDistance(textureCords[4], distVertical), addDistance(textureCords[5], distHorizontal),
					addDistance(textureCords[6], distVertical), addDistance(textureCords[7], distHorizontal),
			};
		} else
		{
			// Default scaling, e.g. ratioWidth 0.75: the quad spans x from -0.75 to 0.75, leaving
			// bars on both sides.
			cube = new float[]{
					PREVIEW_CUBE[0] * ratioWidth, PREVIEW_CUBE[1] * ratioHeight,
					PREVIEW_CUBE[2] * ratioWidth, PREVIEW_CUBE[3] * ratioHeight,
					PREVIEW_CUBE[4] * ratioWidth, PREVIEW_CUBE[5] * ratioHeight,
					PREVIEW_CUBE[6] * ratioWidth, PREVIEW_CUBE[7] * ratioHeight,
			};
		}

		// A failure while filling the buffers is swallowed and leaves the previous geometry in
		// place.
		try
		{
			mGLPrviewCubeBuffer.clear();
			mGLPrviewCubeBuffer.put(cube).position(0);
			mGLPreviewTextureCordsBuffer.clear();
			mGLPreviewTextureCordsBuffer.put(textureCords).position(0);
		}
		catch (Exception e)
		{

		}


		if (mFilter != null)
		{
			// Sizes below 640×480 are raised to that floor, so a 320×240 preview passes 640 and
			// 480 to the filter.
			mFilter.adjustImageScaling(mFlipHorizontal, Math.max(mPreviewWidth, 640), Math.max(mPreviewHeight, 480));
		}
	}

	/**
	 * Assumes each coordinate is exactly 0 or 1: 0 moves inward to distance, any other value moves
	 * to 1 − distance.
	 */
	private float addDistance(float coordinate, float distance)
	{
		return coordinate == 0.0f ? distance : 1 - distance;
	}

	/**
	 * Loads the merge image for an effect into mMergeImageData with its size and returns the
	 * pixels, or null when loading fails or runs out of memory; on an out-of-memory failure the
	 * previous merge fields are left untouched.
	 */
	private IntBuffer getMergeImageIntBuffer(int effectID)
	{
		IntBuffer retBuffer = null;
		Bitmap mergeBitmap = null;
		try
		{
			mergeBitmap = EffectHelper.getMergeImageBitmap_real(effectID);
		}
		catch (OutOfMemoryError error)
		{

		}
		if (mergeBitmap != null)
		{
			final IntBuffer buffer = EffectHelper.getIntBufferFromBitmap(mergeBitmap);
			if (buffer != null)
			{
				mMergeImageData = new SoftReference<IntBuffer>(buffer);
				mMergeImageWidth = mergeBitmap.getWidth();
				mMergeImageHeight = mergeBitmap.getHeight();
				retBuffer = mMergeImageData.get();
			}
			else
			{
				mMergeImageData = null;
				mMergeImageWidth = 0;
				mMergeImageHeight = 0;
				retBuffer = null;
			}
			
			// The bitmap is recycled in both branches once its buffer has been requested.
			mergeBitmap.recycle();
		}
		return retBuffer;
	}
	
	/**
	 * Capture modes 1, 2 and 5 use no decoration; every other mode, including the default 0,
	 * allows one.
	 */
	private boolean needDecorate()
	{
		int captureMode = SharedPrefsUtil.getInt("capture_mode", 0);
		return (captureMode != 1 &&
			captureMode != 5 &&
			captureMode != 2);
	}
	
	/**
	 * Does not create an engine itself: when the requested effect or decoration differs from the
	 * current engine, it releases the engine so the next onDrawFrame recreates it, and with no
	 * engine it only records the decoration id.
	 */
	public synchronized void setEffectEngine(int effectID)
	{
		if (null != mEffectEngine)
		{
			if (needDecorate())
			{
				int decorateID = SharedPrefsUtil.getInt("special_effect_decorate_id", 0);
				// Nothing changes only when both the effect type and the stored decoration id
				// match what is already in use.
				if (mEffectEngine.getEffectType() == effectID && decorateID == mDecorateId)
				{
					return;
				}
				else
				{
					if (decorateID != mDecorateId)
					{
						mDecorateId = decorateID;
					}
				}
			}
			else
			{
				// Without decoration, an engine built with a decoration still counts as changed,
				// so it is rebuilt plain.
				if (mEffectEngine.getEffectType() == effectID && mDecorateId == 0)
				{
					return;
				}
				else
				{
					mDecorateId = 0;
				}
			}
			
			// Also queues destruction of the current filter through setFilter(null), and clears
			// merge data so the new effect loads its own image.
			releaseEffectEngine();
			
			mMergeImageData = null;
			mMergeImageWidth = 0;
			mMergeImageHeight = 0;
		}
		else
		{
			if (needDecorate())
			{
				int decorateID = SharedPrefsUtil.getInt("special_effect_decorate_id", 0);
				if (decorateID != mDecorateId)
				{
					if (decorateID != mDecorateId)
					{
						mDecorateId = decorateID;
					}
				}
			}
			else
			{
				if (mDecorateId != 0)
				{
					mDecorateId = 0;
				}
			}
		}
	}

	/**
	 * Builds a new engine and filter for effectID on the GL thread, carrying the current
	 * decoration over when possible. A dirty filter is dropped first, so its decoration is not
	 * detached and reused.
	 */
	private void createEffectEngine(int effectID)
	{
		if (mFilter != null && mFilter.IsDirty())
		{
			setFilter(null);
		}
		mEffectEngine = new EffectEngine();
		mEffectEngine.setEffectType(effectID);
		
		DecorateEffectFilter dcrt = null;
		if (mFilter != null)
		{
			dcrt = mFilter.Detach();
		}

		// Ids above 8392 select animated decorations, only 8393 and 8394 being handled; ids from
		// 8193 to 8392 select an image overlay; anything else, or a mode without decoration,
		// destroys the detached decoration.
		if (needDecorate() && mDecorateId > 8192)
		{
			if (mDecorateId > 8392)
			{
				if (8393 == mDecorateId)
				{
					// When the detached decoration is already the right class it is kept and only
					// partly released, with the release flag restored right after.
					if (dcrt instanceof SnowEffectFilter)
					{
						dcrt.setReleaseUIRelativeRCOnly(true);
						dcrt.destroy();
						dcrt.setReleaseUIRelativeRCOnly(false);
					}
					else
					{
						if (dcrt != null)
						{
							dcrt.destroy();
						}
						dcrt = new SnowEffectFilter(0);
						((SnowEffectFilter)dcrt).setAnimIconByEffectID(mFlipHorizontal, Math.max(mPreviewWidth, 640), Math.max(mPreviewHeight, 480), mDecorateId);
					}
				}
				else if (8394 == mDecorateId)
				{
					if (dcrt instanceof SakuraEffectFilter)
					{
						dcrt.setReleaseUIRelativeRCOnly(true);
						dcrt.destroy();
						dcrt.setReleaseUIRelativeRCOnly(false);
					}
					else
					{
						if (dcrt != null)
						{
							dcrt.destroy();
						}
						dcrt = new SakuraEffectFilter(0);
						((SakuraEffectFilter)dcrt).setAnimIconByEffectID(mFlipHorizontal, Math.max(mPreviewWidth, 640), Math.max(mPreviewHeight, 480), mDecorateId);
					}
				}
			}
			else
			{
				if (0 != mDecorateId)
				{
					if (dcrt instanceof JpegAlphaFilter)
					{
						dcrt.setReleaseUIRelativeRCOnly(true);
						dcrt.destroy();
						dcrt.setReleaseUIRelativeRCOnly(false);
						((JpegAlphaFilter)dcrt).setJpegByEffectID(mFlipHorizontal, mDecorateId);
					}
					else
					{
						if (dcrt != null)
						{
							dcrt.destroy();
						}
						dcrt = new JpegAlphaFilter();
						((JpegAlphaFilter)dcrt).setJpegByEffectID(mFlipHorizontal, mDecorateId);
					}
				}
			}
		}
		else
		{
			if (dcrt != null)
			{
				dcrt.destroy();
				dcrt = null;
			}
		}

		// The first matching test decides the filter; effects that need neither a named filter nor
		// the engine's Java path use PreviewOnlyFilter, and the rest fall through to a lookup
		// table at full intensity.
		if (NormalEffectFilter.IsThisEffect(effectID))
		{
			setFilter(new NormalEffectFilter(4115, effectID));
		}
		else if (ThreeColorlookupTableFilter.IsThisEffect(effectID))
		{
			setFilter(new ThreeColorlookupTableFilter(effectID, 4115));
		}
		else if (YouthFreshFilter.IsThisEffect(effectID))
		{
			setFilter(new YouthFreshFilter(4115));
		}
		else if (WhiteningFilter.IsThisEffect(effectID))
		{
			setFilter(new WhiteningFilter(4115));
		}
		else if (!EffectEngine.needsJavaPath(effectID))
		{
			if (EffectHelper.isValidOldEffectID(effectID) && EffectHelper.supportRealtimeEffect(effectID))
			{
				// Merge effects load their image once here; onDrawFrame reloads it later if the
				// soft reference has been cleared.
				if (EffectHelper.isValidMergeEffectID(effectID))
				{
					getMergeImageIntBuffer(effectID);
				}
				
				setFilter(new PreviewOnlyFilter(8193));
			}
			else
			{
				setFilter(new PreviewOnlyFilter(8209));
			}
		}
		else
		{
			setFilter(new LookupTableFilter(4115));
			((LookupTableFilter)mFilter).setIntensity(1.f);
			((LookupTableFilter)mFilter).setLookupTableByEffectID(effectID);
		}

		if (dcrt != null)
		{
			mFilter.SetDecorateEffect(dcrt);
		}

		// Initialized right away because this runs inside onDrawFrame; the task queued by
		// setFilter initializes it again when the queue drains in the same frame.
		mFilter.init();
	}

	private synchronized void releaseEffectEngine()
	{
		// Only acts when an engine exists, so it does not queue setFilter(null) otherwise.
		if (mEffectEngine != null)
		{
			mEffectEngine.release();
			mEffectEngine = null;
			setFilter(null);
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Releases the engine if the renderer is collected without an explicit release.
		releaseEffectEngine();

		super.finalize();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		// Without this default, drawing would have no filter after setFilter(null).
		if (null == mFilter)
		{
			// Gives drawing a filter if the surface is created while mFilter is null after
			// setFilter(null).
			mFilter = new PreviewOnlyFilter(0);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);

		// Stores the surface size before rescaling, since adjustImageScaling and both read-back
		// paths depend on it.
		mOutputWidth = width;
		mOutputHeight = height;

		adjustImageScaling();
	}

	private void savePreviewFrame()
	{
		// Writes the last RGBA preview frame as a JPEG at quality 80 to external storage, named
		// after mDrawCount.
		String dstFilepath    = Environment.getExternalStorageDirectory() + "/" + mDrawCount + ".jpg";
		File   dstFile        = new File(dstFilepath);
		if (!dstFile.exists())
		{
			try
			{
				dstFile.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		Bitmap dstBitmap = Bitmap.createBitmap(mLastPreviewFrameBuffer.asIntBuffer().array(), mPreviewWidth, mPreviewHeight, Bitmap.Config.ARGB_8888);

		try
		{
			dstBitmap.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(dstFile));
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Ensures an engine matches the capture mode and returns the effect id for this frame: modes 1
	 * and 5 use effect 0, mode 2 uses 75 or 63 depending on the color toggle, and others use the
	 * stored effect id.
	 */
	private int getCaptureModeEffectID()
	{
		int effect_id = 0;
		int captureMode = SharedPrefsUtil.getInt("capture_mode", 0);
		if (captureMode == 1 || captureMode == 5)
		{
			effect_id = 0;
			if (mEffectEngine == null)
			{
				createEffectEngine(effect_id);
			}
			else
			{
				// Fixed modes rebuild the engine whenever its type differs; the default mode below
				// only creates one when none exists, relying on setEffectEngine to release it on
				// change.
				if (mEffectEngine.getEffectType() != effect_id)
				{
					releaseEffectEngine();
					createEffectEngine(effect_id);
				}
			}
		}
		else if (captureMode == 2)
		{
			if(EffectCaptureLayout.colorToggleOn)
			{
				effect_id = 75;
			}
			else
			{
				effect_id = 63;
			}
			
			if (mEffectEngine == null)
			{
				createEffectEngine(effect_id);
			}
			else
			{
				if (mEffectEngine.getEffectType() != effect_id)
				{
					releaseEffectEngine();
					createEffectEngine(effect_id);
				}
			}
		}
		else
		{
			effect_id = SharedPrefsUtil.getInt("effect_type_id", 0);
			if (mEffectEngine == null)
			{
				createEffectEngine(effect_id);
			}
		}
		
		return effect_id;
	}

	@Override
	synchronized public void onDrawFrame(GL10 gl)
	{
		if (mReleased)
		{
			return;
		}
		
		int effect_id = 0;
		
		// Effect selection runs before the queue is drained, so the filter changes it queues take
		// effect in this same frame.
		if (!this.mRenderSpecifiedFilter)
		{
			effect_id = getCaptureModeEffectID();
		}
		else
		{
			if (mFilter != null)
			{
				mFilter.init();
			}
		}
		
		synchronized (mRunOnDraw)
		{
			while (!mRunOnDraw.isEmpty())
			{
				mRunOnDraw.poll().run();
			}
		}

		// The screen is cleared even when no new frame arrives; the previous textures are then
		// drawn again.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		if (null != mPreviewDataBuffer)
		{
			PreviewDataBuffer.PreviewData previewData = mPreviewDataBuffer.consumePreviewData();
			if (previewData != null && previewData.mData != null)
			{
				// A new frame size updates scaling before textures are rebuilt; for example,
				// switching from 640×480 to 1280×720 changes both the quad and the RGBA buffer
				// size.
				if (previewData.mWidth != mPreviewWidth || previewData.mHeight != mPreviewHeight)
				{
					mPreviewWidth = previewData.mWidth;
					mPreviewHeight = previewData.mHeight;
					
					adjustImageScaling();
				}

				// YUV filters draw from slots 0 and 1, so the RGBA texture is deleted; other
				// filters need the RGBA buffer and drop the YUV textures instead.
				if (mFilter.IsYUV())
				{
					if (-1 != mGLPreviewTextureId[2])
					{
						GLES20.glDeleteTextures(1, new int[]{mGLPreviewTextureId[2]}, 0);
						mGLPreviewTextureId[2] = -1;
					}
				}
				else
				{
					// The buffer must hold width × height × 4 bytes, e.g. 1,228,800 bytes for
					// 640×480, and is reallocated on any size change.
					if (null != mLastPreviewFrameBuffer && mLastPreviewFrameBuffer.capacity() != mPreviewWidth * mPreviewHeight * 4)
					{
						mLastPreviewFrameBuffer = null;
					}
					if (null == mLastPreviewFrameBuffer)
					{
						try
						{
							mLastPreviewFrameBuffer = ByteBuffer.allocateDirect(mPreviewWidth * mPreviewHeight * 4).order(ByteOrder.nativeOrder());
						}
						catch (java.lang.OutOfMemoryError e)
						{

						}
						
						// When allocation fails the frame is skipped without returning the
						// consumed data to the buffer.
						if (null == mLastPreviewFrameBuffer)
						{
							return;
						}
					}
					
					if (-1 != mGLPreviewTextureId[0])
					{
						GLES20.glDeleteTextures(1, new int[]{mGLPreviewTextureId[0]}, 0);
						mGLPreviewTextureId[0] = -1;
					}
					if (-1 != mGLPreviewTextureId[1])
					{
						GLES20.glDeleteTextures(1, new int[]{mGLPreviewTextureId[1]}, 0);
						mGLPreviewTextureId[1] = -1;
					}
				}

				if (mFilter.IsBGR())
				{
					// Frames for BGR filters are converted to RGBA with color format 8193 and the
					// data is returned before the engine runs its effect in place on
					// mLastPreviewFrameBuffer.
					CSConvEngine.convertBArrayBBuf(previewData.mData.array(), mLastPreviewFrameBuffer, previewData.mFormat, 8193, mPreviewWidth, mPreviewHeight);
					mPreviewDataBuffer.finishConsumePreviewData(previewData);
					
					if (EffectHelper.isValidMergeEffectID(effect_id))
					{
						// Merge effects run only when merge data was loaded for this effect; if
						// the image cannot be reloaded the frame is uploaded without the effect.
						if (null != mMergeImageData)
						{
							IntBuffer mergeBitmapBuffer = mMergeImageData.get();
							if (mergeBitmapBuffer == null)
							{
								mergeBitmapBuffer = getMergeImageIntBuffer(effect_id);
							}
							
							if (mergeBitmapBuffer != null)
							{
								mEffectEngine.executeBufferWithOutput(mLastPreviewFrameBuffer, mPreviewWidth, mPreviewHeight,
									mergeBitmapBuffer.array(), mMergeImageWidth, mMergeImageHeight);
							}
						}
					}
					else
					{
						mEffectEngine.executeBuffer(mLastPreviewFrameBuffer, mPreviewWidth, mPreviewHeight);
					}

					mGLPreviewTextureId[2] = OpenGlUtils.loadTexture(mLastPreviewFrameBuffer, mPreviewWidth, mPreviewHeight, mGLPreviewTextureId[2], true);
				}
				else
				{
					if (mFilter.IsYUV())
					{
						// loadTextureYUV receives the current ids and returns the ids in use
						// afterwards, which are stored back into slots 0 and 1.
						int[] arrayYUVTextureID = {mGLPreviewTextureId[0], mGLPreviewTextureId[1]};
						arrayYUVTextureID = OpenGlUtils.loadTextureYUV(previewData.mData, mPreviewWidth, mPreviewHeight, arrayYUVTextureID);

						mGLPreviewTextureId[0] = arrayYUVTextureID[0];
						mGLPreviewTextureId[1] = arrayYUVTextureID[1];
					}
					else
					{
						boolean bIsBRG = false;
						if (bIsBRG)
						{
							CSConvEngine.convertBArrayBBuf(previewData.mData.array(), mLastPreviewFrameBuffer, previewData.mFormat, 8193, mPreviewWidth, mPreviewHeight);
						}
						else
						{
							CSConvEngine.convertBArrayBBuf(previewData.mData.array(), mLastPreviewFrameBuffer, previewData.mFormat, 8209, mPreviewWidth, mPreviewHeight);
						}
						
						mGLPreviewTextureId[2] = OpenGlUtils.loadTexture(mLastPreviewFrameBuffer, mPreviewWidth, mPreviewHeight, mGLPreviewTextureId[2], true);
					}
					
					mPreviewDataBuffer.finishConsumePreviewData(previewData);
				}
			}
		}


		if (-1 != mGLPreviewTextureId[0] || -1 != mGLPreviewTextureId[2])
		{
			// The first pass draws the frame; a second pass with the flag set follows for two-pass
			// filters and whenever a decoration is attached.
			mFilter.draw(mGLPreviewTextureId, mGLPrviewCubeBuffer, mGLPreviewTextureCordsBuffer, false);
			if (mFilter.Is2Pass() || mFilter.GetDecorateEffect() != null)
			{
				mFilter.draw(mGLPreviewTextureId, mGLPrviewCubeBuffer, mGLPreviewTextureCordsBuffer, true);
			}
		}
			
		if (null != mFrameListener)
		{
			// The listener may take the preview buffer directly only when the engine's Java path
			// is not needed and no decoration was drawn; otherwise it reads the rendered surface.
			boolean bUseFrameBufferDirectly = !EffectEngine.needsJavaPath(effect_id) && mFilter.GetDecorateEffect() == null;
			recordFrameCallback(bUseFrameBufferDirectly);
		}
		else
		{
			// Dropping these buffers when nobody listens frees their memory until a listener
			// returns.
			mLastSurfaceViewFrameBuffer = null;
			mLastPreviewFrameBufferRotate = null;
		}
		
		if (null != mFragFrameListener)
		{
			readFrameCallback();
		}
		else
		{
			mLastSurfaceViewFrameBufferInt = null;
			mLastPreviewFrameBufferRotateInt = null;
		}
		
		postMessage();
	}

	/**
	 * Reads a square of mOutputWidth × mOutputWidth pixels centred vertically on the surface and
	 * shrinks it to half that side for mFragFrameListener.
	 */
	private void readFrameCallback()
	{
		int dstW = mOutputWidth/2;
		// Both sides derive from the width, so a 1080-wide surface gives a 540×540 result.
		int dstH = mOutputWidth/2;
		
		if (null != mLastSurfaceViewFrameBufferInt && mLastSurfaceViewFrameBufferInt.capacity() != mOutputWidth * mOutputWidth)
		{
			mLastSurfaceViewFrameBufferInt = null;
		}
		
		if (null == mLastSurfaceViewFrameBufferInt)
		{
			java.lang.System.gc();
			mLastSurfaceViewFrameBufferInt = IntBuffer.allocate(mOutputWidth * mOutputWidth);
		}
		
		if (null == mLastSurfaceViewFrameBufferInt)
		{
			return;
		}
		
		mLastSurfaceViewFrameBufferInt.position(0);
		// glFinish waits until all drawing has finished before the pixels are read back.
		GLES20.glFinish();
		GLES20.glReadPixels(0, 0, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mLastSurfaceViewFrameBufferInt);
		mLastSurfaceViewFrameBufferInt.position(0);
		// The square starts at row (height − width)/2 from the bottom, e.g. (1920 − 1080)/2 = 420
		// on a 1080×1920 surface.
		GLES20.glReadPixels(0, (mOutputHeight - mOutputWidth) / 2, mOutputWidth, mOutputWidth, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mLastSurfaceViewFrameBufferInt);
		
		if (null != mLastPreviewFrameBufferRotateInt && mLastPreviewFrameBufferRotateInt.capacity() != dstW * dstH)
		{
			mLastPreviewFrameBufferRotateInt = null;
		}
		
		if (null == mLastPreviewFrameBufferRotateInt)
		{
			java.lang.System.gc();
			mLastPreviewFrameBufferRotateInt = IntBuffer.allocate(dstW * dstH);
		}
		
		if (null == mLastPreviewFrameBufferRotateInt)
		{
			return;
		}
		
		RotateEngine.scaleVFilpIIBuf(mLastSurfaceViewFrameBufferInt.array(), 
										mOutputWidth, mOutputWidth, mLastPreviewFrameBufferRotateInt.array(), dstW, dstH, true);
		
		if (null != mFragFrameListener)
		{
			mFragFrameListener.onFragmentFrameCallback(mLastPreviewFrameBufferRotateInt.array(), dstW, dstH);
		}
	}

	/**
	 * Delivers a frame sized by the recording quality to mFrameListener, taken either straight
	 * from the preview buffer or from pixels read back from the surface.
	 */
	private void recordFrameCallback(boolean bUseFrameBufferDirectly)
	{
		int nColorFormat = 8209;
		int dstW = 640;
		int dstH = 480;
		// Quality 5 gives 960×720, quality 6 gives 1440×1080, and any other value, including the
		// default 4, keeps 640×480.
		int quality = SharedPrefsUtil.getInt("camcorder_profile_quality", 4);
		if (quality == 5)
		{
			dstW = 960;
			dstH = 720;
		}
		else if (quality == 6)
		{
			dstW = 1440;
			dstH = 1080;
		}
		
		// Reading back the surface is needed only when the drawn output differs from the preview
		// buffer.
		if (false == bUseFrameBufferDirectly)
		{
			if (null != mLastSurfaceViewFrameBuffer && mLastSurfaceViewFrameBuffer.capacity() != mOutputWidth * mOutputHeight * 4)
			{
				mLastSurfaceViewFrameBuffer = null;
			}
	
			if (null == mLastSurfaceViewFrameBuffer)
			{
				java.lang.System.gc();
				mLastSurfaceViewFrameBuffer = ByteBuffer.allocateDirect(mOutputWidth * mOutputHeight * 4).order(ByteOrder.nativeOrder());
			}
	
			if (null == mLastSurfaceViewFrameBuffer)
			{
				return;
			}
	
			mLastSurfaceViewFrameBuffer.position(0);
			GLES20.glFinish();
			GLES20.glReadPixels(0, 0, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mLastSurfaceViewFrameBuffer);
			mLastSurfaceViewFrameBuffer.position(0);
			// Reads the whole surface in RGBA, w × h × 4 bytes, into the reused direct buffer.
			GLES20.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mLastSurfaceViewFrameBuffer);
		}

		if (null != mLastPreviewFrameBufferRotate && mLastPreviewFrameBufferRotate.capacity() != dstW * dstH * 4)
		{
			mLastPreviewFrameBufferRotate = null;
		}

		if (null == mLastPreviewFrameBufferRotate)
		{
			java.lang.System.gc();
			mLastPreviewFrameBufferRotate = ByteBuffer.allocateDirect(dstW * dstH * 4).order(ByteOrder.nativeOrder());
		}
		
		if (null != mLastPreviewFrameBufferRotate)
		{
			if (bUseFrameBufferDirectly)
			{
				if (mFilter.IsBGR())
				{
					nColorFormat = 8193;
				}
				
				// A preview already at the target size is passed without copying unless it must be
				// mirrored.
				if (mPreviewHeight == dstH && mPreviewWidth == dstW)
				{
					if (mFlipHorizontal)
					{
						RotateEngine.HFlipRGBA(mLastPreviewFrameBuffer, mLastPreviewFrameBufferRotate, dstW, dstH);
						mFrameListener.onFrameCallback(mLastPreviewFrameBufferRotate, nColorFormat);
					}
					else
					{
						mFrameListener.onFrameCallback(mLastPreviewFrameBuffer, nColorFormat);
					}
				}
				else
				{
					if (mFlipHorizontal)
					{
						RotateEngine.scaleHFilpBBBuf(mLastPreviewFrameBuffer, mPreviewWidth, mPreviewHeight, mLastPreviewFrameBufferRotate, dstW, dstH);
					}
					else
					{
						RotateEngine.scaleBBBuf(mLastPreviewFrameBuffer, mPreviewWidth, mPreviewHeight, mLastPreviewFrameBufferRotate, dstW, dstH);
					}
					
					mFrameListener.onFrameCallback(mLastPreviewFrameBufferRotate, nColorFormat);
				}
			}
			else
			{
				// The surface read-back is rotated with its width matched to dstH and height to
				// dstW; a surface of exactly that size, e.g. 480×640 for 640×480 output, is
				// rotated without scaling.
				if (mOutputWidth == dstH && mOutputHeight == dstW)
				{
					RotateEngine.rotate270FlipRGBA(mLastSurfaceViewFrameBuffer, mLastPreviewFrameBufferRotate, dstH, dstW);
				}
				else
				{
					RotateEngine.ScaleRotate270FlipRGBA(mLastSurfaceViewFrameBuffer, mOutputWidth, mOutputHeight, mLastPreviewFrameBufferRotate, dstH, dstW);
				}

				// Frames read from the surface are always reported with format 8209, whatever the
				// filter is.
				mFrameListener.onFrameCallback(mLastPreviewFrameBufferRotate, 8209);
			}
		}
	}

	/**
	 * Shows a still bitmap instead of camera frames; sizes and scaling update at once, while the
	 * texture upload waits for the next frame on the GL thread.
	 */
	public void setImageBitmap(final Bitmap bitmap, final boolean recycle)
	{
		Bitmap resizedBitmap = null;

		if (bitmap != null)
		{
			try
			{
				// Odd widths are padded to even by drawing onto a transparent bitmap one pixel
				// wider, e.g. 1001×800 becomes 1002×800 with a clear right column.
				if ((bitmap.getWidth() % 2) == 1)
				{
					resizedBitmap = Bitmap.createBitmap(bitmap.getWidth() + 1, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				}

				if (resizedBitmap != null)
				{
					Canvas can = new Canvas(resizedBitmap);
					can.drawARGB(0x00, 0x00, 0x00, 0x00);
					can.drawBitmap(bitmap, 0, 0, null);
				}

				mPreviewWidth = resizedBitmap != null ? resizedBitmap.getWidth() : bitmap.getWidth();
				mPreviewHeight = resizedBitmap != null ? resizedBitmap.getHeight() : bitmap.getHeight();

				adjustImageScaling();

				final Bitmap bitmap1 = resizedBitmap;

				runOnDraw(new Runnable()
				{
					@Override
					public void run()
					{

						// The padded copy is owned here and recycled after upload; the caller's
						// bitmap is handed over with its recycle flag.
						mGLPreviewTextureId[2] = OpenGlUtils.loadTexture(null != bitmap1 ? bitmap1 : bitmap, mGLPreviewTextureId[2], recycle);

						if (null != bitmap1)
						{
							bitmap1.recycle();
						}
					}
				});
			}
			catch (OutOfMemoryError error)
			{

			}
		}
	}
	
	/**
	 * The buffer is read when the queued task runs, so its contents must stay valid until the next
	 * frame.
	 */
	public void setImageBuf(final ByteBuffer buf, final int nBufWidth, final int nBufHeight)
	{
		mPreviewWidth = nBufWidth;
		mPreviewHeight = nBufHeight;
		
		adjustImageScaling();
		
		runOnDraw(new Runnable()
		{
			@Override
			public void run()
			{
				mGLPreviewTextureId[2] = OpenGlUtils.loadTexture(buf.asIntBuffer(), nBufWidth, nBufHeight, mGLPreviewTextureId[2]);
			}
		});
	}
	
	/**
	 * Uploads from a native engine's image identified by nEngineID into the RGBA texture slot on
	 * the next frame.
	 */
	public void setImageBuf2EditEngine(final int nEngineID, final int nBufWidth, final int nBufHeight)
	{
		mPreviewWidth = nBufWidth;
		mPreviewHeight = nBufHeight;
		
		adjustImageScaling();
		
		runOnDraw(new Runnable()
		{
			@Override
			public void run()
			{
				mGLPreviewTextureId[2] = EditEngine.nativeLoadTexture(nEngineID, nBufWidth, nBufHeight, mGLPreviewTextureId[2]);
			}
		});
	}
	
	public void setImageBuf2ImageEngine(final int nEngineID, final int nBufWidth, final int nBufHeight)
	{
		mPreviewWidth = nBufWidth;
		mPreviewHeight = nBufHeight;
		
		adjustImageScaling();
		
		runOnDraw(new Runnable()
		{
			@Override
			public void run()
			{
				mGLPreviewTextureId[2] = ImageEngine.nativeLoadTexture(nEngineID, nBufWidth, nBufHeight, mGLPreviewTextureId[2]);
			}
		});
	}

	@Override
	public synchronized void setPreviewRotate(int rotate)
	{
		super.setPreviewRotate(rotate);
		adjustImageScaling();
	}

	@Override
	public synchronized void setPreviewFlip(int flipType)
	{
		super.setPreviewFlip(flipType);
		adjustImageScaling();
		// Flipping also clears mReleased, which turns frame drawing back on after release.
		mReleased = false;
	}

	@Override
	synchronized public void setScaleType(int scaleType)
	{
		super.setScaleType(scaleType);
		adjustImageScaling();
	}

	@Override
	public EffectEngine getCurrentEffectEngine()
	{
		return mEffectEngine;
	}

	@Override
	public void setPreviewData(byte[] data, int width, int height, int format)
	{
		// Frames arriving while no data buffer is set are dropped.
		if (mPreviewDataBuffer != null)
		{
			mPreviewDataBuffer.appendPreviewData(data, width, height, format);
		}
	}

	@Override
	public void setPreviewEffect(int effectID)
	{
		setEffectEngine(effectID);
	}

	@Override
	public void setEffectPercent(int percent)
	{
		if (null != mEffectEngine)
		{
			mEffectEngine.setModeValue(percent);
		}
	}

	@Override
	public void setEffectPosition(float px, float py)
	{
		if (null != mEffectEngine)
		{
			mEffectEngine.setPointValue(px, py);
		}
	}

	@Override
	public void setEffectColor(int[] color)
	{
		if (null != mEffectEngine)
		{
			// The color array must hold at least four values.
			mEffectEngine.setRectValue(color[0], color[1], color[2], color[3]);
		}
	}

	@Override
	public void getEffectColor(int[] color)
	{
		if (null != mEffectEngine)
		{
			mEffectEngine.getParamArray(color);
		}
	}

	
	@Override
	public int getOutputWidth()
	{
		return mOutputWidth;
	}
	
	@Override
	public int getOutputHeight()
	{
		return mOutputHeight;
	}
	
	/**
	 * Counts calls to logFrame and logs the count once at least one second has passed, then starts
	 * a new interval.
	 */
	class FPSCounter
	{
		long starttime = System.nanoTime();
		int frames = 0;

		public void logFrame()
		{
			frames++;
			if (System.nanoTime() - starttime >= 1000*1000*1000)
			{
				Log.d(TAG, "FPS:" + frames);
				frames = 0;
				starttime = System.nanoTime();
			}
		}
	}

	/**
	 * Returns the decoration to use for a captured picture: with live effects on, the one attached
	 * to the current filter, otherwise a new one built from the stored decoration id and camera
	 * facing.
	 */
	public DecorateEffectFilter getCurDecorateEffect()
	{
		DecorateEffectFilter ret = null;
		boolean liveEffect = SharedPrefsUtil.getBoolean("live_effect", true);
		if(liveEffect)
		{
			if(null != mFilter)
			{
				ret = mFilter.GetDecorateEffect();
				if(null != ret)
				{
					// Marks the shared decoration for partial release so destroying it for capture
					// does not free what the live filter still uses.
					ret.setReleaseUIRelativeRCOnly(true);
				}
			}	
		}
		else
		{
			int decorateID = SharedPrefsUtil.getInt("special_effect_decorate_id", 0);
			if (decorateID > 8192)
			{
				if (decorateID > 8392)
				{
					if (8393 == decorateID)
					{
						ret = new SnowEffectFilter(0);
						((SnowEffectFilter)ret).setAnimIconByEffectID(Camera.isFront(), Math.max(mPreviewWidth, 640), Math.max(mPreviewHeight, 480), decorateID);
						((SnowEffectFilter)ret).RandSnapshot();
					}
					else if (8394 == decorateID)
					{
						ret = new SakuraEffectFilter(0);
						((SakuraEffectFilter)ret).setAnimIconByEffectID(Camera.isFront(), Math.max(mPreviewWidth, 640), Math.max(mPreviewHeight, 480), decorateID);
						((SakuraEffectFilter)ret).RandSnapshot();
					}
				}
				else
				{
					if (0 != decorateID)
					{
						ret = new JpegAlphaFilter();
						((JpegAlphaFilter)ret).setJpegByEffectID(Camera.isFront(), decorateID);
					}
				}
			}
			
			// Newly built decorations get the same partial-release flag as the live one.
			if(null != ret)
			{
				ret.setReleaseUIRelativeRCOnly(true);
			}
		}
		
		return ret;
	}
}
