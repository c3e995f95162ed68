/*
 * Two-option choice dialog used in one of two modes. When external storage is available it offers
 * internal or external storage. In that mode it prepares a MileRo folder on the external volume,
 * checks that a file can be written there, records the outcome in preferences and checks the
 * stored choice. Otherwise it offers a full-screen or 4:3 photo ratio for the front or back
 * camera, and checks the first option when the preference under the given key is true. Taps report
 * index 0 or 1 to the listener, and the window is resized on each focus gain.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ApplicationUtils;
import app.util.PrefsUtil;
import app.util.StorageVolumes;

import milero.activity.R;

import java.io.File;
import java.io.FileOutputStream;

public class StorageChoiceDialog extends BaseDialog implements View.OnClickListener{
    private Context mContext;
    private TextView titleView;
    private boolean mIsExternalAvailable;
    private RadioButton mInternalBtn;
    private RadioButton mExternalBtn;
    private RelativeLayout mInternalLayout;
    private RelativeLayout mExternalLayout;
    private View mExternalInfo;
    private String mPrefKey;
    private boolean mDefValue;
    private StorageChoiceListener mListener;

    public interface StorageChoiceListener{
        void onChoice(int index);
    }
    /**
     * initContent has already run inside super, so the views exist; initViews comes last because
     * it reads the context, flag, key and default assigned here.
     */
    public StorageChoiceDialog(Context context, boolean isExternalAvailable, String key, boolean defValue, StorageChoiceListener listener){
        super(context, R.style.ChoiceDialogTheme);
        mContext = context;
        mIsExternalAvailable = isExternalAvailable;
        mPrefKey = key;
        mDefValue = defValue;
        mListener = listener;
        setCanceledOnTouchOutside(true);
        initViews();
    }

    private void initViews() {
        TextView info_text = (TextView) findViewById(R.id.dlg_info_text);
        TextView external_info = (TextView) findViewById(R.id.dlg_external_info);
        titleView = (TextView)findViewById(R.id.title);
        if(mIsExternalAvailable){
            // A null path hides the external option and stores false.
            String path = StorageVolumes.getInstance().getExternalVolumePath(mContext);
            if(path!=null){
                // The path ends with a separator. For example, "/storage/sd" becomes
                // "/storage/sd/MileRo/".
                path=path+File.separator+"MileRo"+File.separator;
                File file = new File(path);
                // mkdir creates only the MileRo folder itself, so it fails when the volume path
                // does not exist, which hides the external option.
                if(!file.exists()){
                    boolean isMkSuccess=file.mkdir();
                    if(isMkSuccess){
                        mExternalLayout.setVisibility(View.VISIBLE);
                        mExternalInfo.setVisibility(View.VISIBLE);
                        PrefsUtil.putString("extenrnal_sdcard_path",path);
                    }else{
                        mExternalInfo.setVisibility(View.GONE);
                        mExternalLayout.setVisibility(View.GONE);
                        PrefsUtil.putBoolean("extenrnal_sdcard", false);
                    }
                }else{
                    PrefsUtil.putString("extenrnal_sdcard_path",path);
                    mExternalLayout.setVisibility(View.VISIBLE);
                    mExternalInfo.setVisibility(View.VISIBLE);
                }
            }else{
                mExternalLayout.setVisibility(View.GONE);
                mExternalInfo.setVisibility(View.GONE);
                PrefsUtil.putBoolean("extenrnal_sdcard", false);
            }

            // probe whether the external folder is writable
            if(mExternalLayout.getVisibility()==View.VISIBLE){
                FileOutputStream fab = null;
                try{
                    // The path already ends with a separator, so this resolves to
                    // MileRo/temp.jpg. Any failure to open the file counts as not writable.
                    File f = new File(path+File.separator+"temp.jpg");
                    fab = new FileOutputStream(f);
                    fab.close();
                }catch(Exception e){
                    external_info.setText(R.string.extsdcard_notice);
                    // Only the radio is hidden and the row stays visible, so onClick checks this
                    // radio's visibility to ignore taps on the row.
                    mExternalBtn.setVisibility(View.GONE);
                    PrefsUtil.putBoolean("extenrnal_sdcard", false);
                    PrefsUtil.putString("extenrnal_sdcard_path", "");
                    e.printStackTrace();
                }

            }
            // Read after any false written above, so a failed folder or write check leaves
            // internal checked.
            if(PrefsUtil.getBoolean("extenrnal_sdcard", false)){
                mExternalBtn.setChecked(true);
                mInternalBtn.setChecked(false);
            }else{
                mExternalBtn.setChecked(false);
                mInternalBtn.setChecked(true);
            }
        }else{
            // In the aspect-ratio mode the first row is hidden when the default is false.
            if(!mDefValue){
                mInternalLayout.setVisibility(View.GONE);
            }else{
                mInternalLayout.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.dlg_first_extra).setVisibility(View.GONE);
            findViewById(R.id.dlg_second_extra).setVisibility(View.GONE);
            // The first text gets the screen's reduced ratio and the second the pair 4 and 3,
            // through the same pattern.
            info_text.setText(formatResolution(getContext(),R.string.photo_scale));
            external_info.setText(String.format(getContext().getString(R.string.photo_scale),4,3));
            // The front resolution string is used only for this key, and any other key gets the
            // back one. The title is the text before its first "(", so the string must contain one
            // or substring throws.
            if("is_front_full_screen_aspect_ratio".equals(mPrefKey)){
                String sFull = mContext.getString(R.string.front_photo_resolution);
                titleView.setText(sFull.substring(0,sFull.indexOf("(")));
            }else{
                String sFull = mContext.getString(R.string.back_photo_resolution);
                titleView.setText(sFull.substring(0,sFull.indexOf("(")));
            }
            // True checks the first, screen-ratio option.
            if(PrefsUtil.getBoolean(mPrefKey,mDefValue)){
                mInternalBtn.setChecked(true);
                mExternalBtn.setChecked(false);
            }else{
                mInternalBtn.setChecked(false);
                mExternalBtn.setChecked(true);
            }
        }
    }

    private void adjustSize() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Same sizing as ChoiceDialog: 60% or 80% of the display width, and a height from the
        // button bar plus the title lines.
        int buttonHeight = findViewById(R.id.dlg_button_bar).getHeight();
        if(display.getWidth()>display.getHeight()){
            lp.width=(int) (display.getWidth()*0.6);
        }else{
            lp.width=(int) (display.getWidth()*0.8);
        }
        lp.height=buttonHeight+titleView.getHeight()*titleView.getLineCount();
        window.setAttributes(lp);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.choice_dialog);
        mInternalBtn = (RadioButton)findViewById(R.id.dlg_first_radio);
        mExternalBtn = (RadioButton)findViewById(R.id.dlg_second_radio);
        mInternalLayout = (RelativeLayout)findViewById(R.id.dlg_first_layout);
        mExternalLayout = (RelativeLayout)findViewById(R.id.dlg_second_layout);
        mExternalInfo = findViewById(R.id.dlg_storage_hint);
        mInternalLayout.setOnClickListener(this);
        mExternalLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dlg_first_layout:
                mInternalBtn.setChecked(true);
                mExternalBtn.setChecked(false);
                if(mListener!=null){
                    mListener.onChoice(0);
                }
                break;
            case R.id.dlg_second_layout:
                // Ignores taps on the external row after the write check has hidden its radio.
                if(mExternalBtn.getVisibility()==View.GONE){
                    break;
                }
                mInternalBtn.setChecked(false);
                mExternalBtn.setChecked(true);
                if(mListener!=null){
                    mListener.onChoice(1);
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus){
            adjustSize();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Reduces the real screen size to its smallest integer ratio, larger side first, e.g. 1920 ×
     * 1080 has gcd 120, giving 16 and 9 for the pattern's two placeholders.
     */
    public static String formatResolution(Context context, int id) {
        String pattern = context.getString(id);
        Point size = ApplicationUtils.getRealScreenSize(context);
        int max = Math.max(size.x, size.y);
        int min = Math.min(size.x, size.y);
        int g = ApplicationUtils.gcd(max, min);
        int ratio_width=max/g;
        int ratio_height=min/g;
        return String.format(pattern, ratio_width, ratio_height);
    }
}
