/*
 * Shows an image in an ImageView and edits it: geometry (rotate, flip, crop), colour effects,
 * adjustment values and a shape tool, each with an on-screen preview and an undo history. The
 * decoded, size-limited base lives in originalBitmap; each render copies it into currentBitmap,
 * applies the stored edits through BitmapEngine, and shows a further copy in the view. saveHistory
 * snapshots the state into a HistoryState backed by two temporary JPEG files and makes the edited
 * result the new base, while undo and redo move states between two stacks and reload those files.
 * saveImage replays every history state on a fresh EditEngine on a background thread, writes the
 * file, then reloads it and reports through the listener on the handler. The constructor reads
 * size and orientation, and layoutImage must run before anything is decoded or the touch
 * comparison becomes active.
 */
package milero.activity.crop;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.exif.ExifHelper;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.MediaStorage;

import com.database.FilterDbManager;
import com.database.MediaStoreUtils;
import com.rensabex.BitmapEngine;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;

import milero.activity.overlay.ShapeState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoEditor {
    /**
     * Effect ids paired by index with adjustValues: slot i is applied with ADJUST_TYPES[i], both
     * in the preview and in the saved replay, so the order of this array and of the slots must
     * stay in step.
     */
    private static final int[] ADJUST_TYPES = new int[]{126, 129, 128, 127};
    /**
     * One value per ADJUST_TYPES entry; Integer.MIN_VALUE marks an unset slot, which every apply
     * loop skips.
     */
    private int[] adjustValues;
    /**
     * Geometry not yet committed to originalBitmap; getRotationDegrees and getFlipState add it to
     * the committed rotationDegrees and flipState.
     */
    private int pendingRotation;
    private int rotationDegrees;
    private int brightness;
    private int contrast;
    private int saturation;
    private int effectIndex;
    private int pendingFlip;
    /**
     * Committed flip bits: 1 and 2 are the two axes, and 3 (both) is folded into a 180 degree turn
     * by flip, rotate, getCropRect and setCropRect.
     */
    private int flipState;
    private int orientation;
    private int imageWidth;
    private int imageHeight;
    private Rect cropRect;
    private RectF cropRectF;
    private EditorListener listener;
    private boolean notReady;
    private int containerHeight;
    private int containerWidth;
    /**
     * Power-of-two factor chosen in loadImage so that the sampled pixel count fits maxPixels;
     * saveImage divides the full file size by it.
     */
    private int sampleSize;
    /**
     * Image dimensions after EXIF swap and sampling; crops and undo overwrite it with the current
     * crop size.
     */
    private BitmapHelper.ImageSize imageSize;
    private int[] effectPoints;
    private Handler handler;
    private ImageView imageView;
    private String savePath;
    /**
     * Shared by flip and rotate so that a second geometry action within 330 ms of the last one is
     * dropped while the 300 ms animation runs.
     */
    private long lastActionTime;
    /**
     * -1 means no pending size; rotate and setCropRect store the view size from before the change
     * so saveHistory records it in the history state.
     */
    private int previousWidth = -1;
    private int previousHeight = -1;
    /**
     * Copy actually handed to the ImageView by showBitmap, so later in-place changes to
     * currentBitmap do not show until showBitmap runs again.
     */
    private Bitmap displayBitmap;
    /**
     * Cached copy of currentBitmap, made the first time a point effect is placed, used to locate
     * effect points.
     */
    private Bitmap previewBitmap;
    private int marginLeft;
    private int marginTop;
    /**
     * Base that every render starts from; after saveHistory, undo and redo it is replaced by a
     * copy of currentBitmap.
     */
    private Bitmap originalBitmap;

    private BitmapHelper.ImageSize sampledSize;

    private String imagePath;
    /**
     * Working bitmap holding the edited result; rotate, flip and crop change it in place or swap
     * it for a new instance.
     */
    private Bitmap currentBitmap;

    /**
     * Each saveHistory pushes here; undo moves the top state to redoStack, and any new render
     * clears redoStack.
     */
    private List<HistoryState> undoStack = new ArrayList<HistoryState>();
    private List<HistoryState> redoStack = new ArrayList<HistoryState>();

    private ShapeState currentTool;
    /**
     * Pixel budget for the sampled image; loadImage raises it when the heap limit is large.
     */
    private int maxPixels = 5242880;

    private int baseRotation;
    /**
     * Re-renders everything, including pending rotation and flip, into currentBitmap from
     * originalBitmap.
     */
    private void renderPreview() {
        applyAllEdits(null, true);
    }

    /**
     * Centres the image area in the container and offsets it by the view's margins; for a 1000
     * wide container, an 800 wide image and a left margin of 16, left is 16 + 100 = 116.
     */
    public Rect getImageRect() {
        int left = this.marginLeft + (this.containerWidth - this.imageWidth) / 2;
        int top = this.marginTop + (this.containerHeight - this.imageHeight) / 2;
        return new Rect(left, top, left + this.imageWidth, top + this.imageHeight);
    }

    /**
     * Scale between the sampled image size and the on-screen image size, taking the current
     * rotation into account.
     */
    public float getScale() {
        return FilterUtils.computeScale(this.imageSize.width, this.imageSize.height, this.imageWidth, this.imageHeight, this.getRotationDegrees());
    }

    public ShapeState getCurrentTool() {
        return this.currentTool;
    }

    /**
     * Setting a tool re-renders all edits so the tool overlay is drawn on top, then makes sure
     * currentBitmap exists and shows it.
     */
    public void setCurrentTool(ShapeState currentTool) {
        this.currentTool = currentTool;

        renderPreview();
        syncCurrentBitmap();
    }

    public String getImagePath() {
        return this.imagePath;
    }

    /**
     * The type is used directly as an index, so it must be 0 to 3.
     */
    public int readAdjustValue(byte type) {
        return this.adjustValues[type];
    }

    /**
     * True when any of the four adjustment slots holds a value other than the Integer.MIN_VALUE
     * unset marker.
     */
    public boolean hasAdjustments() {
        return this.adjustValues[0] != Integer.MIN_VALUE || this.adjustValues[1] != Integer.MIN_VALUE || this.adjustValues[2] != Integer.MIN_VALUE || this.adjustValues[3] != Integer.MIN_VALUE;
    }

    public boolean hasRedo() {
        return this.redoStack.size() > 0;
    }

    public boolean hasUndo() {
        return this.undoStack.size() > 0;
    }

    /**
     * savePath is set only by saveImage, so this stays true until a save has been started.
     */
    public boolean hasNoSavedCopy() {
        return this.savePath == null;
    }

    /**
     * Reapplies the last undone state, which needs a live originalBitmap; the state goes back onto
     * undoStack.
     */
    public void redo() {
        if (this.redoStack.size() != 0) {
            if (this.originalBitmap != null && !this.originalBitmap.isRecycled()) {
                HistoryState state = this.redoStack.remove(this.redoStack.size() - 1);
                this.undoStack.add(state);
                this.cropRect = state.getCropRect();
                this.imageWidth = state.getWidth();
                this.imageHeight = state.getHeight();
                // After a crop, the image size becomes the crop size, matching what saveHistory
                // recorded when the state was created.
                if (this.cropRect != null) {
                    this.imageSize.width = this.cropRect.width();
                    this.imageSize.height = this.cropRect.height();
                }

                if (this.currentBitmap != null) {
                    this.currentBitmap.recycle();
                }

                // Loads the edited file the state was saved with, the image as it looked right
                // after that step.
                this.currentBitmap = state.loadSavedBitmap();
                this.originalBitmap.recycle();
                // The restored image becomes the new base, so later renders start from it rather
                // than from the older original.
                this.originalBitmap = FilterUtils.copyBitmapAndRelease(this.currentBitmap, this.originalBitmap);
                this.syncCurrentBitmap();
            }

        }
    }

    /**
     * Clears all edit values, recycles the three bitmaps and empties both history stacks, which
     * also deletes temporary files no state still refers to.
     */
    public void release() {
        this.reset();
        if (this.originalBitmap != null) {
            BitmapHelper.recycleBitmap(this.originalBitmap);
            this.originalBitmap = null;
        }

        if (this.currentBitmap != null) {
            BitmapHelper.recycleBitmap(this.currentBitmap);
            this.currentBitmap = null;
        }

        if (this.displayBitmap != null) {
            BitmapHelper.recycleBitmap(this.displayBitmap);
            this.displayBitmap = null;
        }

        this.clearUndoStack();
    }

    /**
     * Rebuilds currentBitmap from originalBitmap only when it is missing or recycled, then always
     * displays it.
     */
    public void syncCurrentBitmap() {
        if (this.currentBitmap != null && !this.currentBitmap.isRecycled()) {
        } else if (this.originalBitmap != null) {
            try {
                // A mutable ARGB_8888 copy is tried first; if copying throws, a mutable RGB_565
                // copy is made instead.
                this.currentBitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                this.currentBitmap = this.originalBitmap.copy(Bitmap.Config.RGB_565, true);
                e.printStackTrace();
            }
        }

        this.showBitmap(this.currentBitmap);
    }

    /**
     * True when the rotation differs from baseRotation by an odd multiple of 90: a difference of
     * 90 gives 90 % 180 = 90, while 180 gives 0.
     */
    public boolean isRotated90() {
        return Math.abs(this.baseRotation - this.getRotationDegrees()) % 180 > 0;
    }

    /**
     * Steps back one history state; needs a live currentBitmap, and the popped state is kept on
     * redoStack.
     */
    public void undo() {
        if (this.undoStack.size() != 0) {
            if (this.currentBitmap != null && !this.currentBitmap.isRecycled()) {
                HistoryState state = this.undoStack.remove(this.undoStack.size() - 1);
                this.redoStack.add(state);
                this.currentBitmap.recycle();
                // Loads the file holding the image as it was before this step.
                this.currentBitmap = state.loadCurrentBitmap();
                this.cropRect = state.getCropRect();
                this.imageWidth = state.getWidth();
                this.imageHeight = state.getHeight();
                // When the state had a crop, the size recorded before cropping is restored.
                if (this.cropRect != null) {
                    this.imageSize.width = state.getOriginalWidth();
                    this.imageSize.height = state.getOriginalHeight();
                }

                // The restored image becomes the base for later renders.
                this.originalBitmap.recycle();
                this.originalBitmap = FilterUtils.copyBitmapAndRelease(this.currentBitmap, this.originalBitmap);
                this.syncCurrentBitmap();
            }

        }
    }

    /**
     * Zero is turned into the unset marker. When the value differs from the stored contrast field,
     * it is stored, and any pending rotation and flip are committed into originalBitmap and the
     * committed fields before re-rendering.
     */
    public void setRotation(int value) {
        if (value == 0) {
            value = Integer.MIN_VALUE;
        }

        if (value != this.contrast) {
            this.contrast = value;
            if (this.pendingRotation != 0) {
                // A quarter turn swaps the two flip axes: XOR with 3 turns 1 into 2 and 2 into 1,
                // so a committed flip of 1 followed by a pending 90 becomes 2.
                if ((this.pendingRotation == 90 || this.pendingRotation == 270) && (this.flipState == 1 || this.flipState == 2)) {
                    this.flipState = this.flipState ^ 3;
                }

                this.originalBitmap = FilterUtils.rotateBitmapBy(this.originalBitmap, this.pendingRotation);
                // Adds the pending turn to the committed one modulo 360, for example 270 + 180
                // gives 90.
                this.rotationDegrees = (this.rotationDegrees + this.pendingRotation) % 360;
            }

            if (this.pendingFlip != 0) {
                this.flipState ^= this.pendingFlip;
                BitmapEngine.flip(this.originalBitmap, this.pendingFlip);
            }

            // Pending geometry is now part of originalBitmap, so it is cleared to avoid applying
            // it twice.
            this.pendingRotation = 0;
            this.pendingFlip = 0;
            this.refreshView();
        }
    }

    /**
     * Flips along axis 1 or 2, ignoring a call within 330 ms of the last flip or rotate, and
     * animates the view by mirroring it back from scale -1.
     */
    public void flip(int direction) {
        long now = System.currentTimeMillis();
        if (now - this.lastActionTime < 330L) {
            return;
        }
        this.lastActionTime = now;
        if (this.currentTool != null) {
            this.currentTool.flip(direction);
        }

        // While the contrast field is unset, the flip goes straight into the committed state;
        // otherwise it accumulates as pending until setRotation commits it.
        boolean applyToOriginal = this.contrast == Integer.MIN_VALUE;
        int state;
        if (applyToOriginal) {
            this.flipState ^= direction;
            state = this.flipState;
        } else {
            this.pendingFlip ^= direction;
            state = this.pendingFlip;
        }

        // flipping both ways equals a half turn
        if (state == 3) {
            // Two flips are stored as a 180 degree turn instead, so the flip state never stays at
            // 3; for a rotation of 90 this gives 270.
            int rotation = (this.getRotationDegrees() + 180) % 360;
            if (applyToOriginal) {
                this.rotationDegrees = rotation;
                this.pendingRotation = 0;
                this.flipState = 0;
            } else {
                this.pendingRotation = (this.pendingRotation + 180) % 360;
                this.pendingFlip = 0;
            }
        }

        // The working bitmap is flipped in place without a re-render, then shown through a fresh
        // copy.
        BitmapEngine.flip(this.currentBitmap, direction);
        this.showBitmap(this.currentBitmap);
        Animation animation;
        if (direction == 1) {
            animation = new ScaleAnimation(-1.0F, 1.0F, 1.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        } else {
            animation = new ScaleAnimation(1.0F, 1.0F, -1.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        }
        animation.setDuration(300L);
        this.imageView.startAnimation(animation);
    }

    /**
     * Turns the image by angle degrees and animates it; Integer.MIN_VALUE means undo all rotation
     * and flip. Calls within 330 ms of the last flip or rotate are ignored.
     */
    public void rotate(int angle) {
        long now = System.currentTimeMillis();
        if (now - this.lastActionTime < 330L) {
        } else {
            this.previousWidth = this.imageWidth;
            this.previousHeight = this.imageHeight;
            int rotation = this.getRotationDegrees();
            boolean applyToOriginal = this.contrast == Integer.MIN_VALUE;
            // Picks the angle that brings the rotation back to zero after folding a double flip
            // into 180 degrees: 90 gives -90, 270 gives 90 and 180 gives -180, each ending at
            // (rotation + angle + 360) % 360 = 0.
            if (angle == Integer.MIN_VALUE) {
                int flip = this.getFlipState();
                if (flip == 3) {
                    rotation = (rotation + 180) % 360;
                    flip = 0;
                }

                if (rotation % 180 == 0) {
                    angle = -rotation;
                } else {
                    angle = rotation - 180;
                }

                // With no turn needed, a remaining flip goes through flip() so it is animated;
                // flip passes its own 330 ms check because lastActionTime has not been updated
                // yet. Otherwise it is undone silently on the tool and the bitmaps.
                if (flip != 0) {
                    if (angle == 0) {
                        this.flip(flip);
                    } else {
                        if (this.currentTool != null) {
                            this.currentTool.flip(flip);
                        }

                        BitmapEngine.flip(this.currentBitmap, flip);
                        if (applyToOriginal) {
                            BitmapEngine.flip(this.originalBitmap, flip);
                            this.flipState ^= flip;
                        } else {
                            this.pendingFlip ^= flip;
                        }
                    }
                }
            }

            this.lastActionTime = now;
            if (angle == 0) {
            } else {
                if (this.currentTool != null) {
                    this.currentTool.rotate(angle);
                }

                // Adding 360 keeps the result non-negative, for example 0 + (-90) + 360 gives 270.
                int newRotation = (rotation + angle + 360) % 360;
                if (applyToOriginal) {
                    this.rotationDegrees = newRotation;
                    this.pendingRotation = 0;
                } else {
                    this.pendingRotation = (this.pendingRotation + angle + 360) % 360;
                }

                // The width and height are passed swapped, since after a quarter turn the image's
                // width becomes its height before it is fitted into the container.
                BitmapHelper.ImageSize fitSize = FilterUtils.computeFitSize(newRotation, new BitmapHelper.ImageSize(this.imageHeight, this.imageWidth), this.containerWidth, this.containerHeight);
                // A quarter turn swaps flip axes 1 and 2, in the same way setRotation does when
                // committing.
                if (Math.abs(angle) == 90 || Math.abs(angle) == 270) {
                    if (applyToOriginal) {
                        int state = this.flipState;
                        if (state != 1 && state != 2) {
                        } else {
                            this.flipState = this.flipState ^ 3;
                        }
                    } else {
                        int state = this.pendingFlip;
                        if (state != 1 && state != 2) {
                        } else {
                            this.pendingFlip = this.pendingFlip ^ 3;
                        }
                    }
                }

                // Scale factors that take the old view box to the fitted size as the view rotates,
                // so the animation ends where the resized view will be.
                float scaleX = (float) fitSize.height / (float) this.imageWidth;
                float scaleY = (float) fitSize.width / (float) this.imageHeight;
                this.imageHeight = fitSize.height;
                this.imageWidth = fitSize.width;
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(new ScaleAnimation(1.0F, scaleX, 1.0F, scaleY, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F));
                animationSet.addAnimation(new RotateAnimation(0.0F, (float) angle, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F));
                animationSet.setDuration(300L);
                // Keeps the final animated frame on screen until the delayed runnable replaces it
                // with the really rotated bitmap.
                animationSet.setFillAfter(true);
                this.imageView.startAnimation(animationSet);
                final int appliedAngle = angle;
                Handler postHandler = this.handler;
                Runnable applyRotation = new Runnable() {
                    public void run() {
                        PhotoEditor.this.currentBitmap = FilterUtils.rotateBitmapBy(PhotoEditor.this.currentBitmap, appliedAngle);
                        PhotoEditor.this.showBitmap(PhotoEditor.this.currentBitmap);
                        PhotoEditor.this.imageView.clearAnimation();
                    }
                };
                // Runs 320 ms after the 300 ms animation starts, so the rotated bitmap and the
                // cleared animation take over only after it has finished.
                postHandler.postDelayed(applyRotation, 320L);
            }
        }
    }

    public int getAdjustValue(int index) {
        return this.adjustValues[index];
    }

    /**
     * Converts the stored crop back to image coordinates under the current rotation and flip;
     * returns null when no crop has been set.
     */
    public Rect getCropRect() {
        if (this.cropRectF == null) {
            return null;
        }
        int rotation = getRotationDegrees();
        int flip = getFlipState();

        // A double flip is treated as a 180 degree turn with no flip, in the same way setCropRect
        // treats it.
        if (flip == 3) {
            rotation = (rotation + 180) % 360;
            flip = 0;
        }

        Rect rect = FilterUtils.scaleRectFToRect(cropRectF, imageSize.width, imageSize.height, imageWidth, imageHeight, rotation, rotation);
        rect = FilterUtils.transformRectInverse(rect, imageHeight, imageWidth, rotation, flip);
        return rect;
    }

    public int[] getEffectPoints() {
        return this.effectPoints;
    }

    /**
     * XOR of pending and committed flips, so the same axis flipped in both cancels out: 1 ^ 1
     * gives 0, and 1 ^ 2 gives 3.
     */
    public int getFlipState() {
        return this.pendingFlip ^ this.flipState;
    }

    public Rect getVisibleRect() {
        Rect rect = new Rect();
        this.imageView.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * Type -1 clears every slot; any other type stores the value in that slot. Either way the
     * adjustments are re-rendered from originalBitmap and shown.
     */
    public void setAdjustValue(int value, byte type) {
        if (type == -1) {
            int index = 0;

            for (int count = ADJUST_TYPES.length; index < count; ++index) {
                this.adjustValues[index] = Integer.MIN_VALUE;
            }
        } else {
            // For slots 0 and 1, non-negative values below 5 are raised to 5: 3 becomes 5, while
            // -2 and 7 stay as they are.
            if ((type == 0 || type == 1) && value > -1 && value < 5) {
                value = 5;
            }

            this.adjustValues[type] = value;
        }

        this.applyAdjustments(null);
        this.showBitmap(this.currentBitmap);
    }

    public BitmapHelper.ImageSize getSampledSize() {
        return this.sampledSize;
    }

    /**
     * Resizes the view to the current image size and shows a new ARGB_8888 copy of the bitmap,
     * releasing the previous copy first; a null bitmap changes nothing.
     */
    private void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            this.resizeImageView(this.imageWidth, this.imageHeight);
            BitmapHelper.recycleBitmap(this.displayBitmap);

            try {
                // If memory runs out, the view is given null and shows nothing rather than the
                // caller's bitmap.
                this.displayBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (OutOfMemoryError e) {
                this.displayBitmap = null;
            }

            this.imageView.setImageBitmap(this.displayBitmap);
            this.imageView.invalidate();
        }
    }

    /**
     * Releasing each state decrements its file reference counts, deleting files no other state
     * uses.
     */
    private void clearRedoStack() {
        for (int i = 0; i < this.redoStack.size(); i++) {
            this.redoStack.get(i).release();
        }
        this.redoStack.clear();
    }

    /**
     * Both stacks are cleared; redo states go first, then undo states.
     */
    private void clearUndoStack() {
        this.clearRedoStack();
        for (int i = 0; i < this.undoStack.size(); i++) {
            this.undoStack.get(i).release();
        }
        this.undoStack.clear();
    }

    /**
     * Renders all stored edits into targetBitmap, or into a fresh copy of originalBitmap stored as
     * currentBitmap when target is null. Colour values, point effect, optional pending geometry
     * and tool overlay are applied in that order.
     */
    private Bitmap applyAllEdits(Bitmap targetBitmap, boolean includeGeometryEdits) {
        // Any new render invalidates the states that could be redone.
        clearRedoStack();
        Bitmap bitmap = targetBitmap;
        if (targetBitmap == null) {
            this.currentBitmap = FilterUtils.copyBitmapAndRelease(this.originalBitmap, this.currentBitmap);
            bitmap = this.currentBitmap;
        }

        BitmapEngine.setEffectLevel(0);
        if (this.brightness != Integer.MIN_VALUE) {
            BitmapEngine.applyEffect(null, bitmap, null, this.brightness);
        }

        if (this.contrast != Integer.MIN_VALUE) {
            BitmapEngine.applyEffect(null, bitmap, null, this.contrast);
        }

        if (this.saturation != Integer.MIN_VALUE) {
            BitmapEngine.applyEffect(null, bitmap, null, this.saturation);
        }

        if (this.effectIndex != Integer.MIN_VALUE && this.effectPoints != null) {
            BitmapEngine.applyEffectArrays(bitmap, null, this.effectIndex, this.effectPoints, null);
        }

        if (includeGeometryEdits && this.pendingRotation != 0) {
            // Rotation may return a new bitmap, so currentBitmap is updated when that was the
            // bitmap being rotated.
            boolean wasCurrent = bitmap == this.currentBitmap;
            bitmap = FilterUtils.rotateBitmapBy(bitmap, this.pendingRotation);
            if (wasCurrent) {
                this.currentBitmap = bitmap;
            }
        }

        if (includeGeometryEdits && this.pendingFlip != 0) {
            BitmapEngine.flip(bitmap, this.pendingFlip);
        }

        // The shape tool is drawn last, over the other edits and the geometry.
        if (this.currentTool != null) {
            BitmapEngine.applyEffectParamsFloat(bitmap, null, 1041, this.currentTool.toArray(), this.currentTool.getAspect());
        }

        return bitmap;
    }

    /**
     * Copies originalBitmap into currentBitmap when no target is given, then applies each set
     * adjustment slot with its paired effect id.
     */
    private void applyAdjustments(Bitmap targetBitmap) {
        clearRedoStack();
        Bitmap bitmap = targetBitmap;
        if (targetBitmap == null) {
            this.currentBitmap = FilterUtils.copyBitmapAndRelease(this.originalBitmap, this.currentBitmap);
            bitmap = this.currentBitmap;
        }

        for (int i = 0; i < ADJUST_TYPES.length; i++) {
            if (this.adjustValues[i] != Integer.MIN_VALUE) {
                BitmapEngine.applyEffectValue(bitmap, null, ADJUST_TYPES[i], this.adjustValues[i]);
            }
        }

    }

    /**
     * Chooses a new path in the media store, or the source path itself, then rebuilds the full
     * edit at file resolution on a worker thread. Without any history state nothing is written and
     * the listener is not called.
     */
    public void saveImage(boolean saveAsCopy) {
        if (saveAsCopy) {
            this.savePath = MediaStorage.createImagePath(MediaStorage.getFileType(this.imagePath));
        } else {
            this.savePath = this.imagePath;
        }

        if (this.canUndo(false)) {
            this.listener.onPathChanged(this.savePath);
            (new Thread() {
                public void run() {
                    // Reads the full file size again, since imageSize holds only the sampled and
                    // cropped view size.
                    BitmapHelper.ImageSize size = BitmapHelper.getImageSize(PhotoEditor.this.imagePath);
                    if (size != null) {
                        // Works at the sampled resolution: a 4000 x 3000 file with sampleSize 2
                        // starts at 2000 x 1500.
                        int width = size.width / PhotoEditor.this.sampleSize;
                        int height = size.height / PhotoEditor.this.sampleSize;
                        EditEngine engine = new EditEngine();
                        engine.getOrCreateHandle();
                        engine.setText(PhotoEditor.this.imagePath, PhotoEditor.this.sampleSize);

                        for (int index = 0; index < PhotoEditor.this.undoStack.size(); ++index) {
                            HistoryState state = PhotoEditor.this.undoStack.get(index);
                            // States are replayed oldest first; a state that crops returns its
                            // crop size, which later states then use.
                            BitmapHelper.ImageSize newSize = state.applyToEngine(engine, width, height);
                            if (newSize != null) {
                                width = newSize.width;
                                height = newSize.height;
                            }
                        }

                        final boolean saved = engine.saveImageWithQuality(PhotoEditor.this.savePath, 95);
                        engine.releaseEffect();
                        engine.releaseAll();
                        if (saved) {
                            MediaStoreUtils.refreshImageEntry(ApplicationUtils.getAppContext(), PhotoEditor.this.savePath);
                            int separatorIndex = PhotoEditor.this.savePath.lastIndexOf(File.separator);
                            if (separatorIndex > -1) {
                                String fileName = PhotoEditor.this.savePath.substring(separatorIndex + 1);
                                long lastModified = (new File(PhotoEditor.this.savePath)).lastModified();
                                // The database entry for the path is replaced with one carrying
                                // the new file name and modification time.
                                FilterDbManager.getInstance().removeItem(PhotoEditor.this.savePath, true);
                                FilterDbManager.getInstance().addItem(PhotoEditor.this.savePath, fileName, lastModified, null, 0, null);
                            }
                        }

                        // Result handling runs on the handler's thread, where the saved file is
                        // reloaded as the new source with empty history and cleared edits.
                        PhotoEditor.this.handler.post(new Runnable() {
                            public void run() {
                                boolean success = saved;
                                if (saved) {
                                    // Success also needs the saved file to be readable again; if
                                    // loadImage fails, the listener is told the save failed.
                                    success = PhotoEditor.this.loadImage(PhotoEditor.this.savePath);
                                    if (success) {
                                        PhotoEditor.this.reset();
                                        PhotoEditor.this.decodeBitmap(true);
                                        PhotoEditor.this.syncCurrentBitmap();
                                    }
                                }

                                PhotoEditor.this.listener.onSaved(success, PhotoEditor.this.savePath);
                            }
                        });
                    }

                }
            }).start();
        }

    }

    /**
     * Takes a rectangle in the parent's coordinates, stores the crop in image space and crops
     * currentBitmap to it. A null, empty or full-size rectangle clears the stored crop instead.
     */
    public void setCropRect(Rect newRect, CropView.CropType cropSelect) {
        if (newRect != null && !newRect.isEmpty() && (newRect.width() != this.imageWidth || newRect.height() != this.imageHeight)) {
            // Shifts the rectangle into the image view's own coordinates.
            Rect adjustedRect = new Rect(
                newRect.left - imageView.getLeft(),
                newRect.top - imageView.getTop(),
                newRect.right - imageView.getLeft(),
                newRect.bottom - imageView.getTop()
            );
            
            int rotationAngle = getRotationDegrees();
            int flipType = getFlipState();
            
            // A double flip is folded into a 180 degree turn before the rectangle is unrotated.
            if (flipType == 3) {
                rotationAngle = (rotationAngle + 180) % 360;
                flipType = 0;
            }
            
            Rect transformedRect = FilterUtils.transformRect(
                adjustedRect, 
                this.imageHeight, 
                this.imageWidth, 
                rotationAngle, 
                flipType
            );
            cropRectF = FilterUtils.toScaledRectF(
                transformedRect, 
                this.imageWidth, 
                this.imageHeight, 
                this.imageSize.width, 
                this.imageSize.height, 
                rotationAngle
            );
            int left = Math.round(cropRectF.left);
            int top = Math.round(cropRectF.top);
            int right = Math.round(cropRectF.right);
            int bottom = Math.round(cropRectF.bottom);

            cropRect = new Rect(left, top, right, bottom);
            FilterUtils.clampRectToLimits(cropRect, 0, imageSize.width, imageSize.height);
             
            // With a fixed aspect ratio, the excess on each side is trimmed evenly: a crop 1000
            // wide with an aligned width of 900 gets left += 50 and right = left + 900.
            if (cropSelect != null && cropSelect.ratio > 0.0F) {
                BitmapHelper.ImageSize alignedSize = FilterUtils.computeAlignedSize(
                    this.cropRect.width(), 
                    this.cropRect.height(), 
                    cropSelect.ratioX, 
                    cropSelect.ratioY, 
                    rotationAngle
                );
                
                int widthDiff = this.cropRect.width() - alignedSize.width;
                if (widthDiff > 0) {
                    this.cropRect.left += widthDiff / 2;
                    this.cropRect.right = this.cropRect.left + alignedSize.width;
                }
                
                int heightDiff = this.cropRect.height() - alignedSize.height;
                if (heightDiff > 0) {
                    this.cropRect.top += heightDiff / 2;
                    this.cropRect.bottom = this.cropRect.top + alignedSize.height;
                }
            }
            
            // The view size before cropping is kept for the next history state.
            this.previousWidth = imageWidth;
            this.previousHeight = imageHeight;
            imageWidth = transformedRect.width();
            imageHeight = transformedRect.height();
            
            int bitmapWidth = currentBitmap.getWidth();
            int bitmapHeight = currentBitmap.getHeight();
            
            // Scales view coordinates to bitmap pixels using the view's current size: left 100 in
            // a 500 wide view over a 1000 pixel bitmap becomes 200.
            Rect viewRelativeRect = new Rect(
                transformedRect.left * bitmapWidth / imageView.getWidth(),
                transformedRect.top * bitmapHeight / imageView.getHeight(),
                transformedRect.right * bitmapWidth / imageView.getWidth(),
                transformedRect.bottom * bitmapHeight / imageView.getHeight()
            );

            // The cropped bitmap replaces the working bitmap, whose old instance is recycled.
            Bitmap tempBitmap = BitmapHelper.cropToRect(this.currentBitmap, viewRelativeRect);
            this.currentBitmap.recycle();
            this.currentBitmap = tempBitmap;
        } else {
            this.cropRectF = null;
            this.cropRect = null;
        }
    }

    /**
     * Cuts the part of currentBitmap under cropRect, both rectangles in the same screen
     * coordinates, then undoes pending flip and rotation on the result; returns null for empty
     * input or no working bitmap.
     */
    public Bitmap cropBitmap(Rect cropRect, Rect imageRect) {
        Bitmap bitmap = null;
        if (cropRect != null && !cropRect.isEmpty() && imageRect != null && !imageRect.isEmpty()) {
            int left = cropRect.left - imageRect.left;
            int top = cropRect.top - imageRect.top;
            int right = cropRect.right - imageRect.left;
            int bottom = cropRect.bottom - imageRect.top;
            if (this.currentBitmap != null) {
                bitmap = BitmapHelper.cropToRect(this.currentBitmap, FilterUtils.scaleRect(new Rect(left, top, right, bottom), this.imageWidth, this.imageHeight, this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), 0, 0));
            }

            // If the crop returned currentBitmap itself, a copy is made so the caller never holds
            // the working bitmap.
            if (this.currentBitmap != null && this.currentBitmap == bitmap) {
                bitmap = this.currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            if (bitmap != null) {
                if (this.pendingFlip != 0) {
                    BitmapEngine.flip(bitmap, this.pendingFlip);
                }

                // Flip first, then turn by 360 minus the pending rotation, for example 270 for a
                // pending 90.
                if (this.pendingRotation != 0) {
                    bitmap = FilterUtils.rotateBitmapBy(bitmap, 360 - this.pendingRotation);
                }
            }
        }

        return bitmap;
    }

    /**
     * True when at least one history state exists.
     */
    public boolean canUndo(boolean checkAll) {
        return this.hasUndoSteps(checkAll, false);
    }

    public boolean hasUndoSteps(boolean checkAll, boolean forPreview) {
        return !this.undoStack.isEmpty();
    }

    /**
     * Sum of committed and pending rotation, modulo 360: 270 committed and 180 pending gives 90.
     */
    public int getRotationDegrees() {
        return (this.pendingRotation + this.rotationDegrees) % 360;
    }

    /**
     * Optionally decodes a new originalBitmap, then drops currentBitmap so syncCurrentBitmap
     * rebuilds it, and sets the on-screen size. Returns false and keeps the old base when decoding
     * fails.
     */
    private boolean decodeBitmap(boolean decodeOriginal) {
        Bitmap oldBitmap = null;

        if (decodeOriginal) {
            oldBitmap = this.originalBitmap;
            // Decoding a new base also clears the whole history and its temporary files.
            this.originalBitmap = FilterUtils.loadSampledBitmap(this.imagePath, this.containerWidth, this.containerHeight, this.imageSize, this.orientation);
            this.clearUndoStack();
        }

        if (this.originalBitmap == null) {
            this.originalBitmap = oldBitmap;
            return false;
        } else {
            // The old base is recycled only when a new one actually replaced it.
            if (oldBitmap != this.originalBitmap) {
                BitmapHelper.recycleBitmap(oldBitmap);
            }

            if (this.currentBitmap != null) {
                BitmapHelper.recycleBitmap(this.currentBitmap);
                this.currentBitmap = null;
            }

            // An image smaller than the container in both dimensions is fitted up to the
            // container; otherwise the decoded bitmap's own size is used.
            if (this.imageSize.width < this.containerWidth && this.imageSize.height < this.containerHeight) {
                BitmapHelper.ImageSize fitSize = FilterUtils.computeFitSize(0, this.imageSize, this.containerWidth, this.containerHeight);
                this.imageWidth = fitSize.width;
                this.imageHeight = fitSize.height;
            } else {
                this.imageWidth = this.originalBitmap.getWidth();
                this.imageHeight = this.originalBitmap.getHeight();
            }

            return true;
        }
    }

    /**
     * Measures the room left inside the container's padding and the view's margins, marks the
     * editor ready for touch, and starts decoding.
     */
    public boolean layoutImage(RelativeLayout container) {
        this.containerHeight = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();
        this.containerWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.imageView.getLayoutParams();
        if (layoutParams != null) {
            this.marginLeft = layoutParams.leftMargin;
            this.marginTop = layoutParams.topMargin;
            // The container size is reduced by the margins, while the left and top margins are
            // kept for getImageRect.
            this.containerWidth -= layoutParams.leftMargin + layoutParams.rightMargin;
            this.containerHeight -= layoutParams.bottomMargin + layoutParams.topMargin;
            this.imageView.setLayoutParams(layoutParams);
        }

        this.notReady = false;
        return this.scheduleDecode();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Sizes the view to the current imageWidth and imageHeight fields.
     */
    private void resizeImageView(int width, int height) {
        applyViewSize(this.imageView, width, height);
    }

    private void applyViewSize(ImageView view, int width, int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = this.imageWidth;
        layoutParams.height = this.imageHeight;
        view.setLayoutParams(layoutParams);
    }

    /**
     * With reloadFile, size, orientation and sampling are read again and a new base is decoded;
     * otherwise only the working bitmap is dropped and the display size recomputed.
     */
    public boolean reloadImage(boolean reloadFile) {
        if (reloadFile) {
            this.loadImage(this.imagePath);
        }

        return this.decodeBitmap(reloadFile);
    }

    /**
     * Puts every edit value back to unset and clears geometry and crop, without touching bitmaps
     * or history.
     */
    public void reset() {
        this.brightness = Integer.MIN_VALUE;
        this.saturation = Integer.MIN_VALUE;
        this.contrast = Integer.MIN_VALUE;
        this.effectIndex = Integer.MIN_VALUE;
        this.effectPoints = null;
        this.currentTool = null;

        for (int index = 0; index < ADJUST_TYPES.length; ++index) {
            this.adjustValues[index] = Integer.MIN_VALUE;
        }

        this.rotationDegrees = 0;
        this.pendingRotation = 0;
        this.flipState = 0;
        this.pendingFlip = 0;
        this.cropRectF = null;
        this.cropRect = null;
    }

    /**
     * Pushes the current edit as a history state and makes its result the new base. The
     * before-image file is the top state's edited file when one exists, so consecutive states
     * share that file, counted by HistoryState.
     */
    public void saveHistory() {
        String originalPath;

        try {
            if (this.originalBitmap != null && !this.originalBitmap.isRecycled()) {
                if (this.undoStack.size() > 0) {
                    originalPath = this.undoStack.get(this.undoStack.size() - 1).getSavePath();
                } else {
                    // The first state has no earlier file, so the base is written out as JPEG at
                    // quality 90.
                    originalPath = MediaStorage.appendFileName(MediaStorage.getOriginalDir(), MediaStorage.jpgType);
                    this.originalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(originalPath));
                }

                String editedPath = MediaStorage.appendFileName(MediaStorage.getOriginalDir(), MediaStorage.jpgType);
                if (this.currentBitmap != null && !this.currentBitmap.isRecycled()) {
                    this.currentBitmap.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(editedPath));
                    int width = this.imageWidth;
                    int height = this.imageHeight;
                    int originalWidth = this.imageSize.width;
                    int originalHeight = this.imageSize.height;
                    // Later steps see the cropped size as the image size, while the size before
                    // cropping is stored in the state.
                    if (this.cropRect != null) {
                        this.imageSize.width = this.cropRect.width();
                        this.imageSize.height = this.cropRect.height();
                    }

                    // A size saved by rotate or setCropRect takes precedence over the current one
                    // and is consumed.
                    if (-1 != this.previousWidth) {
                        width = this.previousWidth;
                        height = this.previousHeight;
                        this.previousHeight = -1;
                        this.previousWidth = -1;
                    }
                    this.undoStack.add(new HistoryState(this.orientation, this.cropRect, originalWidth, originalHeight, this.rotationDegrees, this.flipState, this.brightness, this.contrast, this.saturation, this.effectIndex, this.effectPoints, this.adjustValues, this.pendingRotation, width, height, this.pendingFlip, this.currentTool, originalPath, editedPath));

                    // The edited result becomes the base for the next render.
                    this.originalBitmap.recycle();
                    this.originalBitmap = FilterUtils.copyBitmapAndRelease(this.currentBitmap, this.originalBitmap);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        this.syncCurrentBitmap();
    }

    /**
     * Decodes small images at once and returns the result. Large ones decode on a worker thread
     * and report through onDecoded, with this returning false. A missing file or one over the byte
     * limit returns false with no callback.
     */
    private boolean scheduleDecode() {
        File file = new File(this.imagePath);
        if (file.exists() && file.length() <= 41943040L) {
            // Sampled images, or ones over 2097152 pixels, count as large.
            if (this.sampleSize > 1 || this.imageSize != null && this.imageSize.height * this.imageSize.width > 2097152) {
                this.listener.onEditChanged();
                (new Thread() {
                    public void run() {
                        try {
                            // The short pause gives the caller's thread a chance to run before the
                            // decode starts.
                            Thread.yield();
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                        }

                        final boolean decoded = PhotoEditor.this.decodeBitmap(true);
                        PhotoEditor.this.handler.post(new Runnable() {
                            public void run() {
                                PhotoEditor.this.listener.onDecoded(decoded);
                            }
                        });
                    }
                }).start();
            } else {
                return this.decodeBitmap(true);
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Records the path and reads its size and EXIF orientation, then picks a power-of-two sample
     * size; returns false when the size cannot be read.
     */
    private boolean loadImage(String path) {
        this.imagePath = path;
        this.imageSize = BitmapHelper.getImageSize(this.imagePath);
        boolean result = this.imageSize != null;
        
        if (result) {
            // A heap limit above 50 MiB allows 8388608 pixels instead of the default 5242880.
            if (Runtime.getRuntime().maxMemory() > 52428800L) {
                this.maxPixels = 8388608;
            }
            
            this.orientation = ExifHelper.getOrientation(path);
            Log.v(PhotoEditor.class.getSimpleName(), "orientation : " + ExifHelper.getOrientation(path));
            
            // EXIF orientations 5 to 8 include a quarter turn, so the displayed width and height
            // are swapped.
            if (this.orientation == 6 || this.orientation == 8 || this.orientation == 5 || this.orientation == 7) {
                int tempHeight = this.imageSize.height;
                this.imageSize.height = this.imageSize.width;
                this.imageSize.width = tempHeight;
            }
            
            this.sampleSize = 1;
            
            // Halves both sides until the pixel count fits: 4000 x 3000 gives 12000000, above
            // 5242880, so it becomes 2000 x 1500 = 3000000 with sampleSize 2.
            while (true) {
                int height = this.imageSize.height;
                int width = this.imageSize.width;
                
                if (height * width <= this.maxPixels) {
                    break;
                }
                
                this.sampleSize <<= 1;
                this.imageSize.height = height >> 1;
                this.imageSize.width = width >> 1;
                
                // Each side is kept at least 1 pixel wide.
                if (this.imageSize.height < 1) {
                    this.imageSize.height = 1;
                }
                
                if (this.imageSize.width < 1) {
                    this.imageSize.width = 1;
                }
            }
            
            // A separate copy that later crops, which change imageSize, leave unchanged.
            this.sampledSize = new BitmapHelper.ImageSize(this.imageSize.width, this.imageSize.height);
        }
        
        return result;
    }

    /**
     * Zero means no saturation; only a change triggers a re-render.
     */
    public void setSaturation(int saturation) {
        if (saturation == 0) {
            saturation = Integer.MIN_VALUE;
        }

        if (saturation != this.saturation) {
            this.saturation = saturation;
            this.refreshView();
        }
    }

    public void setEffect(int effect) {
        // Effect 0 clears the effect points and index and re-renders through setEffectPoint.
        if (effect == 0) {
            this.setEffectPoint(effect, 0.0F, 0.0F);
        }

        // A new effect index is applied only when points already exist.
        if (this.effectPoints != null && effect != this.effectIndex) {
            this.effectIndex = effect;
            this.refreshView();
        }
    }

    public void setEffectPoint(int effect, float x, float y) {
        this.applyEffectPoint(effect, x, y, false);
    }

    /**
     * Locates effect points from a touch: unless edgeZone is set, x and y are pixels of the
     * preview bitmap turned into percentages, so x = 250 on a 500 wide preview gives 50. Effect 0
     * clears the points.
     */
    public void applyEffectPoint(int effect, float x, float y, boolean edgeZone) {
        if (effect == 0) {
            effect = Integer.MIN_VALUE;
        }

        // Points are cleared first, so they stay null when no preview bitmap can be made.
        this.effectPoints = null;
        if (effect != Integer.MIN_VALUE) {
            if (this.previewBitmap == null || this.previewBitmap.isRecycled()) {
                if (this.currentBitmap != null && !this.currentBitmap.isRecycled()) {
                    this.previewBitmap = this.currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
            }

            if (this.previewBitmap != null && !this.previewBitmap.isRecycled()) {
                if (!edgeZone) {
                    x = x * 100.0F / (float) this.previewBitmap.getWidth();
                    y = y * 100.0F / (float) this.previewBitmap.getHeight();
                }

                this.effectPoints = new int[4];
                try {
                    Bitmap maskBitmap = this.previewBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    // Fills the four entries of effectPoints from a disposable copy of the
                    // preview, which is then recycled.
                    BitmapEngine.applyMaskPoint(maskBitmap, x, y, this.effectPoints);
                    if (maskBitmap != this.previewBitmap) {
                        BitmapHelper.recycleBitmap(maskBitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Re-renders unless the effect was already unset and stays unset.
        if (effect != this.effectIndex || effect != Integer.MIN_VALUE) {
            this.effectIndex = effect;
            this.refreshView();
        }

    }

    /**
     * Re-renders all edits and gives the view currentBitmap itself rather than a copy.
     */
    private void refreshView() {
        renderPreview();
        this.imageView.setImageBitmap(this.currentBitmap);
    }

    /**
     * The editor is not ready until layoutImage runs; it throws IOException when the image size
     * cannot be read.
     */
    public PhotoEditor(ImageView imageView, String path, Handler handler, EditorListener listener) throws IOException {

        this.imageView = imageView;
        this.listener = listener;
        
        this.handler = handler;
        this.notReady = true;
        if (!this.loadImage(path)) {
            throw new IOException("can't get image size, imagePath : " + path);
        } else {
            this.initState();
        }
    }

    /**
     * Marks every edit value as unset, allocates the adjustment slots and installs the touch
     * handler.
     */
    private void initState() {
        this.brightness = Integer.MIN_VALUE;
        this.saturation = Integer.MIN_VALUE;
        this.contrast = Integer.MIN_VALUE;
        this.effectIndex = Integer.MIN_VALUE;
        this.pendingRotation = 0;
        this.rotationDegrees = 0;
        this.currentTool = null;
        this.adjustValues = new int[ADJUST_TYPES.length];

        for (int index = 0; index < ADJUST_TYPES.length; ++index) {
            this.adjustValues[index] = Integer.MIN_VALUE;
        }

        // holding a finger on the image shows the unedited original
        this.imageView.setOnTouchListener(new View.OnTouchListener() {
            // Whether the original is being shown, so only the press that swapped it restores the
            // edited image.
            boolean pressed = false;

            @SuppressLint({"ClickableViewAccessibility"})
            public boolean onTouch(View view, MotionEvent event) {
                // A press is offered to the listener first, and an accepted one is consumed.
                if (event.getAction() == 0) {
                    if (PhotoEditor.this.listener != null && PhotoEditor.this.listener.onTouchIntercept(event)) {
                        return true;
                    }
                }

                // Touches are ignored until layoutImage has measured the view.
                if (PhotoEditor.this.notReady) {
                    return false;
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Shows originalBitmap only when a history state exists and the base
                            // bitmap is present.
                            if (!this.pressed && PhotoEditor.this.hasUndoSteps(true, true) && PhotoEditor.this.originalBitmap != null) {
                                PhotoEditor.this.imageView.setImageBitmap(PhotoEditor.this.originalBitmap);
                                this.pressed = true;
                                return true;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        // 4 is ACTION_OUTSIDE, handled like up and cancel.
                        case 4:
                            if (this.pressed) {
                                PhotoEditor.this.imageView.setImageBitmap(PhotoEditor.this.currentBitmap);
                                this.pressed = false;
                                return true;
                            }
                    }

                    return false;
                }
            }
        });
    }

    /**
     * Editing tool categories.
     */
    public static enum EditTool {
        ENHANCE,
        EFFECTS,
        BEAUTY,
        GENERAL_ADJUST,
        GENERAL_CROP,
        GENERAL_ROTATE,
        DECOLOR,
        TILTSHIFT;

        private EditTool() {
        }
    }

    /**
     * Callbacks from the editor; onEditChanged and onPathChanged come before background work
     * starts, and onDecoded and onSaved are posted through the handler.
     */
    public interface EditorListener {
        void onDecoded(boolean decoded);

        void onSaved(boolean saved, String path);

        boolean onTouchIntercept(MotionEvent event);

        void onPathChanged(String path);

        void onEditChanged();
    }

    /**
     * Snapshot of the editing state at one history step, with copies of its rectangle, arrays and
     * tool, plus a before-image file and an after-image file.
     */
    private static class HistoryState {
        // reference counts of the temporary files shared between history states
        private static HashMap<String, Integer> pathRefCounts = new HashMap();
        /**
         * Copied on construction so later changes to the editor's array do not alter this
         * snapshot.
         */
        private int[] adjustValues;
        private ShapeState editTool;
        private int orientation;
        private Rect cropRect;
        private int originalWidth;
        private int originalHeight;
        private int rotation;
        private int flipState;
        private int adjustA;
        private int adjustB;
        private int adjustC;
        private int adjustD;
        private int[] pointValues;
        private int pendingRotation;
        private int width;
        private int height;
        private int pendingFlip;
        private String currentPath = null;
        private String previousPath = null;

        /**
         * Copies mutable inputs and adds one reference for each of the two file paths in the
         * shared count table.
         */
        HistoryState(int orientation, Rect cropRect, int originalWidth, int originalHeight, int rotation, int flipState, int adjustA, int adjustB, int adjustC, int adjustD, int[] pointValues, int[] adjustValues, int pendingRotation, int width, int height, int pendingFlip, ShapeState editTool, String currentPath, String previousPath) {
            this.orientation = orientation;
            if (cropRect != null) {
                this.cropRect = new Rect(cropRect);
            }

            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
            this.rotation = rotation;
            this.flipState = flipState;
            this.adjustA = adjustA;
            this.adjustB = adjustB;
            this.adjustC = adjustC;
            this.adjustD = adjustD;
            if (pointValues != null) {
                this.pointValues = (int[]) pointValues.clone();
            }

            if (adjustValues != null) {
                this.adjustValues = (int[]) adjustValues.clone();
            }

            this.pendingRotation = pendingRotation;
            this.width = width;
            this.height = height;
            this.pendingFlip = pendingFlip;
            if (editTool != null) {
                this.editTool = new ShapeState(editTool);
            }

            this.currentPath = currentPath;
            this.previousPath = previousPath;
            int count;
            if (pathRefCounts.containsKey(this.previousPath)) {
                count = pathRefCounts.get(this.previousPath) + 1;
            } else {
                count = 1;
            }

            pathRefCounts.put(this.previousPath, count);
            if (pathRefCounts.containsKey(this.currentPath)) {
                count = pathRefCounts.get(this.currentPath) + 1;
            } else {
                count = 1;
            }

            pathRefCounts.put(this.currentPath, count);

        }

        /**
         * Decodes the edited after-image at full decoded size in ARGB_8888; returns null when this
         * state has no such path.
         */
        public Bitmap loadSavedBitmap() {
            if (this.previousPath == null) {
                return null;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapHelper.decodeFile(this.previousPath, options);
            }
        }

        /**
         * Decodes the before-image of this step; returns null when no path is held.
         */
        public Bitmap loadCurrentBitmap() {
            if (this.currentPath == null) {
                return null;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapHelper.decodeFile(this.currentPath, options);
            }
        }

        /**
         * Drops this state's reference to both files, deleting each file whose count reaches zero,
         * and clears the paths so a second call does nothing.
         */
        public void release() {
            int currentCount;
            if (this.currentPath != null) {
                if (pathRefCounts.containsKey(this.currentPath)) {
                    currentCount = pathRefCounts.get(this.currentPath);
                } else {
                    // A path missing from the table counts as 1, so its file is deleted.
                    currentCount = 1;
                }

                if (currentCount - 1 == 0) {
                    File file = new File(this.currentPath);
                    if (file.exists()) {
                        file.delete();
                    }

                    pathRefCounts.remove(this.currentPath);
                } else {
                    pathRefCounts.put(this.currentPath, currentCount - 1);
                }
            }

            this.currentPath = null;
            if (this.previousPath != null) {
                int previousCount;
                if (pathRefCounts.containsKey(this.previousPath)) {
                    previousCount = pathRefCounts.get(this.previousPath);
                } else {
                    previousCount = 1;
                }

                previousCount -= 1;
                if (previousCount == 0) {
                    File file = new File(this.previousPath);
                    if (file.exists()) {
                        file.delete();
                    }

                    pathRefCounts.remove(this.previousPath);
                } else {
                    pathRefCounts.put(this.previousPath, previousCount);
                }
            }

            this.previousPath = null;
        }

        public Rect getCropRect() {
            return this.cropRect;
        }

        /**
         * Returns the after-image path, which saveHistory reuses as the next state's before-image.
         */
        public String getSavePath() {
            return this.previousPath;
        }

        public int getHeight() {
            return this.height;
        }

        public int getWidth() {
            return this.width;
        }

        public int getOriginalHeight() {
            return this.originalHeight;
        }

        public int getOriginalWidth() {
            return this.originalWidth;
        }

        /**
         * Runs the effect with no mode value and no points.
         */
        private void applyParam(EditEngine engine, int effect, int width, int height) {
            this.applyParamRange(engine, effect, Integer.MIN_VALUE, width, height);
        }

        private void applyParamRange(EditEngine engine, int effect, int value, int width, int height) {
            this.applyPoints(engine, effect, value, null, width, height);
        }

        /**
         * Creates or reuses the engine effect, sets the mode only when a value is given and a
         * rectangle from the first four points, then runs it on the whole width by height.
         */
        private void applyPoints(EditEngine engine, int effect, int value, int[] points, int width, int height) {
            long handle = engine.ensureEffect(effect);
            if (value != Integer.MIN_VALUE) {
                EffectEngine.setMode(handle, value);
            }

            if (points != null && points.length >= 4) {
                EffectEngine.setRectParam(handle, points[0], points[1], points[2], points[3]);
            }

            engine.doEffect(0, width, height, null);
        }

        /**
         * Passes the tool's position, size, orientation and rotation to the engine; the aspect is
         * sent only when it is a number.
         */
        private void applyEditTool(EditEngine engine, ShapeState tool, int width, int height) {
            long handle = engine.ensureEffect(1041);
            EffectEngine.setPairParam(handle, (int) tool.getX(), (int) tool.getY());
            EffectEngine.setParam512(handle, tool.getSize());
            EffectEngine.setParam2048(handle, tool.getOrientation());
            EffectEngine.setAuxParam(handle, tool.getRotation());
            if (!Float.isNaN(tool.getAspect())) {
                EffectEngine.setScaleParam(handle, tool.getAspect());
            }

            engine.doEffect(0, width, height, null);
        }

        /**
         * Replays this step on the engine after applying its EXIF orientation. A crop is applied
         * alone and returns the new size; otherwise geometry, effect values, adjustments, pending
         * geometry and the tool are applied, and null tells the caller the size is unchanged.
         */
        public BitmapHelper.ImageSize applyToEngine(EditEngine engine, int width, int height) {
            FilterUtils.applyOrientationToEngine(engine, this.orientation);

            int index;
            if (this.cropRect != null) {
                engine.crop(this.cropRect.left, this.cropRect.top, this.cropRect.right, this.cropRect.bottom);
                return new BitmapHelper.ImageSize(this.cropRect.width(), this.cropRect.height());
            } else {
                if (this.rotation != 0) {
                    engine.rotate(this.rotation);
                }
                if (this.flipState != 0) {
                    engine.flip(this.flipState);
                }
            }

            if (this.adjustA != Integer.MIN_VALUE) {
                this.applyParam(engine, this.adjustA, width, height);
            }

            if (this.adjustB != Integer.MIN_VALUE) {
                this.applyParam(engine, this.adjustB, width, height);
            }

            if (this.adjustC != Integer.MIN_VALUE) {
                this.applyParam(engine, this.adjustC, width, height);
            }

            if (this.adjustD != Integer.MIN_VALUE && this.pointValues != null) {
                this.applyPoints(engine, this.adjustD, Integer.MIN_VALUE, this.pointValues, width, height);
            }

            // Each set adjustment slot runs its paired effect id with the slot value as the mode.
            for (index = 0; index < ADJUST_TYPES.length; ++index) {
                if (this.adjustValues[index] != Integer.MIN_VALUE) {
                    this.applyParamRange(engine, ADJUST_TYPES[index], this.adjustValues[index], width, height);
                }
            }

            // Pending geometry follows the colour edits, matching the order of the preview render.
            if (this.pendingRotation != 0) {
                engine.rotate(this.pendingRotation);
            }

            if (this.pendingFlip != 0) {
                engine.flip(this.pendingFlip);
            }

            if (this.editTool != null) {
                this.applyEditTool(engine, this.editTool, width, height);
            }

            return null;
        }
    }
}
