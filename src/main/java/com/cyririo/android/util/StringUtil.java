/*
 * Static helpers for strings: null or empty checks with defaults, title-casing, random names,
 * number words from a string-array resource, and two-line styled text. The ellipsized variant tags
 * each line with a '#n.' prefix so a regex can find the first line, attaches an EllipsizeLineSpan
 * there, then cuts the prefixes out, so the markers must be present when the regex runs.
 */
package com.cyririo.android.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    public static boolean isNullOrEmpty(String val) {
        // True for null or an empty string; a string of only spaces counts as non-empty.
        return !(val != null && !val.isEmpty());
    }

    public static String title(String original) {
        Boolean isLast = true;
        StringBuilder builder = new StringBuilder();

        // The first character and each character after a run of space characters is title-cased;
        // others keep their case, so "hello  wORLD" becomes "Hello  WORLD". Tabs are not space
        // characters here, and null input throws.
        for(char c : original.toCharArray()) {
            if(Character.isSpaceChar(c)) {
                isLast = true;
            }
            else if (isLast) {
                c = Character.toTitleCase(c);
                isLast = false;
            }
            builder.append(c);
        }

        return builder.toString();
    }

    public static String randomName(Random rand, int nameLength) {
        final char[] Consonants = {
        'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P',
                'Q','R','S','T','U','V','W','X','Y','Z'
        };

        final char[] Vowels = {
        'a','b','c','d','r','f','g','h','i','j','k','l','m','n','o','p',
                'q','r','s','t','u','v','w','x','y','z'
        };

        // A nameLength of 0 throws at word[0] and a negative one throws here; a seeded Random
        // gives the same name each time.
        char[] word = new char[nameLength];

        Character c = Consonants[rand.nextInt(Consonants.length)];
        word[0] = c;

        for (int i = 1; i < nameLength; i++) {
            c = Vowels[rand.nextInt(Vowels.length)];
            word[i] = c;
        }

        return String.valueOf(word);
    }

    public static String getNumberTextRepresentation(int val){
        String[] values = CyriRioApplication.getInstance().getApplicationContext().getResources().getStringArray(R.array.numberTextValues);

        // An index past the end yields an empty string; a negative val is not checked and throws.
        if(val < values.length)
            return values[val];

        return "";
    }

    public static SpannableStringBuilder generateTwoLinesText(String s1, String s2, AbsoluteSizeSpan span1, ForegroundColorSpan span2){

        if(s1 == null)
            s1 = "--";
        if(s2 == null)
            s2 = "--";

        // Both spans start at s1.length(), the newline's index, so they cover the line break and
        // the second line; "12" and "kg" give "12\nkg" with spans over 2..5.
        String text = s1 + "\n" + s2;

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(text);

        if(span1 != null){
            ssBuilder.setSpan(
                    span1,
                    s1.length(),                                                      // start
                    ssBuilder.length(),                                               // end
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        if(span2 != null){
            ssBuilder.setSpan(
                    span2,
                    s1.length(),                                                    // start
                    ssBuilder.length(),                                               // end
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        return ssBuilder;
    }

    public static SpannableStringBuilder generateTwoEllipsizedLines(String s1, String s2, AbsoluteSizeSpan span1, ForegroundColorSpan span2){
        if(s2 == null)
            s2 = "--";

        if(s1 == null)
            s1 = "--";

        // The fixed three-character markers let the regex find the first line and let the exact
        // prefixes be cut back out.
        s1 = "#1." + s1;
        s2 = "#2." + s2;

        String text = s1 + "\n" + s2;

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(text);

        if(span1 != null){
            ssBuilder.setSpan(
                    span1,
                    s1.length(),                                                      // start
                    ssBuilder.length(),                                               // end
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        if(span2 != null){
            ssBuilder.setSpan(
                    span2,
                    s1.length(),                                                    // start
                    ssBuilder.length(),                                               // end
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }


        EllipsizeLineSpan ellipsizeBackgroundSpan = new EllipsizeLineSpan();

        // '.' does not match a line break, so a match runs from a '#' to the next newline; only
        // the first line ends in one, and reusing one span object means a later match would move
        // it rather than add another.
        Pattern patternLogin = Pattern.compile("#.*\\n", Pattern.CASE_INSENSITIVE);

        Matcher matchLogin = patternLogin.matcher(ssBuilder);
        while (matchLogin.find()) {
            ssBuilder.setSpan(
                    ellipsizeBackgroundSpan,
                    matchLogin.start(),
                    matchLogin.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // remove prefixes
        ssBuilder.replace(0, 3, "");

        // The last '#' is taken as the "#2." marker, so "#1.Alpha\n#2.Beta" becomes
        // "Alpha\n#2.Beta" and then "Alpha\nBeta"; span offsets shift with each replace.
        int index = ssBuilder.toString().lastIndexOf('#');
        ssBuilder.replace(index , index + 3, "");

        return ssBuilder;
    }

    public static String isNullOrEmpty(String val, String def) {
        // Returns def when val is null or empty, otherwise val.
        return (val == null || val.isEmpty()) ? def : val;
    }

    public static String isNull(String val, String def) {
        // An empty string is kept; only null is replaced by def.
        return (val == null) ? def : val;
    }
}
