// Stand-in for the lock pattern library: turns a drawn pattern into the string the activity returns.
package group.pals.android.lib.ui.lockpattern.util;

import android.content.Context;

public interface IEncrypter {

    String encrypt(Context context, String plainText);
}
