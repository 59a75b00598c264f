package com.cyririo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command's host (start.sh), not a test: starts the stand-in server on the port the app's
 * settings name, launches the app from its launcher as Android would, signs in with the given
 * credentials, and prints and saves (target/screens/*.png) each screen it reaches; a failed sign-in
 * ends with the sign-in screen and a line "sign-in failed: " and the error it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws IOException {
        int port = Integer.getInteger("host.port", 18080);
        StubServer.start(port);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.connectivity_check_url_key), "http://localhost:" + port + "/generate_204")
                .commit();
        Device.grantAsUser();
        Activity login = Device.next(Device.start());
        show(login, "1-sign-in");
        ((EditText) login.findViewById(R.id.emailAddressText)).setText(System.getProperty("host.email", Device.AGENT));
        ((EditText) login.findViewById(R.id.passwordText)).setText(System.getProperty("host.password", Device.AGENT_PASSWORD));
        login.findViewById(R.id.signInBtn).performClick();
        // the next screen, or the error the sign-in screen shows (start.sh ends on that line)
        TextView error = login.findViewById(R.id.login_error_txt);
        Intent[] started = new Intent[1];
        Device.await("the next screen or a sign-in error", () ->
                (started[0] = shadowOf(login).getNextStartedActivity()) != null || error.getVisibility() == View.VISIBLE);
        if (started[0] == null) {
            show(login, "2-sign-in-failed");
            System.out.println("sign-in failed: " + error.getText());
            return;
        }
        Activity home = Device.launch(started[0]);
        Device.settle();
        show(home, "2-" + home.getClass().getSimpleName());
    }

    private static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==" + text);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView shown = (TextView) view;
            // as the screen shows it (a password as dots)
            text.append("\n  ").append(shown.getTransformationMethod() == null ? shown.getText()
                    : shown.getTransformationMethod().getTransformation(shown.getText(), shown));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
