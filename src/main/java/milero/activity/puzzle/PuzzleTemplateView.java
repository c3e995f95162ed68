/*
 * Lays out a set of image cells inside a collage view and lets the user resize them by dragging
 * the lines between them, or swap them by dragging a cell. onCellPlaced takes the count, bounds,
 * template and ratio. It fetches each cell's rectangle from a layout strategy and caches it in
 * cellLocations, maps it into view pixels through getRealLocation, and applies the result as
 * layout params. An alignment guide reports line drags: onDragCheck previews the new sizes through
 * the private layoutCells, and onDragMove writes the shifted rectangles back to cellLocations in
 * bounds coordinates. Each cell's listener routes pick, move and drop to a DragState, and swaps
 * are reported to the outer listener.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ui.collage.CollageBuilder;

import animation.LayoutFactory;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.Logger;
import app.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

public class PuzzleTemplateView extends PuzzleLayout {

    /**
     * Smallest width or height a cell may be dragged to, 30 density-independent pixels converted
     * to pixels; minSizePx takes this value only once a guide drag starts.
     */
    private static final int minCellSize = (int) (30 * ApplicationUtils.getDensity());
    private ArrayList<Rect> lastRects = new ArrayList<>();

    private AlignmentGuide touchHelper;

    /**
     * Scratch copies of cellLocations that shiftSavedRects moves; they reach cellLocations only
     * when no cell falls below the minimum size.
     */
    private HashMap<Integer, Rect> savedRects = new HashMap<>();

    private DragState swapHelper;
    private LayoutFactory.Layout layoutStrategy;
    private Rect bounds;
    private int template;
    private Pair<Integer, Integer> ratio;
    /**
     * Zero until the guide's first drag start, so before then the private layoutCells rejects only
     * sizes that shrink below zero.
     */
    private int minSizePx = 0;

    /**
     * Builds view-pixel rectangles for every cell: missing cached rectangles are filled from the
     * layout strategy, each is scaled from bounds into the ratio size, inner edges are pulled in
     * by the margin, near edges are snapped, and the set is centred. Needs at least one cell,
     * since the first rectangle is read unconditionally, and needs bounds, ratio and
     * layoutStrategy as set by onCellPlaced.
     */
    private ArrayList<Rect> getRealLocation() {
        ArrayList<Rect> realLoc = new ArrayList<>();
        Rect boundRect = new Rect();
        ArrayList<Rect> tempRects = new ArrayList<>();

        Rect location;
        for (int i = 0; i < cells.size(); i++) {
            location = cellLocations.get(i);
            if (location == null) {
                // Caches the strategy's rectangle in bounds coordinates, so later drags in
                // shiftSavedRects can adjust it.
                location = layoutStrategy.getCellBounds(i, bounds, template);
                cellLocations.put(i, location);
            }
            // boundRect becomes the union of all scaled rectangles; the i == 0 tests seed it from
            // the first cell, because a new Rect starts at zero.
            location = scaleRectToView(location, bounds, ratio);
            tempRects.add(location);
            //updating boundRect
            if (i == 0 || boundRect.left > location.left)
                boundRect.left = location.left;
            if (i == 0 || boundRect.top > location.top)
                boundRect.top = location.top;
            if (i == 0 || boundRect.right < location.right)
                boundRect.right = location.right;
            if (i == 0 || boundRect.bottom < location.bottom)
                boundRect.bottom = location.bottom;
        }

        // A quarter of the first cell's left plus top, taken before margins and centring: left 40
        // and top 40 give 80 / 2 / 2 = 20.
        defaultMargin = (tempRects.get(0).left + tempRects.get(0).top) / 2/2;

        // inner edges are moved inwards by the margin, outer edges stay
        for (int i = 0; i < cells.size(); i++) {
            location = tempRects.get(i);
            // Only edges inside the union move, so cells stay flush with the outer frame while
            // neighbours get a gap of twice the margin: with a union right of 800 and margin 10, a
            // cell ending at 400 now ends at 390, and one ending at 800 stays.
            location.left = location.left > boundRect.left ? location.left + margin : location.left;
            location.top = location.top > boundRect.top ? location.top + margin : location.top;
            location.right = location.right < boundRect.right ?
                    location.right - margin : location.right;
            location.bottom = location.bottom < boundRect.bottom ?
                    location.bottom - margin : location.bottom;
            realLoc.add(location);
        }
        // snap edges that lie within 4px of an earlier cell's edge
        for (int i = 1; i < cells.size(); i++) {
            location = tempRects.get(i);
            for (int k = 0; k < i; k++) {
                Rect r = tempRects.get(k);

                // The bounds are strict, so an edge exactly 4px away stays put: a later left of
                // 402 against an earlier right of 400 becomes 400, but one of 404 does not.
                // tempRects holds the same Rect objects as realLoc, so the snapping changes the
                // result.
                if (location.left < r.right + 4 && location.left > r.right - 4) {
                    location.left = r.right;
                }

                if (location.top < r.bottom + 4 && location.top > r.bottom - 4) {
                    location.top = r.bottom;
                }

                if (location.left < r.left + 4 && location.left > r.left - 4) {
                    location.left = r.left;
                }

                if (location.top < r.top + 4 && location.top > r.top - 4) {
                    location.top = r.top;
                }
            }
        }
        // Centring is left to CollageBuilder against an image size of the ratio's width and
        // height, and realLoc is returned after that call.
        CollageBuilder.centerRects(new BitmapHelper.ImageSize(ratio.first, ratio.second), realLoc);
        return realLoc;
    }

    @Override
    public void clearCells() {
        super.clearCells();
        // Recycles the alignment guide and drops the reference; setTouchLocked and setDragEnabled
        // check for null before using it.
        if(touchHelper != null) {
            touchHelper.recycle();
            touchHelper = null;
        }
    }

    @Override
    public void release() {

    }

    private int defaultMargin;

    public int getDefaultMargin() {
        return defaultMargin;
    }

    @Override
    public void setMargin(int margin) {
        // Relayouts with the bounds, template and ratio stored by the last onCellPlaced, so that
        // call must come first. The guide is flagged as dragging only for the span of the
        // relayout, and every cell is reset afterwards.
        super.setMargin(margin);
        touchHelper.setDragging(true);
        onCellPlaced(cells.size(), bounds, template, ratio);
        touchHelper.setDragging(false);
        for (CropImageView cell : cells)
            cell.reset(true);
    }

    @Override
    protected void layoutCells() {
        // Gives each cell a listener that ties its gestures to swapHelper and the outer listener;
        // each callback returns early once cells is null.
        for (CropImageView cell : cells) {
            cell.setCellListener(new CellTouchListener() {
                @Override
                public void onCellClick(View v) {
                }

                @Override
                public void onCellPicked(View v) {
                    if (cells == null)
                        return;
                    if (swapHelper != null) {
                        swapHelper.setDragCell((CropImageView) v);
                        swapHelper.startDrag();
                        // The picked cell's index becomes both source and target, so a drop
                        // without moving over another cell reports no swap.
                        for (int i = 0; i < cells.size(); i++) {
                            if (swapHelper.getDragCell() == cells.get(i)) {
                                swapHelper.fromIndex = i;
                                swapHelper.toIndex = i;
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onCellMoved(View v) {
                    if (cells == null)
                        return;
                    changed = true;
                    if (listener != null) {
                        listener.onToggle(true);
                    }
                }

                @Override
                public void onCellDrop(View v) {
                    if (cells == null)
                        return;
                    if (swapHelper != null) {
                        swapHelper.release();
                        // A swap is reported only when the target differs from the source and is
                        // not -1; onValueChanged also needs a drag cell still set. The target and
                        // drag cell are cleared only on this path.
                        if (swapHelper.fromIndex != swapHelper.toIndex && swapHelper.toIndex != -1) {
                            if (listener != null) {
                                listener.onToggle(true);
                                if (swapHelper.dragCell != null) {
                                    listener.onValueChanged(swapHelper.fromIndex, swapHelper.toIndex);
                                }
                            }
                            swapHelper.toIndex = -1;
                            swapHelper.dragCell = null;
                        }
                    }
                }

                @Override
                public void onCellScaled(View v, float scale) {
                    if (cells == null)
                        return;
                    changed = true;
                    if (listener != null) {
                        listener.onToggle(true);
                    }
                }

                @Override
                public void onDragMove(float xPosition, float yPosition, float xOffset, float yOffset) {
                    if (cells == null)
                        return;
                    changed = true;
                    if (swapHelper != null) {
                        // The target is chosen from the pointer's integer position before the
                        // dragged image is moved by the offset.
                        swapHelper.updateTarget((int) xPosition, (int) yPosition);
                        swapHelper.moveDrag(xOffset, yOffset);
                    }
                }

                @Override
                public void onDragCell(View v, float x, float y, float dx, float dy) {
                    if (cells == null)
                        return;
                    if (listener != null) {
                        CropImageView cell = (CropImageView) v;
                        // If the cell is not found in cells, index 0 is reported.
                        int idx = 0;
                        for (int i = 0; i < cells.size(); i++) {
                            if (cell == cells.get(i)) {
                                idx = i;
                                break;
                            }
                        }
                        listener.onTouchMove(idx, v, x, y);
                    }
                }
            });
        }
    }

    // type 2 moves a horizontal line, type 1 a vertical one;
    // positions holds which edge of each cell is touched: 1 left, 2 top, 3 right, 4 bottom
    private boolean layoutCells(int type, int delta, SparseArray<Integer> positions) {
        // Previews a line drag in view pixels, working from getRealLocation plus delta. Nothing is
        // applied unless every cell passes the size check, and the return value tells whether the
        // layout was applied; a null positions map rejects the drag.
        if (positions == null)
            return false;

        boolean isMinSize = true;
        lastRects.clear();
        ArrayList<Pair<Integer, Integer>> sizes = new ArrayList<>();
        ArrayList<Rect> margins = new ArrayList<>();
        ArrayList<Rect> realLoc = getRealLocation();

        Pair<Integer, Integer> size;
        Pair<Integer, Integer> defaultSize;
        Rect margin;
        Rect defaultLoc;
        for (int i = 0; i < cells.size(); i++) {
            defaultLoc = realLoc.get(i);
            defaultSize = new Pair<>(defaultLoc.width(), defaultLoc.height());
            size = new Pair<>(defaultLoc.width(), defaultLoc.height());
            margin = new Rect(defaultLoc);
            // Cells without an entry in positions keep their current size and place.
            if (positions.get(i) != null) {
                int pos = positions.get(i);
                if (type == 2) {
                    // For a horizontal line the touched edge moves up by delta. With delta 20, a
                    // cell touched at its top goes from top 100 and height 200 to top 80 and
                    // height 220; one touched at its bottom goes from bottom 300 and height 200 to
                    // bottom 280 and height 180.
                    if (pos == 2) {
                        size = new Pair<>(size.first, size.second + delta);
                        margin.top -= delta;
                    } else if (pos == 4) {
                        size = new Pair<>(size.first, size.second - delta);
                        margin.bottom -= delta;
                    }
                } else if (type == 1) {
                    // Vertical lines work the same way on the left and right edges, shifting the
                    // touched edge left by delta.
                    if (pos == 1) {
                        size = new Pair<>(size.first + delta, size.second);
                        margin.left -= delta;
                    } else if (pos == 3) {
                        size = new Pair<>(size.first - delta, size.second);
                        margin.right -= delta;
                    }
                }
            }
            // A dimension is rejected only if it is both below minSizePx and smaller than before,
            // so a cell already under the minimum can still grow back. One failing cell turns off
            // the guide's dragging and leaves every cell unchanged.
            if ((size.first < minSizePx && defaultSize.first > size.first)
                    || (size.second < minSizePx && defaultSize.second > size.second)) {
                isMinSize = false;
                touchHelper.setDragging(false);
            }
            sizes.add(size);
            margins.add(margin);
        }

        if (!isMinSize) {
            return false;
        }
        ArrayList<Integer> selected = touchHelper.getSelected();
        // True here only when there are no cells.
        if (sizes.isEmpty() || margins.isEmpty())
            return true;
        for (int i = 0; i < cells.size(); i++) {
            // Cells are cast to CollageCellView, the type that onCellTapped creates.
            CollageCellView cell = (CollageCellView) cells.get(i);
            size = sizes.get(i);
            margin = margins.get(i);
            cell.setLocation(size);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.first, size.second);
            params.gravity = Gravity.TOP;
            // The rectangle's four coordinates are passed as margins, the same way onCellPlaced
            // places cells.
            params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
            cell.setLayoutParams(params);
            // Only the cells the guide lists as selected are reset.
            if (selected.contains(i)) {
                cell.reset(true);
            }
        }
        return true;
    }

    @Override
    public void onCellTapped(int count) {
        // Creates any missing cells up to count, each with its index as its view id; cells beyond
        // count are kept.
        if (cells.size() < count) {
            for (int i = cells.size(); i < count; i++) {
                CollageCellView touchView = new CollageCellView(context);
                cells.add(touchView);
                touchView.setId(i);
                addView(cells.get(i));
            }
        }
    }

    @Override
    public void onCellPlaced(int count, final Rect bound, int template, Pair<Integer, Integer> ratio) {
        // Stores bounds, template and ratio for getRealLocation and setMargin. Needs at least
        // count cells, because cells.get(i) runs up to count - 1; onCellTapped(count) creates
        // enough.
        touchHelper.setSizeRange(ratio);

        lastRects.clear();

        this.bounds = bound;
        this.template = template;
        this.ratio = ratio;
        Logger.debug("PuzzleTemplate", "relayoutTouchViews start");

        layoutStrategy = LayoutFactory.createLayout(count);

        // Without a pending relayout, the cached rectangles are dropped so getRealLocation
        // rebuilds them from the new strategy, and the guide is reset.
        if (!needsLayout) {
            cellLocations.clear();
            touchHelper.reset();
        } else {
            needsLayout = false;
            for (int i = 0; i < cells.size(); i++) {
                Rect location = cellLocations.get(i);
                if (location == null) continue;

                // A pending relayout keeps the cached rectangles, scales them by ratioX and
                // ratioY, and shifts them by gridWidth and gridHeight: left 100 with ratioX 1.5
                // and gridWidth 10 becomes 160. The factors are then set back to identity so the
                // change applies once.
                location.left = (int) (location.left * ratioX);
                location.right = (int) (location.right * ratioX);
                location.top = (int) (location.top * ratioY);
                location.bottom = (int) (location.bottom * ratioY);

                location.left = location.left + gridWidth;
                location.right = location.right + gridWidth;
                location.top = location.top + gridHeight;
                location.bottom = location.bottom + gridHeight;
            }
            ratioX = 1f;
            ratioY = 1f;
            gridWidth = 0;
            gridHeight = 0;
        }

        Rect location;
        int minY = 0;
        CropImageView cell;
        ArrayList<Rect> realLoc = getRealLocation();
        // minY starts at the first cell's top and ends as the smallest top among the placed cells.
        minY = realLoc.get(0).top;

        for (int i = 0; i < count; i++) {
            cell = cells.get(i);
            location = realLoc.get(i);
            if (minY > location.top)
                minY = location.top;
            cell.setLocation(new Pair<>(location.width(), location.height()));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(location.width(), location.height());
            params.gravity = Gravity.TOP;
            params.setMargins(location.left, location.top, location.right, location.bottom);
            cell.setLayoutParams(params);
        }
        // The guide's margin is three times that smallest top.
        touchHelper.setMargin(minY * 3);
        if (touchHelper.active) {
            touchHelper.show(false);
        }
        Logger.debug("PuzzleTemplate", "relayoutTouchViews end");
    }

    public void setTouchLocked(boolean isLocked) {
        if (touchHelper != null) {
            touchHelper.show(isLocked);
        }
    }

    @Override
    public CropImageView getCell(int index) {
        if (cells == null || index >= cells.size())
            return null;
        return cells.get(index);
    }

    public void setDragEnabled(boolean isEnabled) {
        if (touchHelper != null) {
            touchHelper.hide(isEnabled);
        }
    }

    /**
     * Puts a fresh copy of each source rectangle for indices 0 to cells.size() - 1 into target, so
     * the two maps share no Rect objects and edits to savedRects reach cellLocations only when
     * copied back.
     */
    private void copyRects(HashMap<Integer, Rect> target, HashMap<Integer, Rect> source) {
        if (source != null) {
            for (int i = 0; i < cells.size(); i++) {
                Rect rect = new Rect(source.get(i));
                target.put(i, rect);
            }
        }
    }

    /**
     * Applies a line drag to the cached rectangles in bounds coordinates and reports whether every
     * cell stays at least minSizePx wide and high. Each call starts again from cellLocations, not
     * from the previous savedRects. positions.get(i) is unboxed here, so every cell index needs an
     * entry, unlike in the private layoutCells.
     */
    private boolean shiftSavedRects(int type, int delta, SparseArray<Integer> positions) {
        boolean isMinSize = true;
        changed = true;
        copyRects(savedRects, cellLocations);

        Rect rect = null;
        for (int i = 0; i < cells.size(); i++) {
            rect = new Rect(savedRects.get(i));
            int pos = positions.get(i);
            if (type == 2) {
                // delta is in view pixels, so it is scaled back by bounds size over ratio with
                // integer division: bounds height 200, ratio height 400 and delta 20 give 200 * 20
                // / 400 = 10.
                int y = bounds.height() * delta / ratio.second;
                if (pos == 2) {
                    rect.top -= y;
                } else if (pos == 4) {
                    rect.bottom -= y;
                }
            } else if (type == 1) {
                int x = bounds.width() * delta / ratio.first;
                if (pos == 1) {
                    rect.left -= x;
                } else if (pos == 3) {
                    rect.right -= x;
                }
            }
            savedRects.put(i, rect);
            // The check compares bounds-coordinate sizes with minSizePx, and the shifted rectangle
            // stays in savedRects even when it fails.
            if (rect.width() < minSizePx || rect.height() < minSizePx) {
                isMinSize = false;
            }
        }
        return isMinSize;
    }

    /**
     * Maps a rectangle from bounds coordinates into a ratio-sized space: with bounds (100, 100,
     * 500, 300), a ratio of 800 by 400 and source (200, 150, 300, 250), each axis doubles and the
     * result is (200, 100, 400, 300). Negative results are clamped to zero.
     */
    private Rect scaleRectToView(Rect source, Rect bound, Pair<Integer, Integer> ratio) {
        Rect target = new Rect();
        target.left = (int) ((source.left - bound.left) * 1f * ratio.first / bound.width());
        target.top = (int) ((source.top - bound.top) * 1f * ratio.second / bound.height());
        target.right = (int) ((source.left - bound.left + source.width()) * 1f * ratio.first / bound.width());
        target.bottom = (int) ((source.top - bound.top + source.height()) * 1f * ratio.second / bound.height());
        if (target.left < 0) target.left = 0;
        if (target.top < 0) target.top = 0;
        if (target.right < 0) target.right = 0;
        if (target.bottom < 0) target.bottom = 0;
        return target;
    }

    public PuzzleTemplateView(Context context) {
        super(context);
        // The guide starts with a zero size range; onCellPlaced sets the real range.
        touchHelper = new AlignmentGuide(this, new Pair<>(0, 0));
        touchHelper.setListener(new AlignmentGuide.GuideListener() {
            @Override
            public void onDragStart() {
                // Turns on the minimum-size checks from the first drag onwards.
                minSizePx = minCellSize;
            }

            @Override
            public boolean onDragCheck(int type, int delta, SparseArray<Integer> positions) {
                return layoutCells(type, delta, positions);
            }

            @Override
            public void onDragMove(int type, int delta, SparseArray<Integer> positions) {
                // Shifted rectangles are committed to cellLocations only when none is below the
                // minimum, and the listener gets onToggle(false) first.
                if (shiftSavedRects(type, delta, positions)) {
                    if (listener != null) {
                        listener.onToggle(false);
                    }
                    copyRects(cellLocations, savedRects);
                }
            }
        });
        swapHelper = new DragState(this);
    }
}
