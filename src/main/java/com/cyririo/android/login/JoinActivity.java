/*
 * An activity with no behaviour that exposes one shared string constant.
 */
package com.cyririo.android.login;

import android.app.Activity;

public class JoinActivity extends Activity {

    public static final String TEMPORARY_STORAGE = "joinTempFile";

}
