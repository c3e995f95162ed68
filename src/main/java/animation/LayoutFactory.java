/*
 * Turns a cell index and a style number into the on-screen rectangle for a grid of one to seven
 * images. createLayout picks a layout object by cell count. For two or more cells, the layout
 * looks up a hard-coded rectangle on a 960 × 960 logical canvas that has 16-unit margins and gaps.
 * It then passes that rectangle to the shared mapToBounds, which scales it into the caller's form,
 * evens out horizontal and vertical gaps when the form is not square, and clamps it inside the
 * form. Layout objects keep no per-call state, and every call returns a newly allocated Rect.
 */
package animation;

import android.graphics.Rect;

/**
 * 布局样式工厂类
 */
public class LayoutFactory {

    /*
           单图布局示例
           宫格宽1单位，高1单位
           ┌─────────┐
           │         │
           │   1     │
           │         │
           └─────────┘
    */

    /*
            双图布局示例：
            宫格 1 宽2/3，高1单位
            宫格 2 宽1/3，高1单位
           ┌─────────► X轴(0, 960)
           │ ┌──────┐ ┌┐
           │ │      │ ││
           │ │      │ ││
           │ │  1   │ ││ 2
           │ │      │ ││
           │ │      │ ││
           │ └──────┘ └┘
           ▼
           Y轴(0, 960)
    */

    /**
     * 各布局单元格数据
     */
    public static final int[] cellCounts = { 0, 1, 5, 5, 5, 5, 5, 5 };

    /**
     * 创建布局器
     *
     * @param count 单元格数量
     * @return 布局，数量不受支持时为 null
     */
    public static Layout createLayout(int count) {
        // Stays null when count is outside 1 to 7, including zero and negative values, because the
        // switch below has no default branch. Callers must check for null before using the result.
        Layout layout = null;

        switch (count) {
            // One image maps to the inset layout. Counts 2 to 7 map to the table-driven layouts,
            // whose getCellCount returns the same count they were built for.
            case 1:
                layout = new InsetLayout();
                break;

            case 2:
                layout = new TwoCellLayout();
                break;

            case 3:
                layout = new ThreeCellLayout();
                break;

            case 4:
                layout = new FourCellLayout();
                break;

            case 5:
                layout = new FiveCellLayout();
                break;

            case 6:
                layout = new SixCellLayout();
                break;

            case 7:
                layout = new SevenCellLayout();
                break;
        }

        // A new layout object is built on every call; nothing is cached, so two calls with the
        // same count return distinct but equivalent objects.
        return layout;
    }

    /**
     * 布局器接口
     */
    public interface Layout {

        /**
         * 获取指定索引的格位在真实坐标系统中的位置
         *
         * @param index  格位索引
         * @param form   真实坐标系统宽高
         * @param degree 布局样式编号（0 到 4）
         * @return 在真实坐标系统中的位置
         */
        Rect getCellBounds(int index, Rect form, int degree);

        /**
         * 获取格位数量
         *
         * @return 格位数量
         */
        int getCellCount();
    }


    /****************************************************************
     *
     * 布局器抽象基类，作用是实现利用抽象逻辑坐标生成真实坐标的功能
     *
     ****************************************************************/
    private static abstract class AbstractLayout implements Layout {
        /**
         * Logical width that every hard-coded x value is expressed in. mapToBounds divides by it
         * to scale into real pixels, and the table x values run from 16 to 944, which leaves a
         * 16-unit margin on each side.
         */
        protected int baseWidth = 960; // 逻辑宽度
        /**
         * Logical height for the y values, used the same way as baseWidth. Keeping both at 960
         * makes the logical canvas square, so the tables describe a square grid.
         */
        protected int baseHeight = 960; // 逻辑高度

        /**
         * Matches the 16-unit steps between neighbouring cells in every table, for example 472 to
         * 488 and 314 to 330. mapToBounds uses it only to size the gap correction, so changing it
         * without also changing the tables would mis-size that correction.
         */
        protected int gap = 16; // 格位间距

        /**
         * 将逻辑坐标映射成真实坐标，包含处理边界和格位间隙
         *
         * @param rect 逻辑坐标
         * @param form 真实坐标系统
         * @return 真实坐标
         */
        protected Rect mapToBounds(Rect rect, Rect form) {
            // With a null rect or a null form nothing is scaled and rect is returned as it is. A
            // table layout called with a null form therefore gets back its raw logical
            // coordinates.
            if (rect != null && form != null) {
                // width() and height() are right minus left and bottom minus top. That is why
                // form.left and form.top are added back after scaling: an offset form still
                // receives cells positioned inside it.
                int w = form.width();
                int h = form.height();

                // Each edge is multiplied before dividing, so integer division loses less than one
                // pixel. For a 480 × 480 form at (0, 0), logical 16 becomes 16 × 480 / 960 = 8 and
                // 944 becomes 472. The products fit in an int only while a side of the form stays
                // below about 2.27 million pixels.
                rect.top = (rect.top * h) / this.baseHeight + form.top;
                rect.bottom = (rect.bottom * h) / this.baseHeight + form.top;
                rect.left = (rect.left * w) / this.baseWidth + form.left;
                rect.right = (rect.right * w) / this.baseWidth + form.left;

                // At most one of these becomes non-zero: dx when the form is wider than it is
                // tall, dy otherwise. Both stay zero for a square form, and also when the
                // difference is too small to survive integer division.
                int dy = 0;
                int dx = 0;

                // Compares aspect ratios by cross-multiplying, so no division is needed. Scaling
                // stretches a 16-unit logical gap to 16·w/960 pixels across and 16·h/960 pixels
                // down. For a 1920 × 960 form these are 32 and 16, so dx = (32 − 16) / 2 = 8.
                // Pushing every cell's left and right edges outward by 8 narrows each horizontal
                // gap from 32 to 16, matching the vertical gaps.
                if (w * this.baseHeight > this.baseWidth * h) {

                    // 间隙补偿
                    dx = (w * this.gap / this.baseWidth - this.gap * h / this.baseHeight) / 2;
                } else {

                    // 间隙补偿
                    dy = (h * this.gap / this.baseHeight - this.gap * w / this.baseWidth) / 2;
                }

                // 进一步调整边界
                rect.top = rect.top - dy;
                // Widening both sides of every cell by the same amount shrinks each inner gap by
                // twice that amount, which is why dx and dy are half the difference. The outer
                // margin shrinks by the amount only once. It ends up halfway between the scaled
                // horizontal and vertical margins, for example 32 − 8 = 24 in the 1920 × 960 case.
                rect.bottom = rect.bottom + dy;

                // In the 1920 × 960 example, two-cell style 0 cell 0 scales to left 32 and right
                // 1268, which become 24 and 1276. Cell 1 starts at 650 × 2 = 1300, minus 8 gives
                // 1292, leaving a 16-pixel gap.
                rect.left = rect.left - dx;
                rect.right = rect.right + dx;

                // Clamping keeps the result inside form; for table cells the corrected margin
                // normally stays inside already. It matters for an all-zero rect from an unknown
                // style or index. That rect scales onto the form's top-left corner, and the
                // correction would push one edge out by dx or dy. After clamping it becomes a
                // zero-area rectangle at that corner.
                rect.top = Math.max(rect.top, form.top);
                rect.left = Math.max(rect.left, form.left);
                rect.bottom = Math.min(rect.bottom, form.bottom);
                rect.right = Math.min(rect.right, form.right);
            }

            // rect is changed in place and returned. Each getCellBounds allocates its own Rect
            // before calling here, so results are never shared between calls.
            return rect;
        }
    }


    /****************************************************************
     *
     * 单图布局器，使内嵌图片缩进一定范围
     *
     ****************************************************************/
    private static class InsetLayout extends AbstractLayout {
        /**
         * {@inheritDoc}
         */
        @Override
        public Rect getCellBounds(int index, Rect form, int degree) {

            // 四边各内缩 8
            return new Rect(form.left + 8, form.top + 8, form.right - 8, form.bottom - 8);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCellCount() {
            // Reports a single cell. This layout's getCellBounds ignores index and degree and
            // reads form's fields directly, so form must be non-null there. It insets 8 real
            // pixels per side without passing through mapToBounds, so the margin does not scale
            // with the form. A form narrower or shorter than 16 pixels yields left past right or
            // top past bottom.
            return 1;
        }
    }


    /****************************************************************
     *
     * 双图布局器
     *
     ****************************************************************/
    private static class TwoCellLayout extends AbstractLayout {
        /**
         * {@inheritDoc}
         */
        @Override
        public Rect getCellBounds(int index, Rect form, int degree) {
            // Starts with all four edges at zero. If degree or index matches no case below, the
            // zeros reach mapToBounds unchanged and come back as a zero-area rectangle at the
            // form's top-left corner.
            Rect rect = new Rect();

            // 根据参数生成相应的样式
            switch (degree) {
                // Style 1: two equal columns split at 472/488, each spanning the full height from
                // 16 to 944.
                case 1:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 472;
                            rect.bottom = 944;
                            break;

                        case 1:
                            rect.left = 488;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 2: two equal rows split at 472/488, each spanning the full width.
                case 2:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 472;
                            break;

                        case 1:
                            rect.left = 16;
                            rect.top = 488;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 3: a one-third-height band on top (16–314) over a two-thirds band
                // (330–944). The 314/330 and 628/644 marks are the third lines that every layout
                // reuses.
                case 3:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 1:
                            rect.left = 16;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 4: the same split turned sideways, with a narrow one-third column on the
                // left and a two-thirds column on the right.
                case 4:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 314;
                            rect.bottom = 944;
                            break;

                        case 1:
                            rect.left = 330;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 0: a wide left cell 16–634 (618 units) and a narrow right cell 650–944
                // (294 units), both full height, matching the header sketch.
                case 0:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 634;
                            rect.bottom = 944;
                            break;

                        case 1:
                            rect.left = 650;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // A degree outside 0 to 4 leaves the zero rect for mapToBounds to handle.
                default:
                    break;
            }

            // Every style above tiles the logical canvas with 16-unit gaps, and mapToBounds
            // converts that into real pixels. For a 960 × 960 form the scale is 1, so style 1 cell
            // 0 comes back as (16, 16, 472, 944) shifted by the form's offset.
            return this.mapToBounds(rect, form);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCellCount() {
            // Indexes 0 and 1 are the only ones the tables above fill.
            return 2;
        }
    }


    /****************************************************************
     *
     * 三图布局器
     *
     ****************************************************************/
    private static class ThreeCellLayout extends AbstractLayout {
        /**
         * {@inheritDoc}
         */
        @Override
        public Rect getCellBounds(int index, Rect form, int degree) {
            // Same zero-rect fallback as the two-cell layout when the style or index is not
            // listed.
            Rect rect = new Rect();

            // 根据参数生成相应的样式
            switch (degree) {
                // Style 1: index 0 fills the left half at full height, and the right half is split
                // at 472/488 into index 1 on top and index 2 below.
                case 1:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 472;
                            rect.bottom = 944;
                            break;

                        case 1:
                            rect.left = 488;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 472;
                            break;

                        case 2:
                            rect.left = 488;
                            rect.top = 488;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 2: three full-width bands stacked on the third lines, with index 0 at the
                // top.
                case 2:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 1:
                            rect.left = 16;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 630;
                            break;

                        case 2:
                            rect.left = 16;
                            rect.top = 646;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 3: two half-width cells (indexes 0 and 1) across the top half, and one
                // full-width cell across the bottom half.
                case 3:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 472;
                            rect.bottom = 472;
                            break;

                        case 1:
                            rect.left = 488;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 472;
                            break;

                        case 2:
                            rect.left = 16;
                            rect.top = 488;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 4: style 3 flipped vertically, with a full-width top half above two
                // half-width cells.
                case 4:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 472;
                            break;

                        case 1:
                            rect.left = 16;
                            rect.top = 488;
                            rect.right = 472;
                            rect.bottom = 944;
                            break;

                        case 2:
                            rect.left = 488;
                            rect.top = 488;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 0: a left column 16–468 and a right column 484–944, slightly off the
                // 472/488 half line. The right column is split at 632/648 into a taller top cell
                // (616 units) and a shorter bottom one (296 units).
                case 0:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 468;
                            rect.bottom = 944;
                            break;

                        case 1:
                            rect.left = 484;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 632;
                            break;

                        case 2:
                            rect.left = 484;
                            rect.top = 648;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                default:
                    break;
            }

            // For a portrait 600 × 1200 form at (0, 0), dy = (20 − 10) / 2 = 5. In style 2, cell
            // 0's bottom 314 scales to 392 and becomes 397, while cell 1's top 330 scales to 412
            // and becomes 407. The 10-pixel gap between them equals the scaled horizontal margin,
            // 16 × 600 / 960.
            return this.mapToBounds(rect, form);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCellCount() {
            // Every style fills indexes 0 to 2.
            return 3;
        }
    }


    /****************************************************************
     *
     * 四图布局器
     *
     ****************************************************************/
    private static class FourCellLayout extends AbstractLayout {
        /**
         * {@inheritDoc}
         */
        @Override
        public Rect getCellBounds(int index, Rect form, int degree) {
            // Unknown style or index falls back to the zero rect, as in the two-cell layout.
            Rect rect = new Rect();

            // 根据参数生成相应的样式
            switch (degree) {
                // Style 1: a full-width cell over the top two-thirds (16–628), with a row of three
                // equal cells on the third lines below it.
                case 1:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 628;
                            break;

                        case 1:
                            rect.left = 16;
                            rect.top = 644;
                            rect.right = 314;
                            rect.bottom = 944;
                            break;

                        case 2:
                            rect.left = 330;
                            rect.top = 644;
                            rect.right = 628;
                            rect.bottom = 944;
                            break;

                        case 3:
                            rect.left = 644;
                            rect.top = 644;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 2: index 0 fills the left half of the top two-thirds, indexes 1 and 2
                // stack in the right half split at 314/330, and index 3 spans the bottom third.
                case 2:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 472;
                            rect.bottom = 628;
                            break;

                        case 1:
                            rect.left = 488;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 2:
                            rect.left = 488;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 628;
                            break;

                        case 3:
                            rect.left = 16;
                            rect.top = 644;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 3: a two-thirds-wide, full-height cell on the left, with three equal cells
                // stacked in the right third.
                case 3:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 628;
                            rect.bottom = 944;
                            break;

                        case 1:
                            rect.left = 644;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 2:
                            rect.left = 644;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 628;
                            break;

                        case 3:
                            rect.left = 644;
                            rect.top = 644;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 4: a 2 × 2 grid on the half lines, with indexes in reading order.
                case 4:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 472;
                            rect.bottom = 472;
                            break;

                        case 1:
                            rect.left = 488;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 472;
                            break;

                        case 2:
                            rect.left = 16;
                            rect.top = 488;
                            rect.right = 472;
                            rect.bottom = 944;
                            break;

                        case 3:
                            rect.left = 488;
                            rect.top = 488;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 0: index 0 is a large square 16–634 at the top left, and index 1 is a
                // small cell at the top right. Index 2 is a strip under the square, and index 3 is
                // a tall cell filling the right column from 330 down. Indexes here do not follow
                // reading order.
                case 0:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 634;
                            rect.bottom = 634;
                            break;

                        case 1:
                            rect.left = 650;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 2:
                            rect.left = 16;
                            rect.top = 650;
                            rect.right = 634;
                            rect.bottom = 944;
                            break;

                        case 3:
                            rect.left = 650;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                default:
                    break;
            }

            // With an offset 480 × 480 form at (100, 50), dx and dy are zero. Style 4 cell 3's
            // logical (488, 488, 944, 944) halves to (244, 244, 472, 472) and shifts to (344, 294,
            // 572, 522).
            return this.mapToBounds(rect, form);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCellCount() {
            // Every style fills indexes 0 to 3.
            return 4;
        }
    }


    /****************************************************************
     *
     * 五图布局器
     *
     ****************************************************************/
    private static class FiveCellLayout extends AbstractLayout {
        /**
         * {@inheritDoc}
         */
        @Override
        public Rect getCellBounds(int index, Rect form, int degree) {
            // Unknown style or index falls back to the zero rect, as in the two-cell layout.
            Rect rect = new Rect();

            // 根据参数生成相应的样式
            switch (degree) {
                // Style 1: the left two-thirds column holds two half-height cells (indexes 0 and
                // 3), and the right third holds three stacked cells (indexes 1, 2 and 4). Reading
                // down, the indexes alternate between the columns.
                case 1:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 628;
                            rect.bottom = 472;
                            break;

                        case 1:
                            rect.left = 644;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 2:
                            rect.left = 644;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 628;
                            break;

                        case 3:
                            rect.left = 16;
                            rect.top = 488;
                            rect.right = 628;
                            rect.bottom = 944;
                            break;

                        case 4:
                            rect.left = 644;
                            rect.top = 644;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 2: three stacked one-third cells in the left half (indexes 0 to 2) and two
                // stacked half cells in the right half (indexes 3 and 4).
                case 2:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 472;
                            rect.bottom = 314;
                            break;

                        case 1:
                            rect.left = 16;
                            rect.top = 330;
                            rect.right = 472;
                            rect.bottom = 628;
                            break;

                        case 2:
                            rect.left = 16;
                            rect.top = 644;
                            rect.right = 472;
                            rect.bottom = 944;
                            break;

                        case 3:
                            rect.left = 488;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 472;
                            break;

                        case 4:
                            rect.left = 488;
                            rect.top = 488;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 3: two cells across the top third, a full-width middle band, and two cells
                // across the bottom third. In the bottom row, index 3 is on the right and index 4
                // on the left.
                case 3:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 472;
                            rect.bottom = 314;
                            break;

                        case 1:
                            rect.left = 488;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 2:
                            rect.left = 16;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 628;
                            break;

                        case 3:
                            rect.left = 488;
                            rect.top = 644;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;

                        case 4:
                            rect.left = 16;
                            rect.top = 644;
                            rect.right = 472;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 4: two half-width cells across the top half and three one-third cells
                // across the bottom half.
                case 4:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 472;
                            rect.bottom = 472;
                            break;

                        case 1:
                            rect.left = 488;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 472;
                            break;

                        case 2:
                            rect.left = 16;
                            rect.top = 488;
                            rect.right = 314;
                            rect.bottom = 944;
                            break;

                        case 3:
                            rect.left = 330;
                            rect.top = 488;
                            rect.right = 628;
                            rect.bottom = 944;
                            break;

                        case 4:
                            rect.left = 644;
                            rect.top = 488;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 0: a full-width top band 16–314, then a middle row 330–634 split at
                // 634/650 into a wide cell and a narrow cell. The bottom row 650–944 is split at
                // 474/490 into two nearly equal cells. These rows use 634/650 rather than the
                // 628/644 third line.
                case 0:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 1:
                            rect.left = 16;
                            rect.top = 330;
                            rect.right = 634;
                            rect.bottom = 634;
                            break;

                        case 2:
                            rect.left = 650;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 634;
                            break;

                        case 3:
                            rect.left = 16;
                            rect.top = 650;
                            rect.right = 474;
                            rect.bottom = 944;
                            break;

                        case 4:
                            rect.left = 490;
                            rect.top = 650;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                default:
                    break;
            }

            // Truncation can make gaps differ by a pixel. With a 1000 × 1000 form, 472 and 488
            // become 491 and 508 (17 apart), while 628 and 644 become 654 and 670 (16 apart).
            return this.mapToBounds(rect, form);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCellCount() {
            // Every style fills indexes 0 to 4.
            return 5;
        }
    }


    /****************************************************************
     *
     * 六图布局器
     *
     ****************************************************************/
    private static class SixCellLayout extends AbstractLayout {
        /**
         * {@inheritDoc}
         */
        @Override
        public Rect getCellBounds(int index, Rect form, int degree) {
            // Unknown style or index falls back to the zero rect, as in the two-cell layout.
            Rect rect = new Rect();

            // 根据参数生成相应的样式
            switch (degree) {
                // Style 1: the top half holds two quarter-width cells and then a half-width cell.
                // The bottom half holds a half-width cell and then two quarter-width cells, so the
                // wide cells sit on opposite corners.
                case 1:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 236;
                            rect.bottom = 472;
                            break;

                        case 1:
                            rect.left = 252;
                            rect.top = 16;
                            rect.right = 472;
                            rect.bottom = 472;
                            break;

                        case 2:
                            rect.left = 488;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 472;
                            break;

                        case 3:
                            rect.left = 16;
                            rect.top = 488;
                            rect.right = 472;
                            rect.bottom = 944;
                            break;

                        case 4:
                            rect.left = 488;
                            rect.top = 488;
                            rect.right = 708;
                            rect.bottom = 944;
                            break;

                        case 5:
                            rect.left = 724;
                            rect.top = 488;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                case 2:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 628;
                            rect.bottom = 314;
                            break;

                        case 1:
                            rect.left = 644;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 2:
                            rect.left = 16;
                            rect.top = 330;
                            rect.right = 236;
                            rect.bottom = 628;
                            break;

                        case 3:
                            rect.left = 252;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 628;
                            break;

                        case 4:
                            rect.left = 16;
                            rect.top = 644;
                            rect.right = 628;
                            rect.bottom = 944;
                            break;

                        case 5:
                            rect.left = 644;
                            rect.top = 644;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 3: a top third row of quarter, half (252–708) and quarter cells, over a
                // two-thirds row holding a half cell and two quarter cells.
                case 3:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 236;
                            rect.bottom = 314;
                            break;

                        case 1:
                            rect.left = 252;
                            rect.top = 16;
                            rect.right = 708;
                            rect.bottom = 314;
                            break;

                        case 2:
                            rect.left = 724;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 3:
                            rect.left = 16;
                            rect.top = 330;
                            rect.right = 472;
                            rect.bottom = 944;
                            break;

                        case 4:
                            rect.left = 488;
                            rect.top = 330;
                            rect.right = 708;
                            rect.bottom = 944;
                            break;

                        case 5:
                            rect.left = 724;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 4: a 3 × 2 grid with three one-third columns in each half-height row,
                // indexes in reading order.
                case 4:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 314;
                            rect.bottom = 472;
                            break;

                        case 1:
                            rect.left = 330;
                            rect.top = 16;
                            rect.right = 628;
                            rect.bottom = 472;
                            break;

                        case 2:
                            rect.left = 644;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 472;
                            break;

                        case 3:
                            rect.left = 16;
                            rect.top = 488;
                            rect.right = 314;
                            rect.bottom = 944;
                            break;

                        case 4:
                            rect.left = 330;
                            rect.top = 488;
                            rect.right = 628;
                            rect.bottom = 944;
                            break;

                        case 5:
                            rect.left = 644;
                            rect.top = 488;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 0: a large cell 0 at 16–474 × 16–634. Two small cells, 1 and 2, sit at the
                // top right, with a wide cell 3 under them reaching down to 634. The bottom strip
                // 650–944 is split into a narrow cell 4 (16–234) and a wide cell 5.
                case 0:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 474;
                            rect.bottom = 634;
                            break;

                        case 1:
                            rect.left = 490;
                            rect.top = 16;
                            rect.right = 714;
                            rect.bottom = 314;
                            break;

                        case 2:
                            rect.left = 730;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 3:
                            rect.left = 490;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 634;
                            break;

                        case 4:
                            rect.left = 16;
                            rect.top = 650;
                            rect.right = 234;
                            rect.bottom = 944;
                            break;

                        case 5:
                            rect.left = 250;
                            rect.top = 650;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                default:
                    break;
            }

            // Scaling is done per axis, so a non-square form distorts cell shapes. A style 4 cell
            // of 298 × 456 logical units becomes about 596 × 456 pixels in a 1920 × 960 form
            // before the dx correction widens it further.
            return this.mapToBounds(rect, form);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCellCount() {
            // Every style fills indexes 0 to 5.
            return 6;
        }
    }


    /****************************************************************
     *
     * 七图布局器
     *
     ****************************************************************/
    private static class SevenCellLayout extends AbstractLayout {
        /**
         * {@inheritDoc}
         */
        @Override
        public Rect getCellBounds(int index, Rect form, int degree) {
            // Unknown style or index falls back to the zero rect, as in the two-cell layout.
            Rect rect = new Rect();

            // 根据参数生成相应的样式
            switch (degree) {
                // Style 1: three one-third cells across the top half and four quarter cells across
                // the bottom half.
                case 1:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 314;
                            rect.bottom = 472;
                            break;

                        case 1:
                            rect.left = 330;
                            rect.top = 16;
                            rect.right = 628;
                            rect.bottom = 472;
                            break;

                        case 2:
                            rect.left = 644;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 472;
                            break;

                        case 3:
                            rect.left = 16;
                            rect.top = 488;
                            rect.right = 236;
                            rect.bottom = 944;
                            break;

                        case 4:
                            rect.left = 252;
                            rect.top = 488;
                            rect.right = 472;
                            rect.bottom = 944;
                            break;

                        case 5:
                            rect.left = 488;
                            rect.top = 488;
                            rect.right = 708;
                            rect.bottom = 944;
                            break;

                        case 6:
                            rect.left = 724;
                            rect.top = 488;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 2: two half-width cells in the top third. Below them, the left half is a 2
                // × 2 block of quarter cells numbered by column: 2 and 3 on the left, 4 and 6 on
                // the right. Index 5 fills the right half from 330 down.
                case 2:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 472;
                            rect.bottom = 314;
                            break;

                        case 1:
                            rect.left = 488;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 2:
                            rect.left = 16;
                            rect.top = 330;
                            rect.right = 236;
                            rect.bottom = 628;
                            break;

                        case 3:
                            rect.left = 16;
                            rect.top = 644;
                            rect.right = 236;
                            rect.bottom = 944;
                            break;

                        case 4:
                            rect.left = 252;
                            rect.top = 330;
                            rect.right = 472;
                            rect.bottom = 628;
                            break;

                        case 5:
                            rect.left = 488;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;

                        case 6:
                            rect.left = 252;
                            rect.top = 644;
                            rect.right = 472;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 3: the first two columns are split at 472/488 into half-height cells, 0
                // and 1 on top and 3 and 4 below. The right column is split on the third lines
                // into cells 2, 5 and 6.
                case 3:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 314;
                            rect.bottom = 472;
                            break;

                        case 1:
                            rect.left = 330;
                            rect.top = 16;
                            rect.right = 628;
                            rect.bottom = 472;
                            break;

                        case 2:
                            rect.left = 644;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 3:
                            rect.left = 16;
                            rect.top = 488;
                            rect.right = 314;
                            rect.bottom = 944;
                            break;

                        case 4:
                            rect.left = 330;
                            rect.top = 488;
                            rect.right = 628;
                            rect.bottom = 944;
                            break;

                        case 5:
                            rect.left = 644;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 628;
                            break;

                        case 6:
                            rect.left = 644;
                            rect.top = 644;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 4: three rows on the third lines. The top row has three equal cells, and
                // each lower row has a one-third cell on the left and a two-thirds cell (330–944)
                // on the right.
                case 4:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 314;
                            rect.bottom = 314;
                            break;

                        case 1:
                            rect.left = 330;
                            rect.top = 16;
                            rect.right = 628;
                            rect.bottom = 314;
                            break;

                        case 2:
                            rect.left = 644;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 314;
                            break;

                        case 3:
                            rect.left = 16;
                            rect.top = 330;
                            rect.right = 314;
                            rect.bottom = 628;
                            break;

                        case 4:
                            rect.left = 330;
                            rect.top = 330;
                            rect.right = 944;
                            rect.bottom = 628;
                            break;

                        case 5:
                            rect.left = 16;
                            rect.top = 644;
                            rect.right = 314;
                            rect.bottom = 944;
                            break;

                        case 6:
                            rect.left = 330;
                            rect.top = 644;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                // Style 0: three columns, 16–470, 486–714 and 730–944. Cells 0 and 2 run tall from
                // 16 to 634, and cell 1 sits on top of the middle column, with cell 5 under it
                // from 330 to the bottom. The bottom strip from 650 holds cells 3 and 4, split at
                // 232/248, and cell 6 on the right.
                case 0:
                    switch (index) {
                        case 0:
                            rect.left = 16;
                            rect.top = 16;
                            rect.right = 470;
                            rect.bottom = 634;
                            break;

                        case 1:
                            rect.left = 486;
                            rect.top = 16;
                            rect.right = 714;
                            rect.bottom = 314;
                            break;

                        case 2:
                            rect.left = 730;
                            rect.top = 16;
                            rect.right = 944;
                            rect.bottom = 634;
                            break;

                        case 3:
                            rect.left = 16;
                            rect.top = 650;
                            rect.right = 232;
                            rect.bottom = 944;
                            break;

                        case 4:
                            rect.left = 248;
                            rect.top = 650;
                            rect.right = 470;
                            rect.bottom = 944;
                            break;

                        case 5:
                            rect.left = 486;
                            rect.top = 330;
                            rect.right = 714;
                            rect.bottom = 944;
                            break;

                        case 6:
                            rect.left = 730;
                            rect.top = 650;
                            rect.right = 944;
                            rect.bottom = 944;
                            break;
                    }
                    break;

                default:
                    break;
            }

            // The same scaling, gap correction and clamping apply here as in every table layout.
            return this.mapToBounds(rect, form);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCellCount() {
            // Every style fills indexes 0 to 6, the largest count createLayout accepts.
            return 7;
        }
    }
}
