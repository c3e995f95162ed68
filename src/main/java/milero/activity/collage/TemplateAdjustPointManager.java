/*
 * Shows draggable handles on the inner borders between the cells of a collage template and turns
 * drags of those handles into border moves that are reported to a listener. showBorderPointView
 * builds six handle bitmaps once. It then calls setAdjustLines, which either refreshes the stored
 * lines from the cells' current layout params or, on the first call, derives them. Derivation
 * collects each cell's edge lines, drops those near the canvas edge, clusters lines at nearly the
 * same coordinate, splits each cluster into at most two groups and keeps one middle line per
 * group. addPointViews adds one handle per middle line and tags it with its index, which is shared
 * by adjustLines and adjustGroup. The touch listener uses that index: on down it records which
 * cells and edges the group touches, on move it shifts the handle and asks the listener through
 * adjustIng, and on up it shifts the stored lines by the accepted delta and calls adjustEnd.
 */
package milero.activity.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tools.WeakHandler;
import com.utils.BitmapHelper;
import com.utils.Pair;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import milero.activity.R;

/**
 * One instance serves one PuzzleTemplate; pair holds the canvas width as first and height as
 * second, as the bounds checks below compare it with x and y values respectively.
 */
public class TemplateAdjustPointManager {

    public static final int CHANGE_NONE = 0;
    public static final int CHANGE_H = 1;
    public static final int CHANGE_V = 2;
    public static final int CHANGE_LEFT = 1;
    public static final int CHANGE_RIGHT = 3;
    public static final int CHANGE_TOP = 2;
    public static final int CHANGE_BOTTOM = 4;

    private PuzzleTemplate parent;
    /**
     * Width and height of the canvas, used to skip outer edges and to clamp handle positions.
     */
    private Pair<Integer, Integer> pair;
    private ArrayList<PuzzleBorderPoint> pointList = new ArrayList<PuzzleBorderPoint>();
    /**
     * Built lazily by showBorderPointView; indices 0 to 3 are the corner handle rotated by 270, 0,
     * 90 and 180 degrees, and 4 and 5 are the middle handle rotated by 90 and 0. addPointViews
     * picks one by index.
     */
    private ArrayList<Bitmap> pointBmps = new ArrayList<Bitmap>(6); // bmp:左上右下,横线中点,竖线中点
    /**
     * True from showBorderPointView until dismissBorderPointView; on touch up it decides whether
     * handles are rebuilt at their new places.
     */
    public boolean showBorderPoints = false;

    /**
     * Handle size in density-independent units; with density 2 the constructor makes each handle
     * view 80 by 80 pixels.
     */
    private int pointWidth = 40;
    private int viewWidth;

    /**
     * Gap between cells; setAdjustLines and groupList1 derive their tolerances from it, e.g. space
     * 8 gives a margin of 12.
     */
    private int space;

    /**
     * 相同边界的合并列表
     */
    private ArrayList<ArrayList<Rect>> adjustGroup;

    /**
     * 改变边界调节的边界的线列表
     */
    private ArrayList<Rect> adjustLines;

    /**
     * lines的Map
     */
    private ListMap<Rect, Integer> adjustPlaceMap = new ListMap<Rect, Integer>();

    /**
     * 线和改变方向的Map 0xffff0000-->>top index
     * 0x0000ffff-->>bottom index
     */
    private ListMap<Rect, Integer> adjustLineMap = new ListMap<Rect, Integer>();

    /**
     * Length of the handle scale animations and also the delay before dismissed handles are
     * removed.
     */
    private long durationMillis = 200;

    /**
     * Runs when the delayed message from removePointViewAnim arrives, so views are removed only
     * after their shrink animation has had time to play.
     */
    private Handler.Callback animHandlerCall = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            removePointView();
            return true;
        }
    };
    private Handler animHandler = new WeakHandler(animHandlerCall);

    /**
     * Axis of the current drag, taken on touch down from the edge codes of the touched group.
     */
    private int changeDirection = CHANGE_H;
    /**
     * Maps each cell index to the edge code it moves during the drag; 0 (CHANGE_NONE) marks a cell
     * the drag leaves alone.
     */
    private SparseArray<Integer> itemChangeMap = new SparseArray<Integer>();
    /**
     * Down position in the handle's own coordinates; the matching raw screen position is kept in
     * borderDownX and borderDownY.
     */
    private float pointDownX = 0;
    private float pointDownY = 0;
    private float borderDownX;
    private float borderDownY;
    /**
     * When false, changeSize passes on only moves that bring the finger back toward its start;
     * setAdjust lets the owner switch this.
     */
    private boolean borderChangeAble = false;
    /**
     * Negated drag distance of the latest move; relDeltaMove keeps the last value the listener
     * accepted, and only that value is applied to the lines on touch up.
     */
    private int deltaMove;
    private int relDeltaMove;

    /**
     * Tag of the handle being dragged, which is an index into both adjustGroup and adjustLines.
     */
    private int pointTouchIndex;

    /**
     * Cell indices of the group being dragged, filled on touch down; a cell can appear more than
     * once.
     */
    private ArrayList<Integer> adjustCellPosition = new ArrayList<Integer>();

    private View.OnTouchListener onThouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // The tag is the position set in addPointViews; groups and middle lines are built in
            // the same order, so one index selects both.
            pointTouchIndex = Integer.parseInt(v.getTag().toString());
            ArrayList<Rect> groupLines = adjustGroup.get(pointTouchIndex);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (onAdjustListener != null) {
                        onAdjustListener.adjustStart();
                    }
                    borderChangeAble = true;
                    deltaMove = relDeltaMove = 0;
                    pointDownX = event.getX();
                    pointDownY = event.getY();
                    borderDownX = event.getRawX();
                    borderDownY = event.getRawY();
                    // Every cell starts as unaffected before the touched group's cells are marked.
                    for (int i = 0; i < parent.getCellViewList().size(); i++) {
                        itemChangeMap.put(i, 0);
                    }
                    adjustCellPosition.clear();
                    for (Rect line : groupLines) {
                        // The packed value is cellIndex << 4 | changePlace; e.g. 0x23 reads as
                        // cell 2 with code 3 (CHANGE_RIGHT). The 4-bit mask reads cell indexes
                        // only up to 15.
                        int value = adjustPlaceMap.get(line);
                        int cellIndex = (value >> 4) & 0x0000000f;
                        int changePlace = value & 0x0000000f;
                        adjustCellPosition.add(cellIndex);
                        itemChangeMap.put(cellIndex, changePlace);
                        // Lines in one group share orientation because inSameArea only pairs lines
                        // of the same kind, so the last line decides the axis for all.
                        if (changePlace == CHANGE_LEFT || changePlace == CHANGE_RIGHT) {
                            changeDirection = CHANGE_H;
                        } else {
                            changeDirection = CHANGE_V;
                        }
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Raw deltas are totals since the down event and become the border shift.
                    // Local deltas are measured against the handle, which changeSize moves on each
                    // event, so they act as per-event steps for its margin.
                    int borderDeltaX = (int) (event.getRawX() - borderDownX);
                    int borderDeltaY = (int) (event.getRawY() - borderDownY);
                    int pointDeltaX = (int) (event.getX() - pointDownX);
                    int pointDeltaY = (int) (event.getY() - pointDownY);
                    int borderDelta = 0;
                    int pointDelta = 0;

                    if (changeDirection == CHANGE_H) {
                        borderDelta = borderDeltaX;
                        pointDelta = pointDeltaX;
                    } else if (changeDirection == CHANGE_V) {
                        borderDelta = borderDeltaY;
                        pointDelta = pointDeltaY;
                    }

                    changeSize(v, borderDelta, pointDelta);

                    break;
                case MotionEvent.ACTION_UP:
                    // Lines are updated before adjustEnd so that a later refresh and the re-shown
                    // handles use the new positions.
                    updateLines();
                    if (onAdjustListener != null) {
                        onAdjustListener.adjustEnd(changeDirection, relDeltaMove, itemChangeMap);
                    }
                    // Re-showing dismisses the current handles and adds new ones at the updated
                    // lines.
                    if (showBorderPoints) {
                        showBorderPointView(false);
                    }
                    borderChangeAble = false;
                    break;

                default:
                    break;
            }
            // Returning true consumes every event, so the handle keeps receiving the move and up
            // events of its gesture.
            return true;
        }
    };
    private OnAdjustListener onAdjustListener;

    public void setOnAdjustListener(OnAdjustListener onAdjustListener) {
        this.onAdjustListener = onAdjustListener;
    }

    public void setPair(Pair<Integer, Integer> pair) {
        this.pair = pair;
    }

    public void setSpace(int space) {
        this.space = space;
    }

    /**
     * viewWidth is computed once here from the screen density.
     */
    public TemplateAdjustPointManager(PuzzleTemplate parent, Pair<Integer, Integer> pair) {
        super();
        this.parent = parent;
        this.pair = pair;
        viewWidth = (int) (pointWidth * Utils.getPixelDensity());
    }

    /**
     * Call last: it recycles the handle bitmaps and nulls the collections, so later calls to
     * showBorderPointView or touch handling would find these fields null.
     */
    public void release() {
        if (pointBmps != null) {
            for (Bitmap bmp : pointBmps) {
                bmp.recycle();
            }
            pointBmps.clear();
            pointBmps = null;
        }
        if (pointList != null) {
            pointList.clear();
            pointList = null;
        }
        if (adjustPlaceMap != null) {
            adjustPlaceMap.clear();
            adjustPlaceMap = null;
        }
        if (adjustLineMap != null) {
            adjustLineMap.clear();
            adjustLineMap = null;
        }
        if (adjustGroup != null) {
            adjustGroup.clear();
            adjustGroup = null;
        }
        if (adjustLines != null) {
            adjustLines.clear();
            adjustLines = null;
        }
        onAdjustListener = null;
    }

    /**
     * Emptying adjustLines makes the next showBorderPointView derive lines from scratch;
     * setAdjustLines clears adjustLineMap itself before refilling it.
     */
    public void reset() {
        if (adjustLines != null) {
            adjustLines.clear();
            adjustGroup.clear();
            adjustPlaceMap.clear();
        }
    }

    public void showBorderPointView(boolean anim) {
        // A single cell has no inner borders, so no handles are shown.
        if (parent.getCellViewList().size() == 1) {
            return;
        }

        // Existing handles are removed first so that repeated calls do not stack views.
        dismissBorderPointView(false);

        if (pointBmps.isEmpty()) {
            Bitmap bmp0 = getPointBmp(270);
            Bitmap bmp1 = getPointBmp(0);
            Bitmap bmp2 = getPointBmp(90);
            Bitmap bmp3 = getPointBmp(180);

            Bitmap bmp4 = getPointBmpMiddle(90);
            Bitmap bmp5 = getPointBmpMiddle(0);

            pointBmps.add(bmp0);
            pointBmps.add(bmp1);
            pointBmps.add(bmp2);
            pointBmps.add(bmp3);
            pointBmps.add(bmp4);
            pointBmps.add(bmp5);
        }

        showBorderPoints = true;

        if (adjustLines == null) {
            adjustLines = new ArrayList<Rect>();
        }
        // On the first call this fills adjustLines; on later calls it only refreshes the extents
        // of the existing lines.
        setAdjustLines(adjustLines);

        addPointViews(adjustLines, anim);
    }

    /**
     * 设置调节线
     * 
     * @param adjustLines
     */
    private void setAdjustLines(ArrayList<Rect> adjustLines) {

        // Refresh path: stored middle lines keep their position across the border but take their
        // extent from the two cells recorded for them in adjustLineMap.
        if (adjustLines != null && !adjustLines.isEmpty()) {
            if (adjustLineMap != null && !adjustLineMap.isEmpty()) {
                List<CollageCellBase> imageList = parent.getCellViewList();
                if (imageList != null && !imageList.isEmpty()) {
                    for (Rect line : adjustLines) {
                        Integer value = adjustLineMap.get(line);
                        if (value != null) {
                            // Unpacks the value from getMiddleLine: the high 16 bits hold the cell
                            // whose line reached furthest left or up, the low 16 bits the cell
                            // whose line reached furthest right or down.
                            int topPostion = (value >> 16) & 0x0000ffff;
                            int bottomPostion = value & 0x0000ffff;
                            if (topPostion < 0 || bottomPostion < 0) {
                                continue;
                            }
                            CollageCellBase topItem = imageList.get(topPostion);
                            CollageCellBase bottomItem = imageList.get(bottomPostion);
                            // A horizontal line spans from the first cell's left edge to the
                            // second cell's right edge; e.g. leftMargin 10 for the first and
                            // leftMargin 200 with width 150 for the second give left 10 and right
                            // 350.
                            if (line.height() == 0) {
                                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) topItem.getLayoutParams();
                                line.left = lp.leftMargin;
                                lp = (FrameLayout.LayoutParams) bottomItem.getLayoutParams();
                                line.right = lp.leftMargin + lp.width;
                            } else {
                                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) topItem.getLayoutParams();
                                line.top = lp.topMargin;
                                lp = (FrameLayout.LayoutParams) bottomItem.getLayoutParams();
                                line.bottom = lp.topMargin + lp.height;
                            }
                        }
                    }
                }
            }
            return;
        }
        // Build path: collect the inner edge lines of every cell, tagging each with its cell and
        // edge.
        adjustLines.clear();
        // Lines within this distance of the canvas edge are outer borders; e.g. space 8 skips
        // vertical lines with left at most 12 or right at least width minus 12.
        int margin = space + 4;
        ArrayList<Rect> vLines=new ArrayList<Rect>();
        ArrayList<Rect> hLines=new ArrayList<Rect>();
        ArrayList<ArrayList<Rect>> adjustMap = new ArrayList<ArrayList<Rect>>();
        int cellIndex = 0;
        for (CollageCellBase cellItem : parent.getCellViewList()) {
            // Every cell must be a CollageCellTemplate; any other kind throws ClassCastException
            // here.
            CollageCellTemplate itemView = (CollageCellTemplate) cellItem;
            ArrayList<Rect> lines = itemView.getLines();
            int changePlace = 1;
            for (Rect rect : lines) {

                int value = (cellIndex << 4) | changePlace;
                // Incremented before the skip checks, so a line's code stays its position in
                // getLines even when earlier lines are skipped.
                changePlace++;

                if (rect.width() == 0) {
                    if (rect.left <= margin || rect.right >= pair.first - margin) {
                        continue;
                    } else {
                        // A line equal to one already collected is shifted by one pixel, so the
                        // two stay distinct under Rect.equals, which the clustering loops use to
                        // skip a line compared with itself.
                        if (vLines.contains(rect)) {
                            rect.top++;
                            rect.bottom++;
                            vLines.add(rect);
                        } else {
                            vLines.add(rect);
                        }
                    }
                } else if (rect.height() == 0) {
                    if (rect.top <= margin || rect.bottom >= pair.second - margin) {
                        continue;
                    } else {
                        if (hLines.contains(rect)) {
                            rect.left++;
                            rect.right++;
                            hLines.add(rect);
                        } else {
                            hLines.add(rect);
                        }
                    }
                }
                // The map is keyed by object identity, so later lookups must use these same Rect
                // objects.
                adjustPlaceMap.put(rect, value);
            }

            cellIndex++;
        }
        // 去除边界线
        for (Rect line : vLines) {
            if (line.left >= margin && line.right <= pair.first - margin) {
                for (Rect l : vLines) {
                    if (line.equals(l)) {
                        continue;
                    }
                    if (inSameArea(line, l, margin)) {
                        addMap(adjustMap, l, margin);
                    }
                }
            }
        }
        for (Rect line : hLines) {
            if (line.top >= margin && line.bottom <= pair.second - margin) {
                for (Rect l : hLines) {
                    if (line.equals(l)) {
                        continue;
                    }
                    if (inSameArea(line, l, margin)) {
                        addMap(adjustMap, l, margin);
                    }
                }
            }
        }

        // 合并区域
        adjustGroup = getAdjustGroup(adjustMap);

        // 获取区域中线,取区域最大项的位置
        adjustLineMap.clear();
        // One middle line per group, in the same order as adjustGroup, which lets a handle's tag
        // index both lists.
        adjustLines.addAll(getAdjustList(adjustGroup));

        adjustMap.clear();

    }

    /**
     * Places a handle on each middle line and tags it with its index in adjustLines. A handle goes
     * at a canvas-edge end when the line touches that edge, otherwise at the line's middle.
     */
    private void addPointViews(ArrayList<Rect> adjustLines, boolean anim) {
        if (adjustLines == null) {
            return;
        }
        // This margin is space alone, smaller than the space + 4 used when the lines were built.
        int margin = space;
        int position = 0;
        int bmpIndex = 0;
        int padding = 10;
        // Larger screens double the inset of edge handles from 10 to 20 pixels.
        if (Utils.getScreenSizePhysics() > 5) {
            padding = padding * 2;
        }
        for (Rect line : adjustLines) {
            if (line.width() == 0) {
                int px = line.left;
                int py = 0;

                // Example with canvas height 1000 and space 8: a line from y 0 to 500 starts above
                // the margin, so py 0 is clamped to padding with bitmap 1. A line from 300 to 700
                // gives py 700, which is inner, so the handle goes to 500 with bitmap 5.
                if (line.top < margin) {
                    py = line.top;
                } else {
                    py = line.bottom;
                }

                if (py >= pair.second - margin) {
                    py = pair.second - padding;
                    bmpIndex = 3;
                } else if (py <= margin) {
                    py = padding;
                    bmpIndex = 1;
                } else {
                    py = (line.top + line.bottom) / 2;
                    bmpIndex = 5;
                }

                Pair<Integer, Integer> point = new Pair<Integer, Integer>(px, py);
                PuzzleBorderPoint pointView = new PuzzleBorderPoint(parent.getContext(), point, CHANGE_H);
                pointView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                pointView.setImageBitmap(pointBmps.get(bmpIndex));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewWidth);
                params.gravity = Gravity.TOP;
                // The margins centre the square handle view on the chosen point.
                params.leftMargin = px - viewWidth / 2;
                params.topMargin = py - viewWidth / 2;
                addPointView(pointView, params, anim);
                pointView.setOnTouchListener(onThouchListener);

                pointList.add(pointView);
                // position counts every line in adjustLines, so tags keep matching list indices.
                pointView.setTag(position);

            } else if (line.height() == 0) {
                int px = 0;
                int py = line.top;
                // Horizontal lines mirror the vertical case along x, using bitmap 2 at the right
                // edge, 0 at the left and 4 in the middle.
                if (line.left < margin) {
                    px = line.left;
                } else {
                    px = line.right;
                }

                if (px >= pair.first - margin) {
                    px = pair.first - padding;
                    bmpIndex = 2;
                } else if (px <= margin) {
                    px = padding;
                    bmpIndex = 0;
                } else {
                    px = (line.left + line.right) / 2;
                    bmpIndex = 4;
                }

                Pair<Integer, Integer> point = new Pair<Integer, Integer>(px, py);
                PuzzleBorderPoint pointView = new PuzzleBorderPoint(parent.getContext(), point, CHANGE_V);
                pointView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                pointView.setImageBitmap(pointBmps.get(bmpIndex));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewWidth);
                params.gravity = Gravity.TOP;
                params.leftMargin = px - viewWidth / 2;
                params.topMargin = py - viewWidth / 2;
                addPointView(pointView, params, anim);
                pointView.setOnTouchListener(onThouchListener);

                pointList.add(pointView);
                pointView.setTag(position);
            }
            position++;
        }

    }

    /**
     * Decodes the corner handle, doubles its size on screens larger than 5, then rotates it by
     * degrees through BitmapHelper.
     */
    private Bitmap getPointBmp(int degrees) {
        Bitmap bmp = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.collage_cell_adjust);

        float size = Utils.getScreenSizePhysics();
        if (size > 5) {
            int dstWidth = bmp.getWidth() * 2;
            int dstHeight = bmp.getHeight() * 2;

            Bitmap bitmap = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, true);
            // Each intermediate bitmap is recycled only when a different bitmap was returned,
            // since a call can hand back its input.
            if (bitmap != null && bitmap != bmp) {
                bmp.recycle();
                bmp = bitmap;
            }
        }

        if (bmp != null) {
            Bitmap bitmap = BitmapHelper.createBitmapRS(bmp, degrees, 0);
            if (bitmap != null && bitmap != bmp) {
                bmp.recycle();
                bmp = bitmap;
            }
        }

        return bmp;
    }

    /**
     * On screens larger than 5 the middle handle first goes through resizeFitOut aimed at twice
     * its size, and createScaledBitmap then doubles whatever that returns before the rotation.
     */
    private Bitmap getPointBmpMiddle(int degrees) {
        Bitmap bmp = BitmapFactory.decodeResource(parent.getContext().getResources(),
                R.drawable.collage_cell_adjust_middle);

        float size = Utils.getScreenSizePhysics();
        if (size > 5) {

            Bitmap bitmap = BitmapHelper.resizeFitOut(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2);
            if (bitmap != null && bitmap != bmp) {
                bmp.recycle();
                bmp = bitmap;
            }

            bitmap = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2, true);
            if (bitmap != null && bitmap != bmp) {
                bmp.recycle();
                bmp = bitmap;
            }

        }

        if (bmp != null) {
            Bitmap bitmap = BitmapHelper.createBitmapRS(bmp, degrees, 0);
            if (bitmap != null && bitmap != bmp) {
                bmp.recycle();
                bmp = bitmap;
            }
        }

        return bmp;
    }

    /**
     * 是否同一区域
     * 
     * @param line1
     * @param line2
     * @param padding
     * @return
     */
    private boolean inSameArea(Rect line1, Rect line2, int padding) {
        // Two vertical lines match when their x values differ by less than padding, two horizontal
        // ones when their y values do; e.g. with padding 12, x 300 and 311 match but 300 and 312
        // do not.
        boolean same = false;
        if (line1.width() == 0 && line2.width() == 0 && Math.abs(line1.left - line2.left) < padding) {
            same = true;
        } else if (line1.height() == 0 && line2.height() == 0 && Math.abs(line1.top - line2.top) < padding) {
            same = true;
        }

        return same;
    }

    /**
     * A line is compared only with the first line of each cluster and joins the first cluster that
     * matches, without duplicates by Rect.equals; otherwise it starts a new cluster.
     */
    private void addMap(ArrayList<ArrayList<Rect>> map, Rect item, int padding) {
        boolean add = false;
        int position = -1;

        for (int i = 0; i < map.size(); i++) {
            ArrayList<Rect> lines = map.get(i);
            if (inSameArea(item, lines.get(0), padding)) {
                add = true;
                position = i;

                if (!lines.contains(item)) {
                    lines.add(item);
                }
                break;
            }
        }

        if (!add || position == -1) {
            ArrayList<Rect> lines = new ArrayList<Rect>();
            lines.add(item);
            map.add(lines);
        }
    }

    /**
     * Flattens the one- or two-group split of every cluster into a single list, keeping cluster
     * order.
     */
    private ArrayList<ArrayList<Rect>> getAdjustGroup(ArrayList<ArrayList<Rect>> adjustMap) {
        ArrayList<ArrayList<Rect>> adjustGroup = new ArrayList<ArrayList<Rect>>();

        for (ArrayList<Rect> adjustLines : adjustMap) {
            ArrayList<ArrayList<Rect>> groupList = groupList1(adjustLines);
            for (ArrayList<Rect> groupMap : groupList) {
                adjustGroup.add(groupMap);
            }
        }

        return adjustGroup;
    }

    private ArrayList<Rect> getAdjustList(ArrayList<ArrayList<Rect>> adjustMap) {

        ArrayList<Rect> list = new ArrayList<Rect>();

        for (ArrayList<Rect> adjustLines : adjustMap) {
            list.add(getMiddleLine(adjustLines));
        }

        return list;
    }

    /**
     * Merges a group into one line at the average of its lowest and highest cross position,
     * spanning the whole group. e.g. horizontal lines at y 300 over x 0 to 400 and at y 310 over x
     * 420 to 800 give y 305 over x 0 to 800.
     */
    private Rect getMiddleLine(ArrayList<Rect> lines) {
        Rect line = lines.get(0);
        int change;
        int val1;
        int val2;
        int minVal;
        int maxVal;
        Integer value = adjustPlaceMap.get(line);

        // Shifting right by 4 drops the edge code and leaves the cell index; a line missing from
        // adjustPlaceMap gives -1.
        int topIndex = (value == null) ? -1 : (value >> 4);
        int bottomIndex = topIndex;

        // Here CHANGE_H marks a horizontal line, whose cross position is top and whose extent runs
        // from left to right.
        change = line.width() == 0 ? CHANGE_V : CHANGE_H;
        if (change == CHANGE_H) {
            val1 = val2 = line.top;
            minVal = line.left;
            maxVal = line.right;
        } else {
            val1 = val2 = line.left;
            minVal = line.top;
            maxVal = line.bottom;
        }

        for (int i = 1; i < lines.size(); i++) {
            Rect l = lines.get(i);
            value = adjustPlaceMap.get(l);
            int index = (value == null) ? -1 : (value >> 4);
            if (change == CHANGE_H) {

                if (val1 > l.top) {
                    val1 = l.top;
                }

                if (val2 < l.top) {
                    val2 = l.top;
                }

                if (minVal > l.left) {
                    minVal = l.left;
                    // The end cells are the cells of the lines that set the minimum and maximum;
                    // they are read back by the refresh path in setAdjustLines.
                    topIndex = index;
                }

                if (maxVal < l.right) {
                    maxVal = l.right;
                    bottomIndex = index;
                }

            } else {

                if (val1 > l.left) {
                    val1 = l.left;
                }

                if (val2 < l.left) {
                    val2 = l.left;
                }

                if (minVal > l.top) {
                    minVal = l.top;
                    topIndex = index;
                }

                if (maxVal < l.bottom) {
                    maxVal = l.bottom;
                    bottomIndex = index;
                }
            }
        }

        Rect middleLine;
        if (change == CHANGE_H) {
            int val = (val1 + val2) / 2;
            middleLine = new Rect(minVal, val, maxVal, val);
        } else {
            int val = (val1 + val2) / 2;
            middleLine = new Rect(val, minVal, val, maxVal);
        }

        // The entry is keyed by the new middle line object, which is the same object stored in
        // adjustLines.
        adjustLineMap.put(middleLine, (topIndex << 16) | bottomIndex);

        return middleLine;
    }

    /**
     * Splits one cluster into at most two groups. The first line is grown in one pass by absorbing
     * lines whose gap to it is at most space, so list order decides what is reached. Lines near
     * that span join group1; distant lines join group1 only if they overlap a group1 line,
     * otherwise group2. Example with space 8: vertical lines over y 0 to 400 and 404 to 800 merge
     * into one group, but 0 to 400 and 500 to 800 split into two.
     */
    private ArrayList<ArrayList<Rect>> groupList1(ArrayList<Rect> list) {
        ArrayList<ArrayList<Rect>> groupList = new ArrayList<ArrayList<Rect>>();
        ArrayList<Rect> group1 = new ArrayList<Rect>();
        ArrayList<Rect> group2 = new ArrayList<Rect>();
        // A copy, so growing the span does not move the cell's own line.
        Rect lineF = new Rect(list.get(0));

        for (Rect l : list) {
            if (lineF.width() == 0) {
                if (l.top < lineF.top) {
                    if (lineF.top - l.bottom <= space) {
                        lineF.top = l.top;
                    }
                }
                if (l.bottom > lineF.bottom) {
                    if (l.top - lineF.bottom <= space) {
                        lineF.bottom = l.bottom;
                    }
                }
            } else {
                if (lineF.height() == 0) {
                    if (l.left < lineF.left) {
                        if (lineF.left - l.right <= space) {
                            lineF.left = l.left;
                        }
                    }
                    if (l.right > lineF.right) {
                        if (l.left - lineF.right <= space) {
                            lineF.right = l.right;
                        }
                    }
                }
            }
        }

        // Same tolerance as the edge margin in setAdjustLines, e.g. 12 for space 8.
        int padding = space + 4;
        for (Rect line : list) {
            if (line.equals(lineF)) {
                group1.add(line);
                continue;
            }
            if (lineF.width() == 0) {
                if ((lineF.top > line.bottom && lineF.top - line.bottom > padding)
                        || (line.top > lineF.bottom && line.top - lineF.bottom > padding)) {

                    boolean flag = false;
                    for (Rect l : group1) {
                        // Overlap is strict, so lines that only touch end to end do not count.
                        if ((line.top > l.top && line.top < l.bottom) || (l.top > line.top && l.top < line.bottom)) {
                            flag = true;
                        }
                    }

                    if (flag) {
                        group1.add(line);
                    } else {
                        group2.add(line);
                    }
                } else {
                    group1.add(line);
                }
            } else {
                if (lineF.height() == 0) {
                    if ((lineF.left > line.right && lineF.left - line.right > padding)
                            || (line.left > lineF.right && line.left - lineF.right > padding)) {
                        boolean flag = false;
                        for (Rect l : group1) {
                            if ((line.left > l.left && line.left < l.right) || (l.left > line.left && l.left < line.right)) {
                                flag = true;
                            }
                        }

                        if (flag) {
                            group1.add(line);
                        } else {
                            group2.add(line);
                        }
                    } else {
                        group1.add(line);
                    }
                }
            }

        }

        groupList.add(group1);
        if (!group2.isEmpty()) {
            groupList.add(group2);
        }

        return groupList;
    }

    /**
     * With animation the views shrink and are removed after durationMillis through animHandler;
     * without it they are removed at once. In both cases showBorderPoints drops immediately.
     */
    public void dismissBorderPointView(boolean anim) {
        adjustCellPosition.clear();
        showBorderPoints = false;
        if (anim) {
            if (pointList != null) {
                removePointViewAnim();
            }
        } else {
            removePointView();
        }
    }

    /**
     * Grows the handle from zero about the pivot; setAnimation only attaches it, so it starts with
     * the next draw.
     */
    private void animPointShow(PuzzleBorderPoint view) {
        Pair<Float, Float> pivot = getPointPivot(view);
        Animation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, pivot.first, Animation.RELATIVE_TO_SELF,
                pivot.second);
        anim.setDuration(durationMillis);
        view.setAnimation(anim);
    }

    /**
     * fillAfter keeps the handle at zero scale until the delayed removal takes it out.
     */
    private void animPointDismiss(PuzzleBorderPoint view) {
        Pair<Float, Float> pivot = getPointPivot(view);
        Animation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, pivot.first, Animation.RELATIVE_TO_SELF,
                pivot.second);
        anim.setDuration(durationMillis);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    /**
     * Vertical-line handles scale about their bottom edge when near the canvas bottom and about
     * their top edge otherwise; horizontal-line handles use right or left the same way. e.g. space
     * 8 and screen size 6 give padding 12, so the threshold is height minus 24.
     */
    private Pair<Float, Float> getPointPivot(PuzzleBorderPoint view) {
        float pivotXValue = 0.5f;
        float pivotYValue = 0.5f;
        int padding = (int) (space * Utils.getScreenSizePhysics() / 4);

        if (view.changeDirection == CHANGE_H) {
            if (view.location.second > pair.second - padding * 2) {
                pivotYValue = 1.0f;
            } else {
                pivotYValue = 0.0f;
            }
        } else if (view.changeDirection == CHANGE_V) {
            if (view.location.first > pair.first - padding * 2) {
                pivotXValue = 1.0f;
            } else {
                pivotXValue = 0.0f;
            }
        }

        Pair<Float, Float> pivot = new Pair<Float, Float>(pivotXValue, pivotYValue);

        return pivot;
    }

    private void addPointView(PuzzleBorderPoint pointView, FrameLayout.LayoutParams params, boolean anim) {
        parent.addView(pointView, params);
    }

    /**
     * The delayed empty message reaches animHandlerCall, which removes the views after the
     * animations.
     */
    private void removePointViewAnim() {
        for (PuzzleBorderPoint pointView : pointList) {
            animPointDismiss(pointView);
        }
        animHandler.sendEmptyMessageDelayed(0, durationMillis);
    }

    /**
     * Clearing pointList keeps the next showBorderPointView from removing views a second time.
     */
    private void removePointView() {
        if (pointList != null) {
            for (PuzzleBorderPoint pointView : pointList) {
                pointView.setImageDrawable(null);
                parent.removeView(pointView);
            }
            pointList.clear();
        }
    }

    /**
     * adjustIng returns whether the listener accepted a move; only accepted deltas are kept in
     * relDeltaMove and applied on touch up.
     */
    public interface OnAdjustListener {
        void adjustStart();

        boolean adjustIng(int changeDirection, int deltaMove, SparseArray<Integer> itemsChange);

        void adjustEnd(int changeDirection, int deltaMove, SparseArray<Integer> itemsChange);
    }

    /**
     * Returns the live list, which the next touch down or dismiss clears.
     */
    public ArrayList<Integer> getAdjustCellPosition() {
        return adjustCellPosition;
    }

    /**
     * deltaMove is the negated total drag along the axis, e.g. a 30 pixel drag to the right gives
     * -30. The handle moves by pointDelta whether or not the listener accepts.
     */
    private void changeSize(View point, int borderDelta, int pointDelta) {
        FrameLayout.LayoutParams pointParams = (FrameLayout.LayoutParams) point.getLayoutParams();
        if (borderChangeAble) {
            deltaMove = -borderDelta;
            if (changeDirection == CHANGE_H) {
                pointParams.leftMargin = pointParams.leftMargin + pointDelta;
            } else if (changeDirection == CHANGE_V) {
                pointParams.topMargin = pointParams.topMargin + pointDelta;
            }

            if (onAdjustListener != null && onAdjustListener.adjustIng(changeDirection, deltaMove, itemChangeMap)) {
                relDeltaMove = deltaMove;
            }
        } else {
            // While disabled, a move is passed on only when the drag is shorter than the last one,
            // that is, heading back toward the start; acceptance switches adjusting back on.
            if (Math.abs(deltaMove) > Math.abs(borderDelta)) {
                deltaMove = -borderDelta;
                if (changeDirection == CHANGE_H) {
                    pointParams.leftMargin = pointParams.leftMargin + pointDelta;
                } else if (changeDirection == CHANGE_V) {
                    pointParams.topMargin = pointParams.topMargin + pointDelta;
                }

                if (onAdjustListener != null && onAdjustListener.adjustIng(changeDirection, deltaMove, itemChangeMap)) {
                    borderChangeAble = true;
                    relDeltaMove = deltaMove;
                }
            }
        }
    }

    /**
     * Applies the last accepted delta to the touched middle line and to every line in its group;
     * since relDeltaMove is the negated drag, a drag of 30 to the right gives -30 and adds 30 to
     * left and right.
     */
    private void updateLines() {
        ArrayList<Rect> groupLines = adjustGroup.get(pointTouchIndex);
        Rect pointLine = adjustLines.get(pointTouchIndex);

        if (changeDirection == CHANGE_H) {
            pointLine.left -= relDeltaMove;
            pointLine.right -= relDeltaMove;
        } else if (changeDirection == CHANGE_V) {
            pointLine.top -= relDeltaMove;
            pointLine.bottom -= relDeltaMove;
        }

        ArrayList<Integer> placeDatas = new ArrayList<Integer>();
        for (Rect line : groupLines) {
            // Each entry is removed and re-added with its old value, so the codes stay tied to the
            // same Rect objects after their coordinates change.
            int value = adjustPlaceMap.remove(line);
            placeDatas.add(value);
            if (changeDirection == CHANGE_H) {
                line.left -= relDeltaMove;
                line.right -= relDeltaMove;
            } else if (changeDirection == CHANGE_V) {
                line.top -= relDeltaMove;
                line.bottom -= relDeltaMove;
            }
        }

        for (int i = 0; i < groupLines.size(); i++) {
            Rect line = groupLines.get(i);
            int value = placeDatas.get(i);
            adjustPlaceMap.put(line, value);
        }
    }

    /**
     * A list of key and value pairs looked up by reference (==), not by equals, so a value-equal
     * Rect that is a different object is not found. put appends without replacing, so get and
     * remove see the first entry for a key, and each lookup is a linear scan.
     */
    class ListMap<K, V> {
        private List<Pair<K, V>> keyValueList = new ArrayList<Pair<K, V>>();

        void put(K key, V value) {
            keyValueList.add(new Pair<K, V>(key, value));
        }

        V remove(K key) {
            for (Pair<K, V> keyValuePair : keyValueList) {
                if (keyValuePair.first == key) {
                    // Removing inside the loop is followed by an immediate return, so the iterator
                    // is not advanced after the list changes.
                    keyValueList.remove(keyValuePair);
                    return keyValuePair.second;
                }
            }
            return null;
        }

        V get(K key) {
            for (Pair<K, V> keyValuePair : keyValueList) {
                if (keyValuePair.first == key) {
                    return keyValuePair.second;
                }
            }
            return null;
        }

        boolean isEmpty() {
            return keyValueList.isEmpty();
        }

        void clear() {
            keyValueList.clear();
        }
    }

    /**
     * Lets the owner stop passing moves on; while false, changeSize forwards only moves that head
     * back toward the start, and touch down or acceptance switches it back on.
     */
    public void setAdjust(boolean adjust) {
        this.borderChangeAble = adjust;
    }

}
