package milero.activity.gallery;

/**
 * A photo of an album list: the {@link GalleryItem} under the accessor names the album list code
 * uses.
 */
public class PhotoData extends GalleryItem {

	public boolean isSelect() {
		return isSelected();
	}

	public void setSelect(boolean select) {
		setSelected(select);
	}
}
