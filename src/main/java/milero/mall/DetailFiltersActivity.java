/*
 * Shows the detail page of one filter package: swipeable demo images with titles, a description,
 * and a button that downloads the package and then applies it in the capture screen. Details come
 * from a local database cache when that cache is complete; otherwise they come from a POST request
 * whose response refreshes the cache. Two zip files live in the package folder: the demo zip at
 * downloadUrl and the filter zip at picUrl. Each is checked with verifyFileSize, fetched through
 * FilterDownloader if the check fails, and unzipped into its own subfolder. Download events reach
 * handleMessage through the handler registered in onResume and drive downloadState and the button.
 */
package milero.mall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.net.http.RequestManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.net.http.request.JsonRequest;
import app.effect.EffectManager;
import app.handler.ActivityHandler;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.MediaStorage;
import com.utils.NetworkUtility;
import app.util.PrefsUtil;
import app.util.ToastUtil;
import app.util.ZipUtils;

import com.database.FilterDbManager;
import com.utils.GlobolConfiguration.CaptureModel;
import com.ui.ProcessView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

import milero.activity.ActivityHelper;
import milero.activity.BaseActivity;
import milero.activity.CaptureActivity;
import milero.mall.download.FilterDownloader;

/**
 * 滤镜详情页面
 */
public class DetailFiltersActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {
    /**
     * Package id read from the "packageid" extra; it stays 0 when the intent has no extras, and it
     * builds folder paths and the "demo_" and "filter_" strategy keys.
     */
    private int filterId;

    private TextView titleView, descriptionView, downloadButton;
    private View loadingView;
    private TextView loadingText, hintText, retryButton;
    private ImageView errorIcon, backButton;
    private ViewPager pager;
    private LinearLayout indicatorLayout;
    private RelativeLayout headerLayout, bannerLayout, imageContainer;
    private ProcessView progressView;

    /**
     * Titles and filenames are parallel lists: index i of one belongs with index i of the other,
     * and with page i and indicator dot i.
     */
    private List<String> titles = new ArrayList<String>();
    private List<String> filenames = new ArrayList<String>();
    private List<View> pageViews = new ArrayList<View>();

    /**
     * Per-package directory (filters dir plus filterId), created in onCreate and passed to every
     * download as its target.
     */
    private File folder;

    /**
     * Set only when the description and download URL are known, from a complete cache or from a
     * parsed response; while false, reload and the first handler message fetch from the server.
     */
    private boolean dataLoaded = false;
    private String description = "";

    /**
     * URL of the demo zip, taken from "DetailDownloadUrl" or from the cached package record.
     */
    private String downloadUrl = "";
    /**
     * URL of the filter zip itself, from the "packagefilterspicurl" extra; download messages whose
     * URL matches it update the button.
     */
    private String picUrl;

    // 0: not downloaded, 1: downloading, 2: downloaded, 3: paused
    private int downloadState;
    /**
     * Percentage stored for the "filter_" strategy, read once in onCreate; progress messages
     * update the ring directly and do not change this field.
     */
    private int downloadProgress;

    /**
     * Binds the first title and the description, then hands over to loadDemo, which shows the
     * pages or starts the demo download. It expects titles to be filled first.
     */
    private void bindDetail() {
        titleView.setText(titles.get(0));
        descriptionView.setText(description);
        loadDemo();
    }

    /**
     * Puts the screen back into its loading state and hides the retry controls, then either
     * requests details again or binds what is already known.
     */
    public void reload() {
        loadingView.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        errorIcon.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.INVISIBLE);

        if (!dataLoaded) {
            RequestQueue mQueue = RequestManager.getQueue();
            Map<String, String> params = new HashMap<String, String>();

            params.put("lang", ApplicationUtils.getLanguageTag(this));
            params.put("filterTableId", Integer.toString(filterId));

            JsonRequest jRequest = new JsonRequest(Request.Method.POST, MallService.serverUrl() + "/public/index.php?_url=/milero/filterDetail", params, createDataCallback(), createErrorCallback());
            mQueue.add(jRequest);
        } else {
            bindDetail();
        }
    }

    /**
     * Builds the listener that parses the detail response, rewrites the cache and binds the page.
     */
    private Response.Listener<JSONObject> createDataCallback() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A LinkedHashMap keeps the server's order, so the cache returns filenames in
                    // the same order as the pages.
                    Map<String, String> details = new LinkedHashMap<String, String>();
                    int id = response.getInt("id");
                    downloadUrl = response.getString("DetailDownloadUrl");
                    description = response.getString("DetailFilterDescript");
                    JSONArray titleArray = response.getJSONArray("EachDetailTitle");
                    int len = titleArray.length();

                    for (int i = 0; i < len; i++) {
                        JSONObject titleObject = (JSONObject) titleArray.get(i);

                        String filename = titleObject.getString("Filename");
                        String title = titleObject.getString("Title");

                        details.put(filename, title);
                        filenames.add(filename);
                        titles.add(title);
                    }
                    // The old detail rows are deleted before the new ones are inserted, so the
                    // cache holds exactly the list from this response.
                    FilterDbManager.getInstance().updatePackageDetails(id, downloadUrl, description);
                    FilterDbManager.getInstance().deleteDetailFilters(id);
                    FilterDbManager.getInstance().insertDetailFilters(id, details);

                    dataLoaded = true;
                    bindDetail();
                } catch (Exception e) {}
            }
        };
    }

    /**
     * On a request failure, hides the spinner and shows the warning icon, hint and retry button;
     * retry calls reload.
     */
    private Response.ErrorListener createErrorCallback() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                errorIcon.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Looks up the views, wires the click listeners and hides the pager, indicators and loading
     * views until data is shown. It then posts message 0 to do the size-dependent layout.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.textView_title);

        downloadButton = (TextView) findViewById(R.id.textView_download);
        downloadButton.setBackgroundResource(R.drawable.detail_login_button);

        progressView = (ProcessView) findViewById(R.id.processView);
        progressView.setColors(getResources().getColor(R.color.process_view_ring_color_dark),
                getResources().getColor(R.color.process_view_ring_color_light));

        backButton = (ImageView) findViewById(R.id.imageView_back);
        backButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        descriptionView = (TextView) findViewById(R.id.textView_description);
        loadingView = findViewById(R.id.loading_empty);
        loadingText = (TextView) findViewById(R.id.loading_text);
        hintText = (TextView) findViewById(R.id.textView_hint);
        retryButton = (TextView) findViewById(R.id.button_retry);
        errorIcon = (ImageView) findViewById(R.id.imageView_warning);
        pager = (ViewPager) findViewById(R.id.viewPager);
        retryButton.setOnClickListener(this);

        headerLayout = (RelativeLayout) findViewById(R.id.layout_header);
        bannerLayout = (RelativeLayout) findViewById(R.id.relativeLayout_banner);
        imageContainer = (RelativeLayout) findViewById(R.id.imageContainer);

        indicatorLayout = (LinearLayout) findViewById(R.id.layout_pageIndicator);

        pager.setVisibility(View.INVISIBLE);
        indicatorLayout.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        errorIcon.setVisibility(View.INVISIBLE);

        // Delayed by 100 ms, so the header has usually been laid out by then; before layout,
        // getHeight returns 0 and the description height would come out negative.
        handler.sendEmptyMessageDelayed(0, 100);
    }

    private Handler handler;

    /**
     * Message 0 is the one-time layout and load step. Any other message is handled only when arg1
     * is 1, and is then read as a download event: what gives the kind (1 progress, -1 failure, 2
     * done), obj the URL and arg2 the percentage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 0: {
            RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();

            // The banner and image container become squares as wide as the screen's short side.
            bannerParams.width = ApplicationUtils.getScreenShortSide();
            bannerParams.height = ApplicationUtils.getScreenShortSide();
            bannerLayout.setLayoutParams(bannerParams);
            imageContainer.setLayoutParams(bannerParams);
            bannerLayout.setBackgroundColor(0xfff0f0f0);

            int headerHeight = headerLayout.getHeight();

            RelativeLayout.LayoutParams descParams = (RelativeLayout.LayoutParams) descriptionView.getLayoutParams();

            // The description fills what the square leaves of the header. For example, a 1600 px
            // header and a 1080 px short side give 520 px.
            descParams.height = headerHeight - ApplicationUtils.getScreenShortSide();
            descriptionView.setLayoutParams(descParams);

            loadingView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            errorIcon.setVisibility(View.VISIBLE);

            if (!dataLoaded) {
                RequestQueue mQueue = RequestManager.getQueue();
                Map<String, String> params = new HashMap<String, String>();

                params.put("lang", ApplicationUtils.getLanguageTag(this));
                params.put("filterTableId", Integer.toString(filterId));

                JsonRequest jRequest = new JsonRequest(Request.Method.POST, MallService.serverUrl() + "/public/index.php?_url=/milero/filterDetail", params, createDataCallback(), createErrorCallback());
                mQueue.add(jRequest);
            } else {
                bindDetail();
            }
        }
            return true;
        }

        // Messages not marked with arg1 == 1 fall through as unhandled.
        if (msg.arg1 != 1)
            return false;

        switch (msg.what) {
        case 1:
            String url = (String) msg.obj;

            // Progress is shown only for the filter zip; progress on the demo zip changes nothing
            // on screen.
            if (url.compareTo(picUrl) == 0) {
                downloadState = 1;
                progressView.setProgress(msg.arg2);
                progressView.invalidate();
                downloadButton.getBackground().setAlpha(64);
            }
            break;

        // On failure, a demo download shows the retry state, while a filter download becomes
        // paused (3) and the button can be pressed again.
        case -1:
            url = (String) msg.obj;

            if (url.compareTo(downloadUrl) == 0) {
                loadingView.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                errorIcon.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
            } else if (url.compareTo(picUrl) == 0) {
                downloadButton.setEnabled(true);
                downloadState = 3;
            }
            break;

        // Once complete, the demo zip is unzipped and shown through loadDemo. The filter zip is
        // unzipped by downloadFilter(false) without launching capture, and the button switches to
        // apply.
        case 2:
            url = (String) msg.obj;

            if (url.compareTo(downloadUrl) == 0) {
                loadDemo();
            } else if (url.compareTo(picUrl) == 0) {
                downloadState = 2;
                downloadFilter(false);
                updateButtonState();
            }
            break;
        }

        return true;
    }

    /**
     * Maps downloadState onto the button. State 2 shows "apply", state 1 disables the button, and
     * states 1 and 3 show the ring at downloadProgress over a background dimmed to alpha 64 of
     * 255.
     */
    private void updateButtonState() {
        if (downloadState == 2) {
            downloadButton.setText(R.string.apply);
        } else {
            downloadButton.setText(R.string.download);
        }

        if (downloadState == 1) {
            downloadButton.setEnabled(false);
        } else {
            downloadButton.setEnabled(true);
        }

        if (downloadState == 1 || downloadState == 3) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setProgress(downloadProgress);
            downloadButton.getBackground().setAlpha(64);
        } else {
            progressView.setVisibility(View.GONE);
            downloadButton.getBackground().setAlpha(255);
        }
    }

    /**
     * If the demo zip at the package folder passes the size check for "demo_" + filterId, it is
     * unzipped into the demo_<id> subfolder and the pages are built. Otherwise a download starts
     * when the network is up, and its completion message calls this method again. With no network,
     * the retry state and a toast are shown.
     */
    private void loadDemo() {
        if (downloadUrl != null) {
            String strategy = "demo_" + filterId;
            String fname = getFileName(downloadUrl);
            String zipFile = MediaStorage.getFiltersDir() + filterId + File.separator + fname;

            if (ApplicationUtils.verifyFileSize(strategy, zipFile)) {
                ZipUtils.unzip(new File(zipFile), MediaStorage.getFiltersDir() + filterId + File.separator + "demo_" + filterId);
                setupPages();

                loadingView.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                errorIcon.setVisibility(View.INVISIBLE);
                hintText.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
            } else {
                if (NetworkUtility.isNetworkAvailable(this)) {
                    FilterDownloader.getInstance().download(downloadUrl, strategy, folder);
                } else {
                    loadingView.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    errorIcon.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);

                    ToastUtil.showText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Builds one image page and one indicator dot per title, reading <filename>.png from the
     * unzipped demo folder.
     */
    private void setupPages() {
        for (int i = 0; i < titles.size(); i++) {
            ImageView demoPage = new ImageView(this);
            String demoPageFname = MediaStorage.getFiltersDir() + filterId + File.separator + "demo_" + filterId + File.separator + filenames.get(i) + ".png";

            BitmapFactory.Options bmpOpt = new BitmapFactory.Options();

            // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving each page's
            // bitmap memory.
            bmpOpt.inPreferredConfig = Bitmap.Config.RGB_565;

            try {
                Bitmap image = BitmapFactory.decodeFile(demoPageFname, bmpOpt);

                demoPage.setImageBitmap(image);
            } catch (OutOfMemoryError er) {}

            demoPage.setScaleType(ImageView.ScaleType.FIT_XY);
            pageViews.add(demoPage);

            ImageView indicatorDot = new ImageView(this);

            indicatorDot.setImageResource(R.drawable.detail_dot_indicator);
            // Only the first dot starts enabled, matching the pager's initial page.
            indicatorDot.setEnabled(i == 0 ? true : false);
            indicatorLayout.addView(indicatorDot);

            // After addView the dot has layout params generated by the LinearLayout; every dot but
            // the last gets a right margin, so there is no trailing gap.
            LinearLayout.LayoutParams indicatorParams = (LinearLayout.LayoutParams) indicatorDot.getLayoutParams();

            if (indicatorParams != null && i != titles.size() - 1) {
                indicatorParams.rightMargin = ApplicationUtils.dpToPx(5);
                indicatorParams.bottomMargin = ApplicationUtils.dpToPx(10);
                indicatorDot.setLayoutParams(indicatorParams);
            }
        }

        PageAdapter mPageAdapter = new PageAdapter();
        pager.setAdapter(mPageAdapter);
        pager.setOnPageChangeListener(new PageChangeListener());

        pager.setVisibility(View.VISIBLE);
        indicatorLayout.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
    }

    /**
     * Back closes the page, retry re-runs the detail load, and the main button downloads the
     * filter or, if it is already complete, applies it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.imageView_back:
            finish();
            break;

        case R.id.button_retry:
            reload();
            break;

        case R.id.textView_download:
            downloadFilter(true);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_details);
        handler = new ActivityHandler(this);

        Intent intent = getIntent();

        // The "type" extra is read but not kept.
        if (intent.getExtras() != null) {
            filterId = intent.getExtras().getInt("packageid");
            intent.getExtras().getInt("type");
            picUrl = intent.getExtras().getString("packagefilterspicurl");
        }

        if (filterId != -1) {
            // Cached rows come back in the order they were inserted, and that order becomes the
            // page order.
            Map<String, String> details = FilterDbManager.getInstance().getDetailFilters(filterId);

            if (details.size() > 0) {
                for (Entry<String, String> detail : details.entrySet()) {
                    String filename = detail.getKey();
                    String title = detail.getValue();

                    filenames.add(filename);
                    titles.add(title);
                }

                description = FilterDbManager.getInstance().getPackageDescription(filterId);
                downloadUrl = FilterDbManager.getInstance().getPackageDetailPicUrl(filterId);

                // The cache counts as complete only when both description and download URL are
                // non-empty; otherwise the server is asked again.
                if (description != null && !description.isEmpty() && downloadUrl != null && !downloadUrl.isEmpty())
                    dataLoaded = true;
            }

            folder = new File(MediaStorage.getFiltersDir() + filterId);

            if (!folder.exists()) {
                folder.mkdir();
            }

            String strategy = "filter_" + filterId;

            // Restores the button state from stored progress: 0 → not downloaded, 1–99 →
            // downloading if the downloader still runs this strategy else paused, 100 →
            // downloaded. Any other value leaves downloadState at 0.
            downloadProgress = ApplicationUtils.getDownloadProgress(strategy);

            if (downloadProgress == 0) {
                downloadState = 0;
            } else if (downloadProgress > 0 & downloadProgress < 100) {
                if (FilterDownloader.getInstance().isDownloading(strategy)) {
                    downloadState = 1;
                } else {
                    downloadState = 3;
                }
            } else if (downloadProgress == 100) {
                downloadState = 2;
            }
        }

        // Runs after the state is restored, because the handler message it posts may bind cached
        // data at once.
        initViews();
    }

    /**
     * Keeps the title and the enabled dot in step with the selected page. Both are indexed by page
     * position.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int pos) {
            titleView.setText(titles.get(pos));

            for (int i = 0; i < titles.size(); i++) {
                indicatorLayout.getChildAt(i).setEnabled(pos == i ? true : false);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageScrollStateChanged(int arg0) {}

    }

    /**
     * Serves the prebuilt pageViews. The view itself is the key object, which is why
     * isViewFromObject compares by identity.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Detaches each page's bitmap before recycling it, so no view is left drawing a recycled
     * bitmap. It then cancels any running filter download for this package.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = (ImageView) pageViews.get(i);
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();

            if (bitmapDrawable != null) {
                Bitmap b = bitmapDrawable.getBitmap();

                imageView.setImageBitmap(null);
                BitmapHelper.recycleBitmap(b);
            }
        }

        String strategy = "filter_" + filterId;

        FilterDownloader.getInstance().cancel(strategy);
    }

    /**
     * Registers this activity's handler with the shared downloader, so download messages come here
     * while it is visible, and refreshes the button from downloadState.
     */
    @Override
    protected void onResume() {
        super.onResume();

        FilterDownloader.getInstance().setHandler(handler);
        updateButtonState();
    }

    /**
     * Returns the text after the last '/'. For example, "a/b/pack.zip" gives "pack.zip"; a URL
     * with no '/' or ending in '/' gives an empty string.
     */
    private String getFileName(String fname) {
        int idx = fname.lastIndexOf('/');

        if (idx < 0) {
            return "";
        } else {
            return fname.substring(idx + 1);
        }
    }

    /**
     * If the filter zip passes the size check, it is unzipped into filter_<id>. With apply set,
     * the effect preferences are then stored and the capture screen is opened. Otherwise a
     * download starts (network permitting) and the button is locked at state 1 until a completion
     * or failure message arrives.
     */
    private void downloadFilter(boolean apply) {
        if (picUrl != null) {
            String strategy = "filter_" + filterId;
            String fname = getFileName(picUrl);
            String zipFile = MediaStorage.getFiltersDir() + filterId + File.separator + fname;

            if (ApplicationUtils.verifyFileSize(strategy, zipFile)) {
                ZipUtils.unzip(new File(zipFile), MediaStorage.getFiltersDir() + filterId + File.separator + "filter_" + filterId);

                if (apply) {
                    // Both ids are derived from filterId. For example, filterId 3 gives effect
                    // type 3*20+4296 = 4356 and group 3+12000 = 12003.
                    PrefsUtil.putInt("effect_type_id", filterId * 20 + 4296);
                    EffectManager.setCurrentGroup(filterId + 12000);
                    PrefsUtil.putInt("capture_mode", CaptureModel.MODEL_EFFECT);
                    ActivityHelper.launchActivity(this, CaptureActivity.class);
                }
            } else {
                if (NetworkUtility.isNetworkAvailable(this)) {
                    FilterDownloader.getInstance().download(picUrl, strategy, folder);

                    if (progressView.getVisibility() != View.VISIBLE) {
                        progressView.setVisibility(View.VISIBLE);
                    }

                    downloadState = 1;
                    downloadButton.getBackground().setAlpha(64);
                    downloadButton.setEnabled(false);
                } else {
                    ToastUtil.showText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG);
                }
            }
        }
    }
}
