/*
 * Holds one media record read from the database as public fields and exposes them through the
 * IContent accessors; release frees the thumbnail bitmap's pixel memory.
 */
package com.database;

import android.graphics.Bitmap;

/**
 * DBContent描述了从数据库中可以拿到的某一条内容的mData,可能包含的mData包括:
 * id: 在数据库中的id
 * path: 本地路径
 * name: 显示的名称
 * time: 创建或修改时间
 * thumb: 缩略图Bitmap
 * width: 图片宽度
 * height: 图片高度
 */
public class DBContent implements IContent {

    public String path = null;
    public String name = null;
    public long time = 0;
    public Bitmap thumb = null;
    /**
     * -1 marks a record with no database id; no constructor sets id, path, orietation, effect or
     * locale, so callers assign them directly.
     */
    public int id = -1;
    public int width = 0;
    public int height = 0;
    public int orietation;
    public int effect = 0;
    public String locale = null;
    /**
     * The five-argument and three-argument constructors leave this as the empty string; only the
     * six-argument one replaces it, and it may pass null.
     */
    public String additional = "";

    public DBContent(String name, long time, Bitmap thumb, int width, int height) {
        super();
        this.name = name;
        this.time = time;
        this.thumb = thumb;
        this.width = width;
        this.height = height;
    }

    public DBContent(String name, long time, Bitmap thumb, int width, int height, String additional) {
        super();
        this.name = name;
        this.time = time;
        this.thumb = thumb;
        this.width = width;
        this.height = height;
        this.additional = additional;
    }

    public DBContent(String name, long time, Bitmap thumb) {
        // Width and height fall back to 0, the same as the field defaults.
        this(name, time, thumb, 0, 0);
    }

    public DBContent() {

    }

    public void release() {
        // Checking isRecycled and nulling the field afterwards makes repeated calls harmless and
        // drops the reference to the bitmap.
        if (thumb != null && !thumb.isRecycled()) {
            thumb.recycle();
        }
        thumb = null;
    }

    @Override
    public String toString() {
        return "GifContent [path=" + path + ", name=" + name + ", time=" + time
                + ", thumb=" + thumb + ", width=" + width + ", height="
                + height + additional	+ "]";
    }

    @Override
    public int getID() {
        return this.id;
    }

    @Override
    public String getImagePath() {
        return this.path;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public long getModifyTime() {
        // Returns time exactly as passed to the constructor; no unit is converted here.
        return this.time;
    }
}
