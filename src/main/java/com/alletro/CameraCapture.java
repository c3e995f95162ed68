/*
 * Runs an Android camera session: it opens a front or back camera through CameraManager, feeds its
 * preview into a reused callback buffer, keeps an NV21 copy of the latest frame in previewBuffer
 * and pushes raw frames to an optional GL preview surface drawn by a CameraRenderer. Capture takes
 * three routes: a hardware still picture (takePicture), a read-back of the rendered GL frame
 * (captureFrame, captureRegion), or processing of the last raw preview frame (captureWithEffect).
 * Each route builds a CaptureInfo through buildCaptureResult, and ImageManager worker results come
 * back through onResult. Focus callbacks and timeouts are posted to one Handler as message codes
 * 65536 to 65543, and handleMessage turns them into pooled PendingEvent records for a single
 * EventCallback. Panorama and face detection are self-rescheduling handler loops that feed
 * previewBuffer to native engines. The save*Crop family rewrites an image file in place through
 * EditEngine.
 */
package com.alletro;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.BitmapHelper;
import com.utils.GlobolConfiguration.CaptureModel;
import app.util.FileUtils;
import app.util.Logger;
import app.util.MediaStorage;
import app.util.PrefsUtil;
import app.effect.EffectManager;

import app.handler.ActivityHandler;

import camera.device.DeviceHelper;
import camera.device.DeviceStrategy;

import com.talmetec.AnalyticsUtil;
import com.camera.Area;
import com.camera.Camera;
import com.camera.CameraException;
import com.camera.CameraFacingInfo;
import com.camera.CameraManager;
import com.camera.MotionSensor;
import com.camera.Size;
import com.camera.params.CameraSettings;
import com.alletro.effect.IconParticleFilter;
import com.alletro.effect.ImageFilter;
import com.alletro.effect.JpgOverlayFilter;
import com.alletro.effect.SnowEffect;
import com.alletro.gl.CameraRenderer;
import com.alletro.gl.FrameObserver;
import com.alletro.gl.FrameRenderer;
import com.alletro.gl.FrameSink;
import com.rensabex.CSConvEngine;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;
import com.rensabex.FaceEngine;
import com.rensabex.PanoramaEngine;
import com.cydalin.recorder.RecordConfig;
import com.cydalin.recorder.RecordPresets;
import com.cydalin.recorder.RecordingWatcher;
import com.cydalin.recorder.StorageWatcher;
import milero.activity.capture.EffectCaptureLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance is the listener for preview frames, camera errors, focus, zoom and motion updates,
 * ImageManager results and render notifications. The constructor registers it with ImageManager
 * and MotionSensor, and startCamera registers it with the camera. Because of this, release and
 * resetState must run before the instance is dropped, or those sources keep calling it.
 */
public class CameraCapture implements CameraManager.PreviewListener, CameraManager.ErrorListener, CameraManager.AutoFocusListener, CameraManager.ZoomListener, Handler.Callback, ImageManager.ResultListener, CameraManager.AutoFocusMoveListener, MotionSensor.Listener, FrameObserver
{
    private static final String TAG = "CameraCapture";

    /**
     * Mutable record handed to the EventCallback. dispatchEvent takes it from eventPool and puts
     * it back after the callback returns, clearing eventPayload first. A callback therefore must
     * copy what it needs and not keep the record or its payload.
     */
    public static class PendingEvent
    {
        /**
         * Kinds dispatched here: -1 camera error, 1 ImageManager result, 2 panorama step, 3 focus
         * outcome, 4 face count. Message 65536 forwards its own arg1 as the kind, which is 0 or 1
         * at every sender in this class. Message 65539 forwards 0.
         */
        public int eventType;
        public int eventArg1;
        public int eventArg2;
        /**
         * Copied from the value last given to setEffectLevel at the moment of dispatch, not at the
         * moment the message was posted.
         */
        public int eventExtra;
        /**
         * The face result buffer for kind 4 and the CaptureInfo for kind 1; null for the other
         * kinds sent from here.
         */
        public Object eventPayload;
    }

    /**
     * Base request read by buildCaptureResult. captureType names the capture model in the
     * analytics event, and for a plain request effectParam becomes the capture's effect type.
     */
    public static class CaptureRequest
    {
        /**
         * For the subclasses it works as a switch: 5 activates the FilterCaptureRequest fields and
         * 2 activates the RegionCaptureRequest fields. With any other value a subclass keeps the
         * effect type taken from effectIndex.
         */
        public int captureType;
        /**
         * captureWithEffect may overwrite it with 0 on the caller's object when
         * EffectEngine.needsJavaPath reports the effect.
         */
        public int effectParam;
    }

    /**
     * Read only when captureType is 5. buildCaptureResult maps the fields across by position, not
     * by name: regionHeight becomes warmth, regionWidth becomes saturation, regionX and regionY
     * become focusX and focusY, and regionFlags becomes level.
     */
    public static class FilterCaptureRequest extends CaptureRequest
    {
        public int regionX;
        public int regionY;
        public int regionWidth;
        public int regionHeight;
        public int regionFlags;
        public float regionScale;
    };

    /**
     * Read only when captureType is 2. cropMode 1 copies the four crop edges into
     * CaptureInfo.points; any other cropMode passes focusX and focusY instead.
     */
    public static class RegionCaptureRequest extends CaptureRequest
    {
        public float focusX;
        public float focusY;
        /**
         * 1 selects the crop rectangle; any other value selects the focus point.
         */
        public int cropMode;
        public int cropLeft;
        public int cropTop;
        public int cropRight;
        public int cropBottom;
    };

    /**
     * Set through setEventListener. dispatchEvent calls it synchronously on whatever thread raised
     * the event and ignores the boolean it returns.
     */
    public interface EventCallback
    {
        boolean onEvent(PendingEvent event,CameraCapture capture);
    }

    /**
     * Starts the ImageManager worker and the motion sensor at construction, before any camera is
     * open. release is the counterpart that stops both. The camera itself is not touched here; the
     * first startCamera opens it.
     */
    public CameraCapture(Context context)
    {
        this.context=context;
        handler=new ActivityHandler(this);
        effectProcessor=new EffectProcessor();
        // ImageManager is a shared instance, so registering here replaces any earlier listener;
        // release resets the listener to null.
        ImageManager.getInstance().setListener(this);
        ImageManager.getInstance().startWorker();
        // Motion updates reach onMotion from this point. They only start autofocus after message
        // 65540 has set focusEnabled.
        motionSensor= new MotionSensor(context);
        motionSensor.setListener(this);
        motionSensor.start();
        // The renderer holds the frame sink. stopPreview and release clear queued frames through
        // both before the camera or renderer goes away.
        renderer = new CameraRenderer();
        frameSink= new FrameSink(2);
        renderer.setFrameSink(frameSink);
    }
    /**
     * Opens a camera only while none is held, so a facing change through setFrontCamera needs
     * closeDevice or resetState first. Returns true whenever a camera is held, including one
     * opened earlier. A CameraException from CameraManager propagates to startCamera's caller.
     */
    private synchronized boolean openCamera() throws CameraException
    {
        Logger.verbose(TAG,"openCamera");
        if(camera==null)
        {
            if(frontCamera)
            {
                camera=CameraManager.openFrontCamera();
            }
            else
            {
                camera=CameraManager.openBackCamera();
            }
            // frontCamera is overwritten with the facing that CameraManager reports as opened.
            // Everything after this, including cameraFacing and the capture analytics, follows the
            // camera that really opened rather than the request.
            this.frontCamera= CameraManager.isFrontCameraOpened();
            if(frontCamera)
            {
                Logger.verbose(TAG,"Use Front Camera");
            }
            else
            {
                Logger.verbose(TAG,"Use Back Camera");
            }
            // 1 for front and 0 for back. It is used as the mirror flag for the GL preview, the
            // face and panorama engines and CaptureInfo.mode.
            cameraFacing=frontCamera ? 1 : 0;
            if(camera!=null)
            {
                setupCameraParameters();
            }

        }
        return camera != null;
    }

    // Swaps paired effects when the preview is rotated by 90 or 270 degrees
    private void adjustEffectForOrientation() {
        // effectId starts equal to effectIndex and changes only for the four paired indexes at 90
        // or 270 degrees. Example: effectIndex 22 with previewOrientation 270 gives effectId 23;
        // at 0 or 180 degrees it stays 22.
        this.effectId = this.effectIndex;
        if (this.previewOrientation == 90 || this.previewOrientation == 270) {
            switch (this.effectIndex) {
                case 19:
                    this.effectId = 20;
                    return;
                case 20:
                    this.effectId = 19;
                    return;
                case 22:
                    this.effectId = 23;
                    return;
                case 23:
                    this.effectId = 22;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Releases the camera and its settings object but does not stop the preview. resetState calls
     * stopPreview first, while cameraParams is still set, because setPreviewCallback reads the
     * format and size from it.
     */
    private synchronized void closeDevice()
    {
        Logger.verbose(TAG,"closeDevice");
        if(camera!=null)
        {
            camera.release();
            camera=null;
        }
        if(cameraParams!=null)
        {
            cameraParams.release();
            cameraParams=null;
        }
        // Cleared even when no camera was held, so the next startCamera never returns early
        // because of a stale flag.
        previewRunning = false;

    }

    /**
     * Restarts the preview after a capture or a capture timeout. For one device id the whole state
     * is reset first, so the camera is reopened from scratch. For that id and one other, the
     * stored CameraFlash preference is applied again after the restart. A CameraException is
     * printed and swallowed, which leaves the preview stopped.
     */
    private void restoreFlashMode()
    {
        try
        {
            if(DeviceHelper.deviceId==33592581)
            {
                resetState();
            }
            startCamera();
            if(DeviceHelper.deviceId==33592581||DeviceHelper.deviceId==83886160)
            {
                String flashMode = PrefsUtil.getString("CameraFlash", "off");
                setFlashMode(flashMode);
            }

        }
        catch (CameraException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the PanoramaFinishTask thread after finishPanorama has set state 2. It stitches into
     * a new JPEG in the original-media directory, passing 100 to wholeProcess, then releases the
     * engine. Result 0 queues a CaptureInfo for the ImageManager worker. Any other result posts
     * 65536 with arg1 1, which reaches the listener as kind 1 with no capture. The working image
     * directory is deleted in both cases, and panoramaState returns to 0 so isPanoramaActive turns
     * false.
     */
    private void savePanoramaResult()
    {
        if(panoramaEngine==null)
        {
            return;
        }
        String imagePath=MediaStorage.buildMediaName(MediaStorage.getOriginalDir(),MediaStorage.jpgType);
        // The engine is released right after stitching regardless of the result, so a failed
        // stitch cannot be retried with the same frames.
        int result=panoramaEngine.wholeProcess(imagePath,100);
        panoramaEngine.release2();
        panoramaEngine=null;
        if(0==result)
        {
            boolean showthumbnail = PrefsUtil.getBoolean("preview", true);
            boolean saveOriginalPhoto = PrefsUtil.getBoolean("save_original_photo", false);
            boolean withTimestamp = PrefsUtil.getBoolean("time_stamp", false);
            CaptureInfo capture= CaptureInfo.create();
            // Uses effectId, the orientation-paired effect fixed when the panorama started, rather
            // than the current effectIndex.
            capture.effectType=effectId;
            capture.mode=0;
            capture.rotation=0;
            capture.copyDone=true;
            capture.rotationDegrees=rotationDegrees;
            // A thumbnail is produced only when the preview preference is on and
            // setForceNoPreview(true) has not been called.
            capture.processed= !forceNoPreview &&showthumbnail;
            capture.applyOverlay=withTimestamp;
            capture.setActive(saveOriginalPhoto);
            capture.processFile(imagePath);
            ImageManager.getInstance().enqueue(capture);
        }
        else
        {
            sendMessage(65536, 1, 0, null);
        }
        // The engine was initialised with this same directory in startPanorama, so its working
        // files are removed here whatever the stitch result.
        FileUtils.deleteAsync(MediaStorage.getImageDir());
        panoramaState=0;
    }

    /**
     * Called once per camera open. Asks for NV21, then reads back the format the device actually
     * reports, so previewFormat can be something else and onPreviewFrame converts it. Auto focus,
     * flash off and average metering are the starting settings. DeviceStrategy then runs even when
     * getSettings returned null, receiving this instance for picture-size selection.
     */
    private void setupCameraParameters() {
        cameraParams= camera.getSettings();
        if (cameraParams != null) {
            cameraParams.setPreviewFormat(ImageFormat.NV21);
            this.autoFocusSupported = cameraParams.isFocusModeSupported("auto");
            this.previewFormat = cameraParams.getPreviewFormat();
            // Some devices report a different preview format: DEVICE_ID_KTOUCH_T580, and device
            // 16777225 below SDK 9, are treated as format 18. cameraFormatCode is derived from the
            // fixed value.
            previewFormat=fixPreviewFormat(previewFormat);
            cameraFormatCode = toCameraFormat(previewFormat);
            // A newly opened camera has no focus running, so the in-progress flag and any focus
            // timeout left from an earlier camera are dropped. Otherwise a stale 65542 would
            // report a focus result for the new camera.
            this.captureInProgress = false;
            if (handler!=null&&handler.hasMessages(65542)) {
                handler.removeMessages(65542);
            }
            cameraParams.setFocusMode("auto");
            cameraParams.setFlashMode("off");
            cameraParams.setMeterMode("meter-average");
        }
        // configurePictureSize gets this instance, so it can call public methods such as
        // setPictureSize before the preview starts.
        DeviceStrategy strategy=new DeviceStrategy(2);
        strategy.configure(context, camera);
        strategy.configurePictureSize(this);
    }

    /**
     * True only when the multi_grid_model preference is "1:1" and the given area is not square.
     * Example: a 720x1280 render area under 1:1 gives true, so captureFrame reads back only its
     * centred square.
     */
    private boolean isGridRatioMismatch(int displayW,int displayH)
    {
        String ratio = PrefsUtil.getString("multi_grid_model", "4:3");
        return "1:1".equals(ratio)==true&&displayW!=displayH;
    }

    public void releaseRecorder()
    {
        if(this.storageWatcher!=null)
        {
            this.storageWatcher.release();
            this.storageWatcher=null;
        }
    }
    /**
     * Always returns true. Clearing captureMode and removing 65543 ends the face polling loop. A
     * tick already being handled also stops, because case 65543 checks for mode 7 and a live
     * engine before rescheduling. faceBuffer is dropped, so a listener still holding the last
     * payload array keeps its own copy.
     */
    public boolean stopFaceDetection()
    {
        captureMode=-1;
        handler.removeMessages(65543);
        if(faceEngine!=null)
        {
            faceEngine.release();
            faceEngine=null;
        }
        faceBuffer=null;
        return true;
    }
    /**
     * Returns true in every branch and acts only while panorama mode is on and frames are being
     * collected (state 1). State 2 keeps isPanoramaActive true until savePanoramaResult sets it
     * back to 0. The listener is told first, through 65536 with arg2 1 (kind 0, eventArg1 1),
     * before the stitching thread starts.
     */
    public boolean finishPanorama()
    {
        if(captureMode!=1)
        {
            return true;
        }

        if(panoramaState!=1)
        {
            return true;
        }
        // Set before captureMode changes, so a second call finds captureMode -1 and returns
        // without starting another stitch.
        panoramaState=2;
        captureMode=-1;
        handler.removeMessages(65537);
        sendMessage(65536, 0, 1, null);
        // Stitching runs off the handler thread because wholeProcess writes a full JPEG. The task
        // holds only a weak reference, so it saves nothing if the instance has already been
        // collected.
        new Thread(new PanoramaFinishTask(this)).start();
        return true;
    }
    /**
     * Synchronized with startCamera and resetState. Resetting frameCount makes every capture
     * method and startPanorama/startFaceDetection refuse until a new frame arrives. The pending
     * 65539 recovery restart is removed here, so a takePicture timeout cannot restart a preview
     * that was stopped on purpose. The camera is touched only while the preview is running;
     * anything it throws is logged and swallowed.
     */
    public synchronized void stopPreview()
    {
        Logger.verbose(TAG,"stopPreview");
        // The CPU effect processor is released even when no camera is held.
        effectProcessor.release();
        handler.removeMessages(65539);
        frameCount=0;
        if(renderer!=null)
        {
            renderer.resetFrames();
            if(frameSink!=null)
            {
                frameSink.clear();
            }
        }
        if(camera!=null&&previewRunning)
        {
            try
            {
                // Callbacks are detached before stopping, so no further frame is delivered into
                // previewBuffer or the GL surface. setPreviewCallback still recomputes and
                // registers the callback buffer with the null listener.
                setPreviewCallback((CameraManager.PreviewListener) null);
                camera.setErrorCallback((CameraManager.ErrorListener) null);
                if(previewRunning)
                {
                    // Sleeps 100 ms on the calling thread, usually the UI thread, between
                    // detaching callbacks and stopping the camera.
                    Thread.sleep(100);
                    camera.stopPreview();
                    previewRunning=false;
                }
            }
            catch (Throwable t)
            {
                Logger.error(TAG,"stopPreview failed");
            }
        }
    }

    /**
     * The motion sensor is stopped or started on every call, even when the flag does not change.
     * Only a real change sets needsRefocus, so the first frame after resuming schedules autofocus
     * 2000 ms later through 65540. setPreviewPausedFlag changes only the flag.
     */
    public void setPreviewPaused(boolean paused)
    {
        if(motionSensor!=null)
        {
            if(paused)
                motionSensor.stop();
            else
                motionSensor.start();
        }
        // Pausing does not stop the camera. onPreviewFrame keeps counting frames and returning the
        // buffer but skips the copy and the GL push, and startCamera returns false while the flag
        // is set.
        if(previewPaused!=paused)
        {
            this.previewPaused=paused;
            needsRefocus=true;
        }
    }

    /**
     * For one device id a level of 0 or less is raised to 1, so setZoom(0) sends 1 there. Nothing
     * happens without camera settings.
     */
    public void setZoom(int level)
    {
        if(DeviceHelper.deviceId==83886144&&level<=0)
        {
            level=1;
        }
        if(this.cameraParams!=null)
        {
            this.cameraParams.setZoom(level);
        }
    }
    public boolean isPaused()
    {
        return this.previewPaused;
    }
    /**
     * Runs on the handler's thread and returns true for every code, including unknown ones. The
     * focus, panorama and face cases also read fields written by camera callbacks and the worker
     * thread, so their order of updates matters.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch(msg.what)
        {
            // Generic relay. arg1 becomes the event kind and arg2 becomes eventArg1; for example
            // sendMessage(65536, 0, 1, null) reaches the listener as kind 0 with eventArg1 1.
            case 65536:
            {
                dispatchEvent(msg.arg1, msg.arg2, 0, msg.obj);
                break;
            }
            // Panorama tick, first posted by startPanorama 500 ms after a successful init. It
            // stops on its own once captureMode leaves 1 or the engine is gone, which
            // finishPanorama and savePanoramaResult bring about.
            case 65537:
            {
                if(captureMode!=1||panoramaEngine==null)
                {
                    break;
                }
                // Rescheduled before the work, so a slow preProcessFrame shifts the next tick
                // rather than stopping the loop.
                handler.sendEmptyMessageDelayed(65537, 50);
                int frameIndex=panoramaFrameIndex;
                // A positive panoramaFrameIndex makes the engine skip that many frames less one,
                // then the count restarts at 0.
                if(frameIndex>0)
                {
                    panoramaEngine.skipFrames(frameIndex-1);
                    panoramaFrameIndex=0;
                }

                // The engine reads the NV21 copy of the latest preview frame, which onPreviewFrame
                // overwrites on the camera callback thread.
                int ret=panoramaEngine.preProcessFrame(previewBuffer);
                int dir=panoramaEngine.currentDirection();

                // Reported as kind 2. eventArg1 is the direction code from toPanoramaDirection
                // (240 to 244) and eventArg2 is the engine's return value from preProcessFrame.
                this.dispatchEvent(2, toPanoramaDirection(dir),ret, null);

                break;
            }
            // Recovery restart posted by takePicture with a 5000 ms delay. The picture callback
            // and stopPreview remove it, so it fires only when no picture arrived in that time.
            // The listener gets kind 0 (the arg1 that was sent), and the preview is then reopened
            // through restoreFlashMode.
            case 65539:
            {
                previewRunning=false;
                needsRefocus=true;
                dispatchEvent(msg.arg1, 0, 0, null);
                restoreFlashMode();
                break;
            }
            // Posted 2000 ms after the first frame that follows a camera start, pause change or
            // facing change. It starts autofocus and, from then on, allows onMotion to trigger
            // focusing.
            case 65540:
            {
                requestFocus(true);
                focusEnabled=true;
            }
            break;
            // Focus timeout posted by requestFocus 2000 ms ahead. Clearing captureInProgress lets
            // takePicture and requestFocus proceed even if the camera never answered. The timeout
            // is then reported like a focus result.
            case 65542:
            {
                captureInProgress=false;
            }
            // falls through
            case 65541:
            {
                // Kind 3: eventArg1 and eventArg2 are the message's arg1 and arg2. For a 65542
                // timeout these are 0 and the start flag that requestFocus recorded. For 65541
                // they are the focus flag and whether focusRequested was set when the camera
                // called back.
                dispatchEvent(3, msg.arg1,msg.arg2, null);
                break;
            }

            // Face tick, first posted 10 ms after startFaceDetection succeeds. Each tick
            // reschedules itself 50 ms ahead and stops once captureMode leaves 7 or the engine is
            // released.
            case 65543:
            {
                if(captureMode!=7||faceEngine==null)
                {
                    break;
                }
                handler.sendEmptyMessageDelayed(65543, 50);
                Size ps=previewSize;
                int width=ps.width;
                int height=ps.height;
                // Reads the latest NV21 copy at the cached preview size. The engine writes its
                // results into the shared 640-int faceBuffer and returns the face count.
                int count=faceEngine.detect(this.previewBuffer,width,height, cameraFacing,previewOrientation,faceBuffer);
                dispatchEvent(4,count, 0,faceBuffer);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Live value from the camera settings while a camera is open. Otherwise it is the cached size,
     * which is 640x480 after construction and after resetState.
     */
    public Size getPreviewSize()
    {
        if(cameraParams!=null)
            return cameraParams.getPreviewSize();
        return previewSize;
    }
    public boolean hasMultipleCameras()
    {
        return CameraManager.getNumberOfCameras()>1;
    }

    public boolean isFocusModeAuto()
    {
        return (cameraParams!=null)&&"auto".equals(cameraParams.getFocusMode());
    }
    public boolean isRecording()
    {
        if(storageWatcher!=null)
        {
            return storageWatcher.isRecording();
        }
        return false;
    }
    /**
     * True both while frames are being collected (state 1) and while the stitching thread runs
     * (state 2).
     */
    public boolean isPanoramaActive()
    {
        return (panoramaState!=0);
    }
    public boolean isCaptureInProgress()
    {
        return captureInProgress;
    }
    public boolean isFrontCamera()
    {
        return this.frontCamera;
    }
    public boolean isPreviewRunning()
    {
        return this.previewRunning;
    }
    /**
     * Last value passed to onAutoFocus; false until the first focus result arrives.
     */
    public boolean isAutoFocusSuccess()
    {
        return autoFocusSuccess;
    }
    /**
     * Cleared once camera.takePicture has been called and set again when the picture callback
     * runs, so it is false while a still capture is pending.
     */
    public boolean isCaptureEnabled()
    {
        return captureReady;
    }

    public boolean isFocusLocked()
    {
        if(cameraParams!=null)
        {
            return cameraParams.isFocusLocked();
        }
        return false;
    }
    public boolean isZoomSupported()
    {
        return cameraParams!=null && cameraParams.isZoomSupported();
    }
    /**
     * 0 when no camera settings exist.
     */
    public int getZoomLevel()
    {
        return cameraParams!=null ? cameraParams.getZoom() : 0;
    }
    public boolean isSmoothZoomSupported()
    {
        if(cameraParams!=null)
        {
            return cameraParams.isSmoothZoomSupported();
        }
        return false;
    }
    /**
     * Order matters here. The sensor stops, resetState releases the camera and face engine, the
     * worker is detached and stopped, and the listener is dropped so later dispatchEvent calls do
     * nothing. The renderer is released and a render is requested on the surface before its frames
     * are reset and the reference cleared. After this, setRendererListener and setRenderListener
     * do nothing, and capture methods that use the renderer cannot run.
     */
    public void release()
    {
        if(motionSensor!=null)
        {
            motionSensor.release();
        }
        resetState();
        // Detaches before stopping the worker, so no result that finishes later reaches onResult.
        ImageManager.getInstance().setListener((ImageManager.ResultListener) null);
        ImageManager.getInstance().stopWorker();
        this.eventListener=null;
        if(renderer!=null)
        {
            renderer.release();
            if(previewSurface!=null)
            {
                previewSurface.requestRender();
            }
            renderer.resetFrames();
            renderer=null;
        }
        if(frameSink!=null)
        {
            frameSink=null;
        }
        if(storageWatcher!=null)
        {
            storageWatcher.release();
            storageWatcher=null;
        }
        // Clears every code this class posts (65536, 65537, 65539 to 65543) together with the
        // other listed codes. Anything posted after release, for example by a late camera
        // callback, still runs.
        if(handler!=null)
        {
            handler.removeMessages(65536);
            handler.removeMessages(65537);
            handler.removeMessages(65538);
            handler.removeMessages(65539);
            handler.removeMessages(65540);
            handler.removeMessages(65541);
            handler.removeMessages(65542);
            handler.removeMessages(65543);
            handler.removeMessages(-1);
            handler.removeMessages(0);
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.removeMessages(5);
            handler.removeMessages(240);
            handler.removeMessages(241);
            handler.removeMessages(242);
            handler.removeMessages(243);
            handler.removeMessages(244);
            handler.removeMessages(255);
            handler.removeMessages(0);
            handler.removeMessages(1);
            handler.removeMessages(2);
        }
        // Drops the capture that onFrameRendered would otherwise finish.
        pendingCapture=null;

    }

    /**
     * Synchronized teardown used by release, by the server-died error path, by a failed
     * startCamera and by restoreFlashMode on one device. It drops both frame buffers and restores
     * the cached preview size to 640x480. A focus in progress is cancelled while the camera still
     * exists, then stopPreview runs before closeDevice because detaching callbacks needs the
     * camera and its settings. The face engine is released last.
     */
    public synchronized void resetState()
    {
        previewBuffer=null;
        callbackBuffer=null;
        previewSize.width=640;
        previewSize.height=480;
        effectProcessor.release();
        cancelCapture();
        // Must come before closeDevice: stopPreview only acts while the camera is held and the
        // preview is running.
        stopPreview();
        closeDevice();
        if(faceEngine!=null)
        {
            faceEngine.release();
            faceEngine=null;
        }
    }
    /**
     * Sets the GL surface's rotate and flip modes for the current facing. Two device ids get
     * rotate mode 3 with the front camera; every other case gets 1. One device id gets flip 0 with
     * the front camera; everything else flips by cameraFacing (1 front, 0 back).
     */
    public void updatePreviewRotation()
    {
        if(previewSurface!=null)
        {
            if(((DeviceHelper.deviceId==218103809||DeviceHelper.deviceId==218103811)&&frontCamera))
            {
                previewSurface.setPreviewRotate(3);
            }
            else
            {
                previewSurface.setPreviewRotate(1);
            }
            if(DeviceHelper.deviceId==33591297&&frontCamera)
            {
                previewSurface.setPreviewFlip(0);
            }
            else
            {
                previewSurface.setPreviewFlip(cameraFacing);
            }
        }
    }
    /**
     * Needs a running preview that has delivered at least one frame; otherwise it returns false.
     * If face mode is not active yet, an engine is created at the cached preview size with the
     * smile_detection_sensitivity preference (default 1). A nonzero handle from create turns the
     * mode on and starts polling. Returns true while captureMode is 7, which includes a call made
     * when it already was.
     */
    public boolean startFaceDetection()
    {
        boolean success=false;
        if(!previewRunning||frameCount<1)
        {
            return success;
        }
        if(captureMode!=7)
        {
            Size ps=previewSize;
            int width= ps.width;
            int height= ps.height;
            int sensitivity= PrefsUtil.getInt("smile_detection_sensitivity", 1);
            faceEngine=new FaceEngine();
            // create returning 0 leaves captureMode unchanged, so the method returns false and no
            // tick is posted.
            if(faceEngine.create(width,height, sensitivity)!=0L)
            {
                // One buffer, reused by every detect call and passed to the listener as the kind 4
                // payload.
                faceBuffer=new int[640];
                handler.sendEmptyMessageDelayed(65543, 10);
                captureMode=7;
            }
        }
        if(captureMode==7)
        {
            success=true;
        }
        return success;
    }

    /**
     * Same precondition as startFaceDetection. Returns true at once while frames are already being
     * collected. The engine is initialised with the cached preview size, previewOrientation, 4115
     * (the code toCameraFormat gives NV21, matching previewBuffer) and the working image
     * directory; 0 means success. Returns true while captureMode is 1.
     */
    public boolean startPanorama()
    {
        boolean success=false;
        if(previewRunning&&frameCount>=1)
        {
            // State 2 is not treated like state 1. Once finishPanorama has set captureMode to -1,
            // a new call may create a new engine while the previous stitch is still running.
            if(panoramaState==1)
            {
                return true;
            }
            if(captureMode!=1)
            {
                Size ps=previewSize;
                int width= ps.width;
                int height= ps.height;
                panoramaFrameIndex=0;
                String imageDir=MediaStorage.getImageDir();
                panoramaEngine=new PanoramaEngine();
                // cameraFacing is applied as the engine's mirror flag right after init, and the
                // first tick is posted 500 ms later.
                if(panoramaEngine.init(width,height,previewOrientation,4115, imageDir)==0)
                {
                    panoramaEngine.applyFlip(cameraFacing);
                    handler.sendEmptyMessageDelayed(65537,500);
                    captureMode=1;
                    panoramaState=1;
                    effectId =effectIndex;
                    // Fixes the effect for the whole panorama from the orientation at start.
                    // savePanoramaResult stamps effectId on the stitched capture.
                    adjustEffectForOrientation();
                }
            }
            if(captureMode==1)
            {
                success=true;
            }
        }
        return success;

    }
    /**
     * Returns at once while the preview is running. A CameraException from opening propagates, but
     * any failure after the camera is open resets the whole state and returns false. A paused
     * instance still opens the camera but returns false before starting. Callers that need a live
     * preview must clear the pause first.
     */
    public synchronized boolean startCamera() throws CameraException
    {
        Logger.verbose(TAG,"startPreview");
        if(this.previewRunning)
        {
            return this.previewRunning;
        }
        // openCamera also applies the default settings and picture-size strategy on first open.
        if(!openCamera())
            return false;
        if(previewPaused)
        {
            return false;
        }
        // The surface is reoriented for the facing that actually opened and its effect is cleared
        // to 0. effectIndex keeps its value, so setPreviewEffect must be called again to show the
        // effect.
        if(previewSurface!=null)
        {
            updatePreviewRotation();
        }
        if(previewSurface!=null)
        {
            previewSurface.setPreviewEffect(0);
        }
        // frameCount 0 blocks captures until the first new frame. focusRequested true makes the
        // first focus result post without the 50 ms delay, and panoramaState 0 marks no panorama
        // as active.
        frameCount=0;
        this.focusRequested=true;
        panoramaState=0;
        try
        {
            // Needs setSurfaces to have supplied the SurfaceView first. A failed bind closes the
            // device, and the throw that follows is caught by the handler below.
            bindPreviewDisplay(surfaceView.getHolder());

            // Installs the buffered preview callback sized from the current preview settings, plus
            // the error callback. Both stay in place until stopPreview detaches them.
            setPreviewCallback(this);
            setErrorCallback(this);

            // Uses the last value from setDisplayOrientation; changing that value later has no
            // effect until the next start.
            updateDisplayOrientation(displayOrientation);
            if (!previewPaused) {
                camera.startPreview();
                focusEnabled = false;
                previewRunning = true;
            }
            // JPEG quality 95 and the cached picture size are applied only after a successful
            // start. The sizes the camera then reports replace both cached sizes, so previewSize
            // matches the frames onPreviewFrame receives.
            if( previewRunning)
            {
                cameraParams.setJpegQuality(95);
                cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
                pictureSize = cameraParams.getPictureSize();
                previewSize = cameraParams.getPreviewSize();
            }
        }
        catch(Throwable t)
        {
            // Leaves previewRunning false, the camera closed and the buffers dropped, so the next
            // call opens everything again.
            resetState();
            Logger.error(TAG,"startPreview failed");
        }
        return this.previewRunning;
    }
    private static int fixPreviewFormat(int reportedFormat)
    {
        int actualFormat=reportedFormat;
        if(DeviceHelper.deviceId==DeviceHelper.DEVICE_ID_KTOUCH_T580||(DeviceHelper.deviceId==16777225&&Build.VERSION.SDK_INT<9))
        {
            actualFormat= 18;
        }
        return actualFormat;
    }


    /**
     * Only stored. It takes effect through updateDisplayOrientation on the next startCamera.
     */
    public void setDisplayOrientation(int orientation)
    {
        this.displayOrientation=orientation;
    }

    public CameraSettings getCameraParams()
    {
        return  this.cameraParams;
    }

    /**
     * Takes the centred square of a portrait image, width by width and offset vertically.
     * cropResize gets that square as its source and a target rectangle of half the width; result 0
     * counts as success. Example: 1080x1440 gives source (0,180,1080,1260) and target
     * (0,0,540,540). A null size returns false without opening the engine.
     */
    public boolean saveScaledCrop(String path,int cropmode)
    {
        Rect crop=new Rect();
        Rect overlayRect=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if(sz!=null)
        {
            crop.left=0;
            // Assumes height is at least width. With a landscape image the offset is negative:
            // 1440x1080 gives top -180.
            crop.top= (sz.height - sz.width) / 2;
            crop.right= sz.width;
            crop.bottom= sz.height - (sz.height - sz.width) / 2;

            EditEngine e= new EditEngine();
            e.getOrCreateHandle();
            e.setText(path,1);
            overlayRect.left=0;
            overlayRect.top=0;
            overlayRect.right= sz.width / 2;
            overlayRect.bottom= sz.width / 2;
            // Unlike the crop-and-save branches elsewhere, no saveImageWithQuality call follows,
            // so the result depends only on cropResize's return code.
            int result=e.cropResize(overlayRect.left,overlayRect.top,overlayRect.right,overlayRect.bottom, crop.left,crop.top, crop.right,crop.bottom);
            success= (result==0);
            e.releaseAll();
        }
        return success;
    }


    /**
     * Cuts the same centred square at full resolution and writes it back over path at quality 95.
     * Example: 1080x1440 keeps (0,180,1080,1260), a 1080x1080 image.
     */
    public boolean saveOriginalCrop(String path,int cropmode)
    {
        Rect cropResult=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if (sz!=null) {
            cropResult.left=0;
            cropResult.top= (sz.height-sz.width)/2;
            cropResult.right= sz.width;
            cropResult.bottom= sz.height-(sz.height-sz.width)/2;
            EditEngine e=new EditEngine();
            e.getOrCreateHandle();
            e.setText(path, 1);
            e.crop(cropResult.left, cropResult.top, cropResult.right, cropResult.bottom);
            success=e.saveImageWithQuality(path,95);
            e.releaseAll();
        }
        return success;
    }


    /**
     * Stamped on every event dispatched afterwards as eventExtra.
     */
    public void setEffectLevel(int level)
    {
        this.eventExtra = level;
    }

    /**
     * Only records the wish. openCamera uses it the next time the camera is opened, and
     * needsRefocus makes the first frame after that schedule autofocus.
     */
    public void setFrontCamera(boolean front)
    {
        if(frontCamera!=front)
        {
            this.frontCamera=front;
            needsRefocus=true;
        }
    }

    /**
     * cropmode 13 crops the centred square at full size and saves it at quality 95. Any other mode
     * passes the same square to cropResize with a target of half the width. Example: 1080x1440 in
     * mode 13 gives a 1080x1080 file; in other modes the target is 540x540.
     */
    public boolean saveBottomCrop(String path,int cropmode)
    {
        Rect crop=new Rect();
        Rect overlayRect=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if(sz!=null)
        {
            crop.left=0;
            crop.top= (sz.height - sz.width) / 2;
            crop.right= sz.width;
            crop.bottom= sz.height - (sz.height - sz.width) / 2;
            EditEngine e= new EditEngine();
            e.getOrCreateHandle();
            e.setText(path,1);
            // Only this branch calls saveImageWithQuality.
            if(cropmode==13)
            {
                e.crop(crop.left, crop.top, crop.right, crop.bottom);
                success=e.saveImageWithQuality(path,95);
            }
            else
            {
                overlayRect.left=0;
                overlayRect.top=0;
                overlayRect.right= sz.width / 2;
                overlayRect.bottom= sz.width / 2;
                success=e.cropResize(overlayRect.left,overlayRect.top,overlayRect.right,overlayRect.bottom,crop.left,crop.top,crop.right,crop.bottom)==0;
            }
            e.releaseAll();
        }
        return success;
    }
    /**
     * cropmode 3 cuts a full-height strip that starts (height-width)/2 from the left and is
     * height/2 wide. Example: 1080x1440 gives left 180, right 900, top 0, bottom 1440, a 720x1440
     * strip saved at quality 95. Other modes pass the centred square to cropResize with a target
     * of height/2, 720x720 here.
     */
    public boolean saveRightHalf(String path,int cropmode)
    {
        Rect cropResult=new Rect();
        Rect RightHalfOverlayRect=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if(sz!=null)
        {
            cropResult.left=0;
            cropResult.top= (sz.height - sz.width) / 2;
            cropResult.right= sz.width;
            cropResult.bottom= sz.height - (sz.height - sz.width) / 2;

            EditEngine e= new EditEngine();
            e.getOrCreateHandle();
            e.setText(path,1);
            // The centred square computed above is replaced entirely in this branch.
            if(cropmode==3)
            {
                cropResult.left =(sz.height - sz.width) / 2;
                cropResult.top = 0;
                cropResult.right = (sz.height - sz.width) / 2 + sz.height / 2;
                cropResult.bottom = sz.height;
                e.crop(cropResult.left, cropResult.top, cropResult.right, cropResult.bottom);
                success=e.saveImageWithQuality(path,95);
            }
            else
            {
                RightHalfOverlayRect.left=0;
                RightHalfOverlayRect.top=0;
                RightHalfOverlayRect.right= sz.height / 2;
                RightHalfOverlayRect.bottom= sz.height / 2;
                success=e.cropResize(RightHalfOverlayRect.left, RightHalfOverlayRect.top, RightHalfOverlayRect.right, RightHalfOverlayRect.bottom, cropResult.left, cropResult.top, cropResult.right, cropResult.bottom)==0;
            }
            e.releaseAll();
        }
        return success;
    }

    /**
     * When true, captures from every route are marked unprocessed, so no thumbnail is requested
     * whatever the preview preference says.
     */
    public void setForceNoPreview(boolean forceNoPreview)
    {
        this.forceNoPreview=forceNoPreview;
    }
    /**
     * Unlike setPreviewPaused, the motion sensor and needsRefocus are left as they are.
     */
    public void setPreviewPausedFlag(boolean paused)
    {
        this.previewPaused=paused;
    }

    /**
     * Keeps a full-height column whose width is two thirds of the height, centred horizontally.
     * Example: 1440x1080 gives width 720, left 360, right 1080; the result is written back at
     * quality 95.
     */
    public boolean saveLeftCrop(String path,int cropmode)
    {
        Rect cropResult=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if(sz!=null)
        {
            // height*2 is computed before dividing by 3, so 1080 gives 720 and 1000 gives 666.
            cropResult.left=(sz.width-sz.height*2/3)/2;
            cropResult.top=0;
            cropResult.right= (sz.width-sz.height*2/3)/2+sz.height*2/3;
            cropResult.bottom=sz.height;
            EditEngine e=new EditEngine();
            e.getOrCreateHandle();
            e.setText(path, 1);
            e.crop(cropResult.left, cropResult.top, cropResult.right, cropResult.bottom);
            success=e.saveImageWithQuality(path, 95);
            e.releaseAll();
        }
        return success;

    }

    /**
     * Keeps a full-width band whose height is two thirds of the width, centred vertically.
     * Example: 1080x1440 gives height 720, top 360, bottom 1080, saved at quality 95.
     */
    public boolean saveRightCrop(String path,int cropmode)
    {
        Rect cropResult=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if(sz!=null)
        {
            cropResult.left=0;
            cropResult.top=(sz.height-sz.width*2/3)/2;
            cropResult.right= sz.width;
            cropResult.bottom=(sz.height-sz.width*2/3)/2+sz.width*2/3;
            EditEngine e=new EditEngine();
            e.getOrCreateHandle();
            e.setText(path, 1);
            e.crop(cropResult.left, cropResult.top, cropResult.right, cropResult.bottom);
            success=e.saveImageWithQuality(path, 95);
            e.releaseAll();
        }
        return success;
    }
    /**
     * cropmode 6 saves the centred square at full size. Other modes pass it to cropResize with a
     * target of half the width, for example 540x540 from 1080x1440.
     */
    public boolean saveMiddleCrop(String path,int cropmode)
    {
        Rect crop=new Rect();
        Rect overlayRect=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if(sz!=null)
        {
            crop.left=0;
            crop.top= (sz.height - sz.width) / 2;
            crop.right= sz.width;
            crop.bottom= sz.height - (sz.height - sz.width) / 2;
            EditEngine e= new EditEngine();
            e.getOrCreateHandle();
            e.setText(path,1);
            if(cropmode==6)
            {
                e.crop(crop.left, crop.top, crop.right, crop.bottom);
                success=e.saveImageWithQuality(path,95);
            }
            else
            {
                overlayRect.left=0;
                overlayRect.top=0;
                overlayRect.right= sz.width / 2;
                overlayRect.bottom= sz.width / 2;
                success=e.cropResize(overlayRect.left,overlayRect.top,overlayRect.right,overlayRect.bottom,crop.left,crop.top,crop.right,crop.bottom)==0;
            }
            e.releaseAll();
        }
        return success;
    }

    /**
     * Builds the CaptureInfo that every capture route starts from, using current state and the
     * save_original_photo, preview and time_stamp preferences. Request-type overrides come next.
     * One analytics event is logged per call, so each capture attempt is counted once, even when
     * processing later fails.
     */
    private CaptureInfo buildCaptureResult(CaptureRequest request)
    {
        boolean saveOriginalPhoto = PrefsUtil.getBoolean("save_original_photo", false);
        boolean showthumbnail = PrefsUtil.getBoolean("preview", true);
        boolean withTimestamp = PrefsUtil.getBoolean("time_stamp", false);
        CaptureInfo capture= CaptureInfo.create();
        capture.effectType=effectIndex;
        capture.mode=cameraFacing;
        int deviceId=DeviceHelper.deviceId;
        // previewOrientation is used as is, except with the front camera on two device ids, where
        // 180 is added. The sum is not reduced modulo 360, so 270 becomes 450.
        capture.rotation=(deviceId!=218103809&&deviceId!=218103811||!isFrontCamera())?previewOrientation:previewOrientation+180;
        capture.rotationDegrees=rotationDegrees;
        capture.processed= !forceNoPreview&&showthumbnail;
        capture.applyOverlay=withTimestamp;
        capture.setActive(saveOriginalPhoto);
        // The effect type is chosen by request type: a FilterCaptureRequest or
        // RegionCaptureRequest changes it only for its own captureType (5 or 2), while a plain
        // request always uses effectParam.
        if(request instanceof FilterCaptureRequest)
        {
            FilterCaptureRequest filterRequest=(FilterCaptureRequest)request;
            if(filterRequest.captureType==5)
            {
                capture.effectType=filterRequest.effectParam;
                capture.warmth=filterRequest.regionHeight;
                capture.saturation=filterRequest.regionWidth;
                capture.focusX=filterRequest.regionX;
                capture.focusY=filterRequest.regionY;
                capture.level=filterRequest.regionFlags;
            }
        }
        else if(request instanceof RegionCaptureRequest)
        {
            RegionCaptureRequest regionRequest=(RegionCaptureRequest)request;
            if(regionRequest.captureType==2)
            {
                capture.effectType=regionRequest.effectParam;
                if(regionRequest.cropMode==1)
                {
                    capture.points=new int[4];
                    int[] cropRect=capture.points;
                    cropRect[0]=regionRequest.cropLeft;
                    cropRect[1]=regionRequest.cropTop;
                    cropRect[2]=regionRequest.cropRight;
                    cropRect[3]=regionRequest.cropBottom;
                }
                else
                {
                    capture.focusX=regionRequest.focusX;
                    capture.focusY=regionRequest.focusY;
                }
            }
        }
        else
        {
            capture.effectType=request.effectParam;
        }
        // Camera facing, effect name, capture model name and the cached picture size go out with
        // the event, not the size of the image actually produced.
        HashMap<String, String> params=new HashMap<>();
        params.put("Camera Type", frontCamera ? "Front Camera" : "Back Camera");
        params.put("Filter Name", EffectManager.getEffectName(capture.effectType));
        params.put("Capture Model Name", CaptureModel.getModelName(request.captureType));
        params.put("Resolution Size", pictureSize.toString());
        AnalyticsUtil.logAnalyticsEvent("CapturedWithParams", params);
        return capture;
    }

    /** Hands each drawn frame, halved, to the listener (the fragment view's live cell). */
    public void setRendererListener(FrameRenderer.FrameListener listener)
    {
        if(renderer!=null)
        {
            renderer.setFrameListener(listener);
        }
    }

    /**
     * Does nothing after release, because the renderer reference is cleared there.
     */
    public void setRenderListener(FrameRenderer.RenderListener listener)
    {
        if(renderer!=null)
        {
            renderer.setRenderListener(listener);
        }
    }

    /**
     * -1 for none, 1 for panorama and 7 for face detection.
     */
    public int getCaptureMode()
    {
        return captureMode;
    }

    /**
     * cropmode 5 passes the centred square to cropResize with a target side of 1.382 times the
     * width, rounded up to even. Other modes save the square at full size. For cropmode 5 a second
     * pass then draws separators, as long as the multi_grid_space preference is not "light" or
     * "bold"… that is, when it gives a nonzero width. The returned value comes from the last
     * operation that ran.
     */
    public boolean saveGridCrop(String path,int cropmode)
    {
        Rect crop=new Rect();
        Rect overlayRect=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success;
        if(sz!=null)
        {
            crop.left=0;
            crop.top= (sz.height - sz.width) / 2;
            crop.right= sz.width;
            crop.bottom= sz.height - (sz.height - sz.width) / 2;
            EditEngine e= new EditEngine();
            e.getOrCreateHandle();
            e.setText(path,1);
            if(cropmode==5)
            {
                overlayRect.left=0;
                overlayRect.top=0;
                // Example: width 1080 gives 1492.56, truncated to 1492, which is even and kept.
                overlayRect.right=(int)(sz.width*1.382f);
                overlayRect.bottom=(int)(sz.width*1.382f);
                // An odd side gains one pixel: 1001 becomes 1002.
                if((overlayRect.right%2)==1)
                {
                    overlayRect.right+=1;
                }
                if((overlayRect.bottom%2)==1)
                {
                    overlayRect.bottom+=1;
                }
                success=e.cropResize(overlayRect.left,overlayRect.top,overlayRect.right,overlayRect.bottom,crop.left,crop.top,crop.right,crop.bottom)==0;
            }
            else
            {
                e.crop(crop.left, crop.top, crop.right, crop.bottom);
                success=e.saveImageWithQuality(path, 95);
            }
            e.releaseAll();
        }
        else
        {
            success=false;
        }
        // width of the separator drawn between the grid cells
        String space=PrefsUtil.getString("multi_grid_space", "light");
        int spaceWidth;
        if(space.equals("light"))
        {
            spaceWidth=4;
        }
        else if(space.equals("bold"))
        {
            spaceWidth=10;
        }
        else
        {
            spaceWidth=0;
        }
        // The separator width comes from the multi_grid_space preference: "light" gives 4, "bold"
        // gives 10, anything else gives 0 and skips this pass. Its colour comes from
        // multi_grid_space_color: white (255,255,255) by default, black, or blue (7,122,251).
        if(cropmode==5&&spaceWidth>0)
        {
            BitmapHelper.ImageSize lined= BitmapHelper.getImageSize(path);
            if(lined!=null)
            {
                String color=PrefsUtil.getString("multi_grid_space_color", "white");
                int red=255;
                int green=255;
                int blue=255;
                if(color.equals("black"))
                {
                    red=0;
                    green=0;
                    blue=0;
                }
                else if(color.equals("blue"))
                {
                    red=7;
                    green=122;
                    blue=251;
                }
                EditEngine e= new EditEngine();
                e.getOrCreateHandle();
                e.setText(path,1);
                e.setSpaceRGB(red, green, blue);
                // The four points are the edge midpoints of a square of the re-read width. Each is
                // pulled inward by the separator width times 1.414, truncated: 4 gives 5 and 10
                // gives 14. Example: width 1492 and inset 5 give (5,746), (746,5), (1487,746) and
                // (746,1487).
                Point leftPoint=new Point(0, lined.width/2);
                Point topPoint=new Point(lined.width/2, 0);
                Point rightPoint=new Point(lined.width, lined.width/2);
                Point bottomPoint=new Point(lined.width/2, lined.width);
                // The separator pass reopens the file, so the size is read again from path.
                int inset=(int)(spaceWidth*1.414f);
                e.cropFourEdges(leftPoint.x+inset, leftPoint.y, topPoint.x, topPoint.y+inset, rightPoint.x-inset, rightPoint.y, bottomPoint.x, bottomPoint.y-inset);
                success=e.saveImageWithQuality(path, 95);
                e.releaseAll();
            }
        }
        return success;
    }

    /**
     * previewOrientation runs 90 degrees ahead of the device rotation, wrapped to 0-359: 0 gives
     * 90, 90 gives 180 and 270 gives 0. It feeds capture rotation, the panorama and face engines,
     * recording presets and effect pairing.
     */
    public void setOrientation(int degrees) {
        this.rotationDegrees = degrees;
        previewOrientation = (rotationDegrees + 90) % 360;
    }

    /**
     * 0 without a camera. For one device id a maximum below 2 is also reported as 0.
     */
    public int getMaxZoom()
    {
        int zoom=0;
        if(cameraParams!=null)
        {
            zoom=cameraParams.getMaxZoom();
        }
        if(DeviceHelper.deviceId==83886144&&zoom<2)
        {
            zoom=0;
        }
        return zoom;
    }
    public long getFrameCount()
    {
        return this.frameCount;
    }
    /**
     * Returns the largest centred square inside w by h. Example: 720x1280 gives margin 280 and
     * Rect(0,280,720,1000). With an odd difference the margin rounds down, so 720x1281 yields a
     * 721-pixel-tall rectangle.
     */
    private Rect computeCenterRect(int w,int h)
    {
        if(w<h)
        {
            // Assumes w < h and crops top and bottom; the else branch mirrors this for landscape.
            int margin=((h-w)/2);
            return new Rect(0,margin,w,h-margin);
        }
        else
        {
            int margin=((w-h)/2);
            return new Rect(margin,0,w-margin,h);
        }
    }

    /**
     * Does nothing unless the preview is running. The base config comes from
     * camcorder_profile_quality (default 4) through RecordPresets.forQuality; quality 5 and 6
     * replace it with fixed 960x720 and 1440x1080 presets. The event handler is attached to
     * whichever muxer ends up in use. Exceptions from prepare or start reach the caller.
     */
    public void startRecording(String filePath,StorageWatcher.StorageListener listener,Handler handler) throws Exception
    {
        if(!previewRunning)
        {
            return;
        }
        if ( this.storageWatcher != null) {
            this.storageWatcher = null;
        }
        int quality= PrefsUtil.getInt("camcorder_profile_quality", 4);
        RecordConfig config = RecordPresets.forQuality(filePath, previewOrientation, quality) ;
        config.getMuxer().setEventHandler(handler);
        // The preset built for quality 5 or 6 replaces the config from forQuality, which is why
        // the handler is attached again.
        if(quality==5)
        {
            config =RecordPresets.createRecord960x720(filePath,previewOrientation);
            config.getMuxer().setEventHandler(handler);
        }
        else if(quality==6)
        {
            config =RecordPresets.createRecord1440x1080(filePath,previewOrientation);
            config.getMuxer().setEventHandler(handler);
        }
        // The renderer is passed only when a GL preview surface exists; otherwise the watcher is
        // built with null.
        if(this.previewSurface!=null)
        {
            this.storageWatcher = new RecordingWatcher(config,renderer);
        }
        else
        {
            this.storageWatcher = new RecordingWatcher(config, null);
        }
        this.storageWatcher.setListener(listener);
        this.storageWatcher.prepare();
        this.storageWatcher.start();
    }


    /**
     * Sets one metering area of weight 500, 200 units on a side, centred on the mapped point. x
     * and y are scaled by half the cached preview width and height. Example: preview width 640 and
     * x 160 give 160*1000/320 = 500, so the area spans 400 to 600 horizontally. Does nothing
     * without camera settings or with a zero preview width.
     */
    public void setTouchFocus(int x,int y)
    {
        if (cameraParams != null) {
            Size ps= previewSize;
            int pw= ps.width;
            if (pw != 0 ) {
                // Integer arithmetic, so any remainder after the division is dropped.
                int cx=x*1000/(pw/2);
                int cy=y*1000/(ps.height/2);
                Area area=new Area(0,0,0,0,500);
                Rect areaRect=area.rect;
                areaRect.left=cx-100;
                areaRect.right=cx+100;
                areaRect.top=cy-100;
                areaRect.bottom=cy+100;
                area.weight =500;
                cameraParams.setMeteringAreas(area);
            }
        }
    }

    /**
     * Crops the centred square of a portrait image and writes it back at quality 95. The image at
     * path must be readable, because the size is used without a null check. Example: 1080x1440
     * keeps (0,180,1080,1260).
     */
    public boolean saveCenterCrop(String path,int cropmode)
    {
        Rect crop=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        crop.left=0;
        crop.top= (sz.height - sz.width) / 2;
        crop.right= sz.width;
        crop.bottom= sz.height - (sz.height - sz.width) / 2;
        EditEngine e= new EditEngine();
        e.getOrCreateHandle();
        e.setText(path,1);
        e.crop(crop.left, crop.top, crop.right, crop.bottom);
        boolean result=e.saveImageWithQuality(path,95);
        e.releaseAll();
        return result;
    }

    /**
     * effectIndex is stored in every case, since captures, panoramas and orientation pairing read
     * it. With a GL surface the surface draws the effect and the CPU processor is released.
     * Without one, only types 75 and 63 run through the effect processor; any other type releases
     * it.
     */
    public void setPreviewEffect(int type)
    {
        effectIndex=type;
        if(previewSurface!=null)
        {
            previewSurface.setPreviewEffect(type);
            effectProcessor.release();
        }
        else
        {
            // Only these two types have a CPU path here; all others show no live effect without
            // the GL surface.
            if(type==75||type==63)
            {
                effectProcessor.setMode(type);
            }
            else
            {
                effectProcessor.release();
            }
        }

    }
    /**
     * cropmode 1 keeps a full-height strip starting (height-width)/2 from the left and height/2
     * wide, saved at quality 95. Example: 1080x1440 gives (180,0,900,1440). Other modes pass the
     * centred square to cropResize with a target of height/2, 720x720 for this size.
     */
    public boolean saveTopCrop(String path,int cropmode)
    {
        Rect crop=new Rect();
        Rect overlayRect=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if(sz!=null)
        {
            crop.left=0;
            crop.top= (sz.height - sz.width) / 2;
            crop.right= sz.width;
            crop.bottom= sz.height - (sz.height - sz.width) / 2;

            EditEngine e= new EditEngine();
            e.getOrCreateHandle();
            e.setText(path,1);
            // The other crop methods use different cropmode values; here only 1 picks the strip.
            if(cropmode==1)
            {
                crop.left =(sz.height - sz.width) / 2;
                crop.top = 0;
                crop.right = (sz.height - sz.width) / 2 + sz.height / 2;
                crop.bottom = sz.height;
                e.crop(crop.left, crop.top, crop.right, crop.bottom);
                success=e.saveImageWithQuality(path,95);
            }
            else
            {
                overlayRect.left=0;
                overlayRect.top=0;
                overlayRect.right= sz.height / 2;
                overlayRect.bottom= sz.height / 2;
                success=e.cropResize(overlayRect.left, overlayRect.top, overlayRect.right, overlayRect.bottom, crop.left, crop.top, crop.right, crop.bottom)==0;
            }
            e.releaseAll();
        }
        return success;
    }

    /**
     * Same centred-square crop as saveCenterCrop, written back at quality 95. path must name a
     * readable image, because the size is used without a null check.
     */
    public boolean saveFullCrop(String path,int cropmode)
    {
        Rect crop=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);

        crop.left=0;
        crop.top=(sz.height-sz.width)/2;
        crop.right=sz.width;
        crop.bottom=sz.height-(sz.height-sz.width)/2;
        EditEngine e=new EditEngine();
        e.getOrCreateHandle();
        e.setText(path, 1);
        e.crop(crop.left, crop.top, crop.right, crop.bottom);
        boolean result=e.saveImageWithQuality(path,95);
        e.releaseAll();
        return result;
    }

    /**
     * Turns the camera sensor's mounting angle and the display rotation into the preview display
     * angle. Front camera: (360 - (sensor + display) % 360) % 360, so sensor 270 and display 0
     * give 90. Back camera: (sensor - display + 360) % 360, so sensor 90 and display 90 give 0.
     * Does nothing without a camera or camera info.
     */
    public void updateDisplayOrientation(int orientation)
    {
        if(camera==null)
        {
            return;
        }
        CameraFacingInfo info= camera.getCameraInfo();
        if(info!=null)
        {
            Logger.verbose(TAG, "CameraInfo.orientation = "+info.orientation);
            // A reported angle of 0 is replaced: below SDK 11 with 270 for front and 90 for back,
            // then with 180 for one device id regardless of SDK.
            if(info.orientation==0)
            {
                if(Build.VERSION.SDK_INT<11)
                {
                    if(info.facing==1)
                    {
                        info.orientation=270;
                    }
                    else
                    {
                        info.orientation=90;
                    }
                    Logger.verbose(TAG, "CameraInfo.orientation = "+info.orientation);
                }
                // Runs after the SDK check, so for this id 180 wins over the value set above.
                if(DeviceHelper.deviceId==16777225)
                {
                    info.orientation=180;
                }
            }
            int actual=0;
            // facing 1 is the front camera, the same value cameraFacing uses.
            if(info.facing==1)
            {
                actual=(360-(info.orientation+orientation)% 360)%360;
            }
            else
            {
                actual=(info.orientation-orientation+360)%360;
            }
            // Below SDK 8 the angle is written as a "portrait" orientation parameter on the
            // settings, except for device ids whose bits above the low 24 equal 83886080. Newer
            // SDKs use the camera's display-orientation call.
            if(Build.VERSION.SDK_INT<8)
            {
                if((DeviceHelper.deviceId&~0xffffff)!=83886080)
                {
                    if(cameraParams!=null)
                    {
                        cameraParams.setOrientation("portrait", actual);
                    }
                }
            }
            else
            {
                if(camera!=null)
                {
                    camera.setDisplayOrientation(actual);
                }

            }
        }
    }

    /**
     * Renderer observer hook. captureFrame and captureRegion register just before reading back a
     * frame, and the first drawn frame unregisters the observer and finishes the pending capture.
     * pendingCapture is not cleared here, so a later capture call replaces it.
     */
    @Override
    public void onFrameRendered()
    {
        if(pendingCapture!=null)
        {
            renderer.removeObserver(this);
            pendingCapture.finish();
        }
    }

    /**
     * Builds a strip across the whole render width, of height dh/w, ending at (w-h)*dh/w. Example:
     * w 4, h 3 and a 720x1280 renderer give offset 320 and advance 320, so Rect(0,0,720,320).
     * Integer division makes the strip empty when w exceeds dh: w 1440 gives advance 0.
     */
    private Rect computeFocusRect(int w,int h)
    {
        int dw= renderer.getWidth();
        int dh= renderer.getHeight();
        // Negative when h > w, which moves the strip above the top edge.
        int offset = (w - h) * dh / w;
        int adv= dh /w;
        return new Rect(0, offset-adv, dw, offset);
    }

    /**
     * Captures what the renderer drew, effect included, rather than a camera image. Without a
     * preview frame it posts 65536 (kind 0, eventArg1 0) and returns null. The GL surface renders
     * continuously only while processSized runs, then returns to on-demand. Returns the capture
     * when processSized succeeds, otherwise null.
     */
    public CaptureInfo captureFrame(CaptureRequest request, boolean forThumb, boolean async)
    {
        if(frameCount<1)
        {
            this.sendMessage(65536, 0, 0, null);
            return null;
        }
        // Replaces any earlier pending capture; onFrameRendered will finish this one.
        pendingCapture=buildCaptureResult(request);
        renderer.addObserver(this);
        pendingCapture.ready=false;
        Rect r=new Rect(0, 0, renderer.getWidth(), renderer.getHeight());

        // The read area is the full render size, or its centred square when the 1:1 grid is chosen
        // but the area is not square.
        if(isGridRatioMismatch(r.width(),r.height()))
        {
            r=computeCenterRect(r.width(),r.height());
        }
        // Continuous rendering keeps frames arriving during the read, so onFrameRendered can run.
        if(previewSurface!=null)
        {
            this.previewSurface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        boolean b_capture=pendingCapture.processSized(r.left,r.top,r.width(),r.height(),forThumb);
        if(previewSurface!=null)
        {
            this.previewSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        if(b_capture)
        {
            // With forThumb the capture is returned without being queued or read. Otherwise the
            // async path queues it with effect 0, rotation 0 and no bitmap, and the sync path
            // reads the bitmap here.
            if(!forThumb)
            {
                if(async)
                {
                    pendingCapture.effectType=0;
                    pendingCapture.rotation=0;
                    pendingCapture.setCallback(null);
                    ImageManager.getInstance().enqueue(pendingCapture);
                }
                else
                {
                    pendingCapture.setCallback(pendingCapture.getCallback());
                }

            }
            return pendingCapture;
        }
        return null;
    }

    /**
     * Ignores modes the camera does not list, and does nothing without settings. When the current
     * mode is torch, it is switched off before the new mode is set, even if the new mode is torch
     * again.
     */
    public void setFlashMode(String flashMode)
    {
        if( this.cameraParams!=null)
        {
            if(cameraParams.isFlashModeSupported(flashMode))
            {
                // The check reads the current mode, so turning torch off happens before the new
                // value is written.
                if("torch".equals(cameraParams.getFlashMode()))
                {
                    cameraParams.setFlashMode("off");
                }
                this.cameraParams.setFlashMode(flashMode);
            }
        }
    }

    public void setEffectColor(int []color)
    {
        if(this.previewSurface!=null)
        {
            this.previewSurface.setEffectColor(color);
        }

    }
    /**
     * Acts only while a focus is in progress. It clears the flag, drops the 65542 timeout and
     * cancels the camera's autofocus. focusRequested becomes true, so a focus result that still
     * arrives posts without the 50 ms delay. Any exception is swallowed.
     */
    public void cancelCapture()
    {
        try
        {
            if(captureInProgress)
            {
                // Set before the cancel, so onAutoFocus reports arg2 1 if the camera still
                // answers.
                this.focusRequested=true;
                this.captureInProgress=false;
                if(handler!=null&&handler.hasMessages(65542))
                {
                    handler.removeMessages(65542);
                }
                if(camera!=null)
                {
                    camera.cancelAutoFocus();
                }
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Processes the NV21 copy of the last preview frame at preview resolution, with no hardware
     * shot. Without a frame it posts 65536 (kind 0, eventArg1 0) and returns null. Effects the
     * layout supports run without a Java filter. Otherwise a decoration filter may be built from
     * the special_effect_decorate_id preference. The filter is destroyed as soon as
     * processRawFrame returns.
     */
    public CaptureInfo captureWithEffect(CaptureRequest request, boolean async)
    {
        if(frameCount<1)
        {
            this.sendMessage(65536, 0, 0, null);
            return null;
        }
        ImageFilter imageEffect=null;
        int specialEffectDecoratePhotoId;
        // For supported effects, needsJavaPath resets the request's effectParam to 0 on the
        // caller's object, so buildCaptureResult records effect 0.
        if(EffectCaptureLayout.isEffectSupported(request.effectParam))
        {
            if(EffectEngine.needsJavaPath(request.effectParam))
            {
                request.effectParam=0;
            }
        }
        else
        {
            specialEffectDecoratePhotoId = PrefsUtil.getInt("special_effect_decorate_id",0);
            // Ids of 8192 or less add no decoration. From 8193 to 8392 a JPEG overlay is used;
            // above that, only 8393 (snow) and 8394 (icon particles) have filters. Example: 8300
            // loads an overlay, 8395 adds nothing.
            if(specialEffectDecoratePhotoId>8192)
            {

                if(specialEffectDecoratePhotoId>8392)
                {
                    if(8393==specialEffectDecoratePhotoId)
                    {
                        SnowEffect snowEffect = new SnowEffect(0);
                        imageEffect = snowEffect;
                        // The mirror flag is true for the front camera, and the icon layout uses a
                        // fixed 640x480 size whatever the preview size.
                        snowEffect.loadIcon(cameraFacing==1, 640, 480, specialEffectDecoratePhotoId);
                        snowEffect.prepare();
                    }
                    else if(8394==specialEffectDecoratePhotoId)
                    {
                        IconParticleFilter ipFilter = new IconParticleFilter(0);
                        imageEffect = ipFilter;
                        ipFilter.loadIcons(cameraFacing==1, 640, 480, specialEffectDecoratePhotoId);
                        ipFilter.prepare();
                    }
                }
                else if(specialEffectDecoratePhotoId!=0)
                {
                    JpgOverlayFilter jpgOverlayFilter = new JpgOverlayFilter();
                    imageEffect = jpgOverlayFilter;
                    jpgOverlayFilter.loadJpg(cameraFacing==1,specialEffectDecoratePhotoId);
                }
                if(imageEffect!=null)
                {
                    imageEffect.setFromCamera(true);
                }
            }
        }

        // Built after any change to effectParam above, so the capture's effect type already
        // reflects it.
        CaptureInfo result = buildCaptureResult(request);
        result.setCallback(imageEffect);
        boolean status = result.processRawFrame(previewBuffer, ImageFormat.NV21, previewSize.width,previewSize.height, async, isFrontCamera());
        // setFromCamera(false) is set back before destroy, so the flag does not outlive this
        // capture.
        if(imageEffect!=null)
        {
            imageEffect.setFromCamera(false);
            imageEffect.destroy();
        }
        // Under the 1:1 grid, an async capture is cut to the centred square of its temporary file
        // and rewritten at quality 95. A failed or unreadable crop returns null even though
        // processing succeeded. Synchronous captures and other grid modes return the processing
        // status.
        if(status && async && "1:1".equals(PrefsUtil.getString("multi_grid_model", "4:3")))
        {
            Rect crop=new Rect();
            BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(result.getTempPath());
            boolean success=false;
            if(sz!=null)
            {
                crop.left=0;
                crop.top= (sz.height - sz.width) / 2;
                crop.right= sz.width;
                crop.bottom= sz.height - (sz.height - sz.width) / 2;
                EditEngine e= new EditEngine();
                e.getOrCreateHandle();
                e.setText(result.getTempPath(), 1);
                e.crop(crop.left, crop.top, crop.right, crop.bottom);
                success=e.saveImageWithQuality(result.getTempPath(), 95);
                e.releaseAll();
            }
            return success ? result : null;
        }
        else
        {
            return status?result:null;
        }
    }

    /**
     * Same point mapping as setTouchFocus (half the cached preview size scaled to 1000, an area
     * 200 units on a side). This one sets a focus area of weight 1000 instead of a metering area.
     */
    public void setFocusArea(int x,int y)
    {
        if(cameraParams!=null)
        {
            Size ps=previewSize;
            int pw=ps.width;
            if(pw!=0 )
            {
                int cx=x*1000/ (pw /2);
                int cy=y*1000/(ps.height/2);
                Area area=new Area(0,0,0,0,500);
                Rect areaRect=area.rect;
                areaRect.left=cx-100;
                areaRect.right=cx+100;
                areaRect.top=cy-100;
                areaRect.bottom=cy+100;
                // Weight 1000 here against 500 for metering; the area object was created with 500,
                // so this assignment decides the final value.
                area.weight =1000;
                cameraParams.setFocusAreas(area);
            }
        }

    }
    /**
     * Posts to the instance's handler; handleMessage receives it on that handler's thread, so a
     * caller on another thread only queues the work.
     */
    private void sendMessage(int what,int arg1,int arg2,Object any)
    {
        if(this.handler!=null)
        {
            Message msg=this.handler.obtainMessage(what, arg1, arg2, any);
            handler.sendMessage(msg);
        }
    }

    private void sendDelayedMessage(int what,int arg1,int delay)
    {
        if(handler!=null)
        {
            Message msg = handler.obtainMessage(what, arg1, 0, null);
            handler.sendMessageDelayed(msg, delay);
        }
    }
    /**
     * Handled like a focus result. It ends the in-progress flag, drops the 65542 timeout and posts
     * 65541. arg1 is 0 when focused and 1 when not, and arg2 tells whether focusRequested was set.
     */
    @Override
    public void onAutoFocusMoving(boolean focused,CameraManager c)
    {
        Logger.info(TAG,"onAutoFocusMoving");
        // When focusRequested was false the post is delayed 50 ms, otherwise it is immediate; the
        // flag is set true right after it is read.
        int enterTimes=focusRequested?1:0;
        int delay=(enterTimes==0)?50:0;
        focusRequested=true;
        this.captureInProgress=false;
        if(this.handler!=null)
        {

            if(handler.hasMessages(65542))
            {
                this.handler.removeMessages(65542);
            }
            Message msg=this.handler.obtainMessage(65541);
            msg.arg1= focused?0:1;
            msg.arg2= enterTimes;
            this.handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * cropmode 5 passes the centred square to cropResize with a target side of 1.3 times the
     * width, rounded up to even. Other modes save the square at full size, quality 95. Example:
     * width 1080 gives 1404, already even.
     */
    public boolean saveSharpCrop(String path,int cropmode)
    {
        Rect crop=new Rect();
        Rect overlayRect=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if(sz!=null)
        {
            crop.left=0;
            crop.top= (sz.height - sz.width) / 2;
            crop.right= sz.width;
            crop.bottom= sz.height - (sz.height - sz.width) / 2;
            EditEngine e= new EditEngine();
            e.getOrCreateHandle();
            e.setText(path,1);
            if(cropmode==5)
            {
                overlayRect.left=0;
                overlayRect.top=0;
                // (int) truncates: width 1001 gives 1301.3, then 1301, then 1302 after rounding up
                // to even.
                overlayRect.right=(int)(sz.width*1.3f);
                overlayRect.bottom=(int)(sz.width*1.3f);
                if((overlayRect.right%2)==1)
                {
                    overlayRect.right+=1;
                }
                if((overlayRect.bottom%2)==1)
                {
                    overlayRect.bottom+=1;
                }
                int result=e.cropResize(overlayRect.left,overlayRect.top,overlayRect.right,overlayRect.bottom,crop.left,crop.top,crop.right,crop.bottom);
                success= (result==0);
            }
            else
            {
                e.crop(crop.left, crop.top, crop.right, crop.bottom);
                success=e.saveImageWithQuality(path, 95);
            }

            e.releaseAll();
        }
        return success;
    }

    /**
     * Crops by dividing one image dimension by a single ratio term. If ratio1 > ratio2 it keeps a
     * full-height column of width height/ratio1; if ratio1 < ratio2 a full-width band of height
     * width/ratio2; if they are equal, the centred square. The result is written back at quality
     * 95. Example: 1440x1080 with 2 and 1 keeps columns 450 to 990.
     */
    public boolean saveAspectCrop(String path,int ratio1,int ratio2)
    {
        Rect crop=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        if(sz!=null)
        {
            // Integer division by ratio1 or ratio2; a zero in the term that is used would throw
            // ArithmeticException.
            if(ratio1 >ratio2)
            {
                crop.left=(sz.width-sz.height/ ratio1)/2;
                crop.top=0;
                crop.right=crop.left+sz.height/ ratio1;
                crop.bottom=sz.height;
            }
            else if(ratio1 <ratio2)
            {
                crop.left=0;
                crop.top=(sz.height-sz.width/ ratio2)/2;
                crop.right=sz.width;
                crop.bottom=crop.top+sz.width/ ratio2;
            }
            else
            {
                crop.left=0;
                crop.top=(sz.height-sz.width)/2;
                crop.right=sz.width;
                crop.bottom=crop.top+sz.width;
            }
        }
        System.currentTimeMillis();
        EditEngine e= new EditEngine();
        e.getOrCreateHandle();
        e.setText(path, 1);
        e.crop(crop.left, crop.top, crop.right, crop.bottom);
        boolean success=e.saveImageWithQuality(path,95);
        e.releaseAll();
        return success;
    }

    /**
     * Hardware still capture. Without a preview frame it posts 65536 (kind 0, eventArg1 0) and
     * returns. While a focus is running it only clears focusRequested and returns, except on one
     * device id. Before shooting, the listener gets 65536 with arg2 1 (kind 0, eventArg1 1). A
     * 5000 ms recovery restart is queued as well.
     */
    public void takePicture(CaptureRequest request)
    {
        if(frameCount<1)
        {
            this.sendMessage(65536, 0, 0, null);
            return;
        }
        else if(this.captureInProgress&&DeviceHelper.deviceId!=33592581)
        {
            focusRequested=false;
            return;
        }

        // For one device id a torch flash is switched off before the shot.
        if(cameraParams!=null&&"torch".equals(cameraParams.getFlashMode())&&DeviceHelper.deviceId==83886160)
        {
            cameraParams.setFlashMode("off");
        }

        this.sendMessage(65536, 0, 1, null);
        CameraManager.PictureListener pictureListener=new CameraManager.PictureListener()
        {
            @Override
            public void onPictureTaken(byte[] data, CameraManager c)
            {
                ImageFilter filter=((CameraRenderer)renderer).createEffectFilter();
                if(filter!=null)
                {
                    filter.setFromCamera(true);
                }

                // Runs in the camera's picture callback. The capture is built from the request as
                // it stands when the picture arrives.
                CaptureInfo capture = buildCaptureResult(request);
                if(EffectCaptureLayout.isEffectSupported(request.effectParam))
                {
                    if(EffectEngine.needsJavaPath(request.effectParam))
                    {
                        capture.effectType =0;
                    }
                    capture.setCallback((ImageFilter)null);
                }
                else
                {
                    capture.setCallback(((CameraRenderer)renderer).createEffectFilter());
                }
                // stopPreview only acts while previewRunning is true, so the flags and counters
                // are forced afterwards as well. The removed 65539 recovery restart is no longer
                // needed once the picture has arrived.
                stopPreview();
                handler.removeMessages(65539);
                previewRunning=false;
                frameCount=0;
                needsRefocus=true;
                // On one device id with a stored flash mode other than off, flash is set to off
                // and then back to the stored mode.
                if(DeviceHelper.deviceId==33592581&&!"off".equals(PrefsUtil.getString("CameraFlash", "off")))
                {
                    setFlashMode("off");
                    setFlashMode(PrefsUtil.getString("CameraFlash", "off"));
                }

                // The JPEG bytes are decoded into the capture with the front-camera flag. Success
                // hands it to the worker, whose result restarts the preview through dispatchEvent.
                // Failure posts 65536 with arg1 1, which arrives as kind 1 with no capture.
                if(capture.loadFromBytes(context,data, isFrontCamera()))
                {
                    ImageManager.getInstance().enqueue(capture);
                }
                else
                {
                    sendMessage(65536, 1, 0, null);
                }
                // Set whether or not decoding succeeded.
                captureReady=true;

            }
        };
        CameraManager.ShutterListener shutter=new CameraManager.ShutterListener()
        {
            @Override
            public void onShutter()
            {
            }
        };
        Logger.verbose(TAG,"begin takePicture");
        // Set before shooting so onMotion, which only focuses when this is false, does not start
        // autofocus during the capture.
        readyForCapture=true;

        // Preview callbacks are detached before the shot, so frameCount and previewBuffer stop
        // changing until the preview restarts.
        camera.setPreviewCallbackWithBuffer(null);
        camera.setPreviewCallback((CameraManager.PreviewListener) null);
        try
        {
            // The empty shutter listener is passed only when the sound preference is off; with
            // sound on, null is passed.
            if(!PrefsUtil.getBoolean("sound", false))
            {
                camera.takePicture(shutter, null, pictureListener);
            }
            else
            {
                camera.takePicture(null, null, pictureListener);
            }
            captureReady=false;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // recovers the preview if no picture arrives in time
        this.sendDelayedMessage(65539, 0, 5000);
        Logger.verbose(TAG,"end takePicture");
    }
    /**
     * Leaves the list unchanged when no camera settings exist.
     */
    public void addFlashModesTo(ArrayList<String> modes)
    {
        if(this.cameraParams!=null)
        {
            this.cameraParams.addFlashModesTo(modes);
        }
    }

    /**
     * Goes to the GL surface when one exists, otherwise to the CPU effect processor.
     */
    public void setFocusPoint(float x,float y)
    {

        if(previewSurface!=null)
        {
            previewSurface.setOffset(x, y);
        }
        else
        {
            effectProcessor.setOffset(x, y);
        }

    }
    public void getEffectColor(int []color)
    {
        if(previewSurface!=null)
        {
            previewSurface.getEffectColor(color);
        }
        else
        {
            // Without the GL surface, the colour is read from the last copied preview frame on the
            // calling thread.
            effectProcessor.process(previewBuffer, previewSize.width, previewSize.height, color);
        }

    }
    /**
     * Must run before startCamera, which binds surface's holder for the camera preview. The
     * renderer is attached to the GL view only when both exist, so calling this after release
     * leaves the GL view without a renderer.
     */
    public void setSurfaces(SurfaceView surface, PreviewSurfaceView gl)
    {

        this.surfaceView=surface;
        this.previewSurface=gl;
        if(previewSurface!=null&&renderer!=null)
        {
            this.previewSurface.setRenderer(renderer);
        }
    }

    /**
     * Starts autofocus only when the preview is not paused, auto focus is supported, no focus or
     * capture is running and at least one frame arrived. Calls are also refused within 2000 ms of
     * the last successful start. Example: a success at t=1000 ms makes a call at t=2500 return
     * false. Returns true when autofocus was started.
     */
    public boolean requestFocus(boolean start)
    {
        if((!previewPaused)&&autoFocusSupported&&!captureInProgress&&frameCount>=1)
        {
            // lastFocusTime stays 0 until the first successful start, so the first call is never
            // throttled.
            if(lastFocusTime!=0&&System.currentTimeMillis()-lastFocusTime<2000)
            {
                return false;
            }
            if (camera == null)
            {
                return false;
            }
            this.focusRequested=start;
            // For one device id the current flash mode is saved and flash turned off while
            // focusing; onAutoFocus restores it when focusRequested is true.
            if(start&&DeviceHelper.deviceId==33593600)
            {
                this.flashModeBackup=cameraParams.getFlashMode();
                cameraParams.setFlashMode("off");
            }
            // With start false, any earlier focus is cancelled and readyForCapture set, so
            // onMotion will not immediately refocus.
            if(!start)
            {
                cancelCapture();
                readyForCapture=true;
            }
            // Set before autofocus is called, so takePicture waits and further requestFocus calls
            // are refused until a result, cancelCapture or the 65542 timeout clears it.
            this.captureInProgress=true;
            if(this.handler!=null)
            {
                if(handler.hasMessages(65542))
                {
                    handler.removeMessages(65542);
                }
                Message msg = this.handler.obtainMessage(65542);
                msg.arg1=0;
                msg.arg2= start?1:0;
                // The timeout reports arg1 0 and the start flag as arg2, so the listener sees a
                // failed focus if the camera never answers within 2000 ms.
                this.handler.sendMessageDelayed(msg, 2000);
            }
            camera.autoFocus((CameraManager.AutoFocusListener) this);
            lastFocusTime= System.currentTimeMillis();
            return true;
        }
        return false;
    }
    /**
     * Binding failure closes the device. startCamera then continues with no camera, and its
     * catch-all resets state and returns false.
     */
    private void bindPreviewDisplay(SurfaceHolder holder)
    {
        if(camera==null)
        {
            return;
        }
        if(!camera.setPreviewDisplay(holder))
        {
            closeDevice();
            Logger.error(TAG, "setPreviewDisplay failed");
        }
    }
    /**
     * Sizes one buffer as width * height * bitsPerPixel / 8 for the current preview format.
     * Example: 640x480 NV21 at 12 bits per pixel is 460800 bytes. An existing buffer is kept when
     * large enough, so repeated starts at the same size do not allocate. Called with null from
     * stopPreview, which still registers the buffer.
     */
    private void setPreviewCallback(CameraManager.PreviewListener cb)
    {
        if(this.camera!=null)
        {
            PixelFormat pixelFormat= new PixelFormat();
            int pixelFormatType=cameraParams.getPreviewFormat();
            PixelFormat.getPixelFormatInfo(pixelFormatType, pixelFormat);
            Size ps=getPreviewSize();
            // Uses the live preview size from the settings, so cameraParams must still be set;
            // resetState therefore stops the preview before closing the device.
            int bufSize=ps.width*ps.height*pixelFormat.bitsPerPixel/8;
            if(callbackBuffer==null||callbackBuffer.length <bufSize)
            {
                callbackBuffer=new byte[bufSize];
            }
            // With buffered callbacks the camera delivers frames only into registered buffers.
            // onPreviewFrame hands this single buffer back after each frame to keep frames
            // flowing.
            camera.setPreviewCallbackWithBuffer(cb);
            camera.addCallbackBuffer(callbackBuffer);
        }

    }

    private void setErrorCallback(CameraManager.ErrorListener cb)
    {
        if(this.camera!=null)
        {
            camera.setErrorCallback(cb);
        }
    }
    private int eventExtra=0;
    private final ArrayList<PendingEvent> eventPool= new ArrayList<>();
    private EventCallback eventListener;

    /**
     * Does nothing without a listener. A record is taken from the end of the pool or created,
     * filled, passed to the listener synchronously on the calling thread, cleared of its payload
     * and returned to the pool. Kind 1 (a worker result) also restarts the preview through
     * restoreFlashMode: always for one device id, and otherwise only when the preview thumbnail
     * preference is off.
     */
    private void dispatchEvent(int event,int arg1,int arg2,Object payload)
    {
        if(eventListener!=null)
        {
            PendingEvent e;
            // The pool grows only if a listener dispatches again from inside onEvent; otherwise
            // one record is reused for every event.
            if(eventPool.isEmpty())
            {
                e= new PendingEvent();
            }
            else
            {
                e=eventPool.remove(eventPool.size()-1);
            }
            e.eventExtra=eventExtra;
            e.eventType=event;
            e.eventArg1=arg1;
            e.eventArg2=arg2;
            e.eventPayload=payload;
            eventListener.onEvent(e,this);
            // Cleared so the pooled record does not keep a CaptureInfo or the face buffer
            // reachable.
            e.eventPayload=null;
            eventPool.add(e);
            // The preview stays stopped after a still capture until this restart or the 65539
            // timeout.
            if(event==1)
            {
                if(DeviceHelper.deviceId==33592581)
                {
                    this.restoreFlashMode();
                }
                else if(!PrefsUtil.getBoolean("preview", true))
                {
                    restoreFlashMode();
                }
            }
        }
    }
    /**
     * Runs on the camera callback thread for every frame. It counts frames, and unless paused
     * pushes the raw frame to the GL surface and keeps an NV21 copy for capture, panorama and face
     * detection. The callback buffer is handed back even while paused, so frames keep arriving and
     * frameCount keeps growing.
     */
    @Override
    public void onPreviewFrame(byte[] imageBuffer, CameraManager c)
    {
        this.frameCount+=1;

        // needsRefocus is set on construction, on pause changes, on facing changes, on a capture
        // timeout and after a still picture. The first frame after one of those schedules
        // autofocus (65540) 2000 ms later.
        if(needsRefocus)//first preview frame render complete
        {
            needsRefocus=false;
            this.sendDelayedMessage(65540, 1, 2000);
        }
        if(!previewPaused)
        {
            // The GL surface gets the camera's native layout along with cameraFormatCode, so it
            // decodes the frame itself; the conversion below only feeds previewBuffer.
            if(previewSurface != null)
            {
                previewSurface.pushFrame(imageBuffer, previewSize.width, previewSize.height, cameraFormatCode);
            }
            // The copy buffer is reused and grows to the frame's length; a smaller frame leaves
            // stale bytes after its end.
            if(previewBuffer==null||previewBuffer.length < imageBuffer.length)
            {
                previewBuffer=new byte[imageBuffer.length];
            }
            // convert the camera format into NV21
            switch(previewFormat)
            {
                case 18:
                {
                    CSConvEngine.convertBB(imageBuffer, previewBuffer, 4114, 4115, previewSize.width, previewSize.height);
                    break;
                }
                case ImageFormat.YV12:
                {
                    CSConvEngine.convertBB(imageBuffer, previewBuffer, 4097, 4115, previewSize.width, previewSize.height);
                    break;
                }
                case 842094176:
                {
                    CSConvEngine.convertBB(imageBuffer, previewBuffer, 4098, 4115, previewSize.width, previewSize.height);
                    break;
                }
                default:
                {
                    System.arraycopy(imageBuffer, 0, previewBuffer, 0, imageBuffer.length);
                    break;
                }
            }
        }
        // The buffer is re-added only when the preview callback has set one up; stopPreview keeps
        // it, and resetState drops it.
        if(callbackBuffer!=null)
        {
            c.addCallbackBuffer(callbackBuffer);
        }

    }
    /**
     * Records the result and, when focused, sets readyForCapture so onMotion stops asking for
     * focus until strong motion clears it. focusRequested chooses between an immediate post and a
     * 50 ms delay, and is then set true. The timeout is removed and 65541 is posted with arg1 1
     * for success or 0 for failure.
     */
    @Override
    public void onAutoFocus(boolean focused, CameraManager c)
    {
        Logger.info(TAG,"onAutoFocus==success is ==>"+focused);
        this.autoFocusSuccess=focused;
        if(focused)
        {
            readyForCapture=true;
        }
        // 1 when the focus came from requestFocus(true) or after cancelCapture; 0 after
        // requestFocus(false) or a blocked takePicture cleared it.
        int enterTimes=focusRequested?1:0;
        if(enterTimes!=0&&DeviceHelper.deviceId==33593600)
        {
            cameraParams.setFlashMode(this.flashModeBackup);
        }

        // Example: requestFocus(false) followed by a result posts 65541 with arg2 0 after 50 ms;
        // requestFocus(true) followed by a result posts it at once with arg2 1.
        int delay=(enterTimes==0)?50:0;
        focusRequested=true;
        this.captureInProgress=false;
        if(this.handler!=null)
        {

            if(handler.hasMessages(65542))
            {
                this.handler.removeMessages(65542);
            }
            Message msg=this.handler.obtainMessage(65541);
            msg.arg1= focused?1:0;
            msg.arg2= enterTimes;
            this.handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Both handled codes reach the listener as kind -1. A died camera server also resets the whole
     * state, so startCamera reopens the camera from scratch. Other codes are ignored.
     */
    @Override
    public void onError(int error, CameraManager c)
    {

        switch(error)
        {
            case Camera.CAMERA_ERROR_UNKNOWN:
                Logger.error(TAG,"CAMERA_ERROR_UNKNOWN");
                dispatchEvent(-1, 0, 0, null);
                break;
            case Camera.CAMERA_ERROR_SERVER_DIED:
            {
                Logger.error(TAG,"CAMERA_ERROR_SERVER_DIED");
                dispatchEvent(-1, 0, 0, null);
                resetState();
                break;
            }
        }
    }

    /**
     * Drives the "zoom-action" string parameter. With repeat 0, type 168 starts zooming toward
     * tele (keyCode 533 slow, 545 optical) and type 169 toward wide (534 slow, 546 optical). Other
     * key codes or types change nothing. Any nonzero repeat writes zoom-stop.
     */
    public void applyZoomAction(int type, int keyCode,int repeat)
    {
        if(cameraParams==null)
        {
            return;
        }
        // repeat 0 is the first event of a key press; the value is written only when it differs
        // from the current one, so repeated starts do not rewrite the parameter.
        if(0==repeat)
        {
            if(168==type)
            {
                String current= cameraParams.getStringParameter("zoom-action", "zoom-stop");
                if(533==keyCode)
                {
                    if(!current.equals("slow-tele-start"))
                    {
                        cameraParams.setStringParameter("zoom-action", "slow-tele-start");
                    }
                }
                else if(545==keyCode)
                {
                    if(!current.equals("optical-tele-start"))
                    {
                        cameraParams.setStringParameter("zoom-action", "optical-tele-start");
                    }
                }
            }
            else if(169==type)
            {
                String current= cameraParams.getStringParameter("zoom-action", "zoom-stop");
                if(534==keyCode)
                {
                    if(!current.equals("slow-wide-start"))
                    {
                        cameraParams.setStringParameter("zoom-action", "slow-wide-start");
                    }
                }
                else if(546==keyCode)
                {
                    if(!current.equals("optical-wide-start"))
                    {
                        cameraParams.setStringParameter("zoom-action", "optical-wide-start");
                    }
                }
            }
        }
        else
        {
            cameraParams.setStringParameter("zoom-action", "zoom-stop");
        }
    }

    public void onZoomEvent(int value, int stopped)
    {
    }
    public void setEventListener(EventCallback callback)
    {
        eventListener=callback;
    }

    /**
     * Applied only when camera settings exist, and the cached size is updated from the value the
     * camera then reports. Without a camera the cached size stays, and startCamera applies that
     * cached value.
     */
    public void setPictureSize(int width, int height)
    {
        if(cameraParams!=null)
        {
            cameraParams.setPictureSize(width, height);
            pictureSize=cameraParams.getPictureSize();
        }
    }

    /**
     * 1 when no camera settings exist.
     */
    public int getExposureStep()
    {
        if(cameraParams!=null)
        {
            return cameraParams.getExposureStep();
        }
        return 1;
    }

    /**
     * Called by ImageManager for each processed capture. While paused, the capture is released and
     * no event is dispatched. Otherwise it goes to the listener as kind 1 with the result code,
     * which can also restart the preview through dispatchEvent. Returns true only for result 1.
     */
    @Override
    public boolean onResult(CaptureInfo capture, int result)
    {
        boolean needsStartPreview=false;
        // A paused instance consumes the capture itself, since no listener sees it.
        if(this.previewPaused)
        {
            if(capture!=null)
            {
                capture.release();
            }
        }
        else
        {
            dispatchEvent(1, result, 0, capture);
        }
        // The return value depends only on the result code, not on whether the capture was
        // dispatched or released.
        if(result==1)
        {
            needsStartPreview=true;
        }
        return needsStartPreview;
    }
    /**
     * Motion-based refocus, active only after message 65540 has set focusEnabled. The force is
     * scaled by 100. Below 10, with no focus running and not already ready, it marks ready and
     * starts autofocus. Above 185 it clears readiness so the next still moment refocuses. Example:
     * force 0.05 gives 5 and focuses; 2.0 gives 200 and resets; values in between do nothing.
     */
    @Override
    public void onMotion(float force,boolean resting)
    {
        if(focusEnabled)
        {
            // Scaled only for the comparisons; the two thresholds are 0.1 and 1.85 in raw force
            // units.
            float cut=force*100;
            if(!captureInProgress&&cut<10&&(!readyForCapture))
            {
                Logger.info(TAG,"move to focus!!!!");
                readyForCapture=true;
                Logger.debug(TAG,"isReadyCapture is false in moveToFocus ");
                requestFocus(true);
            }
            else if(cut>185)
            {
                readyForCapture=false;
            }
        }
    }
    /**
     * cropmode 5 passes the centred square to cropResize with a half-width target. Other modes
     * keep a half-size band: halfHorz keeps full width and width/2 height centred vertically;
     * otherwise width/2 wide over the centred square's rows. These are saved at quality 95.
     * Example with 1080x1440: halfHorz keeps (0,450,1080,990), the other case (270,180,810,1260).
     */
    public boolean saveSquareCrop(String path,boolean halfHorz,int cropmode)
    {
        Rect crop=new Rect();
        Rect overlayRect=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if(sz!=null)
        {
            EditEngine e= new EditEngine();
            e.getOrCreateHandle();
            e.setText(path, 1);
            if(cropmode==5)
            {
                crop.left=0;
                crop.top= (sz.height - sz.width) / 2;
                crop.right= sz.width;
                crop.bottom= sz.height - (sz.height - sz.width) / 2;
                overlayRect.left=0;
                overlayRect.top=0;
                overlayRect.right= sz.width / 2;
                overlayRect.bottom= sz.width / 2;
                int result=e.cropResize(overlayRect.left, overlayRect.top, overlayRect.right, overlayRect.bottom, crop.left, crop.top, crop.right, crop.bottom);
                success= (result==0);
            }
            else
            {
                // Both bands are half the image width in one dimension; only the direction
                // changes.
                if(halfHorz)
                {
                    crop.left=0;
                    crop.top= (sz.height - sz.width /2) / 2;
                    crop.right= sz.width;
                    crop.bottom= crop.top+ sz.width /2;
                }
                else
                {
                    crop.left=(sz.width-sz.width/2)/2;
                    crop.top= (sz.height - sz.width) / 2;
                    crop.right= crop.left+sz.width /2;
                    crop.bottom= sz.height - (sz.height - sz.width) / 2;
                }
                e.crop(crop.left, crop.top, crop.right, crop.bottom);
                success=e.saveImageWithQuality(path, 95);
            }
            e.releaseAll();
        }
        return success;
    }
    /**
     * cropmode 6 saves the centred square at full size, quality 95. Other modes pass it to
     * cropResize with a half-width target. Example: 1080x1440 gives source (0,180,1080,1260) and
     * target 540x540.
     */
    public boolean saveCropped(String path,int cropmode)
    {
        Rect cropResult=new Rect();
        Rect overlayRect=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if(sz!=null)
        {
            cropResult.left=0;
            cropResult.top= (sz.height-sz.width)/2;
            cropResult.right= sz.width;
            cropResult.bottom= sz.height-(sz.height-sz.width)/2;
            EditEngine e=new EditEngine();
            e.getOrCreateHandle();
            e.setText(path, 1);
            if (cropmode==6) {
                e.crop(cropResult.left, cropResult.top, cropResult.right, cropResult.bottom);
                success=e.saveImageWithQuality(path, 95);
            }
            else {
                overlayRect.left=0;
                overlayRect.top=0;
                overlayRect.right= sz.width / 2;
                overlayRect.bottom= sz.width / 2;
                success=e.cropResize(overlayRect.left,overlayRect.top,overlayRect.right,overlayRect.bottom, cropResult.left, cropResult.top, cropResult.right, cropResult.bottom)==0;
            }
            e.releaseAll();
        }
        return success;
    }

    /**
     * Reads back part of the rendered frame in thumbnail mode; the result is returned without
     * being queued. Without a preview frame it posts 65536 (kind 0, eventArg1 0) and returns null.
     * It expects regionFlags 1, 2 or 3. The GL surface renders continuously only during the read.
     */
    public CaptureInfo captureRegion(CaptureRequest request, int regionFlags, int cropW, int cropH)
    {
        if(frameCount<1)
        {
            this.sendMessage(65536, 0, 0, null);
            return null;
        }
        pendingCapture=buildCaptureResult(request);
        renderer.addObserver(this);
        pendingCapture.ready=false;
        Rect r=null;
        // 1 and 2 read the strip from computeFocusRect for cropW by cropH; 3 reads the whole
        // render area.
        switch(regionFlags)
        {
            case 1:
            case 2:
            {
                r=computeFocusRect(cropW,cropH);
                break;
            }
            case 3:
            {
                r=new Rect(0,0,renderer.getWidth(), renderer.getHeight());
                break;
            }
        }
        if(previewSurface!=null)
        {
            this.previewSurface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        // Always called with thumbnail mode true, unlike captureFrame where the caller chooses.
        boolean b_capture=pendingCapture.processSized(r.left,r.top,r.width(),r.height(),true);
        if(previewSurface!=null)
            this.previewSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if(b_capture)
        {
            return pendingCapture;
        }
        else
        {
            return null;
        }
    }

    /**
     * Passes the centred square to cropResize with a target of half the width, rounded up to even.
     * Example: 1080x1440 gives source (0,180,1080,1260) and target 540x540; width 1082 gives 541,
     * raised to 542.
     */
    public boolean saveHalfSize(String path)
    {
        Rect crop=new Rect();
        Rect overlayRect=new Rect();
        BitmapHelper.ImageSize sz= BitmapHelper.getImageSize(path);
        boolean success=false;
        if(sz!=null)
        {
            crop.left=0;
            crop.top= (sz.height - sz.width) / 2;
            crop.right= sz.width;
            crop.bottom= sz.height - (sz.height - sz.width) / 2;
            EditEngine e= new EditEngine();
            e.getOrCreateHandle();
            e.setText(path,1);
            overlayRect.left=0;
            overlayRect.top=0;
            // The float product is truncated, so an odd width gives x.5, which rounds down before
            // the even check.
            overlayRect.right=(int)(sz.width*0.5f);
            overlayRect.bottom=(int)(sz.width*0.5f);
            if((overlayRect.right%2)==1)
            {
                overlayRect.right+=1;
            }
            if((overlayRect.bottom%2)==1)
            {
                overlayRect.bottom+=1;
            }
            int result=e.cropResize(overlayRect.left,overlayRect.top,overlayRect.right,overlayRect.bottom,crop.left,crop.top,crop.right,crop.bottom);
            success=(result==0);
            e.releaseAll();
        }
        return success;
    }

    // maps a camera preview format to the conversion engine's format code
    private static int toCameraFormat(int format)
    {
        // Example: YV12 gives 4097, the same source code onPreviewFrame passes to the converter
        // for that format.
        int code=4115;
        // NV21 and any unlisted format map to 4115, which is also the target code of every
        // conversion in onPreviewFrame.
        if(format!=ImageFormat.NV21)
        {
            if(format==18)
            {
                code=4114;
            }
            else if(format==ImageFormat.YV12)
            {
                code=4097;
            }
            else if(format==842094176)
            {
                code=4098;
            }
        }
        return code;
    }

    /**
     * Maps engine directions 1 to 4 to 243, 241, 242 and 244; any other value, including 0, gives
     * 240. The result is sent as eventArg1 of kind 2.
     */
    private int toPanoramaDirection(int direction)
    {
        switch(direction)
        {
            case 1:
                return 243;
            case 2:
                return 241;
            case 3:
                return 242;
            case 4:
                return 244;
            default:
                return 240;
        }
    }

    /**
     * Holds only a weak reference, so the stitching thread does not keep the instance reachable;
     * if it has been collected, run does nothing.
     */
    private static final class PanoramaFinishTask implements Runnable
    {
        private final WeakReference<CameraCapture> capture;
        public PanoramaFinishTask(CameraCapture capture)
        {
            this.capture=new WeakReference<CameraCapture>(capture);
        }
        @Override
        public void run()
        {
            CameraCapture c=capture.get();
            if(c!=null)
            {
                c.savePanoramaResult();
            }
        }
    }
    /**
     * -1 for none, 1 for panorama and 7 for face detection. The handler loops check it on every
     * tick and stop when it changes.
     */
    private int captureMode=-1;
    private StorageWatcher storageWatcher;
    /**
     * Capture methods and the panorama and face starters need at least 1. stopPreview, startCamera
     * and the picture callback reset it to 0.
     */
    private long frameCount;
    /**
     * Set by captureFrame and captureRegion and finished by onFrameRendered; release clears it.
     */
    private CaptureInfo pendingCapture=null;
    /**
     * Time of the last autofocus start, in milliseconds; used for the 2000 ms throttle in
     * requestFocus.
     */
    private long lastFocusTime=0;
    private SurfaceView surfaceView;
    private final Handler handler;
    private CameraManager camera;
    /**
     * 0 idle, 1 collecting frames, 2 stitching on the finish thread.
     */
    private int panoramaState;
    /**
     * Frames the engine should skip on the next tick, plus one; startPanorama and each tick that
     * uses it reset it to 0.
     */
    private int panoramaFrameIndex;
    private PanoramaEngine panoramaEngine;
    /**
     * Set while autofocus runs. It blocks takePicture, requestFocus and motion focusing, and is
     * cleared by focus results, the 65542 timeout, cancelCapture and camera open.
     */
    private boolean captureInProgress;
    /**
     * Tells focus callbacks whether to post at once and sets arg2 of the focus event; the
     * callbacks set it true after reading it.
     */
    private boolean focusRequested;
    private boolean previewPaused;
    private int[] faceBuffer;
    private boolean previewRunning;
    private FaceEngine faceEngine;
    /**
     * When true, the next preview frame schedules autofocus 2000 ms later and clears it.
     */
    private boolean needsRefocus=true;
    private boolean autoFocusSupported;
    private CameraSettings cameraParams;
    /**
     * The format the camera reports after the NV21 request. It selects the conversion in
     * onPreviewFrame.
     */
    private int previewFormat;
    /**
     * Conversion-engine code for previewFormat, from toCameraFormat, passed with each raw frame to
     * the GL surface.
     */
    private int cameraFormatCode;
    private boolean autoFocusSuccess;
    private final Context context;
    /**
     * Set by the first 65540 tick; until then onMotion does nothing.
     */
    private boolean focusEnabled=false;
    /**
     * Flash mode saved by requestFocus on one device id and restored by onAutoFocus.
     */
    private String flashModeBackup;
    /**
     * False only between a successful takePicture call and its picture callback.
     */
    private boolean captureReady=true;
    /**
     * True after a successful focus, a shot or a low-motion focus request; onMotion starts
     * focusing only while it is false, and strong motion clears it.
     */
    private boolean readyForCapture;
    private boolean forceNoPreview;
    private int cameraFacing;
    /**
     * Cached preview size, replaced from the camera after each start and reset to 640x480 by
     * resetState; frame sizes for conversion and engines come from here.
     */
    private Size previewSize=new Size(640,480);
    /**
     * Requested picture size, applied at each startCamera and reported in capture analytics.
     */
    private Size pictureSize=new Size(640,480);
    private int rotationDegrees =0;
    private int previewOrientation =0;
    private boolean frontCamera=false;
    /**
     * NV21 copy of the latest frame, written on the camera thread and read by capture, panorama,
     * face and colour sampling.
     */
    private byte[] previewBuffer;
    /**
     * The single buffer registered with the camera for buffered preview callbacks.
     */
    private byte[] callbackBuffer;
    /**
     * Effect selected through setPreviewEffect; the default effect type for new captures.
     */
    private int effectIndex=0;
    /**
     * effectIndex after the 90/270-degree pairing; set when a panorama starts and stamped on its
     * stitched result.
     */
    private int effectId;
    private int displayOrientation;
    private final MotionSensor motionSensor;
    private final EffectProcessor effectProcessor;
    private FrameRenderer renderer;
    private FrameSink frameSink;
    private PreviewSurfaceView previewSurface;
}
