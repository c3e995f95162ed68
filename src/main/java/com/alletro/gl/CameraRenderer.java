/*
 * Turns frames from the frame sink into GL textures, optionally runs them through the native
 * effect engine, and draws them with the current GPU filter and any decoration filter chained to
 * it. Afterwards it can read the pixels back for the buffer and size listeners. Work handed in
 * through queueEvent runs on the GL thread at the start of the next onDrawFrame, under the queue's
 * lock. Filters replaced by switchFilter are parked in filterHistory and destroyed on that thread.
 * onResume rebuilds the letterboxed vertex and texture coordinates whenever the surface, frame
 * size, mode, zoom or flip changes. The capture_mode, effect_type_id and
 * special_effect_decorate_id preferences choose the effect and decoration.
 */
package com.alletro.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;

import app.effect.EffectManager;
import app.util.PrefsUtil;

import com.camera.CameraManager;
import com.alletro.effect.ColorEffectFilter;
import com.alletro.gl.effect.EffectIdFilter;
import com.alletro.effect.GpuFilter;
import com.alletro.effect.IconParticleFilter;
import com.alletro.effect.ImageFilter;
import com.alletro.effect.JpgOverlayFilter;
import com.alletro.effect.LutOverlayFilter;
import com.alletro.gl.effect.PresetEffectFilter;
import com.alletro.gl.effect.ProgramEffectFilter;
import com.alletro.effect.SnowEffect;
import com.alletro.gl.util.TexCoordUtil;
import com.alletro.gl.util.TextureLoader;
import com.rensabex.CSConvEngine;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;
import com.rensabex.ImageEngine;
import com.rensabex.RotateEngine;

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

public class CameraRenderer extends FrameRenderer {
   /**
    * Full-screen quad in clip space, with corners ordered bottom-left, bottom-right, top-left,
    * top-right; onResume scales a copy of it and never modifies this array.
    */
   private static final float[] VERTEX_COORDS = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
   /**
    * Three texture-name slots, with -1 meaning no texture: slots 0 and 1 hold the YUV plane
    * textures and slot 2 holds the RGBA or bitmap texture.
    */
   private int[] textureIds = new int[]{-1, -1, -1};
   /**
    * FIFO of GL work posted from any thread; it is guarded by synchronizing on itself and drained
    * completely on each drawn frame.
    */
   private final Queue<Runnable> taskQueue;
   private final FloatBuffer vertexBuffer;
   private final FloatBuffer texCoordBuffer;
   private int surfaceWidth;
   private int surfaceHeight;
   private int frameWidth;
   private int frameHeight;
   private EffectEngine effectEngine = null;
   /**
    * Decoration pixels kept through a soft reference so memory pressure can reclaim them;
    * onDrawFrame reloads them through loadDecorateBitmap when get() returns null, and cachedWidth
    * and cachedHeight describe the cached buffer.
    */
   private SoftReference<IntBuffer> cachedBuffer = null;
   private int cachedWidth = 0;
   private int cachedHeight = 0;

   /**
    * Converted frame, frameWidth * frameHeight * 4 bytes (for example 640x480 gives 1,228,800
    * bytes); it is reallocated only when that size changes.
    */
   private ByteBuffer pixelBuffer;
   /**
    * Full-surface readback, plus the target-sized output handed to bufferListener; both are
    * dropped whenever no buffer listener is set.
    */
   private ByteBuffer fullFrameBuffer;
   private ByteBuffer rotatedBuffer;
   /**
    * Square readback and its half-size resample, used only while sizeListener is set.
    */
   private IntBuffer readBuffer;
   private IntBuffer flipBuffer;
   private boolean initialized;
   /**
    * While true, onDrawFrame returns at once; destroy sets it, and setFlipMode and the constructor
    * clear it.
    */
   private boolean released;
   private GpuFilter currentFilter = null;
   /**
    * Filters retired by switchFilter are kept here until a queued task destroys them on the GL
    * thread, which owns their GL objects.
    */
   private List<GpuFilter> filterHistory = new ArrayList();
   /**
    * Decoration id last applied; setSpecialEffect compares it with the preference to skip
    * rebuilding when nothing changed.
    */
   private int decorateId;

   /**
    * Its constructor reads System.nanoTime and discards the value.
    */
   class NanoClock   {
      NanoClock() {
         System.nanoTime();
      }
   }

   /**
    * Decodes the decoration bitmap, converts it to an IntBuffer and caches that buffer softly
    * together with its size. It returns null if decoding fails, including on OutOfMemoryError, or
    * if conversion returns null; in the second case the cache is also cleared. The bitmap is
    * recycled once conversion has been attempted.
    */
   private IntBuffer loadDecorateBitmap(int decorateId) {
      IntBuffer result = null;
      Bitmap bmp = null;

      try {
         bmp = EffectManager.loadBitmap(decorateId);
      } catch (OutOfMemoryError error) {
      }

      if (bmp != null) {
        IntBuffer buffer = EffectManager.toIntBuffer(bmp);
         if (buffer != null) {
            this.cachedBuffer = new SoftReference(buffer);
            this.cachedWidth = bmp.getWidth();
            this.cachedHeight = bmp.getHeight();
            // Cannot be null here, because the local variable buffer still holds a strong
            // reference.
            result = this.cachedBuffer.get();
         } else {
            this.cachedBuffer = null;
            this.cachedWidth = 0;
            this.cachedHeight = 0;
         }

         bmp.recycle();
      }

      return result;
   }

   /**
    * Chooses the effect id from capture_mode and makes sure an engine of that type exists. Modes 1
    * and 5 force effect 0 and return 0. Mode 2 picks 75 or 63 from colorToggleOn; for example,
    * with the toggle on and an engine of type 63, the engine is released, 75 is built and 75 is
    * returned. Any other mode reads effect_type_id but builds an engine only when none exists, so
    * an existing engine is kept even if the preference has changed.
    */
   private int resolveEffectId() {
      int effectId = 0;
      int captureMode = PrefsUtil.getInt("capture_mode", 0);
      if (captureMode != 1 && captureMode != 5) {
         if (captureMode == 2) {
            effectId = EffectCaptureLayout.colorToggleOn ? 75 : 63;
            if (this.effectEngine == null) {
               this.createFilter(effectId);
            } else if (this.effectEngine.getEffectType() != effectId) {
               this.releaseEffect();
               this.createFilter(effectId);
            }
         } else {
            effectId = PrefsUtil.getInt("effect_type_id", 0);
            if (this.effectEngine == null) {
               this.createFilter(effectId);
            }
         }
      } else if (this.effectEngine == null) {
         this.createFilter(0);
      } else if (this.effectEngine.getEffectType() != 0) {
         this.releaseEffect();
         this.createFilter(0);
      }

      return effectId;
   }

   /**
    * Normal mode is any capture_mode other than 1, 5 and 2, so the default 0 counts as normal;
    * this is the same set as the last branch of resolveEffectId.
    */
   private boolean isNormalMode() {
      int captureMode = PrefsUtil.getInt("capture_mode", 0);
      return captureMode != 1 && captureMode != 5 && captureMode != 2;
   }

   /**
    * Reads a square whose side is surfaceWidth, centred vertically in the framebuffer, resamples
    * it to half size through RotateEngine.scaleVFilpIIBuf and passes the result to sizeListener.
    * For example, a 720x1280 surface gives a readBuffer of 518,400 ints, offsetY = (1280 - 720) /
    * 2 = 280, and a 360x360 flipBuffer. Both buffers are reused across frames and reallocated only
    * when the surface width changes, with a collection requested before each large allocation.
    */
   private void readPixelsAndNotify() {
      int w = this.surfaceWidth / 2;
      int h = this.surfaceWidth / 2;
      if (this.readBuffer != null && this.readBuffer.capacity() != this.surfaceWidth * this.surfaceWidth) {
         this.readBuffer = null;
      }

      if (this.readBuffer == null) {
         System.gc();
         this.readBuffer = IntBuffer.allocate(this.surfaceWidth * this.surfaceWidth);
      }

      if (this.readBuffer != null) {
         this.readBuffer.position(0);
         // glFinish blocks until every issued GL command has completed, so the readback sees the
         // finished frame; the position is reset afterwards so the full read starts at index 0.
         GLES20.glFinish();
         GLES20.glReadPixels(0, 0, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.readBuffer);
         this.readBuffer.position(0);
         int offsetY = (this.surfaceHeight - this.surfaceWidth) / 2;
         GLES20.glReadPixels(0, offsetY, this.surfaceWidth, this.surfaceWidth, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.readBuffer);
         if (this.flipBuffer != null && this.flipBuffer.capacity() != w * h) {
            this.flipBuffer = null;
         }

         if (this.flipBuffer == null) {
            System.gc();
            this.flipBuffer = IntBuffer.allocate(w * h);
         }

         if (this.flipBuffer != null) {
            RotateEngine.scaleVFilpIIBuf(this.readBuffer.array(), this.surfaceWidth, this.surfaceWidth, this.flipBuffer.array(), w, h, true);
            if (this.sizeListener != null) {
               this.sizeListener.onFrame(this.flipBuffer.array(), w, h);
            }

         }
      }
   }

   /**
    * Frees the native engine and switches to no filter, which leaves currentFilter null until
    * createFilter runs; the method does nothing when no engine exists.
    */
   private synchronized void releaseEffect() {
      if (this.effectEngine != null) {
         this.effectEngine.release();
         this.effectEngine = null;
         this.switchFilter((GpuFilter)null);
      }
   }

   /**
    * A mode change alters the coordinate layout, so onResume recomputes the geometry; setZoom does
    * the same for zoom.
    */
   @Override
   public synchronized void setMode(int mode) {
      super.setMode(mode);
      this.onResume();
   }

   @Override
   public synchronized void setZoom(int zoom) {
      super.setZoom(zoom);
      this.onResume();
   }

   /**
    * Decides whether the engine must be dropped. The effectId argument is only compared with the
    * engine's type and is never stored. When an engine exists, a matching type and unchanged
    * decoration return early; otherwise decorateId is updated, the engine is released and the
    * decoration cache is cleared, so resolveEffectId builds a new engine the next time it runs.
    * Without an engine, only decorateId is updated. Outside normal mode the decoration is always
    * forced to 0.
    */
   public synchronized void setSpecialEffect(int effectId) {
      int decorate = 0;
      if (this.effectEngine != null) {
         if (this.isNormalMode()) {
            decorate = PrefsUtil.getInt("special_effect_decorate_id", 0);
            if (this.effectEngine.getEffectType() == effectId && decorate == this.decorateId) {
               return;
            }

            if (decorate != this.decorateId) {
               this.decorateId = decorate;
            }
         } else {
            if (this.effectEngine.getEffectType() == effectId && this.decorateId == 0) {
               return;
            }

            this.decorateId = decorate;
         }

         this.releaseEffect();
         this.cachedBuffer = null;
         this.cachedWidth = 0;
         this.cachedHeight = 0;
      } else if (this.isNormalMode()) {
         decorate = PrefsUtil.getInt("special_effect_decorate_id", 0);
         if (decorate == this.decorateId) {
            return;
         }

         if (decorate != this.decorateId) {
            this.decorateId = decorate;
         }
      } else {
         if (this.decorateId == 0) {
            return;
         }

         this.decorateId = 0;
      }

   }

   /**
    * Releases the native engine if the renderer is collected without destroy having been called.
    */
   @Override
   protected void finalize() throws Throwable {
      this.releaseEffect();
      super.finalize();
   }

   @Override
   public void setPointValue(float x, float y)
   {
      // Copying the field to a local first means a concurrent releaseEffect that nulls it cannot
      // cause a NullPointerException between the check and the call; the other delegating setters
      // below use the same pattern.
      EffectEngine engine = effectEngine;
      if(engine != null)
         engine.setPointValue(x, y);
   }

   @Override
	public void setSpecialEffectId(int id)
	{
		setSpecialEffect(id);
   }

	/**
	 * Pads an odd-width bitmap with one transparent column (641x480 becomes 642x480), sets the
	 * frame size from the padded size, recomputes the geometry and queues the texture upload for
	 * the GL thread. The padded copy is recycled after the upload, but the caller's bitmap is not.
	 */
	public void setOverlayBitmap(Bitmap bmp, boolean clear)
	{
      if(bmp == null)
          return;

      // ensure the bitmap is not odd sized
      Bitmap bmp2 = null;
      // An OutOfMemoryError from creating the padded bitmap is swallowed, leaving the frame size
      // and texture unchanged.
      try
      {
         // check the bitmap size width
         if(bmp.getWidth() % 2 == 1)
         {
             // make the bitmap one pixel wider
             bmp2 = Bitmap.createBitmap(bmp.getWidth()+1, bmp.getHeight(), Bitmap.Config.ARGB_8888);
             // draw the original top the enlarged bitmap
             if(bmp2 != null)
             {
                 Canvas c = new Canvas(bmp2);
                 c.drawARGB(0, 0, 0, 0);
                 c.drawBitmap(bmp, 0f, 0f, null);
             }
         }

         // setup the drawing sizes
         frameWidth  = (bmp2 != null) ? bmp2.getWidth()  : bmp.getWidth();
         frameHeight = (bmp2 != null) ? bmp2.getHeight() : bmp.getHeight();
         onResume();

         final Bitmap padded = bmp2;
         // queue up a load the bitmap texture
		   queueEvent(new Runnable()
		   {
			   public void run()
			   {
               // Slot 2's current id is passed to the loader, which returns the id to store, so
               // repeated uploads go back into that slot.
               textureIds[2] = TextureLoader.loadTexture(padded != null ? padded : bmp, textureIds[2], clear);
               if(padded != null)
                  padded.recycle();
			   }
		   });
      }
      catch(OutOfMemoryError errr){}
   }

	/**
	 * The frame size is set on the calling thread so the geometry is correct at once; the native
	 * upload into slot 2 is deferred to the GL thread. loadImageTexture below follows the same
	 * order.
	 */
	public void loadEditTexture(final int nativeEdit, final int width, final int height)
	{
		frameWidth = width; frameHeight = height;
		onResume();

		queueEvent(new Runnable()
		{
			public void run()
			{
				textureIds[2] = EditEngine.nativeLoadTexture(nativeEdit, width, height, textureIds[2]);
			}
		});
   }

	public void loadImageTexture(final int nativeImage, final int width, final int height)
	{
		frameWidth = width; frameHeight = height;
		onResume();

		queueEvent(new Runnable()
		{
			public void run()
			{
				textureIds[2] = ImageEngine.nativeLoadTexture(nativeImage, width, height, textureIds[2]);
			}
		});
   }

   @Override
	public void uploadBytes(final byte[] data, final int width, final int height, final int format)
	{
      // Hands the raw bytes to the sink; onDrawFrame later acquires them as a frame.
      FrameSink sink = frameSink;
      if(sink != null)
         sink.uploadBytes(data, width, height, format);
   }

   @Override
	public void getParamArray(final int[] data)
	{
		EffectEngine engine = effectEngine;
		if(engine != null)
			engine.getParamArray(data);
	}

   @Override
	public void setModeValue(int modeValue)
   {
		EffectEngine engine = effectEngine;
		if(engine != null)
			engine.setModeValue(modeValue);
   }

   @Override
	public void setRectValue(final int[] data)
	{
		// Expects data to hold at least four values.
		EffectEngine engine = effectEngine;
		if(engine != null)
			engine.setRectValue(data[0], data[1], data[2], data[3]);
   }

   /**
    * Besides recomputing the geometry, clearing released lets drawing resume after a destroy.
    */
   @Override
	synchronized public void setFlipMode(int mode)
   {
      super.setFlipMode(mode);
      onResume();
      released = false;
   }

   @Override
   public int getSurfaceWidth() {
      return surfaceWidth;
   }

   @Override
   public int getSurfaceHeight() {
      return surfaceHeight;
   }

   /**
    * The delegated constructor sets initialized to true, and resetting it afterwards makes
    * onDrawFrame call resolveEffectId on every frame for this constructor only.
    */
   public CameraRenderer() {
      this(new GpuFilter(0));
      this.initialized = false;
   }

   /**
    * reset runs before taskQueue is assigned. That works because currentFilter and effectEngine
    * are still null, so destroy queues nothing, and queueEvent ignores a null queue. destroy
    * leaves released true, which the last line clears. texCoordBuffer stays zero-filled until
    * onResume has a frame size to work with.
    */
   public CameraRenderer(GpuFilter filter) {
      this.initialized = false;
      new NanoClock();
      this.decorateId = 0;
      reset();
      taskQueue = new LinkedList();
      currentFilter = filter;
      // Four bytes per float, in native order as GL expects for client-side arrays.
      vertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
      vertexBuffer.put(VERTEX_COORDS).position(0);
      texCoordBuffer = ByteBuffer.allocateDirect(TexCoordUtil.TEX_COORDS.length * 4)
         .order(ByteOrder.nativeOrder()).asFloatBuffer();
      initialized = true;
      released = false;
   }

   /**
    * The new filter becomes current at once on the calling thread. The old one is parked in
    * history so its GL resources are destroyed on the GL thread before the next draw. The queued
    * task reads currentFilter when it runs, so after two switches between frames only the latest
    * filter is initialized, and both earlier ones are destroyed.
    */
   private void switchFilter(GpuFilter filter) {
      // 保存旧滤镜以便销毁
      if (filterHistory != null && currentFilter != null) {
         filterHistory.add(currentFilter);
      }

      currentFilter = filter;
      // 异步通知 GL 线程初始化当前 filter
      queueEvent(new Runnable() {
         @Override
         public void run() {
            if (filterHistory != null) {
               for (int i = 0; i < filterHistory.size(); i++) {
                  filterHistory.get(i).destroy();
               }
               filterHistory.clear();
            }

            if (currentFilter != null) {
               currentFilter.init();
               GLES20.glUseProgram(currentFilter.getProgram());
            }
         }
      });
   }

   /**
    * Creates a new engine of the given type, then decides what happens to the decoration chained
    * to the old filter: reuse it, rebuild it or destroy it. It then selects the GPU filter class
    * for the effect, reattaches the decoration and initializes the filter on the calling thread.
    * In normal mode, decoration ids above 8192 are handled as follows: 8393 gives a snow effect,
    * 8394 gives icon particles, 8193 to 8392 give a JPG overlay, and other ids keep the old
    * decoration. The particle and snow filters get a frame size of at least 640x480.
    */
   private void createFilter(int effectId) {
      ImageFilter decorationFilter = null;
      // Retiring an enabled filter here leaves oldFilter null below, so no decoration is carried
      // over in that case.
      if (currentFilter != null && currentFilter.isEnabled()) {
         switchFilter(null);
      }

      effectEngine = new EffectEngine();
      effectEngine.setEffectType(effectId);
      GpuFilter oldFilter = currentFilter;
      ImageFilter oldDecorationFilter = oldFilter != null ? oldFilter.takeNextFilter() : null;
      int tempDecorateId;

      if (this.isNormalMode() && (tempDecorateId = decorateId) > 8192) {
         if (tempDecorateId > 8392) {
            if (8393 == tempDecorateId) {
               // The existing snow instance is kept, with its destroy bracketed by
               // setFromCamera(true) and setFromCamera(false), and its icon is not reloaded; the
               // icon-particle branch below reuses its instance the same way.
               if (oldDecorationFilter instanceof SnowEffect) {
                  decorationFilter = oldDecorationFilter;
                  ((SnowEffect) decorationFilter).setFromCamera(true);
                  ((SnowEffect) decorationFilter).destroy();
                  ((SnowEffect) decorationFilter).setFromCamera(false);
               } else {
                  if (oldDecorationFilter != null) {
                     oldDecorationFilter.destroy();
                  }

                  decorationFilter = new SnowEffect(0);
                  ((SnowEffect) decorationFilter).loadIcon(flipX,
                          Math.max(frameWidth, 640), Math.max(frameHeight, 480), decorateId);
               }
            } else if (8394 == tempDecorateId) {
               if (!(oldDecorationFilter instanceof IconParticleFilter)) {
                  if (oldDecorationFilter != null) {
                     oldDecorationFilter.destroy();
                  }

                  decorationFilter = new IconParticleFilter(0);
                  ((IconParticleFilter) decorationFilter).loadIcons(flipX,
                          Math.max(frameWidth, 640), Math.max(frameHeight, 480), decorateId);
               } else {
                  decorationFilter = oldDecorationFilter;
                  ((IconParticleFilter) decorationFilter).setFromCamera(true);
                  ((IconParticleFilter) decorationFilter).destroy();
                  ((IconParticleFilter) decorationFilter).setFromCamera(false);
               }
            } else {
               decorationFilter = oldDecorationFilter;
            }
         } else if (tempDecorateId != 0) {
            // A reused JPG overlay goes through the same bracketed destroy and then reloads its
            // image with the current flipX and decorateId.
            if (!(oldDecorationFilter instanceof JpgOverlayFilter)) {
               if (oldDecorationFilter != null) {
                  oldDecorationFilter.destroy();
               }

               decorationFilter = new JpgOverlayFilter();
               ((JpgOverlayFilter) decorationFilter).loadJpg(flipX, decorateId);
            } else {
               decorationFilter = oldDecorationFilter;
               ((JpgOverlayFilter) decorationFilter).setFromCamera(true);
               ((JpgOverlayFilter) decorationFilter).destroy();
               ((JpgOverlayFilter) decorationFilter).setFromCamera(false);
               ((JpgOverlayFilter) decorationFilter).loadJpg(flipX, decorateId);
            }
         } else {
            decorationFilter = oldDecorationFilter;
         }
      } else if (oldDecorationFilter != null) {
         oldDecorationFilter.destroy();
      } else {
         decorationFilter = oldDecorationFilter;
      }

      // 判断使用哪套滤镜
      if (ColorEffectFilter.usesExtraFunctions(effectId)) {
         switchFilter(new ColorEffectFilter(4115, effectId));
      } else if (EffectIdFilter.usesExtraFunctions(effectId)) {
         switchFilter(new EffectIdFilter(effectId, 4115));
      } else if (PresetEffectFilter.usesExtraFunctions(effectId)) {
         switchFilter(new PresetEffectFilter(4115));
      } else if (ProgramEffectFilter.usesExtraFunctions(effectId)) {
         switchFilter(new ProgramEffectFilter(4115));
      } else if (EffectEngine.needsJavaPath(effectId)) {
         switchFilter(new LutOverlayFilter(4115));
         ((LutOverlayFilter) currentFilter).setIntensity(1.0F);
         ((LutOverlayFilter) currentFilter).loadLutResource(effectId);
      } else {
         // A valid, selectable effect gets filter 8193, and an extra effect also fills the
         // decoration cache first; any other effect gets filter 8209.
         if (EffectManager.isValidEffect(effectId) && EffectManager.isSelectable(effectId)) {
            if (EffectManager.isExtraEffect(effectId)) {
               loadDecorateBitmap(effectId);
            }

            switchFilter(new GpuFilter(8193));
         } else {
            switchFilter(new GpuFilter(8209));
         }
      }

      if (decorationFilter != null) {
         currentFilter.setNextFilter(decorationFilter);
      }

      currentFilter.init();
   }


   /**
    * Provides a fallback filter so that drawing has one even before any effect has been created.
    */
   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      if (currentFilter == null) {
         currentFilter = new GpuFilter(0);
      }
   }

   /**
    * The surface size is stored before onResume because the letterbox scale depends on it.
    */
   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      GLES20.glViewport(0, 0, width, height);
      this.surfaceWidth = width;
      this.surfaceHeight = height;
      this.onResume();
   }

   /**
    * Computes a fit-inside scale for the frame, skipping the work until a frame size is known.
    * Modes 1 and 3 swap the view dimensions. For example, a 1080x1920 surface, mode 0 and a
    * 640x480 frame give scale = min(1.6875, 4) = 1.6875, scaledW = 1080 and scaledH = 810. With
    * scaledW equal to viewW, scaleY = 810 / 1920 = 0.421875, and with zoom other than 1 the quad
    * covers about 42% of the height, centred. Because of the else-if, only one axis is ever
    * scaled.
    */
   @Override
   synchronized public void onResume()
   {
      if(frameWidth != 0 && frameHeight != 0)
      {
         // precompute scale
         float viewW = surfaceWidth;
         float viewH = surfaceHeight;
         if(mode == 3 || mode == 1)
		   {
            viewW = surfaceHeight;
		      viewH = surfaceWidth;
		   }
         float scale = Math.min(viewW/frameWidth, viewH/frameHeight);
         int scaledW = Math.round(frameWidth * scale);
         int scaledH = Math.round(frameHeight * scale);
         float scaleX = 1f;
         float scaleY = 1f;
         // calculate scaling amounts
         if (scaledW != viewW) {
            scaleX = (float)scaledW / viewW;
         } else if (scaledH != viewH) {
            scaleY = (float)scaledH / viewH;
         }
         // adjust the vertices and texture coordinates
         float[] vertexCoords = VERTEX_COORDS;
         float[] texCoords = TexCoordUtil.computeTexCoords(mode, flipX, flipY);
         // With zoom 1, texture coordinates are moved through flipCoord by the derived offsets and
         // the quad stays full-screen; otherwise the quad's vertices are shrunk instead.
         if(zoom == 1)
         {
            // adjust the texture coordinate instead of the vertex coordinates
            float scaleXoffset = (1f/scaleX - 1f) / 2f;
            float scaleYoffset = (1f/scaleY - 1f) / 2f;
            texCoords = new float[]{
               flipCoord(texCoords[0], scaleYoffset),
               flipCoord(texCoords[1], scaleXoffset),
               flipCoord(texCoords[2], scaleYoffset),
               flipCoord(texCoords[3], scaleXoffset),
               flipCoord(texCoords[4], scaleYoffset),
               flipCoord(texCoords[5], scaleXoffset),
               flipCoord(texCoords[6], scaleYoffset),
               flipCoord(texCoords[7], scaleXoffset),
            };
         }
         else
         {
            // compute the new vertex positions
            vertexCoords = new float[]{
               VERTEX_COORDS[0] * scaleX,
               VERTEX_COORDS[1] * scaleY,
               VERTEX_COORDS[2] * scaleX,
               VERTEX_COORDS[3] * scaleY,
               VERTEX_COORDS[4] * scaleX,
               VERTEX_COORDS[5] * scaleY,
               VERTEX_COORDS[6] * scaleX,
               VERTEX_COORDS[7] * scaleY,
            };
         }
         // update the vertex and texture coordinate buffers
         try {
            // Any exception while refilling the buffers is ignored and the filter still receives
            // the frame parameters.
            this.vertexBuffer.clear();
            this.vertexBuffer.put(vertexCoords).position(0);
            this.texCoordBuffer.clear();
            this.texCoordBuffer.put(texCoords).position(0);
         }catch (Exception e){
            //ignore
         }
         // forward the frame size to the filter
         if(currentFilter != null)
            currentFilter.forwardParams(this.flipX, Math.max(frameWidth, 640), Math.max(frameHeight, 480));
      }
   }

   /**
    * Maps a coordinate of 0 to offset and any other value to 1 - offset; for example, with offset
    * 0.1, 0 becomes 0.1 and 1 becomes 0.9.
    */
   private float flipCoord(float n, float offset){
      return n == 0 ? offset : 1-offset;
   }

   @Override
   public void reset()
   {
       super.reset();
       destroy();
   }

   /**
    * Stops drawing, resets the filter, drops the CPU-side buffers, zeroes the frame size so
    * onResume waits for a new frame, and releases the engine and the decoration cache. It does not
    * delete GL textures; release does that.
    */
   synchronized public void destroy()
   {
      released = true;

      if(currentFilter != null)
      {
         currentFilter.setEnabled(true);
         currentFilter.onReset();
      }

      if(this.pixelBuffer != null)
      {
         this.pixelBuffer.clear();
         this.pixelBuffer = null;
      }
      if(this.fullFrameBuffer != null){
         this.fullFrameBuffer.clear();
         this.fullFrameBuffer = null;
      }
      if(this.rotatedBuffer != null){
         this.rotatedBuffer.clear();
         this.rotatedBuffer = null;
      }
      frameWidth = frameHeight = 0;

      releaseEffect();
      // release cached icon
      cachedBuffer = null;
      cachedWidth  = 0;
      cachedHeight = 0;
      System.gc();
   }

   /**
    * Detaches the sink and, unless slots 0 and 2 are both empty, queues the destruction of filters
    * and textures. The queued work runs only when onDrawFrame next drains the queue.
    */
   @Override
   synchronized public void release() {
      if (frameSink != null) {
         frameSink = null;
      }

      if (-1 == textureIds[0] && -1 == textureIds[2]) {
         return;
      }

      queueEvent(new Runnable() {
         @Override
         public void run() {
            if (filterHistory != null) {
               for (int i = 0; i < filterHistory.size(); i++) {
                  filterHistory.get(i).destroy();
               }
               filterHistory.clear();
            }

            if (currentFilter != null) {
               currentFilter.destroy();
               currentFilter = null;
            }

            if (-1 != textureIds[0]) {
               GLES20.glDeleteTextures(1, new int[]{textureIds[0]}, 0);
               textureIds[0] = -1;
            }

            if (-1 != textureIds[1]) {
               GLES20.glDeleteTextures(1, new int[]{textureIds[1]}, 0);
               textureIds[1] = -1;
            }

            if (-1 != textureIds[2]) {
               GLES20.glDeleteTextures(1, new int[]{textureIds[2]}, 0);
               textureIds[2] = -1;
            }
         }
      });
   }

   /**
    * The order of steps matters. The filter is initialized or resolved first, queued GL work is
    * drained, and the frame is acquired; a size change triggers onResume before upload. The frame
    * is then uploaded to YUV or RGBA textures, which are released back to the sink, drawn, and
    * read back for the listeners. With a YUV filter the frame buffer goes straight into slots 0
    * and 1 and slot 2 is deleted. Otherwise it is converted into pixelBuffer for slot 2 and the
    * YUV slots are deleted. A BGRA filter also lets the native engine process pixelBuffer before
    * upload.
    */
   @Override
   synchronized public void onDrawFrame(GL10 gl) {
      if (this.released) {
         return;
      }
      int effectId = 0;
      if (!this.initialized) {
         // reload the filter
         effectId = resolveEffectId();
      }else{
         // forward next frame for render initialization
         if(currentFilter != null)
            currentFilter.init();
      }
      // handle queued events
      synchronized(taskQueue){
          while (!taskQueue.isEmpty()) {
            // Tasks run on this thread while the lock is held, so a task that calls queueEvent
            // adds to the same queue and runs in this same loop.
            taskQueue.poll().run();
          }
      }
      // clear it first
      GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

      // get the next frame
      if (frameSink != null) {
         FrameSink.Frame frame = frameSink.acquireFrame();
         // ensure it's valid
         if (frame != null && frame.buffer != null) {
            // check if the frame size changed
            if (frame.width != frameWidth || frame.height != frameHeight) {
               // populate the image size and reset layout
               frameWidth = frame.width;
               frameHeight = frame.height;
               // forward the layout changes
               this.onResume();
            }
            // check for YUV buffers
            if (currentFilter.isYuv()) {
               // release the bitmap texture if any
               if (-1 != textureIds[2]) {
                     // clear the bitmap texture
                  GLES20.glDeleteTextures(1, new int[]{textureIds[2]}, 0);
                  textureIds[2] = -1;
               }
            }
            else {
               // check if the pixel buffer must be reallocated
               if(pixelBuffer != null && pixelBuffer.capacity() != frameWidth * frameHeight * 4)
                  pixelBuffer = null;
               // allocate the pixel buffer if needed
               if(pixelBuffer == null){
                  try{
                     // An allocation failure abandons the frame, returning before anything is
                     // drawn.
                     pixelBuffer = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4).order(ByteOrder.nativeOrder());
                  }catch(OutOfMemoryError errr){}
                  // abort if that failed
                  if( pixelBuffer == null )
                     return;
               }
               // release the YUV texture if any
               if (-1 != textureIds[0]) {
                     // clear the YUV Y plane texture
                  GLES20.glDeleteTextures(1, new int[]{textureIds[0]}, 0);
                  textureIds[0] = -1;
               }
               if (-1 != textureIds[1]) {
                     // clear the YUV U/V plane texture
                  GLES20.glDeleteTextures(1, new int[]{textureIds[1]}, 0);
                  textureIds[1] = -1;
               }
            }
            // check for BGRA buffers
            if (currentFilter.isBgra()) {
               // The frame goes back to the sink right after conversion, since everything after
               // this point uses pixelBuffer.
               CSConvEngine.convertBArrayBBuf(frame.buffer.array(), pixelBuffer, frame.format, 8193, frameWidth, frameHeight);
               // signal the input has been read
               frameSink.releaseFrame(frame);

               // An extra effect runs the engine only while the decoration cache exists. A
               // reclaimed soft reference is reloaded, but a cache that was never filled skips the
               // engine for this frame.
               if (EffectManager.isExtraEffect(effectId)) {
                  if (cachedBuffer != null) {
                     IntBuffer icon = cachedBuffer.get();
                     if (icon == null)
                        icon = loadDecorateBitmap(effectId);
                     if (icon != null && effectEngine != null) {
                        effectEngine.executeBufferWithOutput(pixelBuffer, frameWidth, frameHeight, icon.array(), cachedWidth, cachedHeight);
                     }
                  }
               } else if (effectEngine != null) {
                  effectEngine.executeBuffer(pixelBuffer, frameWidth, frameHeight);
               }
               this.textureIds[2] = TextureLoader.loadTexture(pixelBuffer, frameWidth, frameHeight, this.textureIds[2],true);
            }
            else {
               // load the YUV or RGBA frames into the textures
               if (currentFilter.isYuv()) {
                  int[] texIds = new int[]{textureIds[0],textureIds[1]};
                  texIds = TextureLoader.loadTextures(frame.buffer, frameWidth, frameHeight, texIds);
                  textureIds[0] = texIds[0];
                  textureIds[1] = texIds[1];
               }
               else {
                  CSConvEngine.convertBArrayBBuf(frame.buffer.array(), pixelBuffer, frame.format, 8209, frameWidth, frameHeight);
                  this.textureIds[2] = TextureLoader.loadTexture(pixelBuffer, frameWidth, frameHeight, this.textureIds[2],true);
               }
               // signal the input has been read
               frameSink.releaseFrame(frame);
            }
         }
      }

		// ensure they're valid
		if (-1 != this.textureIds[0] || -1 != this.textureIds[2]) {
         // The filter draws once with false, and again with true when it draws itself or has a
         // chained decoration.
         currentFilter.draw(this.textureIds, this.vertexBuffer, this.texCoordBuffer, false);
         if (currentFilter.usesOwnDraw() || currentFilter.getNextFilter() != null) {
            currentFilter.draw(this.textureIds, this.vertexBuffer, this.texCoordBuffer, true);
         }
		}

      // update the frame reference if needed
      if (bufferListener != null){
         // save full frame image
         saveFrame(!EffectEngine.needsJavaPath(effectId) && currentFilter != null && !currentFilter.isYuv() && currentFilter.getNextFilter() == null);
      }else{
         // discard the frame if not needed
         this.fullFrameBuffer = null;
         this.rotatedBuffer = null;
      }

      // update the size notifications if needed
      if (this.sizeListener != null){
         readPixelsAndNotify();
      }else{
         readBuffer = null;
         flipBuffer = null;
      }
      // forward the frame handler
      this.notifyFrameRendered();
   }

   /**
    * Tasks run in FIFO order on the GL thread at the next onDrawFrame; the null check covers calls
    * made while the constructor is still running.
    */
   public void queueEvent(Runnable runnable)
   {
       if( taskQueue != null )
       {
          synchronized(taskQueue){
             taskQueue.add(runnable);
          }
       }
   }

	/**
	 * Returns a decoration filter for capture. With live_effect on (the default), it returns the
	 * filter already chained to the current filter, switched to camera updates. Otherwise it
	 * builds a fresh one from the preference, using CameraManager.isMirrored instead of flipX:
	 * snow for 8393 with its flakes advanced, icon particles for 8394 with particles reset, and a
	 * JPG overlay for 8193 to 8392. It returns null for ids of 8192 or less and for other ids
	 * above 8394.
	 */
	public ImageFilter createEffectFilter()
	{
		boolean liveEffect = PrefsUtil.getBoolean("live_effect", true);
		ImageFilter decorationFilter = null;

		// check for live effects
		if (liveEffect)
		{
			       decorationFilter = currentFilter != null ? currentFilter.getNextFilter() : null;
			       // ensure the particle effect uses live updates
			       if(decorationFilter != null)
				        decorationFilter.setFromCamera(true);
		}
		        else
		{
			// check for JPG effects
			int decorateId = PrefsUtil.getInt("special_effect_decorate_id", 0);
			if (decorateId > 8192)
			{
				if (decorateId > 8392)
				{
					if (8393 == decorateId)
					{
						decorationFilter = new SnowEffect(0);
				        ((SnowEffect)decorationFilter).loadIcon(CameraManager.isMirrored(), Math.max(frameWidth, 640), Math.max(frameHeight, 480), decorateId);
				        ((SnowEffect)decorationFilter).advanceFlakes();
			        }
			        else if (8394 == decorateId)
			        {
				        decorationFilter = new IconParticleFilter(0);
				        ((IconParticleFilter)decorationFilter).loadIcons(CameraManager.isMirrored(), Math.max(frameWidth, 640), Math.max(frameHeight, 480), decorateId);
				        ((IconParticleFilter)decorationFilter).resetParticles();
			        }
                }
				else if (decorateId != 0)
				{
			        decorationFilter = new JpgOverlayFilter();
			        ((JpgOverlayFilter)decorationFilter).loadJpg(CameraManager.isMirrored(), decorateId);
		        }
	        }

	        // ensure the particle effect uses live updates
	        if(decorationFilter != null)
		        decorationFilter.setFromCamera(true);

        }
        return decorationFilter;
    }

	/**
	 * Delivers a frame to bufferListener at the size set by camcorder_profile_quality: 5 gives
	 * 960x720, 6 gives 1440x1080, and anything else gives 640x480. Without pixelBuffer, the whole
	 * surface is read back and rotated into the target with its sides swapped; a surface that
	 * already matches the swapped target (for example 480x640) is rotated without scaling. With
	 * pixelBuffer, a frame of the target size is passed on directly, or mirrored when flipX is
	 * set; any other size is scaled and optionally mirrored. For example, the default quality
	 * sizes rotatedBuffer at 640 * 480 * 4 = 1,228,800 bytes.
	 */
	private void saveFrame(boolean usePixelBuffer) {
		int quality = PrefsUtil.getInt("camcorder_profile_quality", 4);
		int targetHeight;
		int targetWidth;
		if (quality == 5) {
			targetHeight = 720;
			targetWidth = 960;
		} else if (quality == 6) {
			targetHeight = 1080;
			targetWidth = 1440;
		} else {
			targetHeight = 480;
			targetWidth = 640;
		}

		if (!usePixelBuffer) {
			if (this.fullFrameBuffer != null
					&& this.fullFrameBuffer.capacity() != surfaceWidth
							* surfaceHeight * 4) {
				this.fullFrameBuffer = null;
			}
			if (this.fullFrameBuffer == null) {
				System.gc();
				this.fullFrameBuffer = ByteBuffer.allocateDirect(
						surfaceWidth * surfaceHeight * 4).order(
						ByteOrder.nativeOrder());
			}
			if (this.fullFrameBuffer == null) {
				return;
			}
			fullFrameBuffer.position(0);
			GLES20.glFinish();

			GLES20.glReadPixels(0, 0, 1, 1, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, this.fullFrameBuffer);
			this.fullFrameBuffer.position(0);
			GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight,
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.fullFrameBuffer);
		}

		if (this.rotatedBuffer != null
				&& this.rotatedBuffer.capacity() != targetWidth * targetHeight
						* 4) {
			this.rotatedBuffer = null;
		}
		if (this.rotatedBuffer == null) {
			System.gc();
			this.rotatedBuffer = ByteBuffer.allocateDirect(
					targetWidth * targetHeight * 4).order(
					ByteOrder.nativeOrder());
		}
		if (this.rotatedBuffer == null) {
			return;
		}

		// populate RGBA format
		int targetFormat = 8209;
		if (usePixelBuffer) {
			// A BGRA filter makes pixelBuffer hold format 8193, so the listener is told that
			// format instead of 8209.
			if (currentFilter.isBgra()) {
				targetFormat = 8193;
			}
			// Without mirroring, the listener receives pixelBuffer itself, which the next frame
			// overwrites.
			if (frameHeight == targetHeight && frameWidth == targetWidth) {
				// just compute the mirror
				if (flipX) {
					RotateEngine.HFlipRGBA(pixelBuffer, rotatedBuffer,
							targetWidth, targetHeight);
					this.bufferListener.onBuffer(rotatedBuffer, targetFormat);
				}
				else
					this.bufferListener.onBuffer(pixelBuffer, targetFormat);
			} else {
				// need to size and possibly mirror at the same time
				if (flipX)
					RotateEngine.scaleHFilpBBBuf(pixelBuffer, frameWidth,
							frameHeight, rotatedBuffer, targetWidth, targetHeight);
				else
					RotateEngine.scaleBBBuf(pixelBuffer, frameWidth, frameHeight,
							rotatedBuffer, targetWidth, targetHeight);
				this.bufferListener.onBuffer(rotatedBuffer, targetFormat);
			}
		} else {
			// rotate the full frame image and scale it at the same time
			if (surfaceWidth == targetHeight && surfaceHeight == targetWidth)
				RotateEngine.rotate270FlipRGBA(this.fullFrameBuffer,
						rotatedBuffer, targetHeight, targetWidth);
			else
				RotateEngine.ScaleRotate270FlipRGBA(this.fullFrameBuffer,
						surfaceWidth, surfaceHeight, rotatedBuffer,
						targetHeight, targetWidth);
			this.bufferListener.onBuffer(rotatedBuffer, 8209);
		}
	}


}
