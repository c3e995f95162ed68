/*
 * Plain holder for a tile: its id and its grid placement by row, column and span, with the title
 * set separately.
 */
package milero.activity.homepage;

public class HomeItem {
    public int id;
    public String title;
    public int row;
    public int column;
    public int span;

    public HomeItem(int id, int row, int column, int span) {
        this.id = id;
        this.row = row;
        this.column = column;
        this.span = span;
    }
}
