package milero.activity.puzzle;

import android.graphics.Point;
import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

import app.util.ApplicationUtils;
import app.util.Logger;

/**
 * Free layout templates, read once from assets/puzzle/freedom.json. For each photo count there
 * are one or more groups, and a group holds one marker a photo: the marker's width, its centre and
 * its angle in a refWidth x refHeight frame.
 */
public class CompositionGuide {

    private static final String ASSET = "puzzle/freedom.json";

    private static int[] refSize;
    private static ArrayList<ArrayList<GuideGroup>> layouts;

    public int refWidth;
    public int refHeight;

    public CompositionGuide() {
        load();
        refWidth = refSize[0];
        refHeight = refSize[1];
    }

    /**
     * The groups for count photos; empty for a count the data does not cover.
     */
    public ArrayList<GuideGroup> getLayout(int count) {
        if (count < 1 || count > layouts.size()) {
            return new ArrayList<GuideGroup>();
        }
        return layouts.get(count - 1);
    }

    private static synchronized void load() {
        if (layouts != null) {
            return;
        }
        refSize = new int[] { 240, 320 };
        layouts = new ArrayList<ArrayList<GuideGroup>>();
        try {
            InputStream in = ApplicationUtils.getAppContext().getAssets().open(ASSET);
            byte[] data = new byte[in.available()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            JSONObject root = new JSONObject(new String(data, 0, read, "UTF-8"));
            refSize = new int[] { root.getInt("refWidth"), root.getInt("refHeight") };
            JSONArray counts = root.getJSONArray("layouts");
            for (int i = 0; i < counts.length(); i++) {
                JSONArray groups = counts.getJSONArray(i);
                ArrayList<GuideGroup> list = new ArrayList<GuideGroup>();
                for (int j = 0; j < groups.length(); j++) {
                    GuideGroup group = new GuideGroup();
                    for (String text : JsonUtil2.parseStringArray(groups.getJSONArray(j).toString())) {
                        group.markers.add(Marker.parse(text));
                    }
                    list.add(group);
                }
                layouts.add(list);
            }
        } catch (Exception e) {
            Logger.error("CompositionGuide", "load " + e.getMessage());
        }
    }

    /**
     * One template: a marker for each photo, in photo order.
     */
    public static class GuideGroup {
        public ArrayList<Marker> markers = new ArrayList<Marker>();
    }

    /**
     * bounds gives the width (its height is worked out from the photo), center the position and
     * angle the turn in degrees.
     */
    public static class Marker {
        public Rect bounds;
        public Point center;
        public int angle;

        public Marker(Rect bounds, Point center, int angle) {
            this.bounds = bounds;
            this.center = center;
            this.angle = angle;
        }

        /**
         * "left,top,right,bottom,centerX,centerY,angle"
         */
        static Marker parse(String text) {
            String[] v = text.split(",");
            int[] n = new int[7];
            for (int i = 0; i < 7; i++) {
                n[i] = Integer.parseInt(v[i].trim());
            }
            return new Marker(new Rect(n[0], n[1], n[2], n[3]), new Point(n[4], n[5]), n[6]);
        }
    }
}
