/*
 * Builds hour-scoped synchronization tokens: the text prefix|modelInstanceId|UTC time to the
 * hour|suffix is encrypted with EncryptUtil and hex-encoded, and decryption is handed back to
 * EncryptUtil.
 */
package com.cyririo.android.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TokenGenerator {

    private static final String SynchronizationTokenPrefix = "Marlowe";
    private static final String SychronizationTokenSuffix = "Quentin";


    public static String generateSynchronizationToken(int modelInstanceId) throws Exception {
        DateTime date = new DateTime(DateTimeZone.forID("UTC"));
        date = JsonDateHelper.adjustDate(date);
        // From minute 51 the time is pushed 11 minutes ahead into the next hour, so 10:55 is
        // stamped as hour 11; minute 50 is not shifted.
        if (date.minuteOfHour().get() > 50) {
            // just shift forward the date
            date = date.plusMinutes(11);
        }
        return generateSynchronizationToken(modelInstanceId, date);
    }

    public static String decryptSynchronizationToken(String token) throws Exception {
        return EncryptUtil.decrypt(token);
    }

    public static String generateSynchronizationToken(int modelInstanceId, DateTime currentDate) throws Exception {
        String pattern = "yyyy-MM-dd'T'HH";
        DateTimeFormatter fmt = DateTimeFormat.forPattern(pattern);
        return EncryptUtil.convertToHex(EncryptUtil.encrypt(String.format("%1$s|%2$d|%3$s|%4$s",
                SynchronizationTokenPrefix, modelInstanceId, fmt.print(currentDate), SychronizationTokenSuffix)));
    }
}
