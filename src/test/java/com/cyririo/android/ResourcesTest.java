package com.cyririo.android;

import static org.junit.Assert.assertTrue;

import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** Every layout in R.layout inflates, in a screen of the app with its AppCompat theme. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    static {
        // As on a device: Retrofit hands its answers to the main thread only on Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        NotificationActionBarActivity screen = Robolectric.buildActivity(NotificationActionBarActivity.class).create().get();
        screen.setTheme(R.style.CyririoTheme_NoActionBar);
        LayoutInflater inflater = screen.getLayoutInflater();
        List<String> failed = new ArrayList<>();
        Field[] layouts = R.layout.class.getFields();
        for (Field layout : layouts) {
            int id = layout.getInt(null);
            try {
                if (isMerge(screen, id)) {
                    inflater.inflate(id, new FrameLayout(screen), true);
                } else {
                    inflater.inflate(id, new FrameLayout(screen), false);
                }
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.add(layout.getName() + ": " + cause);
            }
        }
        assertTrue(layouts.length > 200);
        assertTrue(failed.size() + " layouts fail:\n" + String.join("\n", failed), failed.isEmpty());
    }

    private static boolean isMerge(android.content.Context context, int layout) throws Exception {
        try (XmlResourceParser parser = context.getResources().getLayout(layout)) {
            int event;
            while ((event = parser.next()) != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
            }
            return "merge".equals(parser.getName());
        }
    }
}
