/*
 * Keeps the camcorder quality choice for a rotating icon button: which of 480P, 720P and 1080P the
 * screen allows, which one is current, and the stored value under "camcorder_profile_quality". The
 * constructor builds the supported list. restoreQuality then reads and checks the stored value,
 * and cycleQuality steps through the list. Both go through setQuality, which updates the icon and
 * writes the choice back to the preferences.
 */
package milero.activity.capture;

import android.media.CamcorderProfile;
import android.view.View;

import camera.device.DeviceHelper;
import app.util.ApplicationUtils;
import app.util.PrefsUtil;
import com.alletro.RotateImageView;

import java.util.ArrayList;

import milero.R;

public final class CamcorderQualityButton {

    private RotateImageView iconView;

    /**
     * profileIds and iconResIds are parallel arrays: indices 0, 1 and 2 pair a CamcorderProfile
     * quality with its icon drawable, and updateIcon finds the icon through that shared index.
     */
    private int[] profileIds;
    private int[] iconResIds;
    private int currentQuality;
    private ArrayList<Integer> supportedQualities;

    protected CamcorderQualityButton(RotateImageView iconImageView) {
        this.profileIds = new int[3];
        this.iconResIds = new int[3];
        // Used until restoreQuality reads the stored value.
        this.currentQuality = CamcorderProfile.QUALITY_480P;
        this.supportedQualities = new ArrayList<Integer>();
        this.iconView = iconImageView;

        this.profileIds[0] = CamcorderProfile.QUALITY_480P;
        this.profileIds[1] = CamcorderProfile.QUALITY_720P;
        this.profileIds[2] = CamcorderProfile.QUALITY_1080P;

        this.iconResIds[0] = R.drawable.camcorder_high_selector;
        this.iconResIds[1] = R.drawable.camcorder_hd_selector;
        this.iconResIds[2] = R.drawable.camcorder_full_selector;

        // The list is filled here so that restoreQuality, which checks stored values against it,
        // can run right after construction.
        updateSupportedQualities();
    }

    protected void restoreQuality() {
        int profileId = PrefsUtil.getInt("camcorder_profile_quality", CamcorderProfile.QUALITY_480P);
        // A stored 720P or 1080P that this screen does not allow falls back to 480P, and the
        // fallback is written back so the next read gets it too.
        if (profileId == CamcorderProfile.QUALITY_720P && !(this.supportedQualities.contains(this.profileIds[1]))) {
            PrefsUtil.putInt("camcorder_profile_quality", CamcorderProfile.QUALITY_480P);
            profileId = CamcorderProfile.QUALITY_480P;
        }
        if (profileId == CamcorderProfile.QUALITY_1080P && !(this.supportedQualities.contains(this.profileIds[2]))) {
            PrefsUtil.putInt("camcorder_profile_quality", CamcorderProfile.QUALITY_480P);
            profileId = CamcorderProfile.QUALITY_480P;
        }
        this.currentQuality = profileId;
        setQuality(this.currentQuality);
    }

    public void updateSupportedQualities() {
        this.supportedQualities.clear();
        int screenShortSide = ApplicationUtils.getScreenShortSide();
        // A short screen side below 720 allows 480P only, 720 up to 1079 adds 720P, and 1080 or
        // more adds 1080P; for example, a short side of 1080 gives all three.
        if (screenShortSide < 720) {
            this.supportedQualities.add(this.profileIds[0]);
        } else {
            ApplicationUtils.getScreenShortSide();
            screenShortSide = ApplicationUtils.getScreenShortSide();
            if (screenShortSide < 1080) {
                this.supportedQualities.add(this.profileIds[0]);
                this.supportedQualities.add(this.profileIds[1]);
            } else {
                this.supportedQualities.add(this.profileIds[0]);
                this.supportedQualities.add(this.profileIds[1]);
                this.supportedQualities.add(this.profileIds[2]);
            }
        }
        if (DeviceHelper.deviceId == 100663296 && this.supportedQualities.contains(this.profileIds[2])) {
            // The Integer cast selects remove(Object), so the value is removed rather than the
            // element at that index.
            this.supportedQualities.remove((Integer) this.profileIds[2]);
        }
    }

    protected void cycleQuality() {
        for (int i = 0; i < this.supportedQualities.size(); i++) {
            if (this.currentQuality == this.supportedQualities.get(i).intValue()) {
                // Moves to the next supported entry and wraps at the end: with three entries and
                // 1080P current, (2 + 1) % 3 = 0 selects 480P. If the current value is not in the
                // list, nothing changes.
                int index = (i + 1) % this.supportedQualities.size();
                setQuality(this.supportedQualities.get(index).intValue());
                return;
            }
        }
    }

    private void setQuality(int quality) {
        this.currentQuality = quality;
        updateIcon(quality);
        PrefsUtil.putInt("camcorder_profile_quality", quality);
    }

    private void updateIcon(int quality) {
        for (int i = 0; i < this.profileIds.length; i++) {
            if (this.profileIds[i] == quality) {
                this.iconView.setImageResource(this.iconResIds[i]);
                break;
            }
        }
        // The view is made visible even when no entry in profileIds matches and the image stays as
        // it was.
        this.iconView.setVisibility(View.VISIBLE);
    }
}
