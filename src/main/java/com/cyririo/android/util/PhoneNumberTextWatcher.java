package com.cyririo.android.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a ten-digit North American number as it is typed: "NNN-NNN-NNNN" (12 characters, the
 * length the sign-in's phone dialog asks for).
 */
public class PhoneNumberTextWatcher implements TextWatcher {

    private boolean formatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        formatting = true;
        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder formatted = new StringBuilder(digits);
        if (digits.length() > 6) {
            formatted.insert(6, '-');
        }
        if (digits.length() > 3) {
            formatted.insert(3, '-');
        }
        if (!formatted.toString().equals(s.toString())) {
            s.replace(0, s.length(), formatted);
        }
        formatting = false;
    }

    /**
     * Numbers that can't belong to a subscriber: an area code or exchange starting with 0 or 1, a
     * service code (N11) as area code or exchange, and 555-0100 to 555-0199, kept for fiction.
     */
    public static boolean isReservedPhoneNumber(String number) {
        String digits = number.replaceAll("\\D", "");
        if (digits.length() != 10) {
            return false;
        }
        String areaCode = digits.substring(0, 3);
        String exchange = digits.substring(3, 6);
        return isReservedCode(areaCode) || isReservedCode(exchange)
                || (exchange.equals("555") && digits.substring(6, 8).equals("01"));
    }

    private static boolean isReservedCode(String code) {
        return code.charAt(0) == '0' || code.charAt(0) == '1' || code.endsWith("11");
    }
}
