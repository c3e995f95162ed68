/*
 * Runs a Runnable on a shared static Handler after a delay of about one frame. The no-argument
 * Handler is bound to the looper of the thread that first loads this class.
 */
package com.ui;

import android.os.Handler;
import android.os.Message;

/**
 * 延迟约一帧(16毫秒)后执行任务;
 */
public class DelayedRunner {

    private static final Handler handler = new DelayHandler();

    public static void post(Runnable runnable) {
        Message msg = new Message();
        msg.what = 1000;
        msg.obj = runnable;
        // 1000 / 60 is integer division, so the delay is 16 ms.
        handler.sendMessageDelayed(msg, 1000 / 60);
    }

    private static class DelayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000 && msg.obj != null) {
                Runnable runnable = (Runnable) msg.obj;
                runnable.run();
            }
        }
    }

}
