/*
 * Abstract FrameLayout holding CropImageView cells for a collage; subclasses supply layoutCells
 * and the placement and tap callbacks. setPhotos loads each path, with an optional preloaded
 * bitmap, into the cell at the same index and then lays out, so cells, paths and bitmaps are
 * index-aligned. A changed flag collects the cells' moved state until consumeChanged reads it.
 * clearCells and release set cells to null; getCell, removeCell and setPhotos check for that, but
 * the other methods iterate the list directly.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.BitmapHelper;
import app.util.Pair;

public abstract class PuzzleLayout extends FrameLayout {

    /**
     * Set by markLayoutDirty and setMargin; nothing here clears it.
     */
    public boolean needsLayout;
    protected boolean changed;
    protected Context context;
    protected PanelCallback listener;
    protected ArrayList<CropImageView> cells = new ArrayList<CropImageView>();
    protected List<Bitmap> bitmaps;
    protected List<String> paths;
    protected HashMap<Integer, Rect> cellLocations = new HashMap<Integer, Rect>();
    protected int gridWidth, gridHeight;
    protected float ratioX;
    protected float ratioY;
    protected int margin = 0;
    protected int cellRound = 0;
    protected abstract void layoutCells();
    public abstract void onCellPlaced(int numCells, Rect bounds, int template, Pair<Integer, Integer> viewSize);
    public abstract void onCellTapped(int numCells);

    public PuzzleLayout(Context context) {
        super(context);
        this.getClass().getSimpleName();
        this.context = context;
    }
    public void setRatio(float rx, float ry) {
        ratioX = rx;
        ratioY = ry;
    }
    /**
     * Returns null only when cells is null; an index out of range still throws.
     */
    public CropImageView getCell(int index) {
        return cells == null ? null : cells.get(index);
    }
    /**
     * Calls consumeMoved on every cell, with no short-circuit, and ORs the results into changed.
     * It then returns and resets the flag, so a change is reported once.
     */
    public boolean consumeChanged() {
        for (CropImageView cell : cells) {
            changed = cell.consumeMoved() ? true : changed;
        }
        boolean ret = changed;
        changed = false;
        return ret;
    }
    /**
     * Reloads each cell from its path before the views are removed and the list is dropped.
     */
    public void clearCells() {
        if (cells != null)
            applyPaths();
        removeAllViews();
        if (cells != null) {
            cells.clear();
            cells = null;
        }
    }
    /**
     * paths must hold at least as many entries as cells, matched by index.
     */
    public void applyPaths() {
        for (int i = 0; i < cells.size(); i++) {
            CropImageView imageView = cells.get(i);
            if (imageView != null)
                imageView.loadImage(paths.get(i), null);
        }
    }
    public void markLayoutDirty() {
        needsLayout = true;
    }
    /**
     * Unlike consumeChanged, this leaves the changed flag untouched.
     */
    public void refreshCells() {
        for (CropImageView cell : cells) {
            if (cell.consumeMoved()) {
                cell.clearMoved();
            }
        }
    }
    public HashMap<Integer, Rect> getCellLocationMap() {
        return cellLocations;
    }
    public int getCellRound() {
        return cellRound;
    }
    public ArrayList<CropImageView> getCellViewList() {
        return cells;
    }
    public int getMargin() {
        return margin;
    }
    public void setChange(boolean change) {
        this.changed = change;
    }
    public void setKeepCellsState(boolean keep) {
        for (CropImageView cell : cells) {
            cell.setKeepState(keep);
            if (!keep)
                cell.reset(false);
        }
    }
    public void setMargin(int margin) {
        this.margin = margin;
        needsLayout = true;
    }
    public void setOnPuzzleListener(PanelCallback l) {
        listener = l;
    }
    public void setGridSize(int width, int height) {
        this.gridWidth = width;
        this.gridHeight = height;
    }
    /**
     * The pixel corner size is round*scale truncated; for example, 10 at scale 1.5 gives 15.
     * cellRound is updated only when every cell accepts, and with no cells the counts match and
     * true is returned. Cells that accepted keep the new size even when false is returned.
     */
    public boolean applyRound(int round, float scale) {
        int count = 0;
        for (CropImageView cell : cells) {
            boolean applied = cell.setCornerSize((int)(round * scale));
            if (applied)
                count++;
        }
        boolean applicable = false;
        if (count == cells.size()) {
            cellRound = round;
            applicable = true;
        }
        return applicable;
    }
    public void removeCell(int index) {
        if (cells == null)
            return;
        CropImageView view = cells.remove(index);
        removeView(view);
    }

    /**
     * The loop is driven by paths, so bitmaps, when given, must be at least as long. With no cells
     * nothing loads, but layoutCells still runs.
     */
    public void setPhotos(List<Bitmap> bitmaps, List<String> paths, boolean thumbFlag) {
        this.bitmaps = bitmaps;
        this.paths = paths;
        for (int i = 0; i < paths.size(); i++) {
            Bitmap bitmap = bitmaps == null ? null : bitmaps.get(i);
            CropImageView cell = cells == null ? null : cells.get(i);
            if (cell != null) {
                cell.setThumbFlag(thumbFlag);
                cell.loadImage(paths.get(i), bitmap);
            }
        }
        layoutCells();
    }

    /**
     * The cell at index is reset with false and every other cell with val; an index of -1 applies
     * val to all cells.
     */
    public void setCellsExcept(boolean val, int index) {
        for (int i = 0; i < cells.size(); i++) {
            CropImageView cell = cells.get(i);
            if (i == index) {
                cell.reset(false);
            } else {
                cell.reset(val);
            }
        }
    }

    /**
     * The caller's bitmap and path lists are cleared in place. The bitmaps list itself is kept,
     * while paths, cellLocations and cells are set to null.
     */
    public void release() {
        clearCells();
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.size(); i++) {
                BitmapHelper.recycleBitmap(bitmaps.get(i));
            }
            bitmaps.clear();
        }
        if (paths != null) {
            paths.clear();
            paths = null;
        }
        if (cellLocations != null) {
            cellLocations.clear();
            cellLocations = null;
        }
        if (cells != null) {
            cells.clear();
            cells = null;
        }
        listener = null;
    }
}
