/*
 * Holds one entry of an edit tool list: the tool it belongs to, a numeric type or a text, two ints
 * kept as index and level, an optional label and a locked flag. Items are filled by the
 * constructors and read through getters; after construction only level can be changed.
 */
package milero.activity.crop;

public class EditItem {

    private String text;
    private int index;
    private EditTool tool;
    private int type;
    private int level;
    private String label;
    private boolean locked;

    public EditItem(EditTool tool, int type, int index, int level) {
        super();
        this.tool = tool;
        this.type = type;
        this.index = index;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getText() {
        return text;
    }

    public int getIndex() {
        return level;
    }

    public void setIndex(int index) {
        this.level = index;
    }

    public int getCount() {
        return level;
    }

    public int getWeight() {
        return level;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return index;
    }

    public EditTool getTool() {
        return tool;
    }

    public int getType() {
        return type;
    }

    public EditItem(EditTool tool, String text, int index, int level) {
        super();
        this.tool = tool;
        this.text = text;
        this.index = index;
        this.level = level;
    }

    public enum EditTool {
        ADJUST,
        BEAUTY,
        EFFECT,
        ROTATE,
        FLIP,
        CROP,
        DECOLOR,
        TILTSHIFT
    }

    /**
     * Without a level argument, level is Integer.MIN_VALUE.
     */
    public EditItem(EditTool tool, int type, int index) {
        this(tool, type, index, Integer.MIN_VALUE);
    }

    /**
     * The weight is stored as level, which getWeight returns; index is Integer.MIN_VALUE, so
     * getCode returns that value.
     */
    public EditItem(EditTool tool, int type, String label, int weight,
                    boolean isLockedItem) {
        this(tool, type, Integer.MIN_VALUE, weight);
        this.label = label;
        this.locked = isLockedItem;
    }

    /**
     * Text form of the labelled constructor, with the same handling of weight and index.
     */
    public EditItem(EditTool tool, String text, String label, int weight,
                    boolean isLockedItem) {
        this(tool, text, Integer.MIN_VALUE, weight);
        this.label = label;
        this.locked = isLockedItem;
    }

    public boolean isLocked() {
        return locked;
    }
}
