/*
 * Callback that receives an AirplanePartClickedEvent when a part is long-pressed.
 */
package com.cyririo.android.views;

public interface AirplanePartLongClickListener {
    void onPartLongClick(AirplanePartClickedEvent e);
}
