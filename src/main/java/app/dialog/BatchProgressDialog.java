/*
 * Deletes a list of gallery images on a background thread while showing a progress bar, a percent
 * and a count. For each item the worker deletes the image file, removes the item from the adapter
 * and posts a what-0 message with the number done. After the loop it posts a what-1 message with
 * the final count. handleMessage updates the views for both, and on the final one dismisses once
 * all items are done or cancel was pressed. release detaches the adapter, list and handler, after
 * which the worker's null checks skip further posts.
 */
package app.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.handler.ActivityHandler;

import com.alletro.ImageManager;

import java.util.List;

import milero.activity.gallery.GalleryAdapter;
import milero.activity.gallery.GalleryItem;
import milero.activity.R;

public class BatchProgressDialog extends BaseDialog implements View.OnClickListener, Handler.Callback {

    private ProgressBar progressBar;
    private TextView percentText;
    private TextView countText;
    private Button cancelButton;

    /**
     * Unlike the view and worker fields, this one has an initializer, so it is assigned after
     * initContent has run; the worker reads it before each item.
     */
    private boolean cancelled = false;
    private List<GalleryItem> items;
    private Context context;
    private GalleryAdapter galleryListener;

    private int total;
    private Handler handler;
    private Thread worker;

    public BatchProgressDialog(Context context, List<GalleryItem> list, GalleryAdapter adapter) {
        super(context, R.style.BatchProgressDialogTheme);
        items = list;
        galleryListener = adapter;
        total = list.size();
        this.context = context;
        handler = new ActivityHandler(this);
        // The worker was built by initContent inside the super constructor and keeps that value
        // because the field has no initializer; starting it only after handler is set lets its
        // first message go out.
        worker.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                updateProgress(msg);
                break;
            }
            case 1: {
                updateProgress(msg);
                if (msg.arg1 == total || cancelled)
                    dismiss();
                break;
            }
            default:
                break;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dlg_cancel_button) {
            cancelled = true;
        }
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.batch_progress_dialog);

        progressBar = (ProgressBar) findViewById(R.id.dlg_progress_bar);
        percentText = (TextView) findViewById(R.id.dlg_percent_text);
        countText = (TextView) findViewById(R.id.dlg_count_text);
        cancelButton = (Button) findViewById(R.id.dlg_cancel_button);
        cancelButton.setOnClickListener(this);

        worker = new Thread() {
            @Override
            public void run() {
                int i = 0;
                for (; i < total; i++) {
                    if (cancelled) {
                        break;
                    }
                    ImageManager.deleteImage(context, items.get(i).getImagePath(), false);
                    galleryListener.removeItem(items.get(i));
                    if (handler != null) {
                        Message msg = handler.obtainMessage(0);
                        msg.arg1 = i + 1;
                        handler.sendMessage(msg);
                    }
                }

                if (handler != null) {
                    Message msg = handler.obtainMessage(1);
                    // i is the number of items processed: total on a full run, or fewer after
                    // cancel, e.g. 3 when cancel is seen before the fourth of 10.
                    msg.arg1 = i;
                    handler.sendMessage(msg);
                }
            }
        };
    }

    public void release() {
        cancelButton.setOnClickListener(null);
        if (galleryListener != null) {
            galleryListener.clearSelection();
            galleryListener = null;
        }
        if (items != null) {
            items.clear();
            items = null;
        }
        context = null;
        handler = null;
    }

    private void updateProgress(Message msg) {
        // Integer percent, e.g. 3 of 8 done gives 300 / 8 = 37, shown as "37%" and "3/8".
        int progress = msg.arg1 * 100 / total;

        percentText.setText(progress + "%");
        countText.setText(msg.arg1 + "/" + total);
        progressBar.setProgress(progress);
    }
}
