/*
 * Fixed tables of collage layout choices for image counts 1 to 7, with one set of tables used when
 * temp is true and another when it is false. getTemplateCount gives a table's length and
 * getTemplate returns one entry, so a caller can loop position from 0 up to that count. Each entry
 * holds three ints, gird, style and inner, with style left at -1 in the tables built with two
 * arguments.
 */
package milero.activity.collage;

public class CollageGroup {

    /**
     * t1 has three entries; t2 through t7 hold the same five entries, so counts 2 to 7 offer
     * identical choices when temp is true.
     */
    private static Template[] t1 = new Template[]{
            new Template(0, 1, 1),
            new Template(0, 5, 10),
            new Template(0, 8, 23)
    };
    private static Template[] t2 = new Template[]{
            new Template(0, 3, 11),
            new Template(1, 5, 7),
            new Template(2, 7, 19),
            new Template(3, 10, 21),
            new Template(4, 16, 30)
    };
    private static Template[] t3 = new Template[]{
            new Template(0, 3, 11),
            new Template(1, 5, 7),
            new Template(2, 7, 19),
            new Template(3, 10, 21),
            new Template(4, 16, 30)
    };
    private static Template[] t4 = new Template[]{
            new Template(0, 3, 11),
            new Template(1, 5, 7),
            new Template(2, 7, 19),
            new Template(3, 10, 21),
            new Template(4, 16, 30)
    };
    private static Template[] t5 = new Template[]{
            new Template(0, 3, 11),
            new Template(1, 5, 7),
            new Template(2, 7, 19),
            new Template(3, 10, 21),
            new Template(4, 16, 30)
    };
    private static Template[] t6 = new Template[]{
            new Template(0, 3, 11),
            new Template(1, 5, 7),
            new Template(2, 7, 19),
            new Template(3, 10, 21),
            new Template(4, 16, 30)
    };
    private static Template[] t7 = new Template[]{
            new Template(0, 3, 11),
            new Template(1, 5, 7),
            new Template(2, 7, 19),
            new Template(3, 10, 21),
            new Template(4, 16, 30)
    };
    /**
     * Entries for temp false use the two-argument constructor, so style is -1. f2 is the first
     * three entries of f3, and f3 through f7 are identical.
     */
    private static Template[] f1 = new Template[]{
            new Template(0, 1),
            new Template(0, 5),
            new Template(0, 8)
    };
    private static Template[] f2 = new Template[]{
            new Template(0, 2),
            new Template(1, 4),
            new Template(2, 7)
    };
    private static Template[] f3 = new Template[]{
            new Template(0, 2),
            new Template(1, 4),
            new Template(2, 7),
            new Template(3, 5),
            new Template(4, 8)
    };
    private static Template[] f4 = new Template[]{
            new Template(0, 2),
            new Template(1, 4),
            new Template(2, 7),
            new Template(3, 5),
            new Template(4, 8)
    };
    private static Template[] f5 = new Template[]{
            new Template(0, 2),
            new Template(1, 4),
            new Template(2, 7),
            new Template(3, 5),
            new Template(4, 8)
    };
    private static Template[] f6 = new Template[]{
            new Template(0, 2),
            new Template(1, 4),
            new Template(2, 7),
            new Template(3, 5),
            new Template(4, 8)
    };
    private static Template[] f7 = new Template[]{
            new Template(0, 2),
            new Template(1, 4),
            new Template(2, 7),
            new Template(3, 5),
            new Template(4, 8)
    };

    /**
     * Returns 0 for a count outside 1 to 7; e.g. temp true with count 1 gives 3, temp false with
     * count 2 gives 3, and count 8 gives 0.
     */
    public static int getTemplateCount(boolean temp, int count) {

        switch (count) {
            case 1:
                return temp ? t1.length : f1.length;
            case 2:
                return temp ? t2.length : f2.length;
            case 3:
                return temp ? t3.length : f3.length;
            case 4:
                return temp ? t4.length : f4.length;
            case 5:
                return temp ? t5.length : f5.length;
            case 6:
                return temp ? t6.length : f6.length;
            case 7:
                return temp ? t7.length : f7.length;
        }
        return 0;
    }

    /**
     * Returns null for a count outside 1 to 7. position is not checked, so it must be below
     * getTemplateCount for the same temp and count, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Template getTemplate(boolean temp, int position, int count) {
        switch (count) {
            case 1:
                return temp ? t1[position] : f1[position];
            case 2:
                return temp ? t2[position] : f2[position];
            case 3:
                return temp ? t3[position] : f3[position];
            case 4:
                return temp ? t4[position] : f4[position];
            case 5:
                return temp ? t5[position] : f5[position];
            case 6:
                return temp ? t6[position] : f6[position];
            case 7:
                return temp ? t7[position] : f7[position];
        }
        return null;
    }

    public static class Template {
        /**
         * All three fields start at -1, which stays for any field a constructor does not set.
         */
        public int gird = -1;
        public int style = -1;
        public int inner = -1;

        public Template(int gird, int inner) {
            this.gird = gird;
            this.inner = inner;
        }

        public Template(int gird, int style, int inner) {
            this.gird = gird;
            this.style = style;
            this.inner = inner;
        }

        /**
         * Formats the three fields in order, e.g. new Template(1, 4) prints 1, -1, 4.
         */
        @Override
        public String toString() {
            return gird + ", " + style + ", " + inner;
        }
    }
}
