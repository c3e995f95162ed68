package app.exif.info;

import android.content.Context;
import android.media.ExifInterface;

/**
 * The effect names a capture writes into a photo's EXIF user comment, as "filter,beauty".
 */
public class EffectInfoFormatter {

    private final ExifInfo info;

    public EffectInfoFormatter(ExifInfo info, Context context) {
        this.info = info;
    }

    /** Null when the photo carries no effect text. */
    public String format() {
        return info.exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
    }

    /** Sets the effect text; ExifInfo.writeTo carries it into the saved copy. */
    public void setText(String text) {
        info.exif.setAttribute(ExifInterface.TAG_USER_COMMENT, text);
    }
}
