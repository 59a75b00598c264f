/*
 * Callback that receives an AirplanePartClickedEvent when a part is clicked.
 */
package com.cyririo.android.views;

public interface AirplanePartClickedListener {
    void onPartClicked(AirplanePartClickedEvent e);
}
