/*
 * Edit field that catches back and enter before the keyboard handles them. In AddNewsPostActivity
 * it asks to discard a draft that has text, and otherwise closes the screen and hides the
 * keyboard.
 */
package com.cyririo.android.newsfeed.redesign.views;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.cyririo.android.newsfeed.redesign.AddNewsPostActivity;

public class CustomEditText extends AppCompatEditText {

    private Activity activity;

    public CustomEditText(Context context)
    {
        super(context);
        // Each constructor casts its context to Activity, so this view has to be inflated with an
        // Activity context or the cast throws.
        activity = (Activity) context;
    }

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        activity = (Activity) context;
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        activity = (Activity) context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only ACTION_UP is handled, so one key press acts once rather than on both down and up.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP)
        {

            if (activity instanceof AddNewsPostActivity) {

                if (getText().toString().length() > 0) {

                    ((AddNewsPostActivity) activity).getFragment().showDiscardDialog();
                } else {

                    activity.finish();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(CustomEditText.this.getWindowToken(), 0);
                }

            }
        }

        // Returning false lets the key continue to the keyboard and normal handling after the code
        // above has run.
        return false;
    }
}
