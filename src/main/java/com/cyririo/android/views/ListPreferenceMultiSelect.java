package com.cyririo.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list preference where several entries can be checked. Its value is the checked entry values
 * joined by SEPARATOR.
 */
public class ListPreferenceMultiSelect extends ListPreference {

    private static final String SEPARATOR = ",";

    private boolean[] checked;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The entry values in a stored value; an empty value gives one empty token.
     */
    public static String[] parseStoredValue(CharSequence value) {
        if (value == null) {
            return new String[0];
        }
        return value.toString().split(SEPARATOR);
    }

    /**
     * Checks the entries whose values are these ids.
     */
    public void setInitialValue(ArrayList<Integer> ids) {
        setValue(TextUtils.join(SEPARATOR, ids));
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] values = getEntryValues();
        List<String> selected = Arrays.asList(parseStoredValue(getValue()));
        checked = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            checked[i] = selected.contains(values[i].toString());
        }
        builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult || checked == null) {
            return;
        }
        List<String> values = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                values.add(getEntryValues()[i].toString());
            }
        }
        String value = TextUtils.join(SEPARATOR, values);
        if (callChangeListener(value)) {
            setValue(value);
        }
    }
}
