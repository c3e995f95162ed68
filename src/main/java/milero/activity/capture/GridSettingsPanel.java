/*
 * Panel for choosing how the grid capture is split and what borders it gets. createView inflates
 * the layout and builds three GridLayoutSelector pages (4:3, 1:1, strip) in a ViewPager with a tab
 * indicator. It also marks the border width and colour buttons from the multi_grid_space and
 * multi_grid_space_color preferences. Clicks update those preferences, which CollageSaver.saveGrid
 * later reads, and tab clicks or swipes keep gridMode equal to the pager page. Showing the panel
 * pauses the host's preview and hiding it resumes the preview.
 */
package milero.activity.capture;

import milero.activity.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.PrefsUtil;

import com.ui.TabLinePageIndicator;

import java.util.ArrayList;
import java.util.List;

import milero.activity.CaptureActivity;

/**
 * 分割设置面板
 */
public class GridSettingsPanel extends PanelCaptureModel implements View.OnClickListener {

    /**
     * Supplies captureSession for pausing the preview; hide and show2 skip it when it or its
     * session is null.
     */
    private EffectCaptureLayout host;
    /**
     * 分割模式：0：4:3;1:1;2:排版
     */
    private int gridMode = 0;
    /**
     * Created in createView with this panel and its layout name; null until then.
     */
    public GridLayoutSelector grid43;
    public GridLayoutSelector grid11;
    public GridLayoutSelector gridStrip;
    private LayoutInflater inflater;//布局转换
    private RelativeLayout rootView;//根布局
    private ViewPager pager;//分割类型切换布局
    private TabLinePageIndicator indicator;//分割类型下标显示
    private ViewListAdapter adapter;
    private View view43;//4:3 视图
    private View tab43;
    private View view11;//1:1 视图
    private View tab11;
    private View viewStrip;//排版 视图
    private View stripButton;
    private View tabStrip;
    private RelativeLayout spaceNone;//最小尺寸
    private RelativeLayout spaceLight;//标准尺寸
    private RelativeLayout spaceBold;//最大尺寸
    private RelativeLayout colorWhite;//分割线颜色-白色
    private RelativeLayout colorBlack;//分割线颜色-黑色
    private RelativeLayout colorBlue;//分割线颜色-蓝色
    private ImageView settingsButton;//设置按钮

    /****
     *
     * @param host       分割特效视图
     */
    public GridSettingsPanel(CaptureActivity activity, ViewGroup refView,
                             View dependView, int layoutID, EffectCaptureLayout host) {
        super(activity, refView, dependView, layoutID);
        this.host = host;
    }

    /***
     * 隐藏面板
     */
    @Override
    public void hide() {
        // Resumes the preview before the base class hides the panel.
        if (host != null && host.captureSession != null) {
            host.captureSession.setPreviewPausedFlag(false);
        }
        super.hide();
    }

    /***
     * 展示面板
     */
    @Override
    public void show2() {
        // The preview stays paused while the panel is open.
        if (host != null && host.captureSession != null) {
            host.captureSession.setPreviewPausedFlag(true);
        }
        super.show2();
    }

    @Override
    protected void onPanelShown() {//展示分割设置后调用
        // Any stored value other than "1:1" or "4:3" opens the strip page.
        String multiGridModel = PrefsUtil.getString("multi_grid_model", "4:3");
        if ("1:1".equals(multiGridModel)) {
            gridMode = 1;
        } else if ("4:3".equals(multiGridModel)) {
            gridMode = 0;
        } else {
            gridMode = 2;
        }
        pager.setCurrentItem(gridMode);
    }

    /****
     * @param v 点击按钮
     */
    @Override
    public void onClick(View v) {
        // Tab buttons only change gridMode, and the shared setCurrentItem after the switch moves
        // the pager; the width and colour buttons also reach it with gridMode unchanged.
        switch (v.getId()) {
            case R.id.two_strip_12:
                gridMode = 2;
                break;
            case R.id.two_grid_11:
                gridMode = 1;
                break;
            case R.id.two_grid_43:
                gridMode = 0;
                break;
            case R.id.two_more_img:
                // Hands off through captureConfig from the base class; the pager update below
                // still runs afterwards.
                captureConfig.switchPanel(this);
                break;
            case R.id.space_min://最小尺寸，设置分割线粗细
                spaceNone.setSelected(true);
                spaceLight.setSelected(false);
                spaceBold.setSelected(false);
                // saveGrid turns "none" into a border width of 0, "light" into 4 and "bold" into
                // 10.
                PrefsUtil.putString("multi_grid_space", "none");
                break;
            case R.id.space_normal://标准尺寸，设置分割线粗细
                spaceNone.setSelected(false);
                spaceLight.setSelected(true);
                spaceBold.setSelected(false);
                PrefsUtil.putString("multi_grid_space", "light");
                break;
            case R.id.space_max://最大尺寸，设置分割线粗细
                spaceNone.setSelected(false);
                spaceLight.setSelected(false);
                spaceBold.setSelected(true);
                PrefsUtil.putString("multi_grid_space", "bold");
                break;
            case R.id.space_color_white://设置分割线颜色为白色
                colorWhite.setSelected(true);
                colorBlack.setSelected(false);
                colorBlue.setSelected(false);
                // These colour names must match the ones saveGrid tests for: white, black and
                // blue.
                PrefsUtil.putString("multi_grid_space_color", "white");
                break;
            case R.id.space_color_black://设置分割线颜色为黑色
                colorWhite.setSelected(false);
                colorBlack.setSelected(true);
                colorBlue.setSelected(false);
                PrefsUtil.putString("multi_grid_space_color", "black");
                break;
            case R.id.space_color_blue://设置分割线颜色为 蓝色
                colorWhite.setSelected(false);
                colorBlack.setSelected(false);
                colorBlue.setSelected(true);
                PrefsUtil.putString("multi_grid_space_color", "blue");
                break;
            case R.id.right_back_blank:
                // Returns before the pager update, so this click leaves the page as it is.
                return;

        }
        pager.setCurrentItem(gridMode);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected ViewGroup createView(CaptureActivity capture, int layoutID) {
        inflater = (LayoutInflater) capture.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; this root is what createView returns.
        rootView = (RelativeLayout) inflater.inflate(layoutID, null, false);
        pager = (ViewPager) rootView.findViewById(R.id.split_viewpaper);
        indicator = (TabLinePageIndicator) rootView.findViewById(R.id.split_indicator);
        tab43 = rootView.findViewById(R.id.two_grid_43);
        tab11 = rootView.findViewById(R.id.two_grid_11);
        stripButton = rootView.findViewById(R.id.two_strip_12);
        tabStrip = rootView.findViewById(R.id.grid_settings_tab_strip);
        rootView.findViewById(R.id.grid_settings_pager);
        rootView.findViewById(R.id.right_back_blank).setOnClickListener(this);
        tab43.setOnClickListener(this);//4:3 分割
        tab11.setOnClickListener(this);//1:1 分割
        stripButton.setOnClickListener(this);//排版
        List<View> layoutList = new ArrayList<View>();
        // The order added here fixes what gridMode means: page 0 is 4:3, 1 is 1:1 and 2 is strip.
        grid43 = new GridLayoutSelector(capture, this, "4:3");
        view43 = grid43.getRootView();
        grid11 = new GridLayoutSelector(capture, this, "1:1");
        view11 = grid11.getRootView();
        gridStrip = new GridLayoutSelector(capture, this, "strip");
        viewStrip = gridStrip.getRootView();
        layoutList.add(view43);
        layoutList.add(view11);
        layoutList.add(viewStrip);
        adapter = new ViewListAdapter(layoutList);
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        // The listener is set on the indicator, which is bound to pager, and onPageSelected keeps
        // gridMode and the tab highlights in step with swipes.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                gridMode = i;
                switch (i) {
                    case 0: {
                        tab43.setSelected(true);
                        tab11.setSelected(false);
                        tabStrip.setSelected(false);
                    }
                    break;
                    case 1: {
                        tab43.setSelected(false);
                        tab11.setSelected(true);
                        tabStrip.setSelected(false);
                    }
                    break;
                    case 2: {
                        tab43.setSelected(false);
                        tab11.setSelected(false);
                        // The strip page highlights grid_settings_tab_strip, while strip clicks
                        // come from the separate two_strip_12 button.
                        tabStrip.setSelected(true);
                    }
                    break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        spaceNone = (RelativeLayout) rootView.findViewById(R.id.space_min);
        spaceLight = (RelativeLayout) rootView.findViewById(R.id.space_normal);
        spaceBold = (RelativeLayout) rootView.findViewById(R.id.space_max);
        colorWhite = (RelativeLayout) rootView.findViewById(R.id.space_color_white);
        colorBlack = (RelativeLayout) rootView.findViewById(R.id.space_color_black);
        colorBlue = (RelativeLayout) rootView.findViewById(R.id.space_color_blue);
        settingsButton = (ImageView) rootView.findViewById(R.id.two_more_img);

        // Any width other than light or bold marks the none button, which matches saveGrid's width
        // of 0.
        String spaceStr = PrefsUtil.getString("multi_grid_space", "light");
        if ("light".equals(spaceStr)) {
            spaceNone.setSelected(false);
            spaceLight.setSelected(true);
            spaceBold.setSelected(false);
        } else if ("bold".equals(spaceStr)) {
            spaceNone.setSelected(false);
            spaceLight.setSelected(false);
            spaceBold.setSelected(true);
        } else {
            spaceNone.setSelected(true);
            spaceLight.setSelected(false);
            spaceBold.setSelected(false);
        }

        String spaceColor = PrefsUtil.getString("multi_grid_space_color", "white");
        if ("white".equals(spaceColor)) {
            colorWhite.setSelected(true);
            colorBlack.setSelected(false);
            colorBlue.setSelected(false);
        } else if ("black".equals(spaceColor)) {
            colorWhite.setSelected(false);
            colorBlack.setSelected(true);
            colorBlue.setSelected(false);
        } else {
            // Any colour other than white or black marks blue here, though saveGrid sets no colour
            // for an unknown value.
            colorWhite.setSelected(false);
            colorBlack.setSelected(false);
            colorBlue.setSelected(true);
        }
        spaceNone.setOnClickListener(this);
        spaceLight.setOnClickListener(this);
        spaceBold.setOnClickListener(this);
        colorWhite.setOnClickListener(this);
        colorBlack.setOnClickListener(this);
        colorBlue.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        return rootView;
    }


    /**
     * Serves a fixed list of views built in advance; instantiateItem adds the same instance each
     * time, so destroyItem must remove it before it can be added to a container again.
     */
    private class ViewListAdapter extends PagerAdapter {

        private List<View> views;

        public ViewListAdapter(List<View> view) {
            this.views = view;
        }


        @Override
        public int getCount() {
            return views.size();
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view itself, so an identity check is enough.
            return view == object;
        }
    }

}
