/*
 * Lets the user pick a nearby place and return it to the caller. On start it checks that GPS and a
 * network are available, gets a fix (the last known one, or one from location updates) and asks
 * the LocationFetcher for places around it. The fetcher answers through LocationHandler with
 * message 2 (nearby places) or 3 (keyword results); each answer replaces addresses and redraws the
 * list. The activity, the adapter, the handler and the listeners share addresses, lastLocation,
 * checkedIndex and locationName, and OK returns the row at checkedIndex as the result.
 */
package milero.activity.share.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ToastUtil;
import com.location.GeoAddress;
import com.location.LocationUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.dialog.BaseDialog;
import app.dialog.MessageDialog;
import milero.activity.R;
import milero.share.provider.ShareTarget;
import milero.share.watcher.TextWatcherAdapter;
import milero.share.util.NetworkUtil;

/**
 * One instance handles button clicks, list item clicks and row checkbox changes; onItemClick is
 * empty, so a place is chosen through the row checkboxes.
 */
public class LocationActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Key of the incoming extra holding a place name; the row with that name starts out checked.
     */
    public static String EXTRA_LOCATION = "location";
    public static String EXTRA_ADDRESS = "address";

    private EditText keywordEdit;
    private ListView listView;
    private AddressAdapter adapter;
    private View progressView;
    private TextView errorText;
    private MessageDialog dialog;
    private LocationFetcher locationSearcher;
    private Handler handler;
    private LocationManager locationManager;
    private GpsLocationListener locationListener;
    /**
     * Most recent fix; null until one arrives, and both the nearby search and the keyword search
     * are skipped while it is null.
     */
    private Location lastLocation;
    private Button okButton;
    private Button cancelButton;


    /**
     * 存储地址列表
     */
    private ArrayList<GeoAddress> addresses = new ArrayList<GeoAddress>();

    CompoundButton.OnCheckedChangeListener checkListener = null;
    Button extraButton = null;
    /**
     * Position of the single checked row; -1 means none, and OK then only shows a toast.
     */
    private int checkedIndex = -1;
    /**
     * Cleared on the first checkbox change, after which checkedIndex alone decides which row is
     * checked.
     */
    private String locationName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        initViews();

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_LOCATION)) {
            locationName = intent.getExtras().getString(EXTRA_LOCATION);
        }
        // onDestroy uses the manager, the listener and the fetcher, so all of them are set up
        // here.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new GpsLocationListener();
        handler = new LocationHandler(this);
        // The fetcher gets the handler so its results can come back as messages 2 and 3.
        locationSearcher = new LocationFetcher(this, handler);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Drops any queued message 4, which would otherwise call startLocating after the
            // activity is gone.
            handler.removeMessages(4);
        }
        // Stops updates so the listener no longer starts nearby searches.
        locationManager.removeUpdates(locationListener);
        // Clears the handler given to the fetcher in onCreate.
        locationSearcher.setHandler(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Runs on every start, so coming back from location settings runs the checks again: GPS
        // off shows the dialog, no network shows the error state, otherwise locating starts behind
        // the progress view.
        super.onStart();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsDisabledDialog();
        } else if (NetworkUtil.getNetworkType(this) == ShareTarget.CONN_TYPE_NONE) {
            ToastUtil.showResId(this, R.string.networkError, Toast.LENGTH_SHORT);
            updateViewState(-1);
        } else {
            startLocating();
            updateViewState(0);
        }
    }

    private void startLocating() {
        // Fine accuracy at low power, with cost allowed and no altitude or bearing;
        // getBestProvider with true picks only among enabled providers.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);//精确
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗

        String bestProvider = locationManager.getBestProvider(criteria, true);

        // A cached fix is used at once; without one, updates are asked for at least 1000 ms and 10
        // m apart, and the listener starts the search once a fix arrives.
        Location location = locationManager.getLastKnownLocation(bestProvider);
        if (location == null) {
            locationManager.requestLocationUpdates(bestProvider, 1000, 10, locationListener);
        }
        if (location != null) {
            lastLocation = location;
            Log.i("LocationActivity", "startLocate,Latitude=" + lastLocation.getLatitude() + "  Longitude=" + lastLocation.getLongitude());
            if (lastLocation != null) {
                // The nearby results arrive later as message 2.
                locationSearcher.asyncGetArroundLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }
    }

    private void showGpsDisabledDialog() {
        // The dialog is built once and reused on later starts.
        if (dialog == null) {
            updateViewState(-1);
            dialog = new MessageDialog(LocationActivity.this, R.style.DialogStyle);
            dialog.setMessage(R.string.share_location_provider_unavailable);
            dialog.setFirstButtonText(R.string.common_setting);

            // Stretches the content to full width, wraps its height and aligns it left.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialog.getContentView().getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.LEFT;
            dialog.getContentView().setLayoutParams(layoutParams);

            dialog.setListener(new BaseDialog.BaseListener() {

                @Override
                public void onResult(int id, Dialog d) {
                    // Id 0 opens the system location settings and closes this screen; every id
                    // dismisses the dialog.
                    if (id == 0) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        finish();
                    }
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    private void initViews() {
        keywordEdit = (EditText) findViewById(R.id.location_key_word_edit);
        keywordEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each change to non-empty text starts a keyword search once a fix exists; unlike
                // the search button, it does not switch to the progress view.
                String keyword = keywordEdit.getText().toString();
                if (!TextUtils.isEmpty(keyword) && lastLocation != null) {
                    locationSearcher.asyncSearchArroundLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), keyword);
                }
                super.afterTextChanged(s);
            }
        });
        findViewById(R.id.location_search_butn).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.location_list);
        progressView = findViewById(R.id.location_progress);
        errorText = (TextView) findViewById(R.id.location_error_msg_text);
        okButton = (Button) findViewById(R.id.gps_ok);
        cancelButton = (Button) findViewById(R.id.gps_cancle);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * -1 shows only the error text, 0 only the progress view and 1 only the list; any other value
     * leaves the views as they are.
     */
    private void updateViewState(int state) {
        switch (state) {
            case -1:
                listView.setVisibility(View.INVISIBLE);
                errorText.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                break;
            case 0:
                progressView.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                progressView.setVisibility(View.INVISIBLE);
                errorText.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    private void refreshList() {
        // A null list shows the error state. An empty list before any results changes nothing, so
        // a visible progress view stays.
        if (addresses == null) {
            updateViewState(-1);
        } else if (addresses.size() != 0) {
            // The adapter is made on the first non-empty result; it reads the addresses field on
            // each call, so later results only need a notify.
            if (adapter == null) {
                adapter = new AddressAdapter();
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            updateViewState(1);
        } else if (adapter != null) {
            // An empty result after earlier ones shows the now-empty list instead of leaving old
            // rows.
            adapter.notifyDataSetChanged();
            updateViewState(1);
        }
    }

    private class GpsLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // 当坐标改变时触发此函数
            if (LocationUtil.isBetterLocation(location, lastLocation, 5 * 60 * 1000)) {
                // A fix replaces lastLocation only if isBetterLocation accepts it against the
                // current one, with a window argument of 300000 ms (five minutes); each accepted
                // fix starts a new nearby search.
                lastLocation = location;
                Log.i("LocationActivity", "CustomLocationListener,Latitude=" + lastLocation.getLatitude() +
                        "  Longitude=" + lastLocation.getLongitude());
                if (lastLocation != null) {
                    locationSearcher.asyncGetArroundLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }

    /**
     * Static, holding the activity weakly, so queued messages do not keep a destroyed activity in
     * memory; once the activity is collected, messages are ignored.
     */
    private static class LocationHandler extends Handler {

        private WeakReference<LocationActivity> activityRef;

        public LocationHandler(LocationActivity activity) {
            activityRef = new WeakReference<LocationActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LocationActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                // Nearby results come under the key "locations"; a missing key gives a null list,
                // which refreshList shows as the error state.
                case 2:
                    Bundle data = msg.getData();
                    if (data != null) {
                        activity.addresses = data.getParcelableArrayList("locations");
                        activity.refreshList();
                        // Updates stop after the first nearby result, so later fixes do not
                        // replace the list the user is choosing from.
                        activity.locationManager.removeUpdates(activity.locationListener);
                    } else {
                        activity.updateViewState(-1);
                    }
                    break;
                // Keyword results come under "location" and leave location updates running.
                case 3:
                    Bundle data1 = msg.getData();
                    if (data1 != null) {
                        activity.addresses = data1.getParcelableArrayList("location");
                        activity.refreshList();
                    } else {
                        activity.updateViewState(-1);
                    }
                    break;
                case 4:
                    // Message 4 starts locating again.
                    activity.startLocating();
                    break;
                default:
                    break;
            }
        }

    }

    private class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the field at call time, so lists that the handler swaps in show up after a
            // notify.
            return addresses.size();
        }

        @Override
        public Object getItem(int position) {
            return addresses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is set again on each call, the checkbox state
            // included.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplication())
                        .inflate(R.layout.item_location_list, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.location_name);
            TextView address = (TextView) convertView.findViewById(R.id.location_address);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.snslist_checkBox);
            GeoAddress data = addresses.get(position);
            name.setText(data.name);
            // The plain tag holds the position that onCheckedChanged reads; the name goes under
            // tag_first.
            checkBox.setTag(position);
            checkBox.setTag(R.id.tag_first, data.name);
            checkBox.setOnCheckedChangeListener(LocationActivity.this);
            // A row whose name matches the preselected name becomes the checked row.
            if (locationName.equals(data.name)) {
                checkedIndex = position;
            }

            // Only the row at checkedIndex is left checked; recycled rows lose any state they had
            // before.
            if (checkedIndex == position) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            return convertView;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.location_search_butn:
                String keyword = keywordEdit.getText().toString();
                // Empty text does nothing; otherwise the progress view is shown, and the results
                // go through message 3.
                if (!TextUtils.isEmpty(keyword)) {
                    if (lastLocation != null) {
                        locationSearcher.asyncSearchArroundLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), keyword);
                    }
                    updateViewState(0);
                }
                break;
            case R.id.gps_ok:
                // The row at checkedIndex is the one shown as checked, so it is returned.
                if (checkedIndex >= 0 && checkedIndex < addresses.size()) {
                    GeoAddress data = addresses.get(checkedIndex);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Each field goes in as a string, and the whole GeoAddress also goes under
                    // "location".
                    bundle.putString("latitude", data.latitude);      //纬度
                    bundle.putString("longitude", data.longitude);  //经度

                    bundle.putString("id", data.id);
                    bundle.putString("name", data.name);
                    bundle.putString("type", data.type);
                    bundle.putString("address", data.address);
                    intent.putExtras(bundle);
                    intent.putExtra("location", data);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    ToastUtil.showResId(this, R.string.location_select, Toast.LENGTH_SHORT);
                }
                break;
            // Closes without setting a result.
            case R.id.gps_cancle:
                finish();
                break;
            default:
                break;

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking a box stores its position; unchecking leaves checkedIndex as it is. Example:
        // row 1 is checked and the user checks row 3, so checkedIndex becomes 3 and the redraw
        // unchecks row 1; if the user then unchecks row 3, checkedIndex stays 3 and the redraw
        // checks it again.
        if (isChecked) {
            checkedIndex = (Integer) buttonView.getTag();
        }

        // Clearing the preselected name stops it from moving checkedIndex back on the redraw.
        locationName = "";
        adapter.notifyDataSetChanged();
    }

}
