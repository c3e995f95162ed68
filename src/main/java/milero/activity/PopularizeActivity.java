/*
 * Shows a list of promoted apps read from a bundled JSON asset and queues an APK download for
 * whichever app the user confirms. initViews wires the list, the adapter and the title bar.
 * onResume reparses the asset on every resume and binds the adapter. The adapter's methods read
 * the items field on each call, so a reassigned list is picked up without rebuilding the adapter.
 * Tapping a row opens a confirm dialog whose first button builds a download task and hands it to
 * the shared downloader.
 */
package milero.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.BaseDialog;
import app.dialog.MessageDialog;
import app.util.ApplicationUtils;
import app.util.FileUtils;
import app.util.MediaStorage;

import com.downloader.DownLoader;
import com.downloader.DownloadTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import milero.activity.apps.AppItem;
import milero.activity.apps.AppListParser;

/*
 * 软件推广列表Activity.
 */
public class PopularizeActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Starts as an empty list in initViews and is replaced by onResume's parse result; the adapter
     * and the click handler both index into whatever list this field currently holds.
     */
    private ArrayList<AppItem> items;
    private ListView listView;
    private ListAdapter adapter;


    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView subtitle;
    }

    private void initViews() {
        items = new ArrayList<AppItem>();
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // The adapter is created here but attached to the list only in onResume, after items has
        // been parsed.
        adapter = new AppListAdapter();

        TextView transTitle = (TextView) findViewById(R.id.trans_title);
        transTitle.setText(R.string.downloads);
        transTitle.setVisibility(View.VISIBLE);
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setImageResource(R.drawable.back_icon);
        back.setOnClickListener(this);
        ((ImageView) findViewById(R.id.logo)).setVisibility(View.GONE);
    }
    private class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppItem item = items.get(position);
            ViewHolder holder = null;
            // A null convertView means a fresh row, so it is inflated and tagged with a new
            // holder; otherwise the holder stored in the recycled row's tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(PopularizeActivity.this).inflate(R.layout.list_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(item.getAppName());
            holder.subtitle.setText(item.getAppDesc());

            // The icon is decoded from the assets at the item's logo path on every bind; if the
            // asset cannot be opened, the trace is printed and the row is returned with only its
            // text updated.
            try {
                InputStream is = getAssets().open(item.getLogoPath());
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                holder.icon.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.back:
                PopularizeActivity.this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_list);
        ApplicationUtils.setRepeatTileBackground(findViewById(R.id.apps_container));
        ApplicationUtils.setRepeatTileBackground(findViewById(R.id.list));

        initViews();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AppItem item = items.get(position);
        logEventMap("Home Popularize--Click-->" + item.getAppName(), null);

        MessageDialog dialog = new MessageDialog(this, R.style.dialog_custom);
        dialog.setMessage(R.string.settings_view_app_download);
        dialog.setListener(new BaseDialog.BaseListener() {

            @Override
            public void onResult(int which, Dialog dialog) {
                dialog.dismiss();
                // Index 0 is the dialog's first button, and any other result only closes the
                // dialog. The APK is named after the app inside the image directory, so an app
                // named Demo is saved as the image directory path followed by Demo.apk.
                if (which == 0) {
                    String url = item.getAppUrl();
                    String appName = item.getAppName();
                    String path = MediaStorage.getImageDir() + appName + ".apk";
                    String logo = item.getLogoPath();

                    DownloadTask task = new DownloadTask(url, path, appName, logo);
                    // The downloader instance is fetched with the application context rather than
                    // the activity.
                    DownLoader manager = DownLoader.getSington(getApplicationContext());
                    manager.addTask(task);

                    logEventMap("Home Popularize--Download-->" + appName, null);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Parsing runs on every resume and passes the current locale to the parser; if the
            // read or the parse throws, the trace is printed and the previous list is kept.
            items = AppListParser.parseApps(FileUtils.readStream(getAssets().open("popularize/apps.json")),
                    getResources().getConfiguration().locale);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // setAdapter is repeated on each resume so the list redraws from the newly parsed items.
        if (items != null) {
            listView.setAdapter(adapter);
        }
    }

}
