/*
 * Keeps a chat row's time and content views for reuse by ChatAdapter.
 */
package com.baidu.android.feedback.ui;

import android.widget.TextView;

class ViewHolder {
    public TextView sendTime;
    public TextView content;
}
