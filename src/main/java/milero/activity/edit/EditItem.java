/*
 * Holds one edit-menu entry: its ItemType, a label given as a resource id or as a literal name
 * string, an icon given as a resource id or a file path, a new-item flag and one int payload. The
 * effect, angle and flip-mode accessors and getData/setData all read and write that same data
 * field, so what it means depends only on the item type the caller set.
 */
package milero.activity.edit;

public class EditItem {
    private ItemType itemType;
    private int nameResid;
    private int imgResid;
    private String imgPath;
    private boolean isNew;// 是否是新加入的
    private String chineseName;
    private int data;// 数据, 比如滤镜ID或者翻转模式或者角度,不同的选项,这个data对应的值不同

    /**
     * Leaves chineseName and imgPath null, and isNew stays false.
     */
    public EditItem(ItemType itemType, int nameResid, int imgResid, int data) {
        this.itemType = itemType;
        this.nameResid = nameResid;
        this.imgResid = imgResid;
        this.data = data;
    }

    /**
     * The label is a literal string instead of a resource id, so nameResid stays 0.
     */
    public EditItem(ItemType itemType, String cname, int imgResid, int data) {
        this.itemType = itemType;
        this.chineseName = cname;
        this.imgResid = imgResid;
        this.data = data;
    }

    public EditItem(ItemType itemType, int nameResid, int imgResid) {
        // When no payload is given, data is set to Integer.MIN_VALUE.
        this(itemType, nameResid, imgResid, Integer.MIN_VALUE);
    }

    public EditItem(int nameResid, int imgResid, int effectId) {
        // Shorthand that fixes the type to EFFECT and stores effectId in data.
        this(ItemType.EFFECT, nameResid, imgResid, effectId);

    }

    public int getNameResid() {
        return nameResid;
    }

    public void setNameResid(int nameResid) {
        this.nameResid = nameResid;
    }

    public int getImgResid() {
        return imgResid;
    }

    public void setImgResid(int imgResid) {
        this.imgResid = imgResid;
    }

    public int getEffectID() {
        return data;
    }

    public void setEffectID(int effectID) {
        this.data = effectID;
    }

    public int getAngle() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public int getData() {
        return data;
    }

    public void setAngle(int angle) {
        this.data = angle;
    }

    public int getFlipMode() {
        return data;
    }

    public void setFlipMode(int mode) {
        this.data = mode;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public EditItem(ItemType itemType, int nameResid, String imgPath, int data, boolean isNew) {
        // Chains with Integer.MIN_VALUE as imgResid, so a path-based item does not carry a real
        // icon resource id; imgPath and isNew are set after the chained call.
        this(itemType, nameResid, Integer.MIN_VALUE, data);
        this.imgPath = imgPath;
        this.isNew = isNew;
    }

    public EditItem(ItemType itemType, String cname, String imgPath, int data, boolean isNew) {
        this(itemType, cname, Integer.MIN_VALUE, data);
        this.imgPath = imgPath;
        this.isNew = isNew;
    }

    /**
     * Path-based EFFECT item; isNew keeps its default of false.
     */
    public EditItem(int nameResid, String imgPath, int effectId) {
        this(ItemType.EFFECT, nameResid, Integer.MIN_VALUE, effectId);
        this.imgPath = imgPath;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getChineseName() {
        return chineseName;
    }

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public enum ItemType {
        ADJUST,
        BEAUTY,
        EFFECT,
        ROTATE,
        FLIP,
        CROP,
        DECOLOR,
        TILTSHIFT,
    }
}
