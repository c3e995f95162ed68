/*
 * Animates falling snow over a camera or image frame and blends it in with a fragment shader
 * appended to the parent animation filter. The constructor picks one of two pipelines. The default
 * pipeline fills a per-flake parameter table and an index mask through EffectEngine and uploads
 * them, with the snow icon, as textures. The simpler pipeline paints every flake into an ARGB
 * bitmap mask on the CPU. Each pass of prepareAnim or prepareAnimNew replaces finished flakes and
 * advances the others. Preparation and the GL upload are paired through the mMaskLock and
 * mMaskReady flags, so a worker thread can build masks while runOnDraw callbacks upload them.
 */
package com.alletro.render.openglfilters;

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

import com.alletro.render.openglutils.OpenGlUtils;
import com.velraria.DeviceHelper;
import app.effect.CryptoUtils;
import com.evrilia.EffectItem;
import com.evrilia.EffectSpecialHelper;
import com.rensabex.EffectEngine;
import com.utils.BitmapHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import milero.activity.WSApplication;

public class SnowEffectFilter extends AnimationFilter
{    
    
    /**
     * Uniforms for the default pipeline: the snow icon, the per-pixel flake-index mask, the flake
     * parameter table and its row count.
     */
    public final String GLOBAL_FRAGMENT_SHADER = "uniform sampler2D inputImageTextureIcon;" +
                                                 "uniform sampler2D inputTextureMask;" +
                                                 "uniform sampler2D inputTextureAnims;" +
                                                 "uniform highp float sizeTotalAnim;";
        
    /**
     * For each pixel, each RGBA channel of the mask holds a flake row index (byte value), and the
     * loop stops at the first zero channel. Table row 0 supplies the frame size and bMirror. Row k
     * is sampled at y=(k+0.5)/sizeTotalAnim to hit texel centres. Column 0.25 holds the flake's
     * left-top and column 0.75 holds its size and alpha, each as hi*256+lo. The pixel's offset
     * inside the flake, divided by size, picks an icon texel, and white is mixed in by icon alpha
     * times flake alpha.
     */
    public final String ANIM_FRAGMENT_SHADER = "vec4 orgColor = gl_FragColor;" +
                                               "highp vec2 rectIconLT;" + 
                                               "highp vec2 pos;" + 
                                               "vec2 inPont = vec2(0.0, 0.0);" +
                                               "vec4 MaskColor = texture2D(inputTextureMask, textureCoordinate);" +
                                               "int bMirror;" +
                                               "vec3 snowRGB = vec3(1.0, 1.0, 1.0);" +
                                               "int i;" +
                                               "for(i=0; i<4; i++)" +
                                               "{" +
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
                                               "gl_FragColor = orgColor;";
    
    public final String GLOBAL_FRAGMENT_SHADER_NEW = "uniform sampler2D inputTextureMask;";
        
    /**
     * The mask bitmap already holds the drawn flakes, so the shader only mixes white by the mask
     * alpha and leaves pixels with zero red or zero alpha untouched.
     */
    public final String ANIM_FRAGMENT_SHADER_NEW = "vec4 orgColor = gl_FragColor;" +
                                                   "vec4 MaskColor = texture2D(inputTextureMask, textureCoordinate);" +
                                                   "if (0.0 == MaskColor.r || 0.0 == MaskColor.a)" +
                                                   "{" +
                                                   "    gl_FragColor = orgColor;" +
                                                   "    return;" +
                                                   "}" +
                                                   "orgColor.rgb = mix(orgColor.rgb, vec3(1.0, 1.0, 1.0), MaskColor.a);" +
                                                   "gl_FragColor = orgColor;";
        
    private int mGLUniformTextureIcon;
    private int mGLUniformTextureMask;
    /**
     * GL texture of the snow icon bitmap, uploaded lazily in onDrawArraysPre; -1 means none.
     */
    private int filterSourceTexture2 = -1;
    /**
     * Flake table: 2 RGBA texels per row, row 0 header plus one row per flake slot.
     */
    private ByteBuffer mBufAnimSnow;
    /**
     * Width*height RGBA index mask consumed by ANIM_FRAGMENT_SHADER.
     */
    private ByteBuffer mBufAnimRectMask;
    private int mGLTextureAnimArray = -1;
    /**
     * Mask texture used by both pipelines: the index mask or mBmpMask.
     */
    private int mGLTextureMask = -1;
    
    private int mGLUniformAnimArray;
    private int mGLUniformSizeTotalAnim;
    
    /**
     * Fixed pool of mAnimSize flake slots; a null or GONE slot is refilled with a new random flake
     * on the next preparation pass.
     */
    private Snow[] mArrayAnimSnow;
    
    private Bitmap mBmpMask;
    private Bitmap mBitmap = null;
    /**
     * Icon width, used as the side length in all flake size math.
     */
    private int mIconWidthHeight = 0;
    /**
     * Flake count; the table has mAnimSize+1 rows because row 0 is the header, so flake i is
     * written to row i+1.
     */
    private int mAnimSize = 100;
   
    /**
     * True on SDK 10 or lower and on the two listed devices; selects the bitmap-mask pipeline and
     * its shader strings.
     */
    private boolean mUseNewAnimScript = false;
    /**
     * mMaskLock marks that the mask data is being written or uploaded; mMaskReady marks that a
     * prepared mask waits for upload.
     */
    private boolean mMaskLock = false;
    private boolean mMaskReady = false;
    
    public SnowEffectFilter(int nGLProgId)
    {
        super(nGLProgId);
        mUseNewAnimScript = Build.VERSION.SDK_INT <= 10 || DeviceHelper.device_id == DeviceHelper.Device_Samsung_GT_I8262 
                            || DeviceHelper.device_id == DeviceHelper.Device_Samsung_GT_I8262D;
    }
    
    @Override
    public String GetFragmentGlobalPart()  {
        if (!mUseNewAnimScript) {
            return GLOBAL_FRAGMENT_SHADER;
        } else {
            return GLOBAL_FRAGMENT_SHADER_NEW;
        }
    }
    
    @Override
    public String GetFragmentMainPart() {
        if (!mUseNewAnimScript) {
            return ANIM_FRAGMENT_SHADER;
        } else {
            return ANIM_FRAGMENT_SHADER_NEW;
        }
    }
    
    @Override
    protected void onInit() {
        super.onInit();
        
        mGLUniformTextureMask = GLES20.glGetUniformLocation(getProgram(), "inputTextureMask");
        
        if (!mUseNewAnimScript) {
            mGLUniformTextureIcon = GLES20.glGetUniformLocation(getProgram(), "inputImageTextureIcon");
            mGLUniformAnimArray = GLES20.glGetUniformLocation(getProgram(), "inputTextureAnims");
            mGLUniformSizeTotalAnim = GLES20.glGetUniformLocation(getProgram(), "sizeTotalAnim");
            // Row count for the shader's texel-centre math: 101 with the default mAnimSize.
            setFloat(mGLUniformSizeTotalAnim, mAnimSize+1);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // GL textures are deleted only for handles that are not -1, and each is reset to -1 so
        // that a repeated destroy skips it.
        beforeDestroy();
        
        if (!mUseNewAnimScript) {
            if (-1 != filterSourceTexture2) {
                GLES20.glDeleteTextures(1, new int[] { filterSourceTexture2 }, 0);
                filterSourceTexture2 = -1;
            }
            if (-1 != mGLTextureAnimArray) {
                GLES20.glDeleteTextures(1, new int[] { mGLTextureAnimArray }, 0);
                mGLTextureAnimArray = -1;
            }
        }
        if (-1 != mGLTextureMask) {
            GLES20.glDeleteTextures(1, new int[] { mGLTextureMask }, 0);
            mGLTextureMask = -1;
        }
        
       releaseNonUIRelativeRC();  
    }

    @Override
    public void releaseNonUIRelativeRC() {
        // CPU-side buffers and bitmaps are freed only when the filter is not limited to releasing
        // UI-related resources.
        if (!mReleaseUIRelativeRCOnly)
        {
            beforeDestroy();
            
            if (mBitmap != null)
                mBitmap.recycle();
            mBitmap = null;
            
            if (mBufAnimSnow != null)
                ((Buffer) mBufAnimSnow).clear();
            mBufAnimSnow = null;
            
            if (mBufAnimRectMask != null)
                ((Buffer) mBufAnimRectMask).clear();
            mBufAnimRectMask = null;
            
            if (mBmpMask != null)
                mBmpMask.recycle();
            mBmpMask = null;
            super.releaseNonUIRelativeRC();
        }
    }
    
    /**
     * Called from every onDrawArraysPre. In snapshot mode the mask is rebuilt synchronously on
     * each draw. Otherwise a single worker thread is started, and the draw-side callback uploads
     * whatever mask it has finished.
     */
    protected void DoAsDraw() {
        if (mOnDestroy) return;
        
        if (mForSnapshot)
        {
            // The flag sequence matches the worker's, so the queued upload below sees a ready
            // mask.
            mMaskLock = true;
            if (!mUseNewAnimScript) {
                prepareAnim();
            } else {
                prepareAnimNew();
            }
            mMaskReady = true;
            mMaskLock = false;
        }
        else if (mThread == null)
        {
            // Both flags are cleared before the worker starts, so its first loop iteration begins
            // preparing at once.
            mMaskLock = false;
            mMaskReady = false;
            // Background worker that prepares the next mask whenever the previous one was consumed
            mThread = new Thread(new Runnable() {             
                @Override
                public void run() {
                    while (!mOnDestroy)
                    {
                        // Polls every 50 ms while a mask is being written, uploaded or still
                        // waiting, so at most one prepared mask is pending.
                        if (mMaskLock || mMaskReady) {
                            try
                            {
                                Thread.sleep(50);
                            }
                            catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        mMaskLock = true;
                        if (!mUseNewAnimScript) {
                            prepareAnim();
                        } else {
                            prepareAnimNew();
                        }
                        // Ready is set only after the buffers are fully written; the GL callback
                        // uploads only when ready and not locked.
                        mMaskReady = true;
                        mMaskLock = false;
                    }
                }
            });
            mThread.start();
        }
        
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Skips the upload when nothing new is prepared, or when the worker still holds
                // the lock.
                if (mMaskLock || !mMaskReady || mOnDestroy)
                    return;
                mMaskLock = true;
                if (!mUseNewAnimScript) {  
                    if (mBufAnimSnow == null || mBufAnimRectMask == null)
                        return;
                    
                    // Table texture is 2 texels wide and flake count + 1 rows tall, matching the
                    // layout of mBufAnimSnow.
                    mGLTextureAnimArray = OpenGlUtils.loadTexture(mBufAnimSnow, 2, mArrayAnimSnow.length+1, mGLTextureAnimArray, false);
                    // Upload happens only if the mask buffer matches the current frame, e.g.
                    // 640x480 needs 1,228,800 bytes, since mWidth and mHeight can change after the
                    // buffer was built.
                    if (mWidth*mHeight*4 == mBufAnimRectMask.capacity())
                        mGLTextureMask = OpenGlUtils.loadTexture(mBufAnimRectMask, mWidth, mHeight, mGLTextureMask, false);
                    else {
                        Log.e("SnowEffect", "prepareAnim size ERROR");
                    }
                } else {
                    if (mBmpMask == null)
                        return;
                    mGLTextureMask = OpenGlUtils.loadTexture(mBmpMask, mGLTextureMask, false);
                }
                // Clearing ready hands control back to the worker, which then builds the next
                // mask.
                mMaskReady = false;
                mMaskLock = false;
            }
        });
    }
    
    /**
     * Binds this filter's textures on the units after those used by super, in the order mask,
     * icon, flake table. Each sampler uniform gets the unit index, and the count of units used is
     * returned.
     */
    @Override
    public int onDrawArraysPre(boolean b2ndPass, int nTextureIndexAvailable) {
        DoAsDraw();
        
        int nTextureIndexUsed = super.onDrawArraysPre(b2ndPass, nTextureIndexAvailable);   
        if (-1 != mGLTextureMask) { 
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexUsed++);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLTextureMask );
            GLES20.glUniform1i(mGLUniformTextureMask, nTextureIndexUsed-1);
        }
        
        if (!mUseNewAnimScript) {
            // Icon texture is uploaded once, on the first draw after setAnimIconByEffectID has
            // loaded a live bitmap.
            if (filterSourceTexture2 == -1 && mBitmap != null && !mBitmap.isRecycled()) {
                filterSourceTexture2 = OpenGlUtils.loadTexture(mBitmap,filterSourceTexture2, false);         
            }
            if (-1 != filterSourceTexture2) { 
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexUsed++);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2 );
                GLES20.glUniform1i(mGLUniformTextureIcon, nTextureIndexUsed-1);
            }          
            if (-1 != mGLTextureAnimArray) { 
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexUsed++);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLTextureAnimArray );
                GLES20.glUniform1i(mGLUniformAnimArray, nTextureIndexUsed-1);
            }           
        }
        return nTextureIndexUsed;
    }
    
    /**
     * Unbinds the textures bound in onDrawArraysPre and steps the unit counter back once for each
     * non-(-1) handle before passing it to super.
     */
    @Override
    public int onDrawArraysPost(int nTextureIndexUsed)   {
        if (-1 != mGLTextureMask) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexUsed--);        
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        } 
        
        if (!mUseNewAnimScript) {
            if (-1 != filterSourceTexture2) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexUsed--);        
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            } 
            if (-1 != mGLTextureAnimArray) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexUsed--);        
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }
        return super.onDrawArraysPost(nTextureIndexUsed);
    }
  
    /**
     * Stores flip and frame size, then loads the icon named by the decorate item's lookup file.
     * The asset is decrypted through CryptoUtils and decoded as ARGB_8888. Exceptions are printed
     * and swallowed, leaving mIconWidthHeight at its last value.
     */
    public void setAnimIconByEffectID(boolean bFlipHorizontal, int nWidth, int nHeight, int nDecorateId) {
        try 
        {
            mFlipHorizontal = bFlipHorizontal;
            mWidth = nWidth;
            mHeight = nHeight;
                    
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            AssetManager am = WSApplication.getInstance().getAssets(); 
            EffectItem item = EffectSpecialHelper.getDecorateItem(nDecorateId);
            byte[] password = { 'p','l','a','c','e','h','o','l','d','e','r','_','k','e','y','!' };            
            InputStream fis_enc;       
            fis_enc = am.open(item.lookup_filename);
            byte[] buffer_enc = CryptoUtils.decryptStream(password, fis_enc);
            if (mBitmap != null)
                mBitmap.recycle();
            mBitmap = BitmapHelper.decodeByteArray(buffer_enc, opts);
            // Only the width is read; later size math treats the icon as this value on each side.
            mIconWidthHeight = mBitmap.getWidth();
        } 
        catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }  
    }
    
    /**
     * One flake: it moves linearly from start to end point, its size goes from start to end, and
     * it fades from alpha 1 to 0 over mTimeTotal ms, all driven by mCurRatio in 0..1.
     */
    class Snow
    {
        private float mTimeTotal;
        private long mTimeStart;
        /**
         * Progress fraction; it starts at 1/mTimeTotal, e.g. 0.00025 for 4000 ms, so a new flake
         * is drawn almost at its start state.
         */
        private float mCurRatio;
        private Point mPtStart;
        private Point mPtEnd;
        private float mSizeStart;
        private float mSizeEnd;
        public boolean GONE = false;
        public boolean mbMirrorH;
        /**
         * Sizes above are stored in pixels: the fractions passed in are multiplied by this icon
         * size, e.g. 0.2*64 gives 12.8.
         */
        int mPicWidthHeight;
        
        Snow(int timeTotal, int timeCur, Point ptStart, Point ptEnd, float fSizeStart, float fSizeEnd, int nPicWidthHeight)
        {
            mTimeTotal = timeTotal;
            // This constructor lets RandSnapshot use a start time of 0 and step with synthetic
            // times.
            mTimeStart = timeCur;
            mCurRatio = 1.0f / mTimeTotal;
            mPtStart = ptStart;
            mPtEnd = ptEnd;
            mSizeStart = fSizeStart*nPicWidthHeight;
            mSizeEnd = fSizeEnd*nPicWidthHeight;
            mPicWidthHeight = nPicWidthHeight;
            mbMirrorH = false;
        }
        
        Snow(int timeTotal, Point ptStart, Point ptEnd, float fSizeStart, float fSizeEnd, int nPicWidthHeight)
        {
            mTimeTotal = timeTotal;
            mTimeStart = System.currentTimeMillis();
            mCurRatio = 1.0f / mTimeTotal;
            mPtStart = ptStart;
            mPtEnd = ptEnd;
            mSizeStart = fSizeStart*nPicWidthHeight;
            mSizeEnd = fSizeEnd*nPicWidthHeight;
            mPicWidthHeight = nPicWidthHeight;
            mbMirrorH = false;
        }
        
        void Reset()
        {
            mCurRatio = 1.0f / mTimeTotal;
            mTimeStart = System.currentTimeMillis();
            GONE = false;
        }
        
        /**
         * Advances progress from the wall clock. A flake is first clamped to ratio 1 and drawn
         * fully faded; the next call marks it GONE and returns false, and only the pass after that
         * replaces it.
         */
        boolean StepNext()
        {
            boolean bReturn = true;
            if (mCurRatio >= 1)
            {
                GONE = true;
                bReturn = false;
            }
            else
            {
                // The long elapsed time divided by the float duration gives float division, e.g.
                // 1000 ms of 4000 gives 0.25.
                mCurRatio = (System.currentTimeMillis()-mTimeStart) / mTimeTotal;
                if (mCurRatio>1)
                    mCurRatio = 1.0f;
            }
            
            return bReturn;
        }
        
        /**
         * Same as StepNext() but with a caller-supplied time measured against mTimeStart.
         */
        boolean StepNext(long lCurTime)
        {
            boolean bReturn = true;
            if (mCurRatio >= 1)
            {
                GONE = true;
                bReturn = false;
            }
            else
            {
                mCurRatio = (lCurTime-mTimeStart) / mTimeTotal;
                if (mCurRatio>1)
                    mCurRatio = 1.0f;
            }
            
            return bReturn;
        }
        
        /**
         * Square box centred on the current point with half-size truncated. For example, size 22.4
         * becomes 22, half 11, so a flake at (100,50) spans 89..111 by 39..61.
         */
        int[] GetCurrentRect()
        {
            Point ptCur = GetCurrentPoint();
            int sizedWidthHeight = (int) GetCurrentSize();
            int[] ret = new int[4];
            ret[0] = ptCur.x - (sizedWidthHeight>>1);
            ret[1] = ptCur.y - (sizedWidthHeight>>1);
            ret[2] = ptCur.x + (sizedWidthHeight>>1);
            ret[3] = ptCur.y + (sizedWidthHeight>>1);
            return ret;
        }

        /**
         * Linear interpolation with truncation toward zero: start (0,0), end (200,100), ratio 0.25
         * gives (50,25).
         */
        private Point GetCurrentPoint() {
            return new Point((int) (mPtStart.x + (mPtEnd.x - mPtStart.x)*mCurRatio), (int)(mPtStart.y + (mPtEnd.y - mPtStart.y)*mCurRatio));
        }

        float GetCurrentSize()
        {
            return mSizeStart + (mSizeEnd - mSizeStart)*mCurRatio;
        }

        /**
         * Fades linearly; at ratio 0.25 alpha is 0.75, written to the table as 191 after *255
         * truncation.
         */
        float GetCurrentAlpha()
        {
            return 1.0f - mCurRatio;
        }

        void setPtStart(int x, int y)
        {
            mPtStart.x = x;
            mPtStart.y = y;
        }

        void setPtEnd(int x, int y)
        {
            mPtEnd.x = x;
            mPtEnd.y = y;
        }

        void scaleSizeStart(float scaleRatio)
        {
            mSizeStart *= scaleRatio;
        }

        void scaleSizeEnd(float scaleRatio)
        {
            mSizeEnd *= scaleRatio;
        }
    }
    
    /**
     * Fills the pool with deterministic timing instead of wall-clock time. Ten 1-second steps run,
     * so flakes created at t=1 s advance at 2..10 s, and flakes shorter than the elapsed time are
     * marked GONE and respawned on later steps.
     */
    public void RandSnapshot()
    {
        int iTime=1;
        if (mArrayAnimSnow==null)
            mArrayAnimSnow = new Snow[mAnimSize];

        for (; iTime<=10; iTime++)
        {
            for (int i=0; i<mArrayAnimSnow.length; ++i)
            {
                if (mArrayAnimSnow[i]!=null && mArrayAnimSnow[i].GONE)
                    mArrayAnimSnow[i] = null;

                if (mArrayAnimSnow[i]==null)
                {
                    Point ptStart, ptEnd;
                    float fSizeStart, fSizeEnd;

                    if (i%3 == 0)
                    {
                        ptStart = new Point(rnd(0, mWidth-1), rnd(0, mHeight-1));
                        fSizeStart = rndf(0,1);
                    }
                    else
                    {
                        fSizeStart = rndf(0,0.3f);

                        if (mFlipHorizontal)
                            ptStart = new Point(rnd(mWidth*2/3, mWidth-1), rnd(0, mHeight-1));
                        else
                            ptStart = new Point(rnd(0, mWidth/3), rnd(0, mHeight-1));

                    }

                    if (mFlipHorizontal)
                        ptEnd = new Point(rnd(0, ptStart.x), rnd(0,mHeight-1));
                    else
                        ptEnd = new Point(rnd(ptStart.x, mWidth-1), rnd(0,mHeight-1));

                    fSizeEnd = rndf(0,1);
                    mArrayAnimSnow[i] = new Snow(rnd(1000,8000), 0, ptStart, ptEnd,
                            fSizeStart, fSizeEnd, mIconWidthHeight);
                }
                else
                {
                    // Synthetic time iTime*1000 against start 0: a 4000 ms flake reaches ratio 0.5
                    // at iTime 2 and is clamped to 1 from iTime 4.
                    mArrayAnimSnow[i].StepNext(iTime*1000);
                }
            }
        }
    }
    
    /**
     * Builds both buffers for the default pipeline. The header row is written first, then each
     * flake is spawned or advanced and gets its mask entry and table row. The flake index is i+1
     * because row 0 holds the header.
     */
    private void prepareAnim()
    {
        if (mReleaseUIRelativeRCOnly)
            return;
        
        if (mArrayAnimSnow==null)
            mArrayAnimSnow = new Snow[mAnimSize];
        
        if (mBufAnimSnow != null)
            ((Buffer) mBufAnimSnow).clear();
        // 4 bytes * 2 columns * 101 rows = 808 bytes with the default pool size.
        mBufAnimSnow = ByteBuffer.allocateDirect(4*2*(mAnimSize+1)).order(ByteOrder.nativeOrder());
        ((Buffer) mBufAnimSnow).position( 0 );
        
        if (mBufAnimRectMask != null)
            ((Buffer) mBufAnimRectMask).clear();
        mBufAnimRectMask = ByteBuffer.allocateDirect(4*mWidth*mHeight).order(ByteOrder.nativeOrder());
        ((Buffer) mBufAnimRectMask).position( 0 );
        // Row 0 gets the frame size and a flag of 0 when flipped and 1 otherwise, which the shader
        // reads as bMirror to pick the icon orientation.
        if (mFlipHorizontal)
            EffectEngine.nativeSetAnimSnowTable( mBufAnimSnow, 0, mWidth, mHeight, 0, 0, 0 );
        else
            EffectEngine.nativeSetAnimSnowTable( mBufAnimSnow, 0, mWidth, mHeight, 1, 0, 0 );
        for (int i=0; i<mArrayAnimSnow.length; ++i)
        {
            if (mArrayAnimSnow[i]!=null && mArrayAnimSnow[i].GONE)
                mArrayAnimSnow[i] = null;
            
            if (mArrayAnimSnow[i]==null)
            {
                Point ptStart, ptEnd;
                float fSizeStart, fSizeEnd;
                
                // Every third slot may start anywhere at a size fraction up to 1. The other slots
                // start in the left third (the right third when flipped) at a size fraction up to
                // 0.3.
                if (i%3 == 0)
                {
                    ptStart = new Point(rnd(0, mWidth-1), rnd(0, mHeight-1));
                    fSizeStart = rndf(0,1);
                }
                else
                {
                    fSizeStart = rndf(0,0.3f);
                    
                    // On Device_Nexus6 the flipped layout is not used, so flakes there always
                    // start on the left and move right.
                    if (mFlipHorizontal && DeviceHelper.device_id != DeviceHelper.Device_Nexus6)
                        ptStart = new Point(rnd(mWidth*2/3, mWidth-1), rnd(0, mHeight-1));
                    else
                        ptStart = new Point(rnd(0, mWidth/3), rnd(0, mHeight-1));
                    
                }
                
                // End x lies on the far side of the start x, so flakes drift rightward, or
                // leftward when flipped; end y is anywhere in the frame.
                if (mFlipHorizontal && DeviceHelper.device_id != DeviceHelper.Device_Nexus6)
                    ptEnd = new Point(rnd(0, ptStart.x), rnd(0,mHeight-1));
                else
                    ptEnd = new Point(rnd(ptStart.x, mWidth-1), rnd(0,mHeight-1));
                
                fSizeEnd = rndf(0,1);
                // Duration is a random value from rnd(1000,8000) ms; timing uses the wall clock.
                mArrayAnimSnow[i] = new Snow(rnd(1000,8000), ptStart, ptEnd, 
                        fSizeStart, fSizeEnd, mIconWidthHeight);
            }
            else
            {
                mArrayAnimSnow[i].StepNext();
            }

            Snow curSnow = mArrayAnimSnow[i];
            int[] rect = curSnow.GetCurrentRect();
            // Marks the flake's rectangle in the index mask with value i+1, clipped against the
            // frame size passed in.
            EffectEngine.nativeSetMask( mBufAnimRectMask, i+1, rect[0], rect[1], rect[2], rect[3], mWidth, mHeight);
            // Flake row: left-top, pixel size, and alpha scaled to 0..255, which the shader
            // decodes as hi*256+lo and as a normalised byte.
            EffectEngine.nativeSetAnimSnowTable( mBufAnimSnow, i+1, rect[0], rect[1], (int)curSnow.GetCurrentSize(), (int)(curSnow.GetCurrentAlpha()*255), 255);
        }
    }
    
    /**
     * Draws the icon onto src through the matrix with the given paint alpha; alphas below 5 are
     * skipped, so nearly faded flakes cost no draw.
     */
    private void AlphaBlend(Bitmap src, Bitmap icon, int nAlpha, Matrix matrix) {
        if (nAlpha >= 5) {   
            Canvas c = new Canvas(src);
            Paint p = new Paint();
            p.setAlpha(nAlpha);
            c.drawBitmap( icon, matrix, p);
        }
    }
    
    /**
     * Bitmap pipeline: a fresh transparent ARGB mask of frame size is created on each pass, and
     * every live flake is painted into it. The shader then only blends white by the mask alpha.
     */
    private void prepareAnimNew()
    {
        if (mReleaseUIRelativeRCOnly)
            return;
        
        if (mBmpMask != null)
            mBmpMask.recycle();
        mBmpMask = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        if (mArrayAnimSnow==null)
            mArrayAnimSnow = new Snow[mAnimSize];

        for (int i=0; i<mArrayAnimSnow.length; ++i)
        {
            if (mArrayAnimSnow[i]!=null && mArrayAnimSnow[i].GONE)
                mArrayAnimSnow[i] = null;

            if (mArrayAnimSnow[i]==null)
            {
                Point ptStart, ptEnd;
                float fSizeStart, fSizeEnd;

                if (i%3 == 0)
                {
                    ptStart = new Point(rnd(0, mWidth-1), rnd(0, mHeight-1));
                    fSizeStart = rndf(0,1);
                }
                else
                {
                    fSizeStart = rndf(0,0.3f);

                    // Device_LG_p999 is excluded from the flipped layout here, as Device_Nexus6 is
                    // in prepareAnim.
                    if (mFlipHorizontal && DeviceHelper.device_id != DeviceHelper.Device_LG_p999)
                        ptStart = new Point(rnd(mWidth*2/3, mWidth-1), rnd(0, mHeight-1));
                    else
                        ptStart = new Point(rnd(0, mWidth/3), rnd(0, mHeight-1));

                }

                if (mFlipHorizontal && DeviceHelper.device_id != DeviceHelper.Device_LG_p999)
                    ptEnd = new Point(rnd(0, ptStart.x), rnd(0,mHeight-1));
                else
                    ptEnd = new Point(rnd(ptStart.x, mWidth-1), rnd(0,mHeight-1));

                fSizeEnd = rndf(0,1);
                mArrayAnimSnow[i] = new Snow(rnd(1000,8000), ptStart, ptEnd, 
                        fSizeStart, fSizeEnd, mIconWidthHeight);
            }
            else
            {
                mArrayAnimSnow[i].StepNext();
            }

            Snow curSnow = mArrayAnimSnow[i];
            int[] rect = curSnow.GetCurrentRect();

            if (mBitmap != null && !mBitmap.isRecycled()) {
                Matrix matrix = new Matrix();
                // Scale from icon pixels to flake size, e.g. 22.4/64 = 0.35, floored at 0.05 so
                // tiny flakes still draw.
                float sizeRatio = curSnow.GetCurrentSize()/mIconWidthHeight;
                if (mFlipHorizontal && DeviceHelper.device_id != DeviceHelper.Device_LG_p999)
                {
                    // A negative scale on both axes turns the icon 180 degrees about the origin
                    // before translation.
                    matrix.postScale(-1*java.lang.Math.max(sizeRatio, 0.05f), -1*java.lang.Math.max(sizeRatio, 0.05f));
                }
                else
                {
                    matrix.postScale(java.lang.Math.max(sizeRatio, 0.05f), java.lang.Math.max(sizeRatio, 0.05f));
                }  
                // Translation is applied after scaling, so the icon's origin lands on the flake
                // rectangle's left-top.
                matrix.postTranslate(rect[0], rect[1]);
                
                // Alpha falls from 255 to 0 as the flake ages; late-life flakes under 5 are
                // skipped by AlphaBlend.
                AlphaBlend(mBmpMask, mBitmap, (int)(curSnow.GetCurrentAlpha()*255), matrix);
            }
        }
    }
   
}
