/*
 * Holds the descriptive data of one filter effect: id, name resource id and display name,
 * thumbnail and filter file paths, category code, sort order and enabled and selected flags. Every
 * field except enabled is public, so callers may read or write it directly as well as through the
 * accessors. Each constructor fills a different subset of fields; any field it leaves out keeps
 * the Java default, except category, which starts at 10102.
 */
package app.effect;

public final class EffectInfo {
    private boolean enabled;
    /**
     * Any constructor that takes no category keeps this value; for example, new EffectInfo(1, 2,
     * "a.png") has category 10102.
     */
    public int category = 10102;
    public String description;
    /**
     * May list several filter files joined by commas, as the sakura preset in EffectPresets does,
     * so readers must be ready to split it.
     */
    public String filePath;
    public int id;
    public String name;
    public int nameResId;
    public boolean selected;
    /**
     * Only the (id, nameResId, sortOrder) constructor sets this, and there is no setter, so every
     * other constructor leaves it 0.
     */
    public int sortOrder;
    public String thumbnailFile;

    public int getCategory() {
        return this.category;
    }

    public String getName() {
        return this.name;
    }

    public String getThumbnailFile() {
        return this.thumbnailFile;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public int getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    public int getNameResId() {
        return this.nameResId;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Description and thumbnailFile become empty strings, but name and filePath stay null.
     */
    public EffectInfo() {
        this.id = 0;
        this.description = "";
        this.nameResId = 0;
        this.thumbnailFile = "";
    }

    /**
     * Name stays null here, so EffectPresets.findEffectByName cannot return an object built this
     * way.
     */
    public EffectInfo(int id, int nameResId, String thumbnailFile) {
        this.id = id;
        this.nameResId = nameResId;
        this.thumbnailFile = thumbnailFile;
    }

    public EffectInfo(int id, int nameResId, String name, String thumbnailFile) {
        this.id = id;
        this.nameResId = nameResId;
        this.thumbnailFile = thumbnailFile;
        this.name = name;
    }

    public EffectInfo(int id, int nameResId, String name, String thumbnailFile, String filePath, boolean selected) {
        this.id = id;
        this.nameResId = nameResId;
        this.thumbnailFile = thumbnailFile;
        this.name = name;
        this.filePath = filePath;
        this.selected = selected;
    }

    public EffectInfo(int id, int nameResId, String name, String thumbnailFile, int category, boolean enabled) {
        this.id = id;
        this.nameResId = nameResId;
        this.thumbnailFile = thumbnailFile;
        this.name = name;
        this.category = category;
        this.enabled = enabled;
    }

    public EffectInfo(int id, int nameResId, String name, String thumbnailFile, int category, boolean enabled, String filePath, boolean selected) {
        this.id = id;
        this.nameResId = nameResId;
        this.thumbnailFile = thumbnailFile;
        this.name = name;
        this.category = category;
        this.enabled = enabled;
        this.filePath = filePath;
        this.selected = selected;
    }

    /**
     * Thumbnail, name and paths stay null; the only fields set are id, nameResId and sortOrder.
     */
    public EffectInfo(int id, int nameResId, int sortOrder) {
        this.id = id;
        this.nameResId = nameResId;
        this.sortOrder = sortOrder;
    }

    /**
     * Matches the eight-argument constructor except that nameResId stays 0.
     */
    public EffectInfo(int id, String name, String thumbnailFile, int category, boolean enabled, String filePath, boolean selected) {
        this.id = id;
        this.thumbnailFile = thumbnailFile;
        this.name = name;
        this.category = category;
        this.enabled = enabled;
        this.filePath = filePath;
        this.selected = selected;
    }
}
