/*
 * Callback for four actions on an output row; each method receives that row's View.
 */
package com.cyririo.android.auditor.model;

import android.view.View;

public interface OnOutputModifiedListener
{
    public void OnOutputApproved(View locationOutputRow);
    public void OnOutputUnaudited(View locationOutputRow);
    public void OnOutputRejected(View locationOutputRow);
    public void onOutputPhoto(View locationOutputRow);
}
