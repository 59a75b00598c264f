/*
 * An untitled dialog on a transparent window showing two image buttons, pause and complete.
 * Callers attach behaviour through the two setters, and neither setter dismisses the dialog.
 */
package com.cyririo.android.lead.mission.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.cyririo.android.R;

public class PauseCompleteDialog extends Dialog {

	private ImageView pauseButton;
	private ImageView completeButton;

	public PauseCompleteDialog(Context context) {
		super(context);

		// requestWindowFeature must come before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pause_complete_dialog);
		
	    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		pauseButton = (ImageView) findViewById(R.id.btn_pause);
		completeButton = (ImageView) findViewById(R.id.btn_complete);
	}

	public void setOnPauseListener(final View.OnClickListener onClickListener) {
		pauseButton.setOnClickListener(onClickListener);
	}

	public void setOnCompleteListener(final View.OnClickListener onClickListener) {
		completeButton.setOnClickListener(onClickListener);
	}

}
