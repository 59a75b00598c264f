/*
 * Dialog that confirms completion of a mission with a slide-to-unlock control and a cancel button,
 * and asks whether additional cleaning is needed, with a free-text note shown for "yes". Callers
 * set the title, warning and unlocker look through setters, register an OnUnlockListener, and,
 * once unlocked, read getNeedsAdditionalCleaning() and getAdditionalNote(). If the note is missing
 * they can call setRequiredError() and resetUnlocker() so the user can fix it and slide again.
 * hideAdditionalWorkRequired() removes the question for missions that don't ask it.
 */
package com.cyririo.android.missions.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.unlocker.OnUnlockListener;
import com.cyririo.android.unlocker.SlideToUnlockView;

public class CompleteMissionDialog extends Dialog {

    private TextView title ;
    private TextView warning ;
    private SlideToUnlockView unlocker ;
    private OnUnlockListener unlockListener ;
    private Button cancel ;
    private final TextView question;
    private final EditText additionalNote;
    private final RadioButton yes;
    private final RadioButton no;

    public CompleteMissionDialog (Context context) {
        super(context) ;

        // The title bar must be turned off before setContentView; the layout supplies its own
        // title view, which setTitle writes to instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE) ;
        setContentView(R.layout.complete_mission_additional_cleaning) ;
        // Makes the window background transparent, so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)) ;

        title = (TextView)findViewById(R.id.sliderTitle) ;
        warning = (TextView)findViewById(R.id.sliderWarning) ;

        unlocker = (SlideToUnlockView)findViewById(R.id.sliderUnlocker) ;
        unlocker.setMessageTextSize(20);
        cancel = (Button)findViewById(R.id.sliderCancel) ;
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        unlocker.setOnUnlockListener(unlockListener);

        yes = (RadioButton)findViewById(R.id.completeMissionAdditionalYes);
        no = (RadioButton)findViewById(R.id.completeMissionAdditionalNo);
        additionalNote = (EditText)findViewById(R.id.completeMissionAdditionalNote);
        question = (TextView)findViewById(R.id.completeMissionAdditionalCleaningMessage);

        // The yes and no listeners each uncheck the other, so at most one answer is checked. Yes
        // reveals and focuses the note and asks for the soft keyboard.
        yes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    no.setChecked(false);
                    additionalNote.setVisibility(View.VISIBLE);
                    additionalNote.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(additionalNote, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    yes.setChecked(false);
                    // INVISIBLE keeps the note's space in the layout, so the dialog doesn't change
                    // size when the answer flips; the keyboard is hidden with the note.
                    additionalNote.setVisibility(View.INVISIBLE);
                    additionalNote.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(additionalNote.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });
    }

    /**
     * The question and note collapse with GONE, but the radio buttons only become INVISIBLE and so
     * still take up their space.
     */
    public void hideAdditionalWorkRequired(){
        additionalNote.setVisibility(View.GONE);
        question.setVisibility(View.GONE);
        yes.setVisibility(View.INVISIBLE);
        no.setVisibility(View.INVISIBLE);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        unlocker.setOnUnlockListener(listener);
    }

    public void resetUnlocker() {
        // Moves the slider back to Locked, e.g. after a rejected attempt, so the user can slide
        // again.
        unlocker.setSliderState(SlideToUnlockView.SliderState.Locked);
    }

    @Override
    public void setTitle (CharSequence text) {
        title.setText(text);
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setWarning (String warningText) {
        // Setting any warning also makes it visible, including an empty string.
        warning.setVisibility(View.VISIBLE);
        warning.setText(warningText);
    }

    public void setWarningTextSize (float size) {
        warning.setTextSize(size);
    }

    public String getWarning() {
        return warning.getText().toString();
    }

    public void setUnlockerBackgroundResource (int resourceId) {
        unlocker.setBackgroundResource(resourceId);
    }

    public void setUnlockerSliderResource (int resourceId) {
        unlocker.setSliderDrawable(getContext().getResources().getDrawable(resourceId));
    }


    public void setUnlockerMessage (String msg) {
        unlocker.setMessage(msg);
    }

    public String getUnlockerMessage () {
        return unlocker.getMessage();
    }

    public void setUnlockerEnabled (boolean enabled) {
        // Disabling removes the slider with GONE, so it takes no space and can't be slid.
        unlocker.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public String getAdditionalNote() {
        return additionalNote.getText().toString();
    }

    public void setRequiredError() {
        // Shows the error on the note field itself. Callers check getAdditionalNote() for
        // emptiness before calling this.
        additionalNote.setError("The reason for additional cleaning is required");
    }

    /**
     * Returns false both when "no" is picked and when neither answer is chosen.
     */
    public boolean getNeedsAdditionalCleaning() {
        return yes.isChecked();
    }
}
