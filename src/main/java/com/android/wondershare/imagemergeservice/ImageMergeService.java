/*
 * Merges several image files into one JPEG grid when a client binds. Each bind that reaches onBind
 * reads a style code and an array of file paths from the intent. A background thread then sizes
 * one cell from the first image and draws each decoded image into its cell, turning landscape
 * images upright. The result is saved to a file named by MediaFile, and the path is broadcast.
 * Every path through the merge that returns normally sends exactly one completion broadcast, and
 * that broadcast carries an empty path on any failure. The AIDL binder methods only log their
 * arguments.
 */
package com.android.wondershare.imagemergeservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.wondershare.aidl.ImageMergeAidl;
import com.utils.MediaFile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ImageMergeService extends Service{

    private static final String TAG = "AIDLSerImageMergeServicevice";
    private boolean isWorking;
    private int mergeStyle = 0;
    /**
     * Binder handed to each client from onBind. Its methods neither read nor change the merge
     * state, because all merge input arrives through the bind intent instead.
     */
    private final ImageMergeAidl.Stub mBinder = new ImageMergeAidl.Stub() {

        @Override
        public void init(String method, String style) throws RemoteException {
            Log.w(TAG, "method:"+method+"style:"+style);

        }

        @Override
        public void addImage(String path, int num) throws RemoteException {
            Log.w(TAG, "path:"+path+"num:"+num);

        }

    };
    @Override
    public void onCreate() {
        Log("service created");
        isWorking = true;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        Log("service started id = " + startId);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log("service on bind");
        // A missing style extra becomes 0, which merageImage treats as nothing to merge, so it
        // broadcasts an empty path.
        int tempStyle=intent.getIntExtra(FinalValueUtils.IMAGE_MERGER_STYLE_KEY, 0);
        Log.d(TAG, "tempStyle:"+tempStyle);
        String[] pathString= intent.getStringArrayExtra(FinalValueUtils.IMAGE_MERGER_PATH_SET);
        // Decoding and encoding full-size bitmaps is slow, so the work runs off the main thread
        // where onBind is called. The binder is returned at once, and the client learns the
        // outcome only from the broadcast. The system caches the binder per intent as compared by
        // Intent.filterEquals, which ignores extras, so a merge starts only when onBind is
        // actually invoked, not on every bindService call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                merageImage(tempStyle,pathString);
            }
        }).start();
        return mBinder;
    }
    
    @Override
    public void onDestroy() {
        Log("service on destroy");
        super.onDestroy();
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log("service on unbind");
        return super.onUnbind(intent);
    }
    
    @Override
    public void onRebind(Intent intent) {
        Log("service on rebind");
        super.onRebind(intent);
    }
    
    /**
     * Checks the input and takes the cell size from the first image. It then allocates a canvas of
     * columns times cell width by rows times cell height, draws every path in order, and hands the
     * bitmap to saveBitmapAsJpg. For example, a 1920x1080 first image gives 1080x1920 cells, and
     * style two_two gives a 2160x3840 canvas. Images are drawn at their own size, unscaled. A
     * larger image spills into neighbouring cells, and a smaller one leaves the rest of its cell
     * transparent.
     */
    public void merageImage(int tempStyle, String[] pathString)
    {
        Log.d(TAG, "addImage :"+"tempStyle:"+tempStyle+"  num:"+pathString);
        Bitmap mergeBitmap=null;
        // A style of 0, a null array or an empty array ends the merge here with an empty-path
        // broadcast.
        if(tempStyle==0||pathString==null||pathString.length==0){
            sendMergeCompleteBroadcast("");
            return;
        }
        // The first image is decoded here only to measure it, except in the single-image case,
        // which draws it directly. If it cannot be decoded, the merge ends with an empty
        // broadcast.
        Bitmap bmpSize=BitmapFactory.decodeFile(pathString[0]);
        if(bmpSize==null){
            sendMergeCompleteBroadcast("");
            return;
        }
        Log("width:"+bmpSize.getWidth()+"  height"+bmpSize.getHeight());
        int SINGLE_IMG_WIDTH=0,SINGLE_IMG_HEIGHT=0;
        // The longer side always becomes the cell height, so cells are portrait. A square image
        // keeps its own dimensions.
        if(bmpSize.getWidth()>bmpSize.getHeight()){
            SINGLE_IMG_WIDTH=bmpSize.getHeight();
            SINGLE_IMG_HEIGHT=bmpSize.getWidth();
        }else{
            SINGLE_IMG_WIDTH=bmpSize.getWidth();
            SINGLE_IMG_HEIGHT=bmpSize.getHeight();
        }
        Canvas canvas;
        switch (tempStyle) {
        // Reuses the already decoded first image instead of decoding it again. After a 90-degree
        // turn, a 1920x1080 image becomes 1080x1920 and fills the canvas exactly.
        case FinalValueUtils.MergeStyle.one_one:
            /**
             * 单图特殊处理
             */
            mergeBitmap=Bitmap.createBitmap(SINGLE_IMG_WIDTH,SINGLE_IMG_HEIGHT, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(mergeBitmap);
            if(bmpSize.getWidth()>bmpSize.getHeight()){
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                bmpSize=Bitmap.createBitmap(bmpSize, 0, 0, bmpSize.getWidth(), bmpSize.getHeight(), matrix, true);
            }
            canvas.drawBitmap(bmpSize,0 ,0,null);
            break;
        case FinalValueUtils.MergeStyle.one_two:
            /**
             * 1列2行
             */
            mergeBitmap=Bitmap.createBitmap(SINGLE_IMG_WIDTH,SINGLE_IMG_HEIGHT*2, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(mergeBitmap);
            // Every path is drawn, even when there are more paths than cells. With one_two and
            // three paths, the third lands at y = 2 times the cell height, past the canvas bottom,
            // and is clipped away.
            for (int i = 0; i < pathString.length; i++) {
                Bitmap bmp=BitmapFactory.decodeFile(pathString[i]);
                // A single undecodable file discards the whole result. Setting mergeBitmap to null
                // leads to the empty-path broadcast after the switch.
                if(bmp==null){
                    mergeBitmap=null;
                    break;
                }
                // Landscape sources are rotated to portrait so they match the portrait cell. The
                // filter flag smooths the resampled pixels.
                if(bmp.getWidth()>bmp.getHeight()){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                canvas.drawBitmap(bmp,0 ,i*SINGLE_IMG_HEIGHT,null);
                // Each source is released right after drawing, so only one full-size source stays
                // in memory beside the canvas.
                bmp.recycle();
            }
            break;
        case FinalValueUtils.MergeStyle.one_three:
            /**
             * 1列3行
             */
            mergeBitmap=Bitmap.createBitmap(SINGLE_IMG_WIDTH,SINGLE_IMG_HEIGHT*3, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(mergeBitmap);
            for (int i = 0; i < pathString.length; i++) {
                Bitmap bmp=BitmapFactory.decodeFile(pathString[i]);
                if(bmp==null){
                    mergeBitmap=null;
                    break;
                }
                if(bmp.getWidth()>bmp.getHeight()){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                canvas.drawBitmap(bmp,0 ,i*SINGLE_IMG_HEIGHT,null);
                bmp.recycle();
            }
            break;
        case FinalValueUtils.MergeStyle.one_four:
            /**
             * 1列4行
             */
            mergeBitmap=Bitmap.createBitmap(SINGLE_IMG_WIDTH,SINGLE_IMG_HEIGHT*4, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(mergeBitmap);
            for (int i = 0; i < pathString.length; i++) {
                Bitmap bmp=BitmapFactory.decodeFile(pathString[i]);
                if(bmp==null){
                    mergeBitmap=null;
                    break;
                }
                if(bmp.getWidth()>bmp.getHeight()){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                canvas.drawBitmap(bmp,0 ,i*SINGLE_IMG_HEIGHT,null);
                bmp.recycle();
            }
            break;
        case FinalValueUtils.MergeStyle.two_one:
            /**
             * 2列1行
             */
            mergeBitmap=Bitmap.createBitmap(SINGLE_IMG_WIDTH*2,SINGLE_IMG_HEIGHT, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(mergeBitmap);
            for (int i = 0; i < pathString.length; i++) {
                Bitmap bmp=BitmapFactory.decodeFile(pathString[i]);
                if(bmp==null){
                    mergeBitmap=null;
                    break;
                }
                if(bmp.getWidth()>bmp.getHeight()){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                // A single row: image i goes to x = i times the cell width.
                canvas.drawBitmap(bmp,i*SINGLE_IMG_WIDTH ,0,null);
                bmp.recycle();
            }
            break;
        case FinalValueUtils.MergeStyle.two_two:
            /**
             * 2行2列
             */
            mergeBitmap=Bitmap.createBitmap(SINGLE_IMG_WIDTH*2,SINGLE_IMG_HEIGHT*2, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(mergeBitmap);
            for (int i = 0; i < pathString.length; i++) {
                Bitmap bmp=BitmapFactory.decodeFile(pathString[i]);
                if(bmp==null){
                    mergeBitmap=null;
                    break;
                }
                if(bmp.getWidth()>bmp.getHeight()){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                // Image i goes in column i%2 and row i/2. With 1080x1920 cells, i = 3 is drawn at
                // (1080, 1920).
                canvas.drawBitmap(bmp,i%2*SINGLE_IMG_WIDTH ,i/2*SINGLE_IMG_HEIGHT,null);
                bmp.recycle();
            }
            break;
        case FinalValueUtils.MergeStyle.two_three:
            /**
             * 2列3行
             */
            mergeBitmap=Bitmap.createBitmap(SINGLE_IMG_WIDTH*2,SINGLE_IMG_HEIGHT*3, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(mergeBitmap);
            for (int i = 0; i < pathString.length; i++) {
                Bitmap bmp=BitmapFactory.decodeFile(pathString[i]);
                if(bmp==null){
                    mergeBitmap=null;
                    break;
                }
                if(bmp.getWidth()>bmp.getHeight()){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                // Same two-column placement over three rows. For example, i = 5 is column 1 and
                // row 2, at (cell width, 2 times the cell height).
                canvas.drawBitmap(bmp,i%2*SINGLE_IMG_WIDTH ,i/2*SINGLE_IMG_HEIGHT,null);
                bmp.recycle();
            }
            break;
        case FinalValueUtils.MergeStyle.three_one:
            /**
             * 3列1行
             */
            mergeBitmap=Bitmap.createBitmap(SINGLE_IMG_WIDTH*3,SINGLE_IMG_HEIGHT, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(mergeBitmap);
            for (int i = 0; i < pathString.length; i++) {
                Bitmap bmp=BitmapFactory.decodeFile(pathString[i]);
                if(bmp==null){
                    mergeBitmap=null;
                    break;
                }
                if(bmp.getWidth()>bmp.getHeight()){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                canvas.drawBitmap(bmp,i*SINGLE_IMG_WIDTH ,0,null);
                bmp.recycle();
            }
            break;
        case FinalValueUtils.MergeStyle.three_two:
            /**
             * 3列2行
             */
            mergeBitmap=Bitmap.createBitmap(SINGLE_IMG_WIDTH*3,SINGLE_IMG_HEIGHT*2, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(mergeBitmap);
            for (int i = 0; i < pathString.length; i++) {
                Bitmap bmp=BitmapFactory.decodeFile(pathString[i]);
                if(bmp==null){
                    mergeBitmap=null;
                    break;
                }
                if(bmp.getWidth()>bmp.getHeight()){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                // Three columns: i = 4 gives column 1 and row 1, so it is drawn at (cell width,
                // cell height).
                canvas.drawBitmap(bmp,i%3*SINGLE_IMG_WIDTH ,i/3*SINGLE_IMG_HEIGHT,null);
                bmp.recycle();
            }
            break;
        case FinalValueUtils.MergeStyle.three_three:
            /**
             * 3行3列
             */
            mergeBitmap=Bitmap.createBitmap(SINGLE_IMG_WIDTH*3,SINGLE_IMG_HEIGHT*3, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(mergeBitmap);
            for (int i = 0; i < pathString.length; i++) {
                Bitmap bmp=BitmapFactory.decodeFile(pathString[i]);
                if(bmp==null){
                    mergeBitmap=null;
                    break;
                }
                if(bmp.getWidth()>bmp.getHeight()){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                // For example, i = 7 gives column 1 and row 2, at (cell width, 2 times the cell
                // height).
                canvas.drawBitmap(bmp,i%3*SINGLE_IMG_WIDTH ,i/3*SINGLE_IMG_HEIGHT,null);
                bmp.recycle();
            }
            break;
        case FinalValueUtils.MergeStyle.four_one:
            /**
             * 4列1行
             */
            mergeBitmap=Bitmap.createBitmap(SINGLE_IMG_WIDTH*4,SINGLE_IMG_HEIGHT, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(mergeBitmap);
            for (int i = 0; i < pathString.length; i++) {
                Bitmap bmp=BitmapFactory.decodeFile(pathString[i]);
                if(bmp==null){
                    mergeBitmap=null;
                    break;
                }
                if(bmp.getWidth()>bmp.getHeight()){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                // Four cells side by side in one row, at x = i times the cell width.
                canvas.drawBitmap(bmp,i*SINGLE_IMG_WIDTH ,0,null);
                bmp.recycle();
            }
            break;
        // Unrecognised codes, such as 11 or 24, get an empty-path broadcast and nothing is saved.
        default:
            sendMergeCompleteBroadcast("");
            return;
        }
        // Reached when any decode inside a loop failed.
        if(mergeBitmap==null)
        {
            Log.w(TAG, "mergeBitmap is null return");
            sendMergeCompleteBroadcast("");
            return;
        }
        // The output file name comes from MediaFile.getImageName for the JPG format.
        saveBitmapAsJpg(mergeBitmap, MediaFile.getImageName(MediaFile.KImageFormatJPG));
    }
    
    /**
     * Writes the bitmap at JPEG quality 100 and then recycles it on both the success and the
     * failure path, so callers must not touch the bitmap afterwards. It broadcasts the path after
     * writing, or an empty path if the file cannot be opened.
     */
    void saveBitmapAsJpg(Bitmap bitmap,String path)
    {
        Log("SavePath:"+path);
            Log("deswidth:"+bitmap.getWidth()+"  desheight"+bitmap.getHeight());
            FileOutputStream fos;
                try {
                    fos = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } catch (FileNotFoundException e) {
                    Log.w("TAG","error"+e);
                    bitmap.recycle();
                    sendMergeCompleteBroadcast("");
                    e.printStackTrace();
                    return;
                }
        bitmap.recycle();
        sendMergeCompleteBroadcast(path);
    }
    
    
    /**
     * send merge complete broadcast even if the image has not yet merged.
     * @param filePath path of the merged image, or empty if nothing was saved
     */
    private void sendMergeCompleteBroadcast(String filePath){
        Intent intent=new Intent();
        intent.setAction(FinalValueUtils.BC_IMAGE_MERGER_COMPLETE);
        intent.putExtra(FinalValueUtils.IMAGE_MERGER_DESPATH, filePath);
        // The flag lets receivers in applications that are in the stopped state also get the
        // completion broadcast.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
        Log("send merge complete broadcast!:"+filePath);
    }
    /**
     * Calls written as Log(...) resolve to this helper, while Log.w and Log.d resolve to
     * android.util.Log. Java keeps method and type names in separate namespaces, which is why the
     * body spells out the full class name.
     */
    private void Log(String message)
    {
        android.util.Log.i(TAG, "----------"+message+"----------");
    }
}
