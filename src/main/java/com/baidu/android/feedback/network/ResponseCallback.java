/*
 * Receives a request result: code 0 with the response body, or -1 on failure.
 */
package com.baidu.android.feedback.network;

public interface ResponseCallback {
    void onResponse(int errorCode, String response);
}
