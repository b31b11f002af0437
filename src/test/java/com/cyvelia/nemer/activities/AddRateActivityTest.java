/*
 * Robolectric tests of the rating screen against a ClinicServer. fill opens a fresh
 * AddRateActivity, enters stars, title and body and taps rate. Each test then waits on shown
 * texts, on the activity finishing, on the ratings the server stored or on the "rate" preference.
 * The tests cover the order of the form checks, a successful send, a refresh after a denied token,
 * an unreachable server and the toolbar's up arrow.
 */
package com.cyvelia.nemer.activities;

import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cyvelia.nemer.R;
import com.cyvelia.nemer.helper.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import clinic.ClinicServer;

import static com.cyvelia.nemer.Clinic.signedIn;
import static com.cyvelia.nemer.Clinic.start;
import static com.cyvelia.nemer.Clinic.texts;
import static com.cyvelia.nemer.Clinic.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddRateActivityTest {
    private ClinicServer server;
    private AddRateActivity activity;

    @After
    public void stopServer() {
        server.stop();
    }

    private void fill(float stars, String title, String body) {
        // A new activity on each call, so error texts from an earlier fill cannot linger into the
        // next check.
        activity = Robolectric.setupActivity(AddRateActivity.class);
        ((AppCompatRatingBar) activity.findViewById(R.id.rate_bar)).setRating(stars);
        ((EditText) activity.findViewById(R.id.title_value)).setText(title);
        ((EditText) activity.findViewById(R.id.body_value)).setText(body);
        activity.findViewById(R.id.rate).performClick();
    }

    private boolean shows(int text) {
        // Compares against the resolved string resource, so the check follows the app's own text.
        return texts(activity).contains(activity.getString(text));
    }

    private boolean rated() {
        // Reads the same "rate" file and key that RatePrefManager writes; false when nothing is
        // stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("rate", 0).getBoolean("rate", false);
    }

    @Test
    public void checksStarsThenTitleThenBody() throws Exception {
        // The seeded token is enough here, because an invalid form should send no request at all.
        server = start("stale");
        // Zero stars gives the rating error even though title and body are filled; each later fill
        // corrects the field before, showing the checks run stars, then title, then body.
        fill(0, "Good", "Kind doctor");
        waitFor(() -> shows(R.string.rate_err));
        fill(4, "", "Kind doctor");
        waitFor(() -> shows(R.string.title_err));
        fill(4, "Good", "");
        waitFor(() -> shows(R.string.body_err));
        // No invalid form reached the server's rating list.
        assertEquals(0, server.rates.length());
    }

    @Test
    public void sendsARating() throws Exception {
        server = signedIn();
        fill(4, "Good", "Kind doctor");
        // The screen finishes after a successful send; the server then holds the body and the star
        // value in its Body and RateValue fields.
        waitFor(() -> activity.isFinishing());
        assertEquals("Kind doctor", server.rates.getJSONObject(0).getString("Body"));
        assertEquals(4, server.rates.getJSONObject(0).getInt("RateValue"));
        assertTrue(rated());
        // A successful rating starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeniedTokenIsRefreshed() throws Exception {
        server = start("stale");
        fill(3, "Good", "Kind doctor");
        // With the seeded token the send is denied: the screen gets a new token and shows the JSON
        // error text instead of marking the rating done, and its progress dialog is closed.
        waitFor(() -> !"stale".equals(Util.getToken()) && shows(R.string.err_json));
        assertFalse(rated());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theServerDownShowsTheNetworkError() throws Exception {
        server = start("stale");
        // Stopped before the form is sent, so the request cannot connect.
        server.stop();
        fill(3, "Good", "Kind doctor");
        waitFor(() -> shows(R.string.err_net));
    }

    @Test
    public void theUpArrowGoesBack() throws Exception {
        server = start("stale");
        activity = Robolectric.setupActivity(AddRateActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The up arrow is the toolbar's ImageButton child, so every such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
    }
}
