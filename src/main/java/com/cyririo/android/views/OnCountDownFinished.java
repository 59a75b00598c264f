/*
 * Callback that CountdownDialog invokes after dismissing itself when its countdown runs out.
 */
package com.cyririo.android.views;

public interface OnCountDownFinished {

    void onFinished();
}
