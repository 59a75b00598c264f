/*
 * Offers edit, delete and cancel buttons in a titled dialog and reports the chosen option to a
 * registered listener. An argument flag, read in onCreate, can hide the delete button before
 * onCreateDialog builds the dialog's view. The listener must be set through
 * setOptionClickedListener. Cancel works without it, but the other buttons do not.
 */
package com.cyririo.android.jobapps.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;

public class EditDeleteMissionOptionsDialogue extends DialogFragment implements View.OnClickListener {

    public enum OptionEditDelete {
        EDIT, DELETE
    };

    private static final String TAG = EditDeleteMissionOptionsDialogue.class.getName();

    /**
     * This is the argument and saved-state key for whether the delete button is shown; a missing
     * key means it is shown.
     */
    public static String IS_DELETE_VISIBLE = "IS_DELETE_VISIBLE";
    @InjectView(R.id.edit_mission)
    Button editMission;
    @InjectView(R.id.delete_mission)
    Button deleteMission;
    @InjectView(R.id.cancelButton)
    Button cancel;

    private OnOptionClickedListener optionClickedListener;
    private boolean isDeleteVisible = true;

    public interface OnOptionClickedListener {
        public void optionSelected(OptionEditDelete option);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isDeleteVisible = getArguments().getBoolean(IS_DELETE_VISIBLE, true);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes the flag into the saved state under the same key as the argument.
        bundle.putBoolean(IS_DELETE_VISIBLE, isDeleteVisible);

    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.edit_delete_mission, null);
        ButterKnife.inject(this, view);

        // This must run after inject, which fills the button fields. Hiding uses GONE, so the
        // button takes no space.
        if (!isDeleteVisible) {
            deleteMission.setVisibility(View.GONE);
        }

        editMission.setOnClickListener(this);
        deleteMission.setOnClickListener(this);
        cancel.setOnClickListener(this);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.EditDeleteDialog);
        builder.setTitle(R.string.select_flight_options).setView(view);
        return builder.create();
    }

    @Override
    public void onClick(final View view) {

        // Cancel always closes the dialog, even when no listener is set.
        if (view.getId() == R.id.cancelButton) {
            dismiss();
            return;
        }
        // Without a listener, edit and delete do nothing and the dialog stays open.
        if (optionClickedListener == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.edit_mission:
                optionClickedListener.optionSelected(OptionEditDelete.EDIT);
                break;
            case R.id.delete_mission:
                optionClickedListener.optionSelected(OptionEditDelete.DELETE);
                break;
        }
        // This is reached only when a listener is set, after it has been told the option.
        dismiss();
    }

    public void setOptionClickedListener(final OnOptionClickedListener optionClickedListener) {
        this.optionClickedListener = optionClickedListener;
    }
}
