/*
 * Shows one gallery file in a zoomable PhotoView, with a play button that opens videos in an
 * external player. onCreateView builds a small preview (a stored thumbnail, else a decode at one
 * eighth of the container size) and registers the fragment by position in the adapter's cache.
 * Once primary, ThumbnailLoader delivers a screen-sized bitmap through showBitmap, which rotates
 * it by EXIF, adjusts zoom limits and swaps it in; showBitmap(null) reverts to the preview. Both
 * bitmaps are recycled in onDestroy.
 */
package milero.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.FileUriHelper;
import app.util.MediaStorage;
import app.util.Thumbnail;

import com.rensabex.EditEngine;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import milero.activity.R;
import milero.activity.crop.FilterUtils;

import uk.co.senab.photoview.PhotoView;

/**
 * Fragment for gallery
 */
public class ImageFragment extends Fragment {

    /**
     * Weak so the fragment does not keep its view alive; showBitmap returns early once it is gone.
     */
    private WeakReference<PhotoView> photoViewRef;
    /**
     * Full-size bitmap last delivered while primary, recycled when replaced or when the preview is
     * restored.
     */
    private WeakReference<Bitmap> lastBitmapRef;
    private Bitmap bitmap;
    /**
     * Set by the adapter; only a primary fragment accepts a full-size bitmap in showBitmap.
     */
    private boolean primary;
    /**
     * Key this fragment is registered under in the fragment cache. Held here so the weak key
     * stays reachable until onDestroy removes the entry.
     */
    private Integer cacheKey;
    /**
     * GL texture size limit in pixels, or 0 when unknown, in which case showBitmap displays
     * bitmaps of any size.
     */
    private int maxTextureSize;

    static ImageFragment newInstance(int position, String path) {
        ImageFragment fragment = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    private int getExifRotation(String path) {
        int angle = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int r = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Maps EXIF orientation to an angle for Matrix.setRotate; mirrored orientations, a
            // missing tag and a read failure all give 0.
            switch (r) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return angle;
    }

    private PhotoView getPhotoView() {
        return ((photoViewRef == null) ? null : photoViewRef.get());
    }

    private boolean isPortrait() {
        return (getActivity().getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    int getPosition() {
        return getArguments().getInt("position");
    }

    /**
     * Fallback limit taken from EGL: the largest pbuffer width among all configurations of the
     * default display, used when the GL query in onCreateView leaves 0.
     */
    public int queryMaxTextureSize() {
        int maximumTextureSize = 0;

        // Obtain the EGL instance for the default display
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // Initialize EGL for this display. We do not need the version numbers.
        int[] version = new int[2];
        egl.eglInitialize(display, version);

        // Query total number of configurations
        int[] totalConfigurations = new int[1];
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        // Query actual list configurations
        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

        int[] textureSize = new int[1];

        for (int i = 0; i < totalConfigurations[0]; i++) {
            // Keep the largest pbuffer width over all configurations
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH,
                    textureSize);
            if (maximumTextureSize < textureSize[0]) {
                maximumTextureSize = textureSize[0];
            }
            Log.i("GLHelper", Integer.toString(textureSize[0]));
        }
        // Release
        egl.eglTerminate(display);
        Log.i("GLHelper", "Maximum GL texture size: " + Integer.toString(maximumTextureSize));
        return maximumTextureSize;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        int[] maxTexSize = new int[1];

        // A result of 0 is treated as unknown and triggers the EGL query.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTexSize, 0);
        maxTextureSize = maxTexSize[0];
        if (maxTextureSize == 0) {
            maxTextureSize = queryMaxTextureSize();
        }

        final String path = getPath();

        // Container size can still be 0 before layout; decodeSampled then falls back to half the
        // screen.
        bitmap = decodeSampled(path, container.getWidth(), container.getHeight());

        FrameLayout contentView = new FrameLayout(container.getContext());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        PhotoView img = new PhotoView(container.getContext());
        img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        img.setImageBitmap(bitmap);

        photoViewRef = new WeakReference<PhotoView>(img);
        WeakHashMap<Integer, ImageFragment> fragmentCache = GalleryPagerAdapter.getFragmentCache();
        if (fragmentCache != null) {
            // Registered by position so GalleryPagerAdapter.onPageSelected can find this fragment;
            // a newer fragment for the same position replaces the entry.
            cacheKey = getPosition();
            fragmentCache.put(cacheKey, this);
        }
        img.setOnViewTapListener((NewGalleryActivity) getActivity());
        contentView.addView(img);
        final String extension = path.substring(path.lastIndexOf(".") + 1);
        // Same extension test as the adapter: mp4 and 3gp files get a centered play button.
        if (extension.equals("mp4") || extension.equals("3gp")) {
            final ImageView playView = new ImageView(container.getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            playView.setLayoutParams(params);
            playView.setImageResource(R.drawable.ic_play);
            contentView.addView(playView);
            playView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileUriHelper.getFileUri(new File(path));
                    intent.setDataAndType(uri, "video/" + extension);
                    startActivity(intent);
                }
            });

        }

        return contentView;
    }

    @Override
    public void onDestroy() {
        BitmapHelper.recycleBitmap(bitmap);
        bitmap = null;
        // Passing null recycles whatever full-size bitmap is still referenced.
        recycleOldBitmap(null);
        setPrimary(false);
        WeakHashMap<Integer, ImageFragment> fragmentCache = GalleryPagerAdapter.getFragmentCache();
        // Removes the entry only if it still points here, since a newer fragment for this position
        // may have taken the key after the pages were rebuilt.
        if (fragmentCache != null && cacheKey != null && fragmentCache.get(cacheKey) == this) {
            fragmentCache.remove(cacheKey);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.v(ImageFragment.class.getSimpleName(), "onPause : " + hashCode());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    String getPath() {
        return getArguments().getString("path");
    }

    private void recycleOldBitmap(Bitmap b) {
        Bitmap last = (lastBitmapRef == null) ? null : lastBitmapRef.get();
        // Keeps a bitmap that is being shown again; any other previous full-size bitmap is
        // recycled.
        if (b != last) {
            BitmapHelper.recycleBitmap(last);
        }
    }

    public Bitmap rotateBitmap(String path, Bitmap b) {
        if (getExifRotation(path) != 0) {
            Matrix m = new Matrix();
            m.setRotate(getExifRotation(path));
            // createBitmap may return the same object when nothing changes, so the source is
            // recycled only when a new bitmap was made.
            Bitmap newBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (newBitmap != b) {
                b.recycle();
            }
            b = newBitmap;
        }
        return b;
    }

    void setPrimary(boolean value) {
        primary = value;
    }

    void showBitmap(Bitmap b) {
        PhotoView img = getPhotoView();
        if (img == null) {
            return;
        }
        // null or an already recycled bitmap reverts to the preview and recycles the previous
        // full-size bitmap; GalleryPagerAdapter uses showBitmap(null) when a page stops being
        // primary.
        if ((b == null) || b.isRecycled()) {
            recycleOldBitmap(b);
            if (isAdded()) {
                img.setImageBitmap(bitmap);
            }
        } else {
            // Late deliveries for a page that is no longer primary are ignored and not recycled
            // here.
            if (primary) {
                recycleOldBitmap(b);
                lastBitmapRef = new WeakReference<Bitmap>(b);
                if (isAdded()) {
                    int originWidth = b.getWidth();
                    int originHeight = b.getHeight();

                    int angle = 0;
                    if (!isPortrait())
                        angle = 90;
                    BitmapHelper.ImageSize size = FilterUtils.computeFitSize(angle, new BitmapHelper.ImageSize(originWidth,
                            originHeight),
                            ApplicationUtils.getScreenShortSide(),
                            ApplicationUtils.getScreenLongSide());
                    // Zoom needed to fill the screen from the fitted size: a fit of 200x300 on a
                    // 1080x1920 screen gives max(5.4, 6.4) = 6.4.
                    float max = Math.max(
                            (float) ApplicationUtils.getScreenShortSide() / (float) size.width,
                            (float) ApplicationUtils.getScreenLongSide() / (float) size.height);
                    float scaleToSet = 0;
                    // Zoom limits change only when more than 4x is needed, capped at 30; both
                    // branches end with the middle scale at half the maximum and differ only in
                    // which is set first, chosen by the current middle scale.
                    if (max > 4) {
                        if (max > 30)
                            max = 30;
                        if (img.getMidScale() > max) {
                            scaleToSet = max / 2;
                            img.setMidScale(scaleToSet);
                            img.setMaxScale(max);
                        } else {
                            scaleToSet = max;
                            img.setMaxScale(scaleToSet);
                            img.setMidScale(scaleToSet / 2);
                        }
                    }

                    // Rotation comes after the sizes are measured, so the zoom limits and texture
                    // test use the unrotated width and height.
                    b = rotateBitmap(getPath(), b);

                    // Images whose original sides are both under the texture limit are shown as
                    // is; larger ones are decoded again from the fitted size, which decodeSampled
                    // divides by 8, so a fit of 1080x1620 gives 135x203.
                    if (maxTextureSize == 0
                            || ((originWidth < maxTextureSize) && (originHeight < maxTextureSize))) {
                        img.setImageBitmap(b);
                    } else { // for large images apply texture size limitation
                        img.setImageBitmap(decodeSampled(getPath(), size.width, size.height));
                    }
                }

            }
        }
    }

    private Bitmap decodeSampled(String path, int width, int height) {
        // Rounds up one eighth of each side: 1080 gives (1080 + 7) >> 3 = 135, and a side of 0
        // stays 0.
        int newWidth = (width + 0x7) >> 3;
        int newHeight = (height + 0x7) >> 3;
        // A zero side, as from a container not yet laid out, switches to half the screen's short
        // and long sides.
        if (newWidth == 0 || newHeight == 0) {
            newWidth = ApplicationUtils.getScreenShortSide() / 2;
            newHeight = ApplicationUtils.getScreenLongSide() / 2;
        }
        Bitmap bitmap = null;
        String extension = path.substring(path.lastIndexOf(".") + 1);
        if (extension.equals("mp4") || extension.equals("3gp")) {
            bitmap = MediaStorage.createVideoThumbnail(path, 0, 0,
                    Thumbnails.MINI_KIND, false);
        } else {
            // A stored thumbnail is tried first; only when none loads is the file decoded.
            bitmap = Thumbnail.loadThumbnail(path, true);
            if (bitmap == null) {
                int fileType = EditEngine.nativeGetType(path);
                // The native file type picks the decoder: type 1 uses decodeIfExists, any other
                // decodeFit, both at the reduced size in ARGB_8888.
                if (fileType == 1) {
                    bitmap = BitmapHelper.decodeIfExists(path, newWidth, newHeight,
                            Bitmap.Config.ARGB_8888);
                } else {
                    bitmap = BitmapHelper
                            .decodeFit(path, newWidth, newHeight, Bitmap.Config.ARGB_8888);
                }
            }
        }
        return bitmap;
    }

    /**
     * Static so ThumbnailLoader's worker thread can call it: a full-screen fit for images, in
     * ARGB_8888 on high-end devices and RGB_565 otherwise, and a mini video thumbnail for mp4 and
     * 3gp.
     */
    public static Bitmap decodeBitmap(String path) {
        String extension = path.substring(path.lastIndexOf(".") + 1);
        if (!extension.equals("mp4") && !extension.equals("3gp")) {
            return BitmapHelper.decodeFit(path, ApplicationUtils.getScreenShortSide(),
                    ApplicationUtils.getScreenLongSide(), ApplicationUtils.isHighEndDevice() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        } else {
            return MediaStorage.createVideoThumbnail(path, 0, 0,
                    Thumbnails.MINI_KIND, false);
        }
    }
}
