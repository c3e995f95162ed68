/*
 * Draws drifting icon particles over an image through a GL fragment shader, using one of two paths
 * chosen in the constructor. By default, updateAnimTable fills a per-particle table and a
 * per-pixel mask of particle indices through native calls, and a queued draw task uploads both as
 * textures that the shader reads together with two icon textures. In legacy mode,
 * renderBitmapParticles instead paints the scaled icons into an ARGB bitmap, which becomes the
 * mask texture and is blended directly. updateFrame runs from adjustTextureIndex and builds frames
 * either inline or on a background thread, handing each finished frame to the draw task through
 * the rendering and frameReady flags. loadIcons must run first, since particle sizes are fractions
 * of iconSize, which stays 0 until then.
 */
package com.alletro.effect;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import camera.device.DeviceHelper;
import app.effect.CryptoUtils;
import app.effect.EffectInfo;
import app.effect.EffectPresets;
import app.util.BitmapHelper;

import com.alletro.gl.util.TextureLoader;
import com.rensabex.EffectEngine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import milero.activity.WSApplication;

public class IconParticleFilter extends AnimatedStickerFilter {
	/**
	 * Shader uniform locations looked up in onInit; apart from locMask, they are used only when
	 * legacyMode is off.
	 */
	private int locAnims, locIcon1, locIcon2, locSizeTotalAnim;

	/**
	 * GL texture handles, where -1 means not created; onDestroy deletes each one and sets it back
	 * to -1.
	 */
	private int texAnims = -1, texIcon1 = -1, texIcon2 = -1;

	/**
	 * Table of (maxParticles + 1) rows of two 4-byte texels: row 0 holds the frame data the shader
	 * reads first, and row j + 1 holds particle j.
	 */
	private ByteBuffer animTable;

	private Bitmap icon1Bitmap = null, icon2Bitmap = null;

	/**
	 * Width in pixels of the first icon, set by loadIcons; particle sizes are fractions of it.
	 */
	private int iconSize = 0;

	/**
	 * Number of slots currently animated, starting at 10 and growing by one per interval of more
	 * than 2000 ms up to the array length; 0 in lastGrowTime restarts that interval on the next
	 * update.
	 */
	private int activeCount = 10;
	private long lastGrowTime = 0;

	/**
	 * Becomes 30 outside legacy mode; it fixes the particle array length, the table height and
	 * sizeTotalAnim.
	 */
	private int maxParticles = 20;
	private boolean legacyMode = false;
	/**
	 * Shared by the frame producer and the draw task: rendering marks work in progress, frameReady
	 * marks a frame waiting for upload, and frameLock makes the check-and-claim atomic.
	 */
	private volatile boolean rendering = false;
	private volatile boolean frameReady = false;
	private final Object frameLock = new Object();

	public IconParticleFilter(int programId) {
		super(programId);
		// Legacy mode is chosen for API level 10 or lower, or for either of two
		// DeviceHelper.deviceId values.
		if (Build.VERSION.SDK_INT <= 10 || DeviceHelper.deviceId == 33587810 || DeviceHelper.deviceId == 33587811)
			legacyMode = true;
		else
			legacyMode = false;

		if (!legacyMode) {
			maxParticles = 30;
		}
	}

	private Particle[] particles;
	private int locMask;
	private int texMask = -1;
	/**
	 * RGBA bytes per pixel; each channel may hold a particle row index, with 0 meaning no
	 * particle, which is why indices are written as j + 1.
	 */
	private ByteBuffer maskBuffer;
	private Bitmap maskBitmap;

	/**
	 * Builds one frame for the shader path by advancing or replacing each active particle, then
	 * writing its square into the mask and its row into the table.
	 */
	private void updateAnimTable() {
		if (fromCamera)
			return;
		if (null != animTable)
			animTable.clear();
		// Example: maxParticles 30 gives 31 rows × 2 texels × 4 bytes = 248 bytes.
		animTable = ByteBuffer.allocateDirect((maxParticles + 1) * 2 * 4).order(ByteOrder.nativeOrder());
		animTable.position(0);

		// create mask
		if (null != maskBuffer)
			maskBuffer.clear();
		// A new direct buffer starts zeroed, so no indices from the previous frame remain.
		maskBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		maskBuffer.position(0);

		if (null == particles)
			particles = new Particle[maxParticles];

		if (textureValid) {
			// Row 0 is written with a flag that follows textureValid, the same condition that,
			// together with the device id, sets the travel direction below.
			EffectEngine.nativeSetAnimSnowTable(animTable, 0, this.width, this.height, 0, 0, 0);
		} else {
			EffectEngine.nativeSetAnimSnowTable(animTable, 0, this.width, this.height, 1, 0, 0);
		}

		// A finished particle is dropped and replaced in the same pass, so every active slot has a
		// particle when it is written out.
		for (int j = 0; j < Math.min(activeCount, particles.length); ++j) {
			if (null != particles[j] && particles[j].finished)
				particles[j] = null;

			if (null == particles[j]) {
				float speed = randomFloat(0.05f, 0.4f);
				Point startPoint, endPoint;
				// Particles travel right to left when textureValid is set and the device id
				// differs from the listed one, and left to right otherwise; start and end heights
				// are drawn independently.
				if (textureValid && DeviceHelper.deviceId != 218103811)
					startPoint = new Point(width - 1, randomInt(0, height -1));
				else
					startPoint = new Point(0, randomInt(0, height -1));
				
				if (textureValid && DeviceHelper.deviceId != 218103811)
					endPoint = new Point(0, randomInt(0, height -1));
				else
					endPoint = new Point(width - 1, randomInt(0, height -1));

				// Lifetime is 8000–10000 ms; start and end size fractions are 0.05–0.4. Example:
				// iconSize 64 with fractions 0.2 and 0.4 grows from 12.8 to 25.6 px.
				particles[j] = new Particle(randomInt(8000, 10000), startPoint, endPoint, speed, randomFloat(0.05f, 0.4f), iconSize, randomInt(0, 255));
			} else {
				// finished is set only on the call after progress reaches 1, so a particle keeps
				// its end state for one extra frame.
				particles[j].advance();
			}

			Particle p = particles[j];

			int[] rect = p.getBounds();
			EffectEngine.nativeSetMask(maskBuffer, j+1, rect[0], rect[1], rect[2], rect[3], width, height);
			EffectEngine.nativeSetAnimSnowTable(animTable, j + 1, rect[0], rect[1], (int) p.currentSize(), 1, p.getAlpha());
		}

		// The first call stamps the time. Once more than 2000 ms have passed, one slot is added
		// and the stamp is cleared, so 10 slots reach 30 after 20 intervals of just over 2 s each,
		// roughly 40 s or more.
		if (0 == lastGrowTime) {
			lastGrowTime = System.currentTimeMillis();
		}

		if (activeCount < particles.length) {
			long curTime = System.currentTimeMillis();
			if ((curTime - lastGrowTime) > 2000) {
				++activeCount;
				lastGrowTime = 0;
			}
		}
	}
	
	/**
	 * Legacy path: paints each active particle's icon into a fresh transparent bitmap, which the
	 * shader uses as the mask and blend color.
	 */
	private void renderBitmapParticles() {
		if (fromCamera)
			return;

		if (null != maskBitmap)
			maskBitmap.recycle();
		maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		if (null == particles)
			particles = new Particle[maxParticles];

		for (int j = 0; j < Math.min(activeCount, particles.length); ++j) {
			if (null != particles[j] && particles[j].finished)
				particles[j] = null;

			if (null == particles[j]) {
				float speed = randomFloat(0.05f, 0.4f);
				Point startPoint, endPoint;
				if (textureValid && DeviceHelper.deviceId != 218103809)
					startPoint = new Point(width - 1, randomInt(0, height - 1));
				else
					startPoint = new Point(0, randomInt(0, height - 1));

				if (textureValid && DeviceHelper.deviceId != 218103809)
					endPoint = new Point(0, randomInt(0, height - 1));
				else
					endPoint = new Point(width - 1, randomInt(0, height - 1));

				particles[j] = new Particle(randomInt(8000, 10000), startPoint, endPoint, speed, randomFloat(0.05f, 0.4f), iconSize, randomInt(0, 255));
			} else {
				particles[j].advance();
			}

			Particle p = particles[j];

			int[] rect = p.getBounds();
			// Alpha below 128 picks the first icon, otherwise the second.
			Bitmap bmp = p.getAlpha() < 128 ? icon1Bitmap : icon2Bitmap;

			// With no usable icon, nothing is drawn, but the particle has still advanced.
			if (null == bmp  ||  bmp.isRecycled())
				continue;

			Matrix m = new Matrix();
			// Scale is currentSize / iconSize, clamped to at least 0.05. For right-to-left travel
			// it is negated on both axes, turning the icon 180° about the translate point at the
			// square's left/top.
			float scaleVal = p.currentSize() / (float)iconSize;
			if (textureValid && DeviceHelper.deviceId != 218103809) {
				m.postScale((float)-1 * Math.max(scaleVal, 0.05f), (float)-1 * Math.max(scaleVal, 0.05f));
			}
			else
				m.postScale( Math.max(scaleVal, 0.05f),  Math.max(scaleVal, 0.05f));
			m.postTranslate(rect[0], rect[1]);
			drawIcon(maskBitmap, bmp, m);
		}

		if (0 == lastGrowTime) {
			lastGrowTime = System.currentTimeMillis();
		}

		if (activeCount < particles.length) {
			long curTime = System.currentTimeMillis();
			if ((curTime - lastGrowTime) > 2000) {
				++activeCount;
				lastGrowTime = 0;
			}
		}
	}

	/**
	 * No frame work is done while running is set, and the background thread also exits on it.
	 */
	protected void updateFrame() {
		if (super.running)
			return;

		// When looping, the frame is built synchronously on the calling thread.
		if (super.looping) {
			rendering = true;
			if (!legacyMode)
				updateAnimTable();
			else
				renderBitmapParticles();
			frameReady = true;
			rendering = false;
		} else if (null == super.animThread) {
			rendering = false;
			frameReady = false;
			super.animThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						if (running)
							break;
						boolean busy;
						// Claiming rendering under the lock keeps the draw task from uploading a
						// half-built frame.
						synchronized (frameLock) {
							busy = rendering || frameReady;
							if (!busy)
								rendering = true;
						}
						if (busy) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						if (!legacyMode)
							updateAnimTable();
						else
							renderBitmapParticles();
						frameReady = true;
						rendering = false;
					}
				}
			});
			super.animThread.start();
		}

		// The draw task is queued on every call but uploads only a finished frame; clearing
		// frameReady afterwards lets the producer build the next one.
		runOnDraw(new Runnable() {

			@Override
			public void run() {

				synchronized (frameLock) {
					if (rendering || !frameReady)
						return;
					if (running)
						return;
					rendering = true;
				}
				if (!legacyMode) {
					if (null == maskBuffer)
						return;
					// The table becomes a texture 2 texels wide and particles.length + 1 rows
					// tall.
					texAnims = TextureLoader.loadTexture(animTable, 2, particles.length + 1, texAnims, false);
					// The upload is skipped if the buffer no longer matches the current width and
					// height.
					if (width * height * 4 == maskBuffer.capacity()) {
						texMask = TextureLoader.loadTexture(maskBuffer, width, height, texMask, false);
					} else
						Log.e("SakuraEffect", "prepareAnim size ERROR");
				} else {
					if (null == maskBitmap)
						return;
					texMask = TextureLoader.loadTexture(maskBitmap, texMask, false);
				}

				frameReady = false;
				rendering = false;
			}

		});
	}

	/**
	 * Fills every slot with a particle of lifeMs 1 and startTime 0, so its first advance clamps
	 * progress to 1 and the next marks it finished and replaced.
	 */
	public void resetParticles() {
		if (null == particles)
			particles = new Particle[maxParticles];

		for (int j = 0; j < particles.length; ++j) {
			float speed = randomFloat(0.05f, 0.4f);
			Point startPoint = new Point(randomInt(0, width - 1), randomInt(0, height - 1));
			Point endPoint = new Point(randomInt(0, width - 1), randomInt(0, height - 1));

			particles[j] = new Particle(1, 0, startPoint, endPoint, speed, randomFloat(0.05f, 0.4f), iconSize, randomInt(0, 255));
		}
	}
	
	/**
	 * Icon and table textures exist only outside legacy mode; the mask texture exists in both
	 * modes, and onReset then frees the bitmaps and buffers.
	 */
	@Override
	protected void onDestroy() {
		stopThread();
		if (!legacyMode) {
			if (-1 != texIcon1) {
				int[] iTex2D = new int[1];
				iTex2D[0] = texIcon1;
				GLES20.glDeleteTextures(1, iTex2D, 0);
				texIcon1 = -1;
			}
			if (-1 != texIcon2) {
				int[] iTex2D = new int[1];
				iTex2D[0] = texIcon2;
				GLES20.glDeleteTextures(1, iTex2D, 0);
				texIcon2 = -1;
			}
			if (-1 != texAnims) {
				int[] iTex2D = new int[1];
				iTex2D[0] = texAnims;
				GLES20.glDeleteTextures(1, iTex2D, 0);
				texAnims = -1;
			}
		}
		
		if (-1 != texMask) {
			int[] iTex2D = new int[1];
			iTex2D[0] = texMask;
			GLES20.glDeleteTextures(1, iTex2D, 0);
			texMask = -1;
		}
		onReset();
	}

	@Override
	protected void onInit() {
		super.onInit();
		locMask = GLES20.glGetUniformLocation(getTextureId(), "inputTextureMask");
		if (!legacyMode) {
			locIcon1 = GLES20.glGetUniformLocation(getTextureId(), "inputImageTextureIcon1");
			locIcon2 = GLES20.glGetUniformLocation(getTextureId(), "inputImageTextureIcon2");
			locAnims = GLES20.glGetUniformLocation(getTextureId(), "inputTextureAnims");
			locSizeTotalAnim = GLES20.glGetUniformLocation(getTextureId(), "sizeTotalAnim");
			// sizeTotalAnim is the table's row count; the shader samples row r at (r + 0.5) /
			// sizeTotalAnim.
			setFloatUniform(locSizeTotalAnim, maxParticles + 1);
		}
	}

	@Override
	public void onReset() {
		// In camera mode, nothing is stopped or released here.
		if (fromCamera)
			return;
		stopThread();
		
		if (null != icon1Bitmap)
			icon1Bitmap.recycle();
		icon1Bitmap = null;
		
		if (null != icon2Bitmap)
			icon2Bitmap.recycle();
		icon2Bitmap = null;
		
		if (null != animTable)
			animTable.clear();
		animTable = null;
		
		if (null != maskBuffer)
			maskBuffer.clear();
		maskBuffer = null;
		
		if (null != maskBitmap)
			maskBitmap.recycle();
		maskBitmap = null;
		
		super.onReset();
	}

	/**
	 * GetIconColor swaps the axes of the particle-local coordinate and flips them, flipping x as
	 * well when bMirror is 0; an iconIndex below 0.5 selects the first icon.
	 */
	@Override
	public String getUniformDecl() {
		String uniform;
		if (!legacyMode) {
			uniform = "uniform sampler2D inputImageTextureIcon1;" 
					  + "uniform sampler2D inputImageTextureIcon2;"
					  + "uniform sampler2D inputTextureMask;"
					  + "uniform sampler2D inputTextureAnims;" 
					  + "uniform highp float sizeTotalAnim;" 
					  + "lowp vec4 GetIconColor(highp vec2 pos, float iconIndex, int bMirror){"
					  + "    highp vec2 newPos;" 
					  + "    if (0 == bMirror)"
					  + "        newPos = vec2(1.0-pos.y, 1.0-pos.x);"  
					  + "    else"
					  + "        newPos = vec2(1.0-pos.y, pos.x);"  
					  + "    if (iconIndex<0.5)"
					  + "        return texture2D(inputImageTextureIcon1, newPos);"
					  + "    return texture2D(inputImageTextureIcon2, newPos);" 
					  + "}";
		} else
			uniform = "uniform sampler2D inputTextureMask;";
		
		return uniform;
	}

	/**
	 * For each of the up to four mask channels holding a row index, the shader reads that
	 * particle's left/top, size and icon index, maps the pixel to icon coordinates and mixes the
	 * icon over the image by icon alpha. Example: in a 640-wide frame, texture x 0.15625 gives
	 * pixel 100; with left 90 and size 20, the local x is 0.5. Icons are brightened by a sixth of
	 * the underlying RGB sum. The legacy body keeps the image where mask red or alpha is 0.
	 */
	@Override
	public String getMainBody() {
		String mainBody;
		if (!legacyMode) {
			mainBody = "vec4 orgColor = gl_FragColor;" 
					 + "highp vec2 rectIconLT;" 
					 + "highp vec2 pos;" 
					 + "vec2 inPont = vec2(0.0, 0.0);" 
					 + "vec4 MaskColor = texture2D(inputTextureMask, textureCoordinate);" 
					 + "int bMirror;" 
					 + "int i;" 
					 + "for(i=0; i<4; i++){" 
					 + "    if (0.0 == MaskColor[i])" 
					 + "        break;" 
					 + "    if (0.0 == inPont.x){" 
					 + "        pos.x = 0.25;" 
					 + "        pos.y = 0.5/sizeTotalAnim;" 
					 + "        highp vec4 WidthHeight = texture2D(inputTextureAnims, pos);"
					 + "        highp float ImageWidth = (WidthHeight.r*256.0+WidthHeight.g);" 
					 + "        highp float ImageHeight = (WidthHeight.b*256.0+WidthHeight.a);" 
					 + "        inPont.x = textureCoordinate.x * ImageWidth;" 
					 + "        inPont.y = textureCoordinate.y * ImageHeight;" 
					 + "        pos.x = 0.75;" 
					 + "        vec4 Mirror = texture2D(inputTextureAnims, pos);" 
					 + "        bMirror = int(Mirror.g*255.0);"
					 + "    }" 
					 + "    pos.x = 0.25;" 
					 + "    pos.y = (MaskColor[i]*255.0+0.5)/sizeTotalAnim;" 
					 + "    highp vec4 rectLT = texture2D(inputTextureAnims, pos);"
					 + "    rectIconLT.x = (rectLT.r*256.0+rectLT.g);" 
					 + "    rectIconLT.y = (rectLT.b*256.0+rectLT.a);" 
					 + "    pos.x = 0.75;"
					 + "    highp vec4 size_alpha = texture2D(inputTextureAnims, pos);" 
					 + "    float size = size_alpha.r*256.0+size_alpha.g;" 
					 + "    float alpha = size_alpha.b;" 
					 + "    float iconIndex = size_alpha.a;" 
					 + "    pos.x = (inPont.x-rectIconLT.x)/size;"
					 + "    pos.y = (inPont.y-rectIconLT.y)/size;" 
					 + "    lowp vec4 newColor1 = GetIconColor(pos, iconIndex, bMirror);" 
					 + "    float colorAvg = (orgColor.r+orgColor.g+orgColor.b)/(6.0);" 
					 + "    newColor1.r = newColor1.r+colorAvg;" 
					 + "    newColor1.g = newColor1.g+colorAvg;" 
					 + "    newColor1.b = newColor1.b+colorAvg;" 
					 + "    orgColor.rgb = mix(orgColor.rgb, newColor1.rgb, newColor1.a);"
					 + "}" 
					 + "gl_FragColor = orgColor;";
		} else {
			mainBody = "vec4 orgColor = gl_FragColor;" 
					 + "vec4 MaskColor = texture2D(inputTextureMask, textureCoordinate);" 
					 + "if (0.0 == MaskColor.r || 0.0 == MaskColor.a){"
					 + "    gl_FragColor = orgColor;" 
					 + "    return;" 
					 + "}"
					 + "orgColor.rgb = mix(orgColor.rgb, MaskColor.rgb, MaskColor.a);"
					 + "gl_FragColor = orgColor;";
		}
		return mainBody;
	}

	@Override
	public int adjustTextureIndex(boolean secondPass, int index) {
		// Advancing the animation here ties frame updates to drawing.
		updateFrame();
		
		// Units are assigned consecutively from index in the order mask, icon1, icon2, table, and
		// the next free unit is returned.
		super.adjustTextureIndex(secondPass, index);
		if (-1 != texMask) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texMask);
			GLES20.glUniform1i(locMask, index++);			
		}
		
		if (!legacyMode) {
			// Icon textures are uploaded once, on the first draw after their bitmaps exist.
			if (texIcon1 == -1) {
				if (null != icon1Bitmap && !icon1Bitmap.isRecycled()) {
					texIcon1 = TextureLoader.loadTexture(icon1Bitmap, texIcon1, false);
				}
			}
			if (texIcon2 == -1) {
				if (null != icon2Bitmap && !icon2Bitmap.isRecycled()) {
					texIcon2 = TextureLoader.loadTexture(icon2Bitmap, texIcon2, false);
				}
			}
			if (-1 != texIcon1) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texIcon1);
				GLES20.glUniform1i(locIcon1, index++);
			}
			if (-1 != texIcon2) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texIcon2);
				GLES20.glUniform1i(locIcon2, index++);
			}
			if (-1 != texAnims) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texAnims);
				GLES20.glUniform1i(locAnims, index++);
			}
		}
		return index;
	}

	@Override
	public int adjustTexture(int index) {				
		// Each texture that exists gets one unit unbound, counting down from index; the remaining
		// index is passed to the superclass.
		if (-1 != texMask) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index--);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
		
		if (!legacyMode) {
			if (-1 != texIcon1) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index--);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			}
			if (-1 != texIcon2) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index--);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			}
			if (-1 != texAnims) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index--);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			}
		}
		
		super.adjustTexture(index);
		return index;
	}
	
	/**
	 * Interpolates position and size linearly from start to end by progress, which runs from 0 to
	 * 1.
	 */
	class Particle {
		public boolean finished = false;
		private float lifeMs;
		private long startTime;
		private float progress;
		private Point fromPoint;
		private Point toPoint;
		private float startSize;
		private float endSize;
		int alpha;

		Particle(int lifeMs, Point fromPoint, Point toPoint, float startPct, float endPct, int iconSize, int alpha) {
			this.lifeMs = lifeMs;

			startTime = System.currentTimeMillis();
			// Progress starts at 1 / lifeMs, e.g. about 0.00011 for 9000 ms.
			progress = 1 / this.lifeMs;
			this.fromPoint = fromPoint;
			this.toPoint = toPoint;
			startSize = startPct * (float) iconSize;
			endSize = endPct * (float) iconSize;
			this.alpha = alpha;
		}

		Particle(int lifeMs, int startProgress, Point fromPoint, Point toPoint, float startPct, float endPct, int iconSize, int alpha) {
			this.lifeMs = lifeMs;

			// The start is a raw millisecond value; 0 makes the first advance see the full epoch
			// time as elapsed.
			this.startTime = startProgress;

			progress = 1 / this.lifeMs;
			this.fromPoint = fromPoint;
			this.toPoint = toPoint;
			startSize = startPct * (float) iconSize;
			endSize = endPct * (float) iconSize;
			this.alpha = alpha;
		}

		private Point currentPosition() {
			Point newPosition = new Point(0, 0);
			newPosition.x = (int) (fromPoint.x + progress * (toPoint.x - fromPoint.x));
			newPosition.y = (int) (fromPoint.y + progress * (toPoint.y - fromPoint.y));
			return newPosition;
		}

		int[] getBounds() {
			Point center = currentPosition();
			int sz = (int) currentSize();
			// The half-size is truncated: size 25.6 becomes 25, half 12, so the square spans 24
			// px.
			int half = sz >> 1;
			int[] rect = new int[4];
			 //left, top
			rect[0] = center.x - half;
			rect[1] = center.y - half;
			 //right, bottom
			rect[2] = center.x + half;
			rect[3] = center.y + half;
			return rect;
		}

		float currentSize() {
			return startSize + (endSize - startSize) * progress;
		}

		int getAlpha() {
			return alpha;
		}

		boolean advance() {
			if (progress >= 1) {
				finished = true;
				return false;
			} else {
				// Example: 4500 ms elapsed of a 9000 ms life gives 0.5; values past 1 are clamped.
				progress = (float) (System.currentTimeMillis() - startTime) / lifeMs;
				if (progress > 1) {
					progress = 1;
				}
				return true;
			}
		}
	}

	/**
	 * Records GL support and frame size, then decodes the first two comma-separated asset names in
	 * the effect's filePath into the two icons. Any failure is printed and swallowed, leaving
	 * later icons null.
	 */
	public void loadIcons(boolean isSupportNPOT, int width, int height, int id) {
		try {
			textureValid = isSupportNPOT;
			this.width = width;
			this.height = height;
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

			AssetManager am = WSApplication.getInstance().getAssets();
			EffectInfo effect = EffectPresets.findEffectById(id);
			
			// This key decrypts both asset streams.
			final byte[] pswd = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '0' };
			String[] nameList = effect.filePath.split(",");
			String fName = nameList[0];
			if (null != icon1Bitmap)
				icon1Bitmap.recycle();
			byte[] buffer = CryptoUtils.decryptStream(pswd, am.open(fName));
			icon1Bitmap = BitmapHelper.decodeBytes(buffer, opts);
			// Only the first icon's width sets iconSize.
			iconSize = icon1Bitmap.getWidth();
			
			fName = nameList[1];
			if (null != icon2Bitmap)
				icon2Bitmap.recycle();
			buffer = CryptoUtils.decryptStream(pswd, am.open(fName));
			icon2Bitmap = BitmapHelper.decodeBytes(buffer, opts);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws the icon onto bmp through the given matrix with a new Canvas each call.
	 */
	private void drawIcon(Bitmap bmp, Bitmap icon, Matrix m) {
	    Canvas canvas = new Canvas(bmp);
	    canvas.drawBitmap(icon, m, null);
	}
}
