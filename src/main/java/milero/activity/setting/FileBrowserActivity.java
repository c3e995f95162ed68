/*
 * Folder picker for the photo save path. Paths are strings ending in a separator. initPaths starts
 * in the parent of the saved path, refreshList fills entries with the writable, non-hidden
 * subfolders of currentPath, and the adapter draws them with a "..." row for going up. Tapping a
 * row navigates, and touching a row's checkbox saves that folder through MediaStorage and
 * finishes. Back goes up one level except at the external storage root or its parent.
 */
package milero.activity.setting;

import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.util.ApplicationUtils;
import app.util.FileUtils;
import app.util.MediaStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import milero.R;
import milero.activity.BaseActivity;

public class FileBrowserActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private TextView pathView;
    private FileAdapter adapter;
    private ListView listView;
    private String currentPath;
    /**
     * Full path of the chosen folder with a trailing separator, compared against currentPath plus
     * a row name.
     */
    private String selectedPath;
    /**
     * Folder names relative to currentPath, shared by the adapter and the click handlers.
     */
    private ArrayList<String> entries = new ArrayList<String>();

    private class FileAdapter extends BaseAdapter implements View.OnTouchListener {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int pos) {
            return entries.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            String fileName = entries.get(pos);
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                convertView = inflater.inflate(R.layout.file_item, null);
            }
            CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
            if (fileName.equals("...")) {
                // The up row's box is hidden and untagged, so findViewWithTag can never match it.
                checkBox.setTag(null);
                checkBox.setVisibility(View.INVISIBLE);
            } else {
                // The tag holds the folder name, which onTouch reads and which is also used to
                // find the previously chosen row.
                checkBox.setTag(fileName);
                checkBox.setVisibility(View.VISIBLE);
            }
            TextView textView = (TextView)convertView.findViewById(R.id.file_name);
            textView.setText(entries.get(pos));
            /**
             * Check the box of the currently selected folder
             */
            if (selectedPath.equalsIgnoreCase(currentPath + fileName + File.separator)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnTouchListener(this);
            return convertView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.checkbox:
                    // Touching the already chosen folder only closes the screen and consumes the
                    // touch.
                    if (((CheckBox)v).isChecked()) {
                        finish();
                        return true;
                    }
                    // Unchecks the previously chosen row if it is on screen, looked up with
                    // FileUtils.getBaseName(selectedPath) as the tag.
                    CompoundButton button = (CompoundButton)listView.findViewWithTag(FileUtils.getBaseName(selectedPath));
                    if (button != null) {
                        button.setChecked(false);
                    }
                    selectedPath = currentPath + v.getTag().toString() + File.separator;
                    MediaStorage.savePhotoPath(selectedPath);
                    finish();
                    break;
                default:
                    break;
            }
            // Returning false lets the checkbox handle the touch normally after finish has been
            // requested.
            return false;
        }
    }

    private void goUp() {
        currentPath = FileUtils.getParentPath(currentPath);
        refreshList();
    }

    /**
     * refresh the fileList
     */
    private void refreshList() {
        pathView.setText(currentPath);
        // If list returns null, loadEntries keeps the old entries even though the path label
        // already shows the new path.
        loadEntries(new File(currentPath).list());
        adapter.notifyDataSetChanged();
    }

    private void initList() {
        findViewById(R.id.z_iv_more_help_back).setOnClickListener(this);
        listView = (ListView)findViewById(R.id.file_list);
        listView.setOnItemClickListener(this);
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        pathView = (TextView)findViewById(R.id.path_text_view);
        refreshList();
        // Scrolls to the chosen folder; indexOf gives -1 when its name is not listed.
        listView.setSelection(entries.indexOf(FileUtils.getBaseName(selectedPath)));
    }

    private void initPaths() {
        selectedPath = MediaStorage.getPhotoPath();
        currentPath = FileUtils.getParentPath(selectedPath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.z_iv_more_help_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);
        ApplicationUtils.setRepeatTileBackground(findViewById(R.id.capture_title_rl));
        initPaths();
        initList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        String fileName = entries.get(pos);
        if (fileName.equals("...")) {
            goUp();
        } else {
            enterDirectory(fileName);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // At the parent of external storage, Back finishes. Below the storage root it goes
                // up one level and is consumed. At the storage root itself it falls through to
                // super.onKeyDown.
                String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (currentPath.equals(FileUtils.getParentPath(rootDir))) {
                    finish();
                } else if (!currentPath.equalsIgnoreCase(Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + File.separator)) {
                    goUp();
                    return true;
                }
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    private void enterDirectory(String fileName) {
        // Keeps the trailing separator so that row names can be appended directly.
        currentPath += fileName + File.separator;
        refreshList();
    }

    private void loadEntries(String[] files) {
        if (files == null) {
            return;
        }
        entries.clear();
        for (String path : files) {
            // Hidden entries are left out.
            if (path.startsWith(".")) {
                continue;
            }
            String fullPath = currentPath + path;
            // Any path that starts with MediaStorage's root directory is skipped unless it equals
            // that root exactly.
            if (fullPath.startsWith(MediaStorage.getRootDir())
                    && !fullPath.equals(MediaStorage.getRootDir())) {
                continue;
            }
            File file = new File(fullPath);
            // Only folders the app can write to are offered.
            if (file.isDirectory() && file.canWrite()) {
                entries.add(path);
            }
        }
        Collections.sort(entries);
        // The up row is put first, except at the parent of external storage.
        if (!currentPath.equalsIgnoreCase(FileUtils.getParentPath(Environment
                .getExternalStorageDirectory().getAbsolutePath()))) {
            entries.add(0, "...");
        }

    }

}
