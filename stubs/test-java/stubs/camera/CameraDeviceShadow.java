package stubs.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera sensor: Robolectric's camera shadow, except that takePicture hands the
 * JPEG callback (posted, as a device does) a real JPEG at the parameters' picture size (a plain gradient, encoded on the
 * host), while the preview runs it hands the preview callback a grey NV21 frame of the preview
 * size every 66 ms on the main looper, autofocus reports success 100 ms after it is asked, and the
 * device has a back camera (id 0, mounted at 90) and
 * a front one (id 1, at 270). It zooms in seven steps (zoom ratios 1x to 4x); the zoom set is
 * kept in the parameters.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(Camera.class)
public class CameraDeviceShadow extends ShadowCamera {
    @RealObject private Camera real;
    private final Handler frames = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!isPreviewing()) return;
            Camera.Size size = real.getParameters().getPreviewSize();
            int w = size != null ? size.width : 640;
            int h = size != null ? size.height : 480;
            byte[] data = new byte[w * h * 3 / 2];
            java.util.Arrays.fill(data, 0, w * h, (byte) 128);
            java.util.Arrays.fill(data, w * h, data.length, (byte) 128);
            invokePreviewCallback(data);
            frames.postDelayed(this, 66);
        }
    };

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("zoom-supported") == null) {
            parameters.set("zoom-supported", "true");
            parameters.set("zoom-ratios", "100,150,200,250,300,350,400");
            parameters.set("max-zoom", 6);
            parameters.set("zoom", 0);
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        frames.removeCallbacks(frame);
        frames.post(frame);
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        frames.removeCallbacks(frame);
    }

    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        frames.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onAutoFocus(true, real);
            }
        }, 100);
    }

    @Implementation
    @Override
    protected void release() {
        frames.removeCallbacks(frame);
        super.release();
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        // Like a device, the callbacks come after takePicture returns, on the main looper.
        final byte[] data = picture(real.getParameters().getPictureSize());
        frames.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) shutter.onShutter();
                if (raw != null) raw.onPictureTaken(null, real);
                if (jpeg != null) jpeg.onPictureTaken(data, real);
            }
        });
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = cameraId == 1 ? 270 : 90;
    }

    private static byte[] picture(Camera.Size size) {
        int w = size != null && size.width > 0 ? size.width : 640;
        int h = size != null && size.height > 0 ? size.height : 480;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(40, 90, 160), w, h, new Color(230, 180, 60)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
