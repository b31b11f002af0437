/*
 * Test helpers that start a ClinicServer, point both AppController addresses at it, store a
 * patient with a chosen token, and run Robolectric's main looper until asynchronous work ends.
 * start leaves the seeded token in place, so tests that use it alone send requests with the token
 * "stale" and reach the refresh paths. signedIn seeds "stale" too but then calls Util.updateToken
 * and waits, so its tests begin with a token the server issued. texts collects the visible texts
 * that tests check screens against.
 */
package com.cyvelia.nemer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvelia.nemer.app.AppController;
import com.cyvelia.nemer.helper.Util;
import com.cyvelia.nemer.model.SQLiteOperations;
import com.cyvelia.nemer.model.User;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import clinic.ClinicServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server, points the app at it and stores the signed-in patient.
 */
public final class Clinic {

    public static ClinicServer start(String token) throws Exception {
        return start(token, "nemer-pass");
    }

    public static ClinicServer start(String token, String password) throws Exception {
        ClinicServer server = ClinicServer.start();
        // Both static addresses point at the one server, so the chat and rating requests that
        // follow go to it; this must run before a screen sends anything.
        AppController.apiUrl = AppController.ratesUrl = server.url();
        User user = new User();
        user.setId("434343gfg4t454r576");
        user.setName("Patient");
        user.setEmail("patient@example.com");
        user.setPassword(password);
        user.setToken(token);
        // Written through the app's own SQLiteOperations, so Util.getToken and the screens read
        // this user.
        new SQLiteOperations(RuntimeEnvironment.getApplication()).insertUser(user);
        return server;
    }

    /** The server with the patient signed in through Util.updateToken. */
    public static ClinicServer signedIn() throws Exception {
        ClinicServer server = start("stale");
        Util.updateToken();
        // Waits until the response listener has stored a token that differs from the seeded one.
        waitFor(() -> !"stale".equals(Util.getToken()));
        return server;
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms give the ten-second limit; idling the main looper is what lets
        // Volley deliver the responses posted to it.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning
        // silently.
        assertTrue(done.getAsBoolean());
    }

    /** Every text shown in the activity's window, snackbars included. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only shown TextViews count, so GONE views and views inside hidden parents are skipped;
        // EditText is a TextView, so field contents are collected too.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Depth-first, so texts come in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
