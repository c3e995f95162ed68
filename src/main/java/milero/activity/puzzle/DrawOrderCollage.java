/*
 * Lays out, draws and handles touches for a free-form collage on a PuzzleLayout base. onCellTapped
 * makes sure enough rotatable cells exist, onCellPlaced gives each cell a rect from a guide group
 * and adds it to drawOrder, and onTouch hands each gesture to the topmost cell found by findCell.
 * drawOrder, cellLocations and shadowBitmaps are all keyed by cell index, so removeCell must shift
 * them together. The gesture callbacks set in layoutCells measure every move or scale from
 * startRect and startAngle, not from the previous frame. onDraw paints one cached shadow bitmap
 * per cell, bottom to top, and clearShadows empties that cache whenever rect sizes may have
 * changed.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.Pair;

/**
 * Free layout. Each photo sits where a CompositionGuide group puts it, turned by its own angle.
 * This view takes the touches: the topmost cell under the finger moves with one finger, turns and
 * scales with two, and a tap opens its edit menu. The cells are drawn here, in draw order, the
 * last one on top.
 */
public class DrawOrderCollage extends PuzzleLayout implements View.OnTouchListener {

    /**
     * Floats rather than Integers so that drawOrder.remove((float) index) removes that value; an
     * int argument would call remove(int) and drop the element at that position instead.
     */
    private final ArrayList<Float> drawOrder = new ArrayList<Float>();
    /**
     * Indexed by cell index, not by draw position; null or recycled slots are rebuilt lazily in
     * onDraw.
     */
    private final ArrayList<Bitmap> shadowBitmaps = new ArrayList<Bitmap>();
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * 40 dp in pixels: the smallest side a scale may leave and the margin a dragged cell must keep
     * inside the view.
     */
    private final int minSize = (int) (40 * ApplicationUtils.getDensity());
    private boolean showFlag;
    /**
     * The cell driving the current gesture, or -1 between gestures or when the touch hit no cell.
     */
    private int touchIndex = -1;
    /**
     * The rect and angle at gesture start; drag offsets and scale factors are applied to these,
     * not to the current rect.
     */
    private Rect startRect;
    private int startAngle;

    private final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector go on to report the tap.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (listener == null || cells == null)
                return true;
            // A tap on empty space sends onToggle(false); a tap on a cell passes the point
            // relative to that cell's top-left corner.
            int index = findCell((int) e.getX(), (int) e.getY());
            if (index == -1) {
                listener.onToggle(false);
            } else {
                Rect rect = cellLocations.get(index);
                listener.onTouchMove(index, cells.get(index), e.getX() - rect.left, e.getY() - rect.top);
            }
            return true;
        }
    });

    public DrawOrderCollage(Context context) {
        super(context);
        setWillNotDraw(false);
        setOnTouchListener(this);
    }

    public void setShowFlag(boolean show) {
        showFlag = show;
        invalidate();
    }

    /**
     * Cell indexes as floats, bottom first.
     */
    public ArrayList<Float> getDrawOrder() {
        return drawOrder;
    }

    @Override
    public void onCellTapped(int numCells) {
        // Only grows the list; each new cell's id is its position at creation.
        if (cells.size() < numCells) {
            for (int i = cells.size(); i < numCells; ++i) {
                RotatableImageCell cell = new RotatableImageCell(context);
                cells.add(cell);
                cell.setId(i);
                addView(cell);
            }
        }
    }

    /**
     * template picks the guide group. While needsLayout is set the cells keep their places, and
     * only cells with no place yet are put where the group says.
     */
    @Override
    public void onCellPlaced(int numCells, Rect bounds, int template, Pair<Integer, Integer> viewSize) {
        // Kept rects survive only the first call after needsLayout is set; clearing the flag makes
        // the next call lay out from scratch.
        if (!needsLayout) {
            cellLocations.clear();
            drawOrder.clear();
        }
        needsLayout = false;
        ArrayList<CompositionGuide.GuideGroup> groups = new CompositionGuide().getLayout(numCells);
        CompositionGuide.GuideGroup group = groups.isEmpty() ? null
                : groups.get(Math.max(0, Math.min(template, groups.size() - 1)));
        for (int i = 0; i < numCells; i++) {
            RotatableImageCell cell = (RotatableImageCell) cells.get(i);
            Rect rect = cellLocations.get(i);
            if (rect == null) {
                String path = cell.getImagePath();
                if (path != null && group != null) {
                    CompositionGuide.Marker marker = group.markers.get(i);
                    rect = placeMarker(marker, BitmapUtils.rotatedSize(path, BitmapHelper.getImageSize(path)),
                            viewSize.first, viewSize.second, new CompositionGuide());
                    cell.setAngle(marker.angle);
                    cellLocations.put(i, rect);
                } else {
                    // This fallback square at the top-left corner is not stored, so the next call
                    // tries the guide again.
                    rect = new Rect(0, 0, minSize * 2, minSize * 2);
                }
            }
            // contains avoids duplicates when rects were kept; newly placed cells go on top.
            if (!drawOrder.contains((float) i))
                drawOrder.add((float) i);
            placeCell(cell, rect);
        }
        // Rect sizes may have changed, so cached shadows are rebuilt on the next draw.
        clearShadows();
        invalidate();
    }

    /**
     * The marker's rect sized for a photo of size: a landscape photo keeps the marker width, any
     * other takes a 3:4 height from it and its own width from that. Then it is scaled from the
     * guide's frame to width x height and centred on the scaled marker centre.
     */
    static Rect placeMarker(CompositionGuide.Marker marker, BitmapHelper.ImageSize size, int width, int height,
            CompositionGuide guide) {
        BitmapHelper.ImageSize real = SizeUtils.limitAspectRatio(size);
        int w = marker.bounds.width();
        int h;
        // With real as 400x300 and a marker width of 300, h = 300*300/400 = 225; with 300x400, h =
        // 400 and w = 400*300/400 = 300.
        if (real.width > real.height) {
            h = w * real.height / real.width;
        } else {
            h = w * 4 / 3;
            w = h * real.width / real.height;
        }
        float rateW = 1.0f * width / guide.refWidth;
        float rateH = 1.0f * height / guide.refHeight;
        // Halves are truncated after scaling, so the width is even: w*rateW of 301 gives halfW 150
        // and a width of 300.
        int halfW = (int) (w * rateW) / 2;
        int halfH = (int) (h * rateH) / 2;
        int cx = (int) (marker.center.x * rateW);
        int cy = (int) (marker.center.y * rateH);
        return new Rect(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
    }

    /**
     * The index of the topmost cell whose turned rect holds (x, y), or -1.
     */
    public int findCell(int x, int y) {
        // Walks from the end so the topmost of overlapping cells wins; rects with no matching cell
        // are skipped.
        for (int i = drawOrder.size() - 1; i >= 0; i--) {
            int index = (int) (float) drawOrder.get(i);
            Rect rect = cellLocations.get(index);
            if (rect != null && index < cells.size()
                    && hitTest(rect, ((RotatableImageCell) cells.get(index)).getAngle(), x, y))
                return index;
        }
        return -1;
    }

    /**
     * Turns the point back by angle about the rect's centre and tests it against the rect.
     */
    static boolean hitTest(Rect rect, int angle, int x, int y) {
        // Undoes the drawn turn. For rect (0,0,100,100), angle 90 and point (50,0), dx=0 and
        // dy=-50 map to (0,50), on the left edge, so it hits; edges count as inside.
        double rad = -angle * Math.PI / 180;
        float cx = rect.exactCenterX(), cy = rect.exactCenterY();
        double dx = x - cx, dy = y - cy;
        double rx = dx * Math.cos(rad) - dy * Math.sin(rad) + cx;
        double ry = dx * Math.sin(rad) + dy * Math.cos(rad) + cy;
        return rx >= rect.left && rx <= rect.right && ry >= rect.top && ry <= rect.bottom;
    }

    private void placeCell(CropImageView cell, Rect rect) {
        // The position is carried by the FrameLayout margins below, not by setLocation.
        cell.setLocation(new Pair<Integer, Integer>(rect.width(), rect.height()));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        cell.setLayoutParams(params);
    }

    private void bringToTop(int index) {
        // Moving the index to the end makes it drawn last; bringToFront keeps the child views in
        // the same order.
        drawOrder.remove((float) index);
        drawOrder.add((float) index);
        cells.get(index).bringToFront();
    }

    @Override
    protected void layoutCells() {
        for (CropImageView cell : cells) {
            cell.setCellListener(new CellTouchListener() {
                @Override
                public void onCellPicked(View v) {
                }

                @Override
                public void onCellDrop(View v) {
                    // Re-bases the gesture on the cell's current rect and angle, so later offsets
                    // and scales are measured from here.
                    startRect = touchIndex == -1 ? null : new Rect(cellLocations.get(touchIndex));
                    startAngle = touchIndex == -1 ? 0 : ((RotatableImageCell) v).getAngle();
                }

                @Override
                public void onDragMove(float x, float y, float xOffset, float yOffset) {
                    if (touchIndex == -1 || startRect == null)
                        return;
                    Rect rect = new Rect(startRect);
                    // The offset is the total since the start, not a per-frame delta.
                    rect.offset((int) xOffset, (int) yOffset);
                    // at least minSize of the cell stays inside the view
                    if (rect.left > getWidth() - minSize || rect.right < minSize
                            || rect.top > getHeight() - minSize || rect.bottom < minSize)
                        return;
                    // A rejected step leaves the cell at its last accepted place; with minSize 40
                    // in a 1000-wide view, a left edge past 960 is rejected.
                    moveTo(rect);
                }

                @Override
                public void onRotate(View v, double degree) {
                    ((RotatableImageCell) v).setAngle(startAngle + (int) degree);
                    // The rect is unchanged, so neither placement nor the shadow cache needs
                    // updating; onDraw and hitTest read the new angle.
                    changed = true;
                }

                @Override
                public void onCellScaled(View v, float deltaScale) {
                    if (touchIndex == -1 || startRect == null)
                        return;
                    // deltaScale multiplies the start size; a 200x100 start with 0.3 gives 60x30,
                    // below minSize 40 at density 1, so nothing changes.
                    int w = (int) (startRect.width() * deltaScale);
                    int h = (int) (startRect.height() * deltaScale);
                    if (Math.min(w, h) < minSize)
                        return;
                    int cx = startRect.centerX(), cy = startRect.centerY();
                    // Scaling keeps the start centre fixed.
                    moveTo(new Rect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2));
                    // The size changed, so the cached shadow no longer fits; plain drags keep the
                    // size and skip this.
                    clearShadows();
                }
            });
        }
    }

    private void moveTo(Rect rect) {
        // touchIndex is valid here because both callers return early on -1.
        cellLocations.put(touchIndex, rect);
        placeCell(cells.get(touchIndex), rect);
        changed = true;
        if (listener != null)
            listener.onToggle(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false on ACTION_DOWN means this view gets no more events of that gesture.
        if (cells == null)
            return false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The cell hit at down drives the whole gesture.
                touchIndex = findCell((int) event.getX(), (int) event.getY());
                if (touchIndex != -1) {
                    RotatableImageCell cell = (RotatableImageCell) cells.get(touchIndex);
                    // Raised before the start state is captured, so the touched cell is drawn and
                    // hit-tested on top from now on.
                    bringToTop(touchIndex);
                    startRect = new Rect(cellLocations.get(touchIndex));
                    startAngle = cell.getAngle();
                    cell.onActionDown(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touchIndex != -1)
                    cells.get(touchIndex).onPointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchIndex != -1)
                    cells.get(touchIndex).onMove(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (touchIndex != -1)
                    cells.get(touchIndex).onPointerUp(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchIndex != -1)
                    cells.get(touchIndex).onActionUp(event);
                // Up and cancel both end the gesture.
                touchIndex = -1;
                break;
            default:
                break;
        }
        invalidate();
        // Every event also reaches the detector, so taps on empty space still reach
        // onSingleTapConfirmed.
        return detector.onTouchEvent(event);
    }

    @Override
    public void removeCell(int index) {
        if (cells == null)
            return;
        // stored rects and the draw order follow the cells down by one
        cellLocations.remove(index);
        // Must run before super.removeCell, because cells.size() here still counts the removed
        // cell. With cells 0 to 3, removing 1 moves rect 2 to 1 and 3 to 2.
        for (int i = index + 1; i < cells.size(); i++) {
            Rect rect = cellLocations.remove(i);
            if (rect != null)
                cellLocations.put(i - 1, rect);
        }
        // Removes by value, then renumbers: [2,0,3,1] without 1 becomes [2,0,3], then [1,0,2].
        drawOrder.remove((float) index);
        for (int i = 0; i < drawOrder.size(); i++) {
            if (drawOrder.get(i) > index)
                drawOrder.set(i, drawOrder.get(i) - 1);
        }
        super.removeCell(index);
        // Shadows are keyed by index, so all are dropped rather than shifted.
        clearShadows();
    }

    private void clearShadows() {
        for (Bitmap bitmap : shadowBitmaps)
            BitmapHelper.recycleBitmap(bitmap);
        shadowBitmaps.clear();
    }

    @Override
    public void release() {
        clearShadows();
        super.release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showFlag || bitmaps == null || cells == null)
            return;
        canvas.setDrawFilter(filter);
        // Pads with nulls so set(index) below stays in range.
        while (shadowBitmaps.size() < cells.size())
            shadowBitmaps.add(null);
        for (int i = 0; i < drawOrder.size(); i++) {
            int index = (int) (float) drawOrder.get(i);
            Rect rect = cellLocations.get(index);
            if (rect == null || index >= bitmaps.size() || index >= cells.size())
                continue;
            Bitmap shadow = shadowBitmaps.get(index);
            if (shadow == null || shadow.isRecycled()) {
                shadow = BitmapUtils.createShadowedBitmap(bitmaps.get(index), rect.width(), rect.height(), false);
                shadowBitmaps.set(index, shadow);
            }
            // If no shadow could be made, the cell is skipped this frame and retried on the next.
            if (shadow == null)
                continue;
            matrix.reset();
            // Scale to the rect size, move to its corner, then turn about its centre in view
            // coordinates; this is the same turn hitTest undoes, and rotating before translating
            // would turn about the wrong point.
            matrix.postScale(rect.width() * 1.0f / shadow.getWidth(), rect.height() * 1.0f / shadow.getHeight());
            matrix.postTranslate(rect.left, rect.top);
            matrix.postRotate(((RotatableImageCell) cells.get(index)).getAngle(), rect.exactCenterX(),
                    rect.exactCenterY());
            canvas.drawBitmap(shadow, matrix, paint);
        }
    }
}
