/*
 * Builds three toolbar panels (style, filter, frame) from one inflated layout and routes their
 * button clicks to the activity and the puzzle manager. The panels are inflated once, detached
 * from their temporary root and marked disabled. Each getter attaches its click listeners on first
 * request and then enables the panel, so the enabled flag doubles as a "listeners set" marker. A
 * selected flip button acts as a mode: a click on any other button first closes the edit menus and
 * clears it. After release() the next getter inflates new panels.
 */
package milero.activity.puzzle;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import milero.R;
import milero.activity.PuzzleActivity;

public class PuzzleToolbarController implements View.OnClickListener {
    private PuzzleActivity activity;
    private PuzzleManager listener;
    private ViewGroup framePanel;
    private ViewGroup filterPanel;
    private ViewGroup stylePanel;
    /**
     * Held apart from the panels so onClick can check and clear the flip selection whichever panel
     * the click came from.
     */
    private Button rotateButton;
    /**
     * False after release(); every panel getter checks it and re-inflates before use.
     */
    private boolean initialized;
    private LayoutInflater layoutInflater;
    public PuzzleToolbarController(PuzzleActivity activity, PuzzleManager listener) {
        this.activity = activity;
        this.layoutInflater = activity.getLayoutInflater();
        this.listener = listener;
        initPanels();
    }

    private void initPanels() {
        LayoutInflater inflater = layoutInflater;
        DebouncedClickListener clickListener = new DebouncedClickListener();
        // Inflated without a parent only so the panels can be pulled out; the root itself is not
        // kept.
        ViewGroup dummy = (ViewGroup)inflater.inflate(R.layout.activity_puzzle_panels, null);
        stylePanel = (ViewGroup)dummy.findViewById(R.id.style_panel);
        filterPanel = (ViewGroup)dummy.findViewById(R.id.filter_panel);
        framePanel = (ViewGroup)dummy.findViewById(R.id.frame_panel);
        rotateButton = (Button)stylePanel.findViewById(R.id.flip);
         //a disabled panel has no click listeners set yet
        stylePanel.setEnabled(false);
        filterPanel.setEnabled(false);
        framePanel.setEnabled(false);
        // Clears the root's child views so they no longer carry this parent when callers attach
        // them elsewhere.
        dummy.removeAllViews();
        initialized = true;
    }

    /**
     * Drops the panel, activity and listener references; because initialized goes false, the next
     * getter inflates new panels instead of reusing these.
     */
    public void release(){
        framePanel = null;
        stylePanel = null;
        filterPanel = null;
        initialized = false;
        activity = null;
        listener = null;
    }

    public View getFramePanel(){
        if(!initialized){
            initPanels();
        }
        // Enabled is set only after the listeners are attached, so this block runs once per
        // inflated panel and later calls return the same wired view.
        if(!framePanel.isEnabled()) {
            ViewGroup frameTemplateList = (ViewGroup) framePanel
                    .findViewById(R.id.frame_panel);
            framePanel.findViewById(R.id.frame_new_2x2).setOnClickListener(this);
            framePanel.findViewById(R.id.frame_new_1l2r).setOnClickListener(this);
            framePanel.findViewById(R.id.frame_new_2t2b).setOnClickListener(this);
            framePanel.findViewById(R.id.frame_new_3x2).setOnClickListener(this);
            framePanel.findViewById(R.id.frame_new_4x3).setOnClickListener(this);
            framePanel.setEnabled(true);
        }
        return framePanel;
    }

    public View getFilterPanel(){
        if(!initialized){
            initPanels();
        }
        // Same once-only wiring as the frame panel, for the three filter buttons.
        if(!filterPanel.isEnabled()) {
            ViewGroup filterList = (ViewGroup) filterPanel.findViewById(R.id.filter_panel_container);
            filterPanel.findViewById(R.id.filter_no_name).setOnClickListener(this);
            filterPanel.findViewById(R.id.filter_warm).setOnClickListener(this);
            filterPanel.findViewById(R.id.filter_cool).setOnClickListener(this);
            filterPanel.setEnabled(true);
        }
        return filterPanel;
    }

    public View getStylePanel(){
        if(!initialized){
            initPanels();
        }
        // Same once-only wiring, covering add-image, flip and the six templates.
        if(!stylePanel.isEnabled()) {
            ViewGroup template_list = (ViewGroup) stylePanel
                    .findViewById(R.id.style_panel_container);
            stylePanel.findViewById(R.id.add_image).setOnClickListener(this);
            stylePanel.findViewById(R.id.flip).setOnClickListener(this);
            stylePanel.findViewById(R.id.template_1x1).setOnClickListener(this);
            stylePanel.findViewById(R.id.template_2x1).setOnClickListener(this);
            stylePanel.findViewById(R.id.template_1x2).setOnClickListener(this);
            stylePanel.findViewById(R.id.template_3x1).setOnClickListener(this);
            stylePanel.findViewById(R.id.template_1x3).setOnClickListener(this);
            stylePanel.findViewById(R.id.template_2x2).setOnClickListener(this);
            stylePanel.setEnabled(true);
        }
        return stylePanel;
    }

    @Override
    public void onClick(View v) {
        // While flip is selected, a click on any other button closes the edit menus and clears the
        // selection before that button's own action runs; a click on flip itself leaves this to
        // the toggle below.
        if (rotateButton.isSelected()) {
            if (v.getId() != R.id.flip) {
                activity.hideEditMenus();
                rotateButton.setSelected(false);
            }
        }
        switch (v.getId()) {
            case R.id.add_image:
            case R.id.filter_no_name:
            case R.id.frame_new_2x2:
                activity.addImages();
                break;
            case R.id.flip:{
                // Toggles the selection; showEditMenus is called on both transitions.
                if(v.isSelected()){
                    v.setSelected(false);
                }else{
                    v.setSelected(true);
                }
                activity.showEditMenus();
                break;
            }
            case R.id.template_1x1:
            case R.id.template_2x1:
            case R.id.template_1x2:
            case R.id.template_3x1:
            case R.id.template_1x3:
            case R.id.template_2x2:
            case R.id.frame_new_1l2r:
            case R.id.frame_new_2t2b:
            case R.id.frame_new_3x2:
            case R.id.frame_new_4x3:
            case R.id.filter_warm:
            case R.id.filter_cool:
                // The template state is saved before the manager is asked to animate away with the
                // chosen id, so the state is captured before hiding.
                activity.saveTemplateState();
                listener.hideWithAnimation(v.getId());
                break;
            default:
                break;
        }
    }

    /**
     * Sets the flip selection from outside the click path, skipping the call when the button is
     * absent.
     */
    public void setRotateSelected(boolean selected) {
        if(rotateButton!=null) {
            rotateButton.setSelected(selected);
        }
    }

    /**
     * Drops clicks that arrive within DELAY (400 ms) of the last accepted one; it only records
     * timing.
     */
    private class DebouncedClickListener implements View.OnClickListener{
        private long lastClickTime = 0;
        private static final int DELAY = 400;
        /**
         * With delay true, a click 300 ms after the last accepted one returns early and leaves
         * lastClickTime unchanged, so the next click is measured from that same point. A click at
         * 450 ms is accepted and becomes the new reference. With delay false the time is always
         * recorded.
         */
        public void onClickDebounced(View view, boolean delay)
        {
            long currentClickTime = System.currentTimeMillis();
            long elapsedTime = currentClickTime - lastClickTime;
            //no click too fast
            if(delay && elapsedTime<DELAY) return;
            setLastClickTime(System.currentTimeMillis());
        }

        @Override
        public void onClick(View view) {
            onClickDebounced(view, true);
        }

        void setLastClickTime(long tm){
            lastClickTime = tm;
        }
    }
}
