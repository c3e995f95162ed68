/*
 * Draws animated snowflakes over the image: each flake moves on a straight line, changes size and
 * fades out, and the fragment shader mixes white into the pixels it covers. In normal mode, native
 * calls write the flakes into a small table of corners, sizes and alphas, plus a full-size mask
 * whose channel values the shader reads as table rows. In legacy mode, the flakes are painted with
 * Canvas into a mask bitmap instead. loadIcon must run first to set the frame size and the icon.
 * Frames are built inline or on a worker thread, and a runOnDraw task uploads them, with the
 * rendering and rendered flags passing each frame between the two.
 */
package com.alletro.effect;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import milero.activity.WSApplication;

public class SnowEffect extends AnimatedStickerFilter {
	
	/**
	 * The table has flakeCount + 1 rows of two RGBA texels: row 0 describes the frame and row i +
	 * 1 describes flake i.
	 */
	private ByteBuffer     snowTable;
	private ByteBuffer     maskBuffer;
	
	private Bitmap         maskBitmap;
	private int iconTextureLocation, maskTextureLocation, animsTextureLocation, sizeTotalLocation;
	private int iconTextureId = -1, animsTextureId = -1, maskTextureId = -1;
	private Bitmap         iconBitmap = null;
	
	private int   iconWidth = 0;
	
	private int   flakeCount = 100;
	private Snowflake[] flakes;
	
	/**
	 * Set in the constructor for SDK level 10 and below and for two device ids. It selects the
	 * Canvas-painted mask and the shorter shader, which uses a single mask texture.
	 */
	private boolean  legacyMode    = false;

	/**
	 * The builder runs only while both flags are false and sets rendered when it finishes. The
	 * upload task runs only when rendered is set and rendering is clear, and clears both flags
	 * afterwards.
	 */
	private boolean rendering = false;
	private boolean rendered = false;
	
	public SnowEffect(int programId) {
		super(programId);
		legacyMode = (Build.VERSION.SDK_INT <= 10) || (DeviceHelper.deviceId==0x02008262) || (DeviceHelper.deviceId==0x02008263);
	}

	private void buildAnimTable() {
		// Skip when already released.
		if (this.released)
			return;

		if (flakes == null)
			flakes = new Snowflake[flakeCount];

		if (snowTable != null)
			snowTable.clear();
		// Both buffers are reallocated on every build. With 100 flakes the table takes (100 + 1) *
		// 2 * 4 = 808 bytes, and a 640x480 frame needs a 1,228,800-byte mask.
		snowTable = ByteBuffer.allocateDirect((flakeCount + 1) * 2 * 4).order(ByteOrder.nativeOrder());
		snowTable.position(0);

		if (maskBuffer != null)
			maskBuffer.clear();
		maskBuffer = ByteBuffer.allocateDirect(width*height*4).order(ByteOrder.nativeOrder());
		maskBuffer.position(0);

		// Row 0 holds the frame size, which the shader uses to turn texture coordinates into
		// pixels; the value passed here differs for camera input.
		if (fromCamera)// From Camera
			EffectEngine.nativeSetAnimSnowTable(snowTable, 0, width, height, 0, 0, 0);
		else
			EffectEngine.nativeSetAnimSnowTable(snowTable, 0, width, height, 1, 0, 0);

		final float LEFT_LESS_PROBA = 0.3f;

		for (int i = 0; i < flakes.length; ++i) {

			// Move finished snowflakes away.
			if (flakes[i] != null && flakes[i].finished)
				flakes[i] = null;
			if (flakes[i] == null) {
				float startSize;
				Point startPoint, endPoint;
				// Every third slot (0, 3, 6, ...) spawns anywhere, with a size up to the full icon
				// width. The other slots stay below 0.3 of the icon width and start in the right
				// third for camera input (unless the device matches the listed id), otherwise in
				// the left third. For a 900-pixel width, the right third starts at x = 600.
				if (i % 3 == 0) {
					startPoint = new Point(
							randomInt(0, width - 1), randomInt(0, height - 1)
					);
					startSize = randomFloat(0f, 1f);
				} else {
					// Smaller ones.
					startSize = randomFloat(0f, LEFT_LESS_PROBA);
					if (fromCamera && DeviceHelper.deviceId != 0x0D000003) {
						// 仅用右侧随机 left~right
						startPoint = new Point(randomInt(width * 2 / 3, width - 1), randomInt(0, height - 1));
					}else{
						// 仅用左侧随机 [0, 1/3]
						startPoint = new Point(randomInt(0, width / 3), randomInt(0, height - 1));
					}
				}
				// The end point lies left of the start in the camera case and right of it
				// otherwise, so these flakes drift one way across the frame.
				if (fromCamera && DeviceHelper.deviceId != 0x0D000003) {
					endPoint   = new Point(randomInt(0, startPoint.x), randomInt(0, height - 1));
				}else{
					endPoint   = new Point(randomInt(startPoint.x, width - 1), randomInt(0, height - 1));
				}
				// The duration is 1000 to 8000 ms, and the end size factor is random, so a flake
				// may grow or shrink.
				flakes[i] = new Snowflake(randomInt(1000, 8000), startPoint, endPoint, startSize, randomFloat(0f, 1f), iconWidth);
			}else{
				// updatePosition
				flakes[i].updateFromClock();
			}
			// update user change mask table.
			Snowflake flake = flakes[i];
			int[] bounds = flake.getBounds();
			// Index i + 1 is used because row 0 of the table holds frame data and a zero mask
			// value means no flake. The shader samples row k at (k + 0.5) / sizeTotalAnim.
			EffectEngine.nativeSetMask(maskBuffer, i + 1, bounds[0], bounds[1], bounds[2], bounds[3], width, height);
			// The alpha is 1 - progress scaled to 0..255, so a flake fades as it nears its end
			// point.
			EffectEngine.nativeSetAnimSnowTable(snowTable, i+1, bounds[0], bounds[1], (int)flake.currentSize(), (int)(flake.getAlpha() * 255), 255);
		}
	}

	/**
	 * This is the legacy counterpart of buildAnimTable, with the same spawn rules, except that
	 * each flake is painted into the mask bitmap. Its camera check compares against the id
	 * 0x0D000001, where buildAnimTable uses 0x0D000003.
	 */
	private void renderBitmapFlakes() {
		// Skip when already released.
		if (this.released)
			return;

		if (maskBitmap != null) {
			maskBitmap.recycle();
		}
		// A fresh transparent bitmap on each call clears the previous frame's flakes; the old
		// bitmap is recycled first.
		maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		if (flakes == null)
			flakes = new Snowflake[flakeCount];

		final float LEFT_LESS_PROBA = 0.3f;

		for (int i = 0; i < flakes.length; ++i) {

			// Move finished snowflakes away.
			if (flakes[i] != null && flakes[i].finished)
				flakes[i] = null;
			if (flakes[i] == null) {
				float startSize;
				Point startPoint, endPoint;
				if (i % 3 == 0) {
					startPoint = new Point(
							randomInt(0, width - 1), randomInt(0, height - 1)
					);
					startSize = randomFloat(0f, 1f);
				} else {
					// Smaller ones.
					startSize = randomFloat(0f, LEFT_LESS_PROBA);
					if (fromCamera && DeviceHelper.deviceId != 0x0D000001) {
						// 仅用右侧随机 left~right
						startPoint = new Point(randomInt(width * 2 / 3, width - 1), randomInt(0, height - 1));
					}else{
						// 仅用左侧随机 [0, 1/3]
						startPoint = new Point(randomInt(0, width / 3), randomInt(0, height - 1));
					}
				}
				if (fromCamera && DeviceHelper.deviceId != 0x0D000001) {
					endPoint   = new Point(randomInt(0, startPoint.x), randomInt(0, height - 1));
				}else{
					endPoint   = new Point(randomInt(startPoint.x, width - 1), randomInt(0, height - 1));
				}
				flakes[i] = new Snowflake(randomInt(1000, 8000), startPoint, endPoint, startSize, randomFloat(0f, 1f), iconWidth);
			}else{
				// updatePosition
				flakes[i].updateFromClock();
			}
			Snowflake flake = flakes[i];
			int[] bounds = flake.getBounds();

			// 绘制 bitmap
			if (iconBitmap != null && !iconBitmap.isRecycled()) {
				Matrix mMatrix = new Matrix();
				// The scale is flake size over icon width, floored at 0.05; a 16-pixel flake on a
				// 64-pixel icon gives 0.25. Negating both axes turns the icon 180 degrees about
				// the translate point, so it then extends up and left from the bounds' corner.
				float scale = (flake.currentSize() / iconWidth);
				if (fromCamera && DeviceHelper.deviceId != 0x0D000001) {
					mMatrix.postScale(-1 * Math.max(scale, 0.05f), -1 * Math.max(scale, 0.05f));
				}else{
					mMatrix.postScale(Math.max(scale, 0.05f), Math.max(scale, 0.05f));
				}
				mMatrix.postTranslate(bounds[0], bounds[1]);
				drawIcon(maskBitmap, iconBitmap, (int)(flake.getAlpha() * 255), mMatrix);
			}
		}
	}

	/**
	 * Called on each draw from adjustTextureIndex. When looping, the next frame is built on the
	 * calling thread. Otherwise, a worker thread is started once; it polls every 50 ms and builds
	 * whenever the last result has been taken. In both cases a draw task is then queued to upload
	 * a finished frame.
	 */
	protected void updateFrame() {
		if (running)
			return;

		if (this.looping) {
			rendering = true;
			if (!legacyMode)
				buildAnimTable();
			else
				renderBitmapFlakes();
			rendered = true;
			rendering = false;
		}else{
			if (animThread == null) {
				rendering = false;
				rendered = false;
				animThread = new Thread(new Runnable() {
					@Override
					public void run() {
						while(!running){
							if (rendering || rendered) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}else{
								rendering = true;
								if (!legacyMode)
									buildAnimTable();
								else
									renderBitmapFlakes();
								rendered = true;
								rendering = false;
							}
						}
					}
				});
				animThread.start();
			}
		}

		runOnDraw(new Runnable() {
			@Override
			public void run() {
				// Prepare snow animation when required.
				if (!rendering && rendered && !running) {
					rendering = true;
					if (!legacyMode) {
						// The table is uploaded as a texture 2 texels wide and flakes.length + 1
						// rows high, which matches its layout.
						if (snowTable == null || maskBuffer == null) {
							return;
						}
						// snowTable --> animsTextureId
						animsTextureId = TextureLoader.uploadBuffer(snowTable, 2, flakes.length + 1, animsTextureId, false);
						// maskBuffer --> maskTextureId
						if ((width * height * 4) != maskBuffer.capacity()) {
							// Reached when the frame size changed after the mask was allocated;
							// the mask upload is skipped for that frame.
							Log.e("SnowEffect", "prepareAnim size ERROR");
						} else {
							maskTextureId = TextureLoader.uploadBuffer(maskBuffer, width, height, maskTextureId, false);
						}
					}else{
						if (maskBitmap == null) {
							return;
						}
						// maskBitmap --> maskTextureId
						maskTextureId = TextureLoader.uploadBitmap(maskBitmap, maskTextureId, false);
					}
					rendered = false;
					rendering = false;
				}
			}
		});
	}

	/**
	 * Simulates ten one-second steps from time 0, without using the wall clock. At step t, an
	 * existing flake's progress becomes t * 1000 / duration. A 4000 ms flake spawned at step 1
	 * therefore reaches 1 at step 4, is marked finished at step 5 and is replaced at step 6. The
	 * side choice here depends on fromCamera alone.
	 */
	public void advanceFlakes() {
		if (flakes == null)
			flakes = new Snowflake[flakeCount];

		final float LEFT_LESS_PROBA = 0.3f;
		for (int time = 1; time <= 10; time++) {
			for (int i = 0; i < flakes.length; ++i) {
				// Move finished snowflakes away.
				if (flakes[i] != null && flakes[i].finished)
					flakes[i] = null;
				if (flakes[i] == null) {
					float startSize;
					Point startPoint, endPoint;
					if (i % 3 == 0) {
						startPoint = new Point(
								randomInt(0, width - 1), randomInt(0, height - 1)
						);
						startSize = randomFloat(0f, 1f);
					} else {
						// Smaller ones.
						startSize = randomFloat(0f, LEFT_LESS_PROBA);
						if (fromCamera) {
							// 仅用右侧随机 left~right
							startPoint = new Point(randomInt(width * 2 / 3, width - 1), randomInt(0, height - 1));
						}else{
							// 仅用左侧随机 [0, 1/3]
							startPoint = new Point(randomInt(0, width / 3), randomInt(0, height - 1));
						}
					}
					if (fromCamera) {
						endPoint   = new Point(randomInt(0, startPoint.x), randomInt(0, height - 1));
					}else{
						endPoint   = new Point(randomInt(startPoint.x, width - 1), randomInt(0, height - 1));
					}
					// The flake starts at time 0, so a later updateFromClock on it measures from 0
					// and its progress clamps to 1.
					flakes[i] = new Snowflake(randomInt(1000, 8000), 0, startPoint, endPoint, startSize, randomFloat(0f, 1f), iconWidth);
				} else {
					// updatePosition
					flakes[i].advanceTo(time * 1000);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// The worker is stopped before any texture is deleted. The icon and table textures exist
		// only outside legacy mode, while the mask texture exists in both.
		stopThread();
		if (!legacyMode) {
			if (-1 != iconTextureId) {
				GLES20.glDeleteTextures(1, new int[]{iconTextureId}, 0);
				iconTextureId = -1;
			}
			if (-1 != animsTextureId) {
				GLES20.glDeleteTextures(1, new int[]{animsTextureId}, 0);
				animsTextureId = -1;
			}
		}
		if (-1 != maskTextureId) {
			GLES20.glDeleteTextures(1, new int[]{maskTextureId}, 0);
			maskTextureId = -1;
		}

		onReset();
	}
	
	@Override
	protected void onInit() {
		super.onInit();
		
		maskTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputTextureMask");
		if (!legacyMode) {
			iconTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTextureIcon");
			animsTextureLocation = GLES20.glGetUniformLocation(getProgram(), "inputTextureAnims");
			sizeTotalLocation = GLES20.glGetUniformLocation(getProgram(), "sizeTotalAnim");
			// Setting this to flakeCount + 1 (101 by default) makes (k + 0.5) / sizeTotalAnim land
			// on the centre of table row k.
			setFloatUniform(sizeTotalLocation, (float) (flakeCount + 1));
		}
	}
	
	@Override
	public void onReset() {

		if (released)
			return;

		// The worker is stopped before the icon and mask bitmaps are recycled and both buffers
		// dropped. GL textures are left for onDestroy to delete.
		stopThread();

		if (iconBitmap != null)
			iconBitmap.recycle();
		iconBitmap = null;

		if (snowTable != null)
			snowTable.clear();
		snowTable = null;

		if (maskBuffer != null)
			maskBuffer.clear();
		maskBuffer = null;

		if (maskBitmap != null)
			maskBitmap.recycle();
		maskBitmap = null;
		super.onReset();
	}
	
	@Override
	public String getUniformDecl() {
		// These names must match the lookups in onInit; legacy mode declares only the mask.
		if (!legacyMode) {
			return 
					// Icon texture
					"uniform sampler2D inputImageTextureIcon;" +
							// Mask texture
							"uniform sampler2D inputTextureMask;" +
							// Anims texture, used by shader to compute icon coordinates.
							"uniform sampler2D inputTextureAnims;" +
							"uniform highp float sizeTotalAnim;"
					;
		}else{
			return
					"uniform sampler2D inputTextureMask;";
		}
	}
	
	@Override
	public String getMainBody() {
		if (!legacyMode) {
			// For each nonzero mask channel, up to four, the shader reads row 0 once for the frame
			// size and a mirror flag. It then reads that flake's row: the corner and size are each
			// decoded from two channels, and the alpha comes from b. The pixel's offset from the
			// corner divided by the size gives icon coordinates; with a 40-pixel flake at left
			// 100, x = 110 maps to 0.25. The axes are swapped, and flipped by the mirror flag,
			// before the icon is sampled, and white is mixed in by icon alpha times flake alpha.
			return
					"vec4 orgColor = gl_FragColor;" +
							"highp vec2 rectIconLT;" +
							"highp vec2 pos;" +
							"vec2 inPont = vec2(0.0, 0.0);" +
							"vec4 MaskColor = texture2D(inputTextureMask, textureCoordinate);" +
							"int bMirror;" +
							"vec3 snowRGB = vec3(1.0, 1.0, 1.0);" +
							"int i;" +
							"for(i=0; i<4; i++){" +
							"    if (0.0 == MaskColor[i])" +
							"        break;" +
							"    if (0.0 == inPont.x){" +
							"        pos.x = 0.25;" +
							"        pos.y = 0.5/sizeTotalAnim;" +
							"        highp vec4 WidthHeight = texture2D(inputTextureAnims, pos);" +
							"        highp float ImageWidth = (WidthHeight.r*256.0+WidthHeight.g);" +
							"        highp float ImageHeight = (WidthHeight.b*256.0+WidthHeight.a);" +
							"        inPont.x = textureCoordinate.x * ImageWidth;" +
							"        inPont.y = textureCoordinate.y * ImageHeight;" +
							"        pos.x = 0.75;" +
							"        highp vec4 Mirror = texture2D(inputTextureAnims, pos);" +
							"        bMirror = int(Mirror.g*255.0);" +
							"    }" +
							"    pos.x = 0.25;" +
							"    pos.y = (MaskColor[i]*255.0+0.5)/sizeTotalAnim;" +
							"    highp vec4 rectLT = texture2D(inputTextureAnims, pos);" +
							"    rectIconLT.x = (rectLT.r*256.0+rectLT.g);" +
							"    rectIconLT.y = (rectLT.b*256.0+rectLT.a);" +
							"    pos.x = 0.75;" +
							"    highp vec4 size_alpha = texture2D(inputTextureAnims, pos);" +
							"    float size = size_alpha.r*256.0+size_alpha.g;" +
							"    float alpha = size_alpha.b;" +
							"    pos.x = (inPont.x-rectIconLT.x)/size;" +
							"    pos.y = (inPont.y-rectIconLT.y)/size;" +
							"    vec2 newPos;" +
							"    if (0 == bMirror)" +
							"        newPos = vec2(1.0-pos.y, 1.0-pos.x);" +
							"    else" +
							"        newPos = vec2(1.0-pos.y, pos.x);" +
							"    lowp vec4 newColor1 = texture2D(inputImageTextureIcon, newPos);" +
							"    orgColor.rgb = mix(orgColor.rgb, snowRGB, newColor1.a * alpha);" +
							"}" +
							"gl_FragColor = orgColor;"
					;
		}else{
			// Pixels whose mask red or alpha is zero keep their colour. Other pixels are mixed
			// toward white by the mask alpha painted in drawIcon.
			return
					// calc snow rect alpha
					"vec4 orgColor = gl_FragColor;" +
							"vec4 MaskColor = texture2D(inputTextureMask, textureCoordinate);" +
							"if (0.0 == MaskColor.r || 0.0 == MaskColor.a){" +
							"    gl_FragColor = orgColor;" +
							"    return;" +
							"}" +
							"orgColor.rgb = mix(orgColor.rgb, vec3(1.0, 1.0, 1.0), MaskColor.a);" +
							"gl_FragColor = orgColor;"
					;
		}
	}
	
	/**
	 * Binds the mask, then in normal mode the icon and the table, each on the next unit, and
	 * returns the first unit left free. Each texture is skipped while its id is -1.
	 */
	@Override
	public int adjustTextureIndex(boolean secondPass, int textureIndex) {
		updateFrame();

		super.adjustTextureIndex(secondPass, textureIndex);

		if (-1 != maskTextureId) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureIndex);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);
			
			GLES20.glUniform1i(maskTextureLocation, textureIndex);
			textureIndex++;
		}

		if (!legacyMode) {
			
			// The icon is uploaded only once, so a new icon from loadIcon is not sent while the id
			// is set.
			if (iconTextureId == -1 && iconBitmap != null && !iconBitmap.isRecycled()) {
				iconTextureId = TextureLoader.uploadBitmap(iconBitmap, iconTextureId, false);
			}
		
			if (-1 != iconTextureId) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureIndex);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconTextureId);
				
				GLES20.glUniform1i(iconTextureLocation, textureIndex);
				textureIndex++;
			}

			if (-1 != animsTextureId) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureIndex);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, animsTextureId);
				GLES20.glUniform1i(animsTextureLocation, textureIndex);
				textureIndex++;
			}
		}

		return textureIndex;
	}
	
	/**
	 * Undoes the bindings by binding texture 0 on one unit per bound texture, counting down from
	 * textureIndex.
	 */
	@Override
	public int adjustTexture(int textureIndex) {

		if (-1 != maskTextureId) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureIndex);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			textureIndex--;
		}

		if (!legacyMode) {
			if (-1 != iconTextureId) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureIndex);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				textureIndex--;
			}

			if (-1 != animsTextureId) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureIndex);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				textureIndex--;
			}
		}

		super.adjustTexture(textureIndex);

		return textureIndex;
	}
	
	/**
	 * Sets the frame size and camera flag that every spawn rule and buffer size uses, then
	 * decrypts the effect's asset and decodes it at full size as ARGB_8888. Any failure is printed
	 * and swallowed. iconBitmap may then be left null or recycled, and the draw paths skip it in
	 * either case.
	 */
	public void loadIcon(boolean fromCamera, int preview_width, int preview_height, int effectId) {
		try {
			this.fromCamera = fromCamera;

			this.width = preview_width;
			this.height = preview_height;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			AssetManager am = WSApplication.getInstance().getAssets();
			EffectInfo einfo = EffectPresets.findEffectById(effectId);
			
			InputStream is = am.open(einfo.filePath);
			
			String KEY = "YOUR_16_BYTE_KEY";
			byte[] KEY_VALUE = KEY.getBytes();
			
			byte[] bitmapBuffer = CryptoUtils.decryptStream(KEY_VALUE, is);
			
			if (iconBitmap != null)
				iconBitmap.recycle();
			iconBitmap = BitmapHelper.decodeBytes(bitmapBuffer, options);
			iconWidth = iconBitmap.getWidth();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Flakes with alpha below 5 of 255 are not painted. The others are drawn with the paint's
	 * alpha, so the mask alpha carries the fade.
	 */
	private void drawIcon(Bitmap maskBitmap, Bitmap iconBitmap, int alpha, Matrix matrix) {
		if (alpha < 5)
			return;

		Canvas canvas = new Canvas(maskBitmap);
		Paint pt = new Paint();
		pt.setAlpha(alpha);
		canvas.drawBitmap(iconBitmap, matrix, pt);

	}

	/**
	 * A flake's progress is elapsed time over duration, clamped to 1, and its position, size and
	 * alpha all interpolate from it. When progress reaches 1, the next update only sets finished,
	 * and the owner replaces the flake on its following pass. Until then the flake stays in place
	 * at alpha 0.
	 */
	class Snowflake {
		private float durationMs;
		private long startTime;
		private float startSize, endSize;
		private float progress;
		private Point startPoint, endPoint;
		public boolean finished = false;

		/**
		 * @param durationMs Flake movements time.
		 * @param startPoint start point
		 * @param endPoint end point
		 * @param startSize start size, [0,1]
		 * @param endSize end size, [0,1]
		 * @param icon_size 图片宽度值 / 高度
		 */
		Snowflake(int durationMs, Point startPoint, Point endPoint, float startSize, float endSize, int icon_size) {
			this.durationMs = durationMs;
			this.startTime = System.currentTimeMillis();
			// Progress starts at 1 / duration rather than 0, for example 0.00025 for 4000 ms, and
			// keeps that value until the first update.
			this.progress = 1f / this.durationMs;
			this.startPoint = startPoint;
			this.endPoint = endPoint;
			// Sizes are fractions of the icon width converted to pixels: 0.5 of a 64-pixel icon is
			// 32.
			this.startSize = startSize * icon_size;
			this.endSize = endSize * icon_size;
		}

		Snowflake(int durationMs, int startMs, Point startPoint, Point endPoint, float startSize, float endSize, int icon_size) {
			this.durationMs = durationMs;
			// The start time is a given offset rather than the wall clock, for use with advanceTo.
			this.startTime = startMs;
			this.progress = 1f / this.durationMs;
			this.startPoint = startPoint;
			this.endPoint = endPoint;
			this.startSize = startSize * icon_size;
			this.endSize = endSize * icon_size;
		}

		private Point currentPosition() {
			// A start of (100, 50), an end of (300, 250) and progress 0.25 give (150, 100); the
			// casts truncate.
			return new Point((int)(startPoint.x + (endPoint.x - startPoint.x) * progress),
					(int)(startPoint.y + (endPoint.y - startPoint.y) * progress));
		}

		boolean advanceTo(long timeMs) {
			if (progress >= 1f) {
				finished = true;
				return false;
			}
			progress = (timeMs - startTime) / durationMs;
			if (progress > 1f)
				progress = 1f;
			return true;
		}

		int[] getBounds() {
			Point ptCur = currentPosition();
			int csize = (int)currentSize();
			// The result is a square of half-side csize >> 1 around the current position, as left,
			// top, right, bottom. A size of 31 gives a half-side of 15, so odd sizes lose one
			// pixel.
			return new int[] {
					ptCur.x - (csize >> 1), ptCur.y - (csize >> 1),
					ptCur.x + (csize >> 1), ptCur.y + (csize >> 1)
			};
		}
		
		float currentSize() {
			return startSize + (endSize - startSize) * progress;
		}

		boolean updateFromClock() {
			if (progress >= 1f) {
				finished = true;
				return false;
			}
			progress = (System.currentTimeMillis() - startTime) / durationMs;
			if (progress > 1f)
				progress = 1f;
			return true;
		}

		float getAlpha() {
			return 1 - progress;
		}
	}
}
