/*
 * Places arrow icons over a collage container at the inner edges that neighbouring cells share,
 * and lets the user drag an icon to move those edges together. On show, every cell's edge
 * rectangles are collected and tagged with their cell and line index. Edges on the same axis
 * within margin+4 pixels are grouped, each group is split by span overlap and merged into one
 * line, and that line gets an icon whose tag indexes both lines and lineGroups. Touching an icon
 * loads the group's cells into cellStates and selected, moves ask the listener's onDragCheck, and
 * release shifts the stored lines by the accepted offset, reports it through onDragMove and
 * rebuilds the icons. Later show calls reuse the merged lines and only resize them from the cells'
 * layout params, until reset empties them.
 */
package milero.activity.puzzle;

import milero.activity.R;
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

import app.handler.ActivityHandler;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlignmentGuide {
    /**
     * Icon size in dp; the constructor converts it to pixels through baseSize.
     */
    private static final int MARGIN_DP = 40;

    private static final int AXIS_HORIZONTAL = 1; // the guide's arrangement along an axis which is horizontal
    private static final int AXIS_VERTICAL = 2; // the guide's arrangement along an axis which is vertical

    /**
     * Edge band in pixels, 0 until setMargin; lines within margin+4 of the border get no icon,
     * icon ends within margin of a border are pinned to it, and groupLines joins spans whose gap
     * is at most margin.
     */
    private int margin;
    /**
     * first is compared with left/right and second with top/bottom, so they act as the container's
     * width and height.
     */
    private Pair<Integer, Integer> sizeRange;
    private PuzzleTemplateView cellContainer;
    private ArrayList<DirectionImageView> guideViews = new ArrayList<>();
    /**
     * Index 0 to 3 hold the arrow rotated 270, 0, 90 and 180 degrees, 4 and 5 the wide arrow
     * rotated 90 and 0; createGuideViews picks by index.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<>(6);
    /**
     * Entry i is the merge of lineGroups entry i and is also the tag of the icon built for it.
     */
    private ArrayList<Rect> lines;
    /**
     * Set by show and cleared by hide; ACTION_UP rebuilds icons only while it is set.
     */
    public boolean active = false;
    private int iconSize;
    private ArrayList<ArrayList<Rect>> lineGroups;
    private int baseSize = MARGIN_DP;// icon dpi size
    private GuideListener listener;
    /**
     * Keyed by Rect identity; value is cellIndex << 4 | lineIndex, lineIndex counting from 1 in
     * getLines order, e.g. cell 2's third line maps to 0x23.
     */
    private PairList<Rect, Integer> lineCodes = new PairList<>();
    /**
     * Maps each merged line to startCell << 16 | endCell, the cells of the group lines with the
     * lowest start and the highest end.
     */
    private PairList<Rect, Integer> snapCodes = new PairList<>();

    /**
     * Scale-out length in ms, also the delay before the icons are removed.
     */
    private long animDuration = 200;
    /**
     * Handles the delayed message from animateOutViews, removing icons once the scale-out has run.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            clearViews();
            return true;
        }
    };
    private Handler handler = new ActivityHandler(callback);

    /**
     * Read from the touched icon's tag on every event; shiftLines uses it for both lines and
     * lineGroups.
     */
    private int activeIndex;
    /**
     * AXIS_HORIZONTAL means the group moves along x (its lines are vertical); AXIS_VERTICAL means
     * along y.
     */
    private int dragAxis = AXIS_HORIZONTAL;
    /**
     * Negated raw finger travel along dragAxis; appliedOffset holds the last value onDragCheck
     * accepted, and shiftLines subtracts it so lines follow the finger.
     */
    private int totalOffset;
    private int appliedOffset;
    /**
     * Per cell index, the 1-based index of its dragged line, or 0 for cells outside the group;
     * rebuilt on each ACTION_DOWN.
     */
    private SparseArray<Integer> cellStates = new SparseArray<>();
    private float downX = 0, downY = 0;
    /**
     * Raw screen coordinates at touch down; the raw delta sets the offset, while the view-local
     * delta from downX/downY moves the icon.
     */
    private float downRawX, downRawY;
    /**
     * Set on ACTION_DOWN, cleared on ACTION_UP or by setDragging; while false, moveView only
     * resumes once the finger comes back toward its start.
     */
    private boolean dragging = false;
    private ArrayList<Integer> selected = new ArrayList<>();// keeps drag selection

    public AlignmentGuide(PuzzleTemplateView container, Pair<Integer, Integer> range) {
        this.cellContainer = container;
        this.sizeRange = range;

        // e.g. a density of 2.0 gives an 80 px square icon.
        iconSize = (int) (baseSize * ApplicationUtils.getDensity());
    }

    /**
     * With an empty list it rebuilds codes, groups and merged lines from the cells; otherwise it
     * keeps the merged lines and only resets their extents from the layout of each line's start
     * and end cells.
     */
    private void computeLines(ArrayList<Rect> outLines) {
        if (outLines == null || outLines.isEmpty()) {
            outLines.clear();
            // Border band for filtering and grouping, 4 px wider than margin.
            int lotteryMargin = margin + 4;
            ArrayList<Rect> verticalLines = new ArrayList<>();
            ArrayList<Rect> horizontalLines = new ArrayList<>();
            ArrayList<ArrayList<Rect>> lineGroups = new ArrayList<>();

            int cellCount = 0;
            for (CropImageView cell : cellContainer.getCellViewList()) {
                Rect rect;
                int lineIndex = 1;
                for (Iterator<Rect> iterator = ((CollageCellView) cell).getLines().iterator(); iterator.hasNext(); ) {
                    rect = iterator.next();
                    // e.g. cell 1's second line gets 0x12; lineIndex must fit in the low four
                    // bits.
                    int code = cellCount << 4 | lineIndex++;
                    // Zero-width rects are vertical edges; those touching the left or right border
                    // band are skipped before getting a code.
                    if (rect.width() == 0) { // vertical line
                        if (rect.left <= lotteryMargin ||
                                rect.right >= sizeRange.first - lotteryMargin) {
                            continue;
                        } else {
                            // contains compares by value, so a second copy of an edge two cells
                            // share is moved one pixel down; the grouping loops skip value-equal
                            // pairs as self, so unshifted copies would never group together. The
                            // Rect from getLines is changed in place.
                            if (verticalLines.contains(rect)) {
                                rect.top++; // workaround
                                rect.bottom++;
                                verticalLines.add(rect);
                            } else {
                                verticalLines.add(rect);
                            }
                        }
                    } else if (rect.height() == 0) { // horizontal line
                        if (rect.top <= lotteryMargin ||
                                rect.bottom >= sizeRange.second - lotteryMargin) {
                            continue;
                        } else {
                            if (horizontalLines.contains(rect)) {
                                rect.left++; // workaround
                                rect.right++;
                                horizontalLines.add(rect);
                            } else {
                                horizontalLines.add(rect);
                            }
                        }
                    }
                    // Rects that are neither zero-width nor zero-height still get a code here but
                    // join neither list.
                    lineCodes.put(rect, code);
                }
                cellCount++;
            }

            // Every interior vertical line pulls each other vertical line within lotteryMargin in
            // x into a group; a line with no such neighbour joins no group and gets no icon.
            for (Rect rect : verticalLines) {
                if (rect.left >= lotteryMargin && rect.right <= sizeRange.first - lotteryMargin) {
                    Iterator<Rect> iterator = verticalLines.iterator();
                    while (iterator.hasNext()) {
                        Rect rect1 = iterator.next();
                        if (rect.equals(rect1)) {
                            continue;
                        }

                        if (isNear(rect, rect1, lotteryMargin)) {
                            addToGroup(lineGroups, rect1, lotteryMargin);
                        }
                    }
                }
            }

            // Same pass for horizontal lines, compared by y.
            for (Rect rect : horizontalLines) {
                if (rect.top >= lotteryMargin && rect.bottom <= sizeRange.second - lotteryMargin) {
                    Iterator<Rect> iterator = horizontalLines.iterator();
                    while (iterator.hasNext()) {
                        Rect rect1 = iterator.next();
                        if (rect.equals(rect1)) {
                            continue;
                        }

                        if (isNear(rect, rect1, lotteryMargin)) {
                            addToGroup(lineGroups, rect1, lotteryMargin);
                        }
                    }
                }
            }

            //regroup each
            this.lineGroups = groupAll(lineGroups);

            // merge all
            snapCodes.clear();
            // snapCodes is emptied just before so it holds only these merged lines; their order
            // matches this.lineGroups, which icon tags rely on.
            outLines.addAll(mergeGroups(this.lineGroups));
            // Only the local lists are emptied; groupAll put every line into new lists.
            lineGroups.clear();
        } else if (snapCodes != null && !snapCodes.isEmpty()) {
            // refine the merged line coordinates
            List<CropImageView> cellViews = cellContainer.getCellViewList();
            // Refine branch: merged positions along the axis stay, only the ends follow the
            // current cell layout.
            if (cellViews != null && !cellViews.isEmpty()) {
                for (Rect mergeLine : outLines) {
                    Integer code = snapCodes.get(mergeLine);
                    if (code == null) {
                        continue;
                    }

                    // e.g. code 0x00020005 gives start cell 2 and end cell 5.
                    int c1 = (code >> 16) & 0xffff;
                    int c2 = code & 0xffff;
                    if (c1 < 0 || c2 < 0) {
                        continue;
                    }

                    CropImageView v1 = cellViews.get(c1);
                    CropImageView v2 = cellViews.get(c2);
                    // A horizontal merged line runs from the start cell's left edge to the end
                    // cell's right edge, e.g. leftMargin 0 and an end cell at 300 with width 200
                    // give 0 to 500.
                    if (mergeLine.height() == 0) {
                        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) v1.getLayoutParams();
                        mergeLine.left = lp1.leftMargin;
                        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) v2.getLayoutParams();
                        mergeLine.right = lp2.leftMargin + lp2.width;
                    } else {
                        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) v1.getLayoutParams();
                        mergeLine.top = lp1.topMargin;
                        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) v2.getLayoutParams();
                        mergeLine.bottom = lp2.topMargin + lp2.height;
                    }
                }
            }
        }
    }

    /**
     * Commits an accepted drag: the merged line and every line of the active group move by
     * -appliedOffset along dragAxis, e.g. appliedOffset -30 on AXIS_HORIZONTAL adds 30 to x.
     */
    private void shiftLines() {
        ArrayList<Rect> group = lineGroups.get(activeIndex);
        Rect merged = lines.get(activeIndex);
        if (dragAxis == AXIS_HORIZONTAL) {
            merged.left -= appliedOffset;
            merged.right -= appliedOffset;
        } else if (dragAxis == AXIS_VERTICAL) {
            merged.top -= appliedOffset;
            merged.bottom -= appliedOffset;
        }

        // Codes are taken out before the move and put back after on the same Rect objects; remove
        // is unboxed directly, so every group line needs a code.
        ArrayList<Integer> codes = new ArrayList<>();
        for (Rect rect : group) {
            codes.add(lineCodes.remove(rect).intValue());

            if (dragAxis == AXIS_HORIZONTAL) {
                rect.left -= appliedOffset;
                rect.right -= appliedOffset;
            } else if (dragAxis == AXIS_VERTICAL) {
                rect.top -= appliedOffset;
                rect.bottom -= appliedOffset;
            }
        }

        for (int i = 0; i < group.size(); i++) {
            Rect rect = group.get(i);
            Integer code = codes.get(i);
            lineCodes.put(rect, code);
        }
    }

    //group align lines
    private ArrayList<ArrayList<Rect>> groupLines(ArrayList<Rect> lines) {
        // Splits one proximity group into at most two: group1 holds lines whose span touches, or
        // comes within margin+4 of, a span grown from the first line, plus lines overlapping a
        // group1 member; the rest go to group2. The list must not be empty.
        ArrayList<ArrayList<Rect>> groups = new ArrayList<>();
        ArrayList<Rect> group1 = new ArrayList<>();
        ArrayList<Rect> group2 = new ArrayList<>();

        // loop merge line
        Rect mline = new Rect(lines.get(0));
        // One pass in list order grows mline from each line that starts or ends within margin of
        // it, e.g. vertical 0..100 then 120..300 with margin 30 gives 0..300.
        for (Rect rect : lines) {
            if (mline.width() == 0) {
                if (rect.top < mline.top && mline.top - rect.bottom <= this.margin) {
                    mline.top = rect.top;
                }
                if (rect.bottom > mline.bottom && rect.top - mline.bottom <= this.margin) {
                    mline.bottom = rect.bottom;
                }
            } else if (mline.height() == 0) {
                if (rect.left < mline.left && mline.left - rect.right <= this.margin) {
                    mline.left = rect.left;
                }
                if (rect.right > mline.right && rect.left - mline.right <= this.margin) {
                    mline.right = rect.right;
                }
            }
        }

        // regroup all lines
        int lotteryMargin = margin + 4;
        for (Rect rect : lines) {
            // Value equality: a line equal to the grown span goes straight into group1.
            if (rect.equals(mline)) {
                group1.add(rect);
                continue;
            }

            boolean recursed = false;
            if (mline.width() == 0) { // vertical line
                // True when the spans overlap or the gap on either side is at most lotteryMargin.
                if ((mline.top <= rect.bottom || mline.top - rect.bottom <= lotteryMargin) &&
                        (rect.top <= mline.bottom || rect.top - mline.bottom <= lotteryMargin)) {
                    group1.add(rect);
                    continue;
                }

                // check whether any of the group's lines overlaps the test line
                Iterator<Rect> iter = group1.iterator();
                while (iter.hasNext()) {
                    Rect rect1 = iter.next();
                    // Strict test: spans that only share an end point don't overlap.
                    recursed = rect.top > rect1.top && rect.top < rect1.bottom ||
                            rect1.top > rect.top && rect1.top < rect.bottom;
                    if (recursed) {
                        break;
                    }
                }

                if (recursed) {
                    group1.add(rect);
                } else {
                    group2.add(rect);
                }
            } else if (mline.height() == 0) { // horizontal line
                if ((mline.left <= rect.right || mline.left - rect.right <= lotteryMargin) &&
                        (rect.left <= mline.right || rect.left - mline.right <= lotteryMargin)) {
                    group1.add(rect);
                    continue;
                }

                // check whether any of the group's lines overlaps the test line
                for (Rect rect1 : group1) {
                    recursed = rect.left > rect1.left && rect.left < rect1.right ||
                            rect1.left > rect.left && rect1.left < rect.right;
                    if (recursed) {
                        break;
                    }
                }

                if (recursed) {
                    group1.add(rect);
                } else {
                    group2.add(rect);
                }
            }

        }

        // group1 is always first; group2 is added only when non-empty.
        groups.add(group1);
        if (!group2.isEmpty()) {
            groups.add(group2);
        }

        return groups;
    }

    /**
     * Recycles the icon bitmaps and drops the bitmap and view lists and the listener; show reads
     * bitmaps, so it must not run after this.
     */
    public void recycle() {
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                bitmap.recycle();
            }
            bitmaps.clear();
            bitmaps = null;
        }

        if (guideViews != null) {
            guideViews.clear();
            guideViews = null;
        }

        if (guideViews != null) {
            lineCodes.clear();
            lineCodes = null;
        }

        if (guideViews != null) {
            snapCodes.clear();
            snapCodes = null;
        }

        if (guideViews != null) {
            lineGroups.clear();
            lineGroups = null;
        }

        if (guideViews != null) {
            lines.clear();
            lines = null;
        }

        listener = null;
    }

    /**
     * reset the all of cell's lines
     */
    public void reset() {

        // Emptying lines makes the next show take computeLines' rebuild branch and read edges from
        // the cells again.
        if (lines != null) {
            lines.clear();
            lineGroups.clear();
            lineCodes.clear();
        }
    }

    public void setListener(GuideListener listener) {
        this.listener = listener;
    }

    public void setSizeRange(Pair<Integer, Integer> pair) {
        this.sizeRange = pair;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * animate is passed through to addGuideView, which adds every icon at full size either way.
     */
    public void show(boolean animate) {
        if (cellContainer.getCellViewList().size() == 1) { // don't show a guide if there is merely a cell
            return;
        }

        // Removes current icons and cancels a pending delayed clear, so repeated calls don't stack
        // icons.
        hide(false);

        // Bitmaps load once and are reused by later calls.
        if (bitmaps.isEmpty()) {
            // add 6 bitmaps of icons
            Bitmap bitmap1 = loadArrowBitmap(270);
            Bitmap bitmap2 = loadArrowBitmap(0);
            Bitmap bitmap3 = loadArrowBitmap(90);
            Bitmap bitmap4 = loadArrowBitmap(180);
            Bitmap bitmap5 = loadWideArrowBitmap(90);
            Bitmap bitmap6 = loadWideArrowBitmap(0);
            bitmaps.add(bitmap1);
            bitmaps.add(bitmap2);
            bitmaps.add(bitmap3);
            bitmaps.add(bitmap4);
            bitmaps.add(bitmap5);
            bitmaps.add(bitmap6);
        }

        active = true;
        if (lines == null) {
            lines = new ArrayList<>();
        }
        // The first call, on an empty list, builds lines and groups; later calls only refresh
        // extents.
        computeLines(lines);

        createGuideViews(lines, animate);
    }

    /**
     * One icon per zero-width or zero-height line, anchored at an end pinned to the border or at
     * the middle, with a matching arrow.
     */
    private void createGuideViews(ArrayList<Rect> nodes, boolean animate) {
        if (nodes == null) {
            return;
        }

        // index into bitmaps
        int direction;
        int marginOffset = margin;
        int offsetX, offsetY;
        // Icon inset from the border: 20 px on screens over 5 inches, else 10.
        offsetX = offsetY = (ApplicationUtils.getScreenSizeInches() > 5) ? 20 : 10;
        // Advances for every rect, iconless ones included, so each tag equals the rect's index in
        // lines and lineGroups.
        int nodeCount = 0;
        for (Rect rect : nodes) {
            if (rect.width() == 0) { // vertical line node
                int x = rect.left;
                int triggeredy = rect.top < marginOffset ? rect.top : rect.bottom;
                int outy;
                if (triggeredy >= sizeRange.second - marginOffset) {
                    direction = 3;
                    outy = (sizeRange.second - offsetY);
                } else if (triggeredy <= marginOffset) {
                    direction = 1;
                    outy = offsetY;
                } else {
                    direction = 5;
                    outy = (rect.top + rect.bottom) / 2;
                }

                Pair<Integer, Integer> location = new Pair<>(x, outy);
                // A vertical line moves sideways, so its icon carries AXIS_HORIZONTAL, which
                // getAnimPivot reads.
                DirectionImageView view = new DirectionImageView(cellContainer.getContext(), location, AXIS_HORIZONTAL);
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setImageBitmap(bitmaps.get(direction));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize);
                lp.gravity = Gravity.TOP;
                // Subtracting half the icon size centres it on the anchor.
                lp.leftMargin = x - (iconSize / 2);
                lp.topMargin = outy - (iconSize / 2);

                addGuideView(view, lp, animate);

                view.setOnTouchListener(touchListener);
                guideViews.add(view);

                view.setTag(nodeCount);

            } else if (rect.height() == 0) { // horizontal line node
                int y = rect.top;
                // Same choice on x: left end if it lies in the left band, else right, giving
                // directions 0, 2 or 4.
                int x = rect.left < marginOffset ? rect.left : rect.right;
                int outx;
                if (x >= sizeRange.first - marginOffset) {
                    direction = 2;
                    outx = sizeRange.first - offsetX;
                } else if (x <= marginOffset) {
                    direction = 0;
                    outx = offsetX;
                } else {
                    direction = 4;
                    outx = (rect.left + rect.right) / 2;
                }

                Pair<Integer, Integer> location = new Pair<>(outx, y);
                DirectionImageView view = new DirectionImageView(cellContainer.getContext(), location, AXIS_VERTICAL);
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setImageBitmap(bitmaps.get(direction));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize);
                lp.gravity = Gravity.TOP;
                lp.leftMargin = outx - (iconSize / 2);
                lp.topMargin = y - (iconSize / 2);

                addGuideView(view, lp, animate);
                view.setOnTouchListener(touchListener);
                guideViews.add(view);
                view.setTag(nodeCount);
            }

            nodeCount++;
        }
    }

    /**
     * Decodes the arrow, doubles it on screens over 5 inches, then rotates it; each intermediate
     * is recycled once a distinct replacement exists, so only the returned bitmap stays live.
     */
    private Bitmap loadArrowBitmap(int rotation) {
        Bitmap source = BitmapFactory.decodeResource(cellContainer.getContext().getResources(), R.drawable.collage_guide_arrow);
        // load bitmap
        if (ApplicationUtils.getScreenSizeInches() > 5.0f) {
            Bitmap scaled = Bitmap.createScaledBitmap(source, 2 * source.getWidth(), 2 * source.getHeight(), true);
            if (scaled != null && scaled != source) {
                source.recycle();
                source = scaled;
            }
        }

        if (source != null) {
            Bitmap out = BitmapHelper.rotateAndFlip(source, rotation, 0);
            if (out != null && out != source) {
                source.recycle();
                source = out;
            }
        }
        return source;
    }

    /**
     * Like loadArrowBitmap for the wide arrow, but large screens get two scaling steps, each
     * asking for twice the current size.
     */
    private Bitmap loadWideArrowBitmap(int rotation) {
        Bitmap source = BitmapFactory.decodeResource(cellContainer.getContext().getResources(), R.drawable.collage_guide_arrow_wide);
        // load bitmap
        if (ApplicationUtils.getScreenSizeInches() > 5.0f) {
            Bitmap scaled = BitmapHelper.scaleOutside(source, 2 * source.getWidth(), 2 * source.getHeight());
            if (scaled != null && scaled != source) {
                source.recycle();
                source = scaled;
            }

            scaled = Bitmap.createScaledBitmap(source, 2 * source.getWidth(), 2 * source.getHeight(), true);
            if (scaled != null && scaled != source) {
                source.recycle();
                source = scaled;
            }
        }

        if (source != null) {
            Bitmap out = BitmapHelper.rotateAndFlip(source, rotation, 0);
            if (out != null && out != source) {
                source.recycle();
                source = out;
            }
        }

        return source;
    }

    // merge each lines within each group
    private ArrayList<Rect> mergeGroups(ArrayList<ArrayList<Rect>> groups) {
        // One merged line per group, in group order, so merged line i belongs to group i.
        ArrayList<Rect> mlines = new ArrayList<>();
        for (ArrayList<Rect> group : groups) {
            mlines.add(mergeLineGroup(group));
        }

        return mlines;
    }

    /**
     * Shrinks an icon toward its border: vertical-line icons pivot at the bottom when y exceeds
     * height - 2*offset, else at the top, and horizontal ones likewise on x; offset =
     * margin*inches/4, so margin 40 on a 6 inch screen gives 60.
     */
    private Pair<Float, Float> getAnimPivot(DirectionImageView view) {
        int offset = (int) (margin * ApplicationUtils.getScreenSizeInches() / 4);
        float py = 0.5f, px = 0.5f;
        if (view.changeDirection == AXIS_HORIZONTAL) {
            px = 0.5f;
            py = view.location.second > sizeRange.second - 2 * offset ? 1.0f : 0.0f;
        } else if (view.changeDirection == AXIS_VERTICAL) {
            py = 0.5f;
            px = view.location.first > sizeRange.first - offset * 2 ? 1.0f : 0.0f;
        }

        return new Pair<>(px, py);
    }

    /**
     * Drops each icon's image and detaches it from the container.
     */
    private void clearViews() {
        if (guideViews != null) {
            for (Iterator iterator = guideViews.iterator(); iterator.hasNext(); ) {
                DirectionImageView view = (DirectionImageView) iterator.next();
                view.setImageDrawable(null);
                cellContainer.removeView(view);
            }
            guideViews.clear();
        }
    }

    /**
     * One line spans the group: for horizontal groups top/bottom track the lowest and highest y
     * and left/right the x extent; for vertical groups the same variables hold x and y swapped.
     * Lines at y 100 (x 0..300) and y 104 (x 300..600) merge to y 102 from 0 to 600, start cell
     * from the first, end cell from the second.
     */
    private Rect mergeLineGroup(ArrayList<Rect> group) {
        Rect ml = group.get(0);
        Integer code = lineCodes.get(ml);
        // -1 when the line has no code.
        int cellCode = code == null ? -1 : (code >> 4);
        int axis = ml.width() == 0 ? AXIS_VERTICAL : AXIS_HORIZONTAL;
        int bottom, top, left, right;
        //merge all the lines in a group
        if (axis == AXIS_HORIZONTAL) {
            top = bottom = ml.top;
            right = ml.right;
            left = ml.left;
        } else {
            top = bottom = ml.left;
            right = ml.bottom;
            left = ml.top;
        }
        // cell bound to the far end of the merged line
        int endCellCode = cellCode;

        for (int i = 1; i < group.size(); i++) {
            Rect tl = group.get(i);
            code = lineCodes.get(tl);
            int tempCellCode = code == null ? -1 : (code >> 4);
            if (axis == AXIS_HORIZONTAL) {
                if (top > tl.top) {
                    top = tl.top;
                }
                if (bottom < tl.top) {
                    bottom = tl.top;
                }
                if (left > tl.left) {
                    left = tl.left;
                    cellCode = tempCellCode;
                }
                if (right < tl.right) {
                    right = tl.right;
                    endCellCode = tempCellCode;
                }
            } else {
                if (top > tl.left) {
                    top = tl.left;
                }
                if (bottom < tl.left) {
                    bottom = tl.left;
                }
                if (left > tl.top) {
                    left = tl.top;
                    cellCode = tempCellCode;
                }
                if (right < tl.bottom) {
                    right = tl.bottom;
                    endCellCode = tempCellCode;
                }

            }
        }

        Rect mline;
        if (axis == AXIS_HORIZONTAL) {
            top = (top + bottom) / 2;
            mline = new Rect(left, top, right, top);
        } else {
            top = (top + bottom) / 2;
            mline = new Rect(top, left, top, right);
        }

        //store additional info which cell this merged line bound to.
        snapCodes.put(mline, (cellCode << 16) | endCellCode);

        return mline;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * True when rect is vertical and the x positions differ by less than lessMargin, or both are
     * horizontal and their y positions differ by less than lessMargin.
     */
    private boolean isNear(Rect rect, Rect rect1, int lessMargin) {
        return ((rect.width() == 0 && rect.width() == 0) && Math.abs(rect.left - rect1.left) < lessMargin) ||
                ((rect.height() == 0 && rect1.height() == 0) && Math.abs(rect.top - rect1.top) < lessMargin);
    }

    /**
     * Adds rect1 to the first group whose first line is near it, skipping value duplicates, or
     * starts a new group, so groups are never empty.
     */
    private void addToGroup(ArrayList<ArrayList<Rect>> lineGroups, Rect rect1, int min) {
        int i = 0;
        for (; i < lineGroups.size(); i++) {
            ArrayList<Rect> group = lineGroups.get(i);
            if (isNear(rect1, group.get(0), min)) {
                if (!group.contains(rect1)) {
                    group.add(rect1);
                }
                break;
            }
        }
        if (i == lineGroups.size()) {
            ArrayList<Rect> newGroup = new ArrayList<>();
            newGroup.add(rect1);
            lineGroups.add(newGroup);
        }
    }

    /**
     * Flattens the subgroups of every proximity group into one list, keeping order.
     */
    private ArrayList<ArrayList<Rect>> groupAll(ArrayList<ArrayList<Rect>> lineGroups) {
        ArrayList<ArrayList<Rect>> regroups = new ArrayList<>();
        for (Iterator iterator = lineGroups.iterator(); iterator.hasNext(); ) {
            ArrayList<Rect> list = (ArrayList<Rect>) iterator.next();
            ArrayList<ArrayList<Rect>> subgroups = groupLines(list); // pick a sub group
            for (ArrayList<Rect> subgroup : subgroups) {
                regroups.add(subgroup);
            }
        }

        return regroups;
    }

    /**
     * show=true plays the scale-out and clears later; false clears now; cancelling message 0 first
     * stops an older delayed clear from removing icons made by a later show.
     */
    public void hide(boolean show) {
        selected.clear();
        handler.removeMessages(0);
        this.active = false;
        if (show) {
            if (guideViews != null) {
                animateOutViews();
            }
        } else {
            clearViews();
        }
    }

    private void animateOutViews() {
        for (DirectionImageView view : guideViews) {
            animateView(view);
        }

        // Icons are removed only after the animation has had animDuration ms.
        handler.sendEmptyMessageDelayed(0, animDuration);
    }

    private void animateView(DirectionImageView view) {
        Pair<Float, Float> pair = getAnimPivot(view);
        //animate scale out
        Animation animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, pair.first,
                Animation.RELATIVE_TO_SELF, pair.second);
        animation.setDuration(animDuration);
        // Holds the icon at scale 0 until it is removed.
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    private void addGuideView(DirectionImageView view, FrameLayout.LayoutParams lp, boolean animate) {
        this.cellContainer.addView(view, lp);
    }

    /**
     * Returns the field itself; hide and each touch down clear it.
     */
    public ArrayList<Integer> getSelected() {
        return selected;
    }

    /**
     * delta1 is raw travel and delta2 the view-local travel along dragAxis; the icon moves by
     * delta2, and the offset becomes applied only if onDragCheck accepts it.
     */
    private void moveView(View view, int delta1, int delta2) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (dragging) {
            totalOffset = -delta1;
            if (dragAxis == AXIS_HORIZONTAL) {
                params.leftMargin += delta2;
            } else if (dragAxis == AXIS_VERTICAL) {
                params.topMargin += delta2;
            }
            //to make it perfect, confirm that whether selected lines are all movable
            if (listener != null && listener.onDragCheck(dragAxis, totalOffset, cellStates)) {
                appliedOffset = totalOffset;
            }
        } else {
            // Resumes only when the finger has come back closer to its start, e.g. last offset -50
            // resumes at raw delta 20 but not 60.
            if (Math.abs(totalOffset) > Math.abs(delta1)) {
                totalOffset = -delta1;
                if (dragAxis == AXIS_HORIZONTAL) {
                    params.leftMargin += delta2;
                } else if (dragAxis == AXIS_VERTICAL) {
                    params.topMargin += delta2;
                }

                if (listener != null && listener.onDragCheck(dragAxis, totalOffset, cellStates)) {
                    //to make it perfect, confirm that whether selected lines are all movable
                    dragging = true;
                    appliedOffset = totalOffset;
                }
            }
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Unmasked action: pointer down/up and cancel events match no case and change nothing.
            int action = event.getAction();
            // The tag set in createGuideViews indexes lineGroups and lines.
            activeIndex = Integer.parseInt(v.getTag().toString());
            ArrayList<Rect> group = lineGroups.get(activeIndex);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (listener != null) {
                        listener.onDragStart();
                    }
                    dragging = true;
                    totalOffset = appliedOffset = 0;
                    downX = event.getX();
                    downY = event.getY();
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();

                    // Every cell starts at 0; the loop below gives the group's cells their line
                    // index.
                    for (int i = 0; i < cellContainer.getCellViewList().size(); i++) {
                        cellStates.put(i, 0);
                    }

                    selected.clear();
                    for (Rect rect : group) {
                        Integer code = lineCodes.get(rect);
                        int cellCode = (code >> 4) & 0xf;
                        int lineCode = (code) & 0xf;
                        selected.add(cellCode);
                        cellStates.put(cellCode, lineCode);

                        if (lineCode == 1 || lineCode == 3) {
                            dragAxis = AXIS_HORIZONTAL; // swap to axis horizontal
                        } else {
                            dragAxis = AXIS_VERTICAL;
                        }
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    int deltaX = (int) (event.getRawX() - downRawX);
                    int deltaY = (int) (event.getRawY() - downRawY);
                    int deltaX2 = (int) (event.getX() - downX);
                    int deltaY2 = (int) (event.getY() - downY);
                    // Horizontal drags use x for both deltas and vertical drags use y.
                    if (dragAxis == AXIS_HORIZONTAL) {
                        deltaY2 = deltaX2;
                    } else if (dragAxis == AXIS_VERTICAL) {
                        deltaX = deltaY;
                    } else {
                        deltaY2 = 0;
                        deltaX = 0;
                    }

                    moveView(v, deltaX, deltaY2);
                    break;
                case MotionEvent.ACTION_UP:
                    // Lines shift by the last accepted offset, not the final finger position.
                    shiftLines();
                    if (listener != null) {
                        listener.onDragMove(dragAxis, appliedOffset, cellStates);
                    }

                    if (active) {
                        // Since lines is non-empty, this only recomputes extents from the cells'
                        // current layout params.
                        show(false);
                    }
                    dragging = false;

                    break;
            }

            return true;
        }
    };

    /**
     * List-backed map keyed by identity (==): put appends without replacing, get and remove use
     * the first match, mutated Rects stay findable, and value-equal Rects stay separate keys.
     */
    class PairList<K, V> {
        private List<Pair<K, V>> entries = new ArrayList<>();

        void put(K key, V val) {
            entries.add(new Pair<K, V>(key, val));
        }

        V remove(K key) {
            for (Pair<K, V> entry : entries) {
                if (entry.first == key) {
                    // Returning right after removal keeps the for-each from continuing over the
                    // changed list.
                    entries.remove(entry);
                    return entry.second;
                }
            }

            return null;
        }

        V get(K key) {
            for (Pair<K, V> entry : entries) {
                if (entry.first == key) {
                    return entry.second;
                }
            }

            return null;
        }

        void clear() {
            entries.clear();
        }

        boolean isEmpty() {
            return entries.isEmpty();
        }
    }

    /**
     * onDragStart fires on touch down; onDragCheck on each move with a candidate offset, true
     * accepting it; onDragMove once on release with the last accepted offset and the per-cell line
     * indices.
     */
    public interface GuideListener {
        public void onDragStart();

        public boolean onDragCheck(int axis, int offset, SparseArray<Integer> states);

        public void onDragMove(int axis, int offset, SparseArray<Integer> states);
    }
}
