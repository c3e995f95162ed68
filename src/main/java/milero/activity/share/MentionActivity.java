/*
 * Lets the user pick friends to mention on one or more social platforms and hands the chosen
 * nicknames back to the caller. The caller passes a "datas" bundle that maps each platform key to
 * the names already selected, and each key becomes one ViewPager tab holding a lazy list. Friend
 * lists are requested through FriendsManager, and MentionHandler receives the replies, fills
 * results and filteredResults, and calls refreshTab to bind them to the tab's list. New ticks
 * collect in pendingMap and are merged into selectedMap only on confirm. Every exit path returns
 * selectedMap per platform with RESULT_OK, and typing in the shared search box swaps a tab's list
 * for filtered matches.
 */
package milero.activity.share;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.ImageLoader;
import app.util.ToastUtil;

import com.pelnezo.widgets.LazyListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import milero.activity.BaseActivity;
import milero.share.friends.FriendsManager;
import milero.share.friends.SimpleTextWatcher;
import milero.share.h.SinaFriend;
import milero.share.model.Friend;
import milero.share.provider.ShareLabels;
import milero.share.provider.ShareTargetFactory;
import milero.share.provider.ShareUtils;
import milero.share.provider.SnsShareBase;

/**
 * Single screen that is the click listener for its own buttons and the pull-to-refresh listener
 * for every tab's LazyListView; each per-platform map below is keyed by the same platform strings
 * read from the launch bundle.
 */
public class MentionActivity extends BaseActivity implements View.OnClickListener, LazyListView.OnRefreshListener {

    /**
     * Created once in readArguments; later calls only notify it, so the page count follows
     * selectedMap.
     */
    private MentionPagerAdapter pagerAdapter;
    /**
     * List views of the tabs instantiated so far, so a tab not yet built has no entry here.
     */
    private HashMap<String, LazyListView> listViews = new HashMap<String, LazyListView>();
    /**
     * What each tab displays: either the same list instance as results, or a sorted list of search
     * matches.
     */
    private HashMap<String, ArrayList<Friend>> filteredResults = new HashMap<String, ArrayList<Friend>>();
    /**
     * Full friend list per platform, filled by list replies and saved through FriendsManager in
     * onDestroy.
     */
    private HashMap<String, ArrayList<Friend>> results = new HashMap<String, ArrayList<Friend>>();

    /**
     * Committed selection per platform; it starts with the names passed in, and deselection
     * removes from it directly.
     */
    private HashMap<String, ArrayList<String>> selectedMap = new HashMap<String, ArrayList<String>>();
    /**
     * Names ticked in this session, merged into selectedMap only when confirm is pressed.
     */
    private HashMap<String, ArrayList<String>> pendingMap = new HashMap<String, ArrayList<String>>();
    /**
     * Platform keys in bundle iteration order, which fixes both the page order and the order of
     * extras in the result.
     */
    private ArrayList<String> platformKeys = new ArrayList<String>();

    private MentionHandler handler;
    private FriendsManager friendsManager;

    private EditText searchInput;
    private ViewPager viewPager;
    private Button confirmButton;
    private Button cancelButton;

    /**
     * Holds the row views for one item; getView builds a fresh one per call and never stores it on
     * the row.
     */
    final class ViewHolder {
        public ImageView icon;
        public TextView title;
        public ImageView checkBox;
    }

    /**
     * Order matters: views must exist before readArguments sets the pager adapter, and selectedMap
     * must be filled before requestAll iterates it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mention);

        initHelpers();

        Intent intent = getIntent();
        readArguments(intent);

        requestAll();

        super.onCreate(savedInstanceState);
    }

    /**
     * Saves results before clearing; clearing first would hand the same emptied map to
     * saveFriends.
     */
    @Override
    protected void onDestroy() {
        friendsManager.saveFriends(results);
        BitmapHelper.recycleCache();
        filteredResults.clear();

        results.clear();

        super.onDestroy();
    }

    /**
     * The handler passed to FriendsManager here is where the list replies (what 1) and search
     * replies (what 2) are processed.
     */
    private void initHelpers() {
        handler = new MentionHandler(MentionActivity.this);
        friendsManager = FriendsManager.getInstance(handler, this);

        initViews();

    }

    private void initViews() {
        ApplicationUtils.setRepeatTileBackground(findViewById(R.id.repeat_layout));
        searchInput = (EditText) findViewById(R.id.search_input);
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        cancelButton = (Button) findViewById(R.id.cancel_btn);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Keeps up to three pages on each side alive, so with four or fewer platforms every tab is
        // instantiated and keeps its list view.
        viewPager.setOffscreenPageLimit(3);
    }

    /**
     * Starts a fresh load for each platform; only the map keys are used, not the preselected
     * names.
     */
    private void requestAll() {
        filteredResults.clear();
        results.clear();
        for (String platform : selectedMap.keySet()) {
            SnsShareBase shareTarget = ShareTargetFactory.getByName(this, platform);
            friendsManager.requestFriends(shareTarget, null, false);
        }
    }

    /**
     * Every bundle key becomes a platform tab, and a missing or non-list value becomes an empty
     * selection rather than null.
     */
    private void readArguments(Intent intent) {
        Bundle datas = intent.getBundleExtra("datas");

        for (String key : datas.keySet()) {
            platformKeys.add(key);
            ArrayList<String> list = datas.getStringArrayList(key);
            if (null == list) {
                list = new ArrayList<String>();
            }
            selectedMap.put(key, list);
        }

        // With no platforms there is nothing to show, so the screen closes; onCreate still goes on
        // to requestAll, which loops over an empty map.
        if (selectedMap.size() == 0) {
            finish();
            return;
        }

        if (null == pagerAdapter) {
            pagerAdapter = new MentionPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back also delivers RESULT_OK with the committed selections, the same as cancel.
     */
    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        returnResult();
    }

    /**
     * Names ticked but not confirmed are not included, because only selectedMap is copied into the
     * result.
     */
    private void returnResult() {
        Intent intent = new Intent();
        for (String key : platformKeys) {
            ArrayList<String> list = selectedMap.get(key);
            if (list != null) {
                intent.putStringArrayListExtra(key, list);
            }
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Confirm is the only path that merges pendingMap; cancel and back return the selection as it
     * stands.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn: {
                // move the pending selections into the selected lists
                int totalSize = pendingMap.size();
                // For example, selected {sina: [a]} and pending {sina: [b]} become {sina: [a, b]}
                // before the result is sent; the get never returns null because pending keys come
                // from tab platforms, which all have selectedMap lists.
                Iterator<Map.Entry<String, ArrayList<String>>> iterator = pendingMap.entrySet().iterator();
                for (int i = 0; i < totalSize; i++) {
                    Map.Entry<String, ArrayList<String>> entry = iterator.next();
                    String key = entry.getKey();
                    ArrayList<String> pendingNames = entry.getValue();
                    for (int j = 0; j < pendingNames.size(); j++) {
                        selectedMap.get(key).add(pendingNames.get(j));
                    }
                }

                returnResult();
                break;
            }
            case R.id.cancel_btn: {
                returnResult();
                break;
            }
            case R.id.back_btn: {
                returnResult();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds one page per platform, in platformKeys order.
     */
    private class MentionPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return selectedMap.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String platform = platformKeys.get(position);
            // The tab title is looked up by the platform's index from ShareUtils in the
            // ShareLabels alias array.
            return ShareLabels.aliases[ShareUtils.indexOfSns(platform)];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        /**
         * Besides inflating the page, this registers the list and binds whatever data already
         * exists for the platform.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final String platform = platformKeys.get(position);

            View page = View.inflate(MentionActivity.this, R.layout.item_mention_list, null);
            container.addView(page);
            // The single search box is shared by all tabs, and each call adds another watcher
            // bound to this page's platform, so one keystroke starts a filter request for every
            // tab instantiated so far.
            searchInput.setTag(platform);
            addSearchWatcher(searchInput);
            LazyListView listView = (LazyListView) page.findViewById(R.id.lazy_list);
            listView.setTag(platform);
            listView.setLazyListListener(MentionActivity.this);
            listViews.put(platform, listView);
            // Covers the case where the friend list arrived before the page existed and so could
            // not be bound then.
            refreshTab(platform);
            return page;
        }

        private void addSearchWatcher(EditText searchInput) {
            // The platform is read from the tag immediately and captured, so later tag changes by
            // other pages do not affect this watcher.
            final String platform = (String) searchInput.getTag();
            searchInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String str = s.toString();
                    // Non-empty text enables search replies and blocks pull-to-refresh. Empty text
                    // suppresses late search replies, drops the filtered list so refreshTab falls
                    // back to the full list, and turns refresh back on.
                    if (!str.equals("")) {
                        handler.setSuppressed(false);
                        friendsManager.updateFriends(platform, results.get(platform), str);
                        listViews.get(platform).enableRefresh(false);
                    } else {
                        handler.setSuppressed(true);
                        filteredResults.remove(platform);
                        refreshTab(platform);
                        listViews.get(platform).enableRefresh(true);
                    }
                }
            });

        }

    }

    /**
     * The list view's tag is the platform set in instantiateItem; the current full list is passed
     * along with the refresh request.
     */
    @Override
    public void onRefresh(LazyListView lazyListView) {
        String platform = lazyListView.getTag().toString();
        SnsShareBase shareTarget = ShareTargetFactory.getByName(this, platform);
        friendsManager.requestFriends(shareTarget, results.get(platform), true);

    }

    /**
     * If no filtered list exists, the full list (the same instance) is shown. The adapter is
     * created the first time and only notified after that, because it reads filteredResults live
     * on every call.
     */
    private void refreshTab(final String platform) {
        if (null != filteredResults && null != results && !filteredResults.containsKey(platform)
                && results.containsKey(platform)) {
            ArrayList<Friend> arrayList = results.get(platform);
            filteredResults.put(platform, arrayList);
        }
        if (null != filteredResults && filteredResults.containsKey(platform) && listViews.containsKey(platform)) {
            BaseAdapter adapter = listViews.get(platform).getAdapter();
            if (null == adapter) {
                listViews.get(platform).setAdapter(new ResultAdapter(platform));
            } else {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Static class with a weak reference, so queued messages do not keep a finished activity
     * alive; messages that arrive after collection are dropped.
     */
    private static class MentionHandler extends Handler {

        /**
         * True while the search box is empty, so search replies that arrive after the text is
         * cleared cannot replace the restored full list.
         */
        private boolean suppressed;

        private WeakReference<MentionActivity> activityRef;

        public MentionHandler(MentionActivity listPlaceActivity) {
            activityRef = new WeakReference<MentionActivity>(listPlaceActivity);
        }

        public void setSuppressed(boolean suppressed) {
            this.suppressed = suppressed;
        }

        @Override
        public void handleMessage(Message msg) {
            MentionActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1: {
                        handleListResult(activity, msg);
                        break;
                    }
                    case 2: {
                        if (!suppressed) {
                            handleSearchResult(activity, msg);
                        }
                        break;
                    }
                }
                super.handleMessage(msg);
            }

        }

        /**
         * Keeps only Friend objects from the reply and sorts them by their natural order. A null
         * payload is treated as a failed refresh, and the full list is left alone.
         */
        private void handleSearchResult(MentionActivity activity, Message msg) {
            String platform = ShareUtils.getSnsNameById(msg.arg1);
            ArrayList<Friend> arrayList = new ArrayList<Friend>();
            LazyListView lazyListView = activity.listViews.get(platform);
            ArrayList<?> objects = (ArrayList<?>) msg.obj;
            if (objects != null) {
                for (final Object object : objects) {
                    if (object instanceof Friend) {
                        arrayList.add((Friend) object);

                    }
                }
                Collections.sort(arrayList);
                activity.filteredResults.put(platform, arrayList);
                activity.refreshTab(platform);
                lazyListView.notifyDidRefresh();
            } else {
                lazyListView.notifyRefreshError();
            }

        }

        /**
         * A successful list reply replaces both the full and displayed lists with one shared
         * instance, so any active filter is discarded.
         */
        private void handleListResult(MentionActivity activity, Message msg) {
            {

                String platform = ShareUtils.getSnsNameById(msg.arg1);
                ArrayList<Friend> arrayList = new ArrayList<Friend>();
                LazyListView lazyListView = activity.listViews.get(platform);
                ArrayList<?> objects = (ArrayList<?>) msg.obj;
                if (objects != null) {
                    for (final Object object : objects) {
                        if (object instanceof Friend) {
                            arrayList.add((Friend) object);
                        }
                    }
                    int size = arrayList.size();
                    if (size >= 0) {
                        activity.results.put(platform, arrayList);
                        activity.filteredResults.put(platform, arrayList);
                        activity.refreshTab(platform);
                        if (lazyListView != null) {
                            lazyListView.notifyDidRefresh();
                        }
                        ToastUtil.showResId(activity, R.string.get_succeed, Toast.LENGTH_SHORT);
                    }

                } else {
                    ToastUtil.showResId(activity, R.string.unknown_error, Toast.LENGTH_SHORT);
                    // On failure, a tab that already shows friends reports the refresh as finished
                    // and not as failed, so existing rows stay usable.
                    if (lazyListView != null && activity.filteredResults.get(platform) != null && activity.filteredResults.get(platform).size() != 0) {
                        lazyListView.notifyDidRefresh();
                    } else if (lazyListView != null) {
                        lazyListView.notifyRefreshError();
                    }
                }
            }
        }
    }

    /**
     * Serves one platform's rows straight from filteredResults, so it reflects map changes after
     * notifyDataSetChanged. Row and checkbox clicks share one handler that reads tags set in
     * getView.
     */
    private class ResultAdapter extends BaseAdapter implements View.OnClickListener {

        private String platform;

        public ResultAdapter(String platform) {
            super();
            this.platform = platform;
        }

        @Override
        public int getCount() {
            return filteredResults.get(platform).size();
        }

        /**
         * Selection is by nickname, so friends with the same nickname share one state. For
         * example, with selected [a] and pending [b], "b" counts as selected; with no selectedMap
         * list the answer is false even if the name is pending.
         */
        private boolean isSelected(String platform, String nickname) {
            ArrayList<String> list = selectedMap.get(platform);
            ArrayList<String> pendingNames = pendingMap.get(platform);

            if (null != list) {
                if (null != pendingNames) {
                    return list.contains(nickname) || pendingNames.contains(nickname);
                }
                return list.contains(nickname);
            }
            return false;
        }

        @Override
        public Object getItem(int position) {
            ArrayList<Friend> arrayList = filteredResults.get(platform);
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ArrayList<Friend> arrayList = filteredResults.get(platform);
            LayoutInflater inflater = LayoutInflater.from(MentionActivity.this);
            ViewHolder holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_mention, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.avatar);
            holder.title = (TextView) convertView.findViewById(R.id.user_name);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.mention_checkbox);
            Friend friend = arrayList.get(position);

            // The friend's title is used as the avatar URL; for tencent "/100" is appended, so a
            // title "u" loads "u/100".
            String iconUrl = platform.equals("tencent") ? friend.getTitle() + "/100" : friend
                    .getTitle();

            // The placeholder is shown first, so it stays in place until the loader sets the
            // avatar.
            holder.icon.setImageResource(R.drawable.avatar_loading);
            ImageLoader.getInstance().loadImage(MentionActivity.this, iconUrl, holder.icon);
            holder.checkBox.setTag(R.id.mention_items_object_tag, platform);
            holder.checkBox.setTag(R.id.mention_checkbox_friend_tag, friend);
            convertView.setTag(R.id.mention_items_object_tag, platform);
            convertView.setTag(R.id.mention_checkbox_friend_tag, friend);
            // Sina friends with a non-empty remark show it after the nickname, so nickname "nick"
            // with remark "note" becomes "nick(note)".
            if (platform.equals("sina") && friend instanceof SinaFriend) {
                String remark = ((SinaFriend) friend).getRemark();
                if (null != remark && !remark.equals("")) {
                    String nickname = friend.getNickname();
                    holder.title.setText(nickname + "(" + remark + ")");
                } else {
                    holder.title.setText(friend.getNickname());
                }
            } else {
                holder.title.setText(friend.getNickname());
            }
            if (isSelected(platform, friend.getNickname())) {
                holder.checkBox.setBackgroundResource(R.drawable.share_to_checkbox_popup_selected);
                // The action tag records what a click will do: the deselect id for ticked rows,
                // and the action tag's own id as the select marker for unticked rows.
                holder.checkBox.setTag(R.id.mention_checkbox_action_tag, R.id.mention_checkbox_action_deselect_tag);
                convertView.setTag(R.id.mention_checkbox_action_tag, R.id.mention_checkbox_action_deselect_tag);
            } else {
                holder.checkBox.setBackgroundResource(R.drawable.share_to_checkbox_popup_deselected);
                holder.checkBox.setTag(R.id.mention_checkbox_action_tag, R.id.mention_checkbox_action_tag);
                convertView.setTag(R.id.mention_checkbox_action_tag, R.id.mention_checkbox_action_tag);
            }
            // Both the checkbox and the whole row get identical tags and the same listener, so a
            // tap on either one toggles.
            holder.checkBox.setOnClickListener(this);
            convertView.setOnClickListener(this);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag(R.id.mention_items_object_tag);
            Friend friend = (Friend) v.getTag(R.id.mention_checkbox_friend_tag);
            // Unboxes the action id set in getView; this holds only for views bound through
            // getView.
            int action = (Integer) v.getTag(R.id.mention_checkbox_action_tag);
            if (action == R.id.mention_checkbox_action_tag) {
                // The isSelected check keeps pendingMap free of duplicates, and the friend's count
                // is incremented only when a name is actually added.
                if (!isSelected(tag, friend.getNickname())) {
                    if (pendingMap.get(tag) == null) {
                        ArrayList<String> tempList = new ArrayList<String>();
                        tempList.add(friend.getNickname());
                        pendingMap.put(tag, tempList);
                    } else {
                        pendingMap.get(tag).add(friend.getNickname());
                    }
                    friend.incrementCount();

                }
            } else {
                // Deselecting removes the name from both maps, so a name the caller passed in is
                // dropped from the result even without confirm.
                if (pendingMap.get(tag) != null) {
                    pendingMap.get(tag).remove(friend.getNickname());
                }
                if (null != selectedMap.get(tag)) {
                    selectedMap.get(tag).remove(friend.getNickname());
                }

            }
            // Rebinding all rows redraws the checkbox, because getView recomputes the selection
            // from the maps.
            notifyDataSetChanged();
        }

    }
}
