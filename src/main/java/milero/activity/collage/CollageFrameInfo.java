/*
 * Plain holder for the output frame size, its on-screen size and a drawing rectangle.
 */
package milero.activity.collage;

import android.graphics.Rect;

/**
 * 保存拼图窗口基本信息
 */
public class CollageFrameInfo {
    public int frameWidth;
    public int frameHeight;
    public int frameWidthShow;
    public int frameHeightShow;
    public Rect drawRect;
}
