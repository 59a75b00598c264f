/*
 * Maps integer outcome codes 0 to 3 to NONE, PASS, FAIL and NA and back.
 */
package com.cyririo.android.auditor.model;

import android.util.SparseArray;

import java.util.EnumSet;

public enum OutputValueEnum {

    NONE(0),
    PASS(1),
    FAIL(2),
    NA(3);
    /**
     * Filled once by the static block. obtainValue(2) returns FAIL, while a null code or an
     * unlisted code such as 7 returns null.
     */
    private static final SparseArray<OutputValueEnum> values = new SparseArray<OutputValueEnum>();
    static {
        for(OutputValueEnum ove : EnumSet.allOf(OutputValueEnum.class)) {
            values.put(ove.getValue(), ove);
        }
    }

    private Integer value;

    OutputValueEnum(Integer value)
    {
        this.value = value;
    }

    public Integer getValue()
    {
        return value;
    }

    public static OutputValueEnum obtainValue(Integer value)
    {
        if (value == null)
        {
            return null;
        }
        else
        {
            return values.get(value);
        }
    }
}
