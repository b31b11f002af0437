/*
 * Runs Util's token calls against a local clinic server made by the Clinic test helpers. One test
 * checks that a protected call accepts the token Util holds after sign-in. The other checks that a
 * refused sign-in leaves the stored token as it was. Each test assigns the server field, and the
 * After method stops that server.
 */
package com.cyvelia.nemer.helper;

import com.android.volley.RequestQueue;
import com.cyvelia.nemer.app.AppController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import clinic.ClinicServer;

import static com.cyvelia.nemer.Clinic.signedIn;
import static com.cyvelia.nemer.Clinic.start;
import static com.cyvelia.nemer.Clinic.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private ClinicServer server;

    @After
    public void stopServer() {
        // Stopping the server ends its listener before the next test creates a new one.
        server.stop();
    }

    @Test
    public void aRefreshedTokenIsAccepted() throws Exception {
        server = signedIn();
        HttpURLConnection call = (HttpURLConnection) new URL(server.url() + "/api/Appointments/GetAppointment?id=7").openConnection();
        call.setRequestMethod("POST");
        // A 200 proves the server accepted the token Util returned, since the server answers 401
        // to a token it never issued.
        call.setRequestProperty("Authorization", "bearer " + Util.getToken());
        assertEquals(200, call.getResponseCode());
    }

    @Test
    public void aWrongPasswordKeepsTheToken() throws Exception {
        server = start("stale", "wrong");
        AtomicBoolean finished = new AtomicBoolean();
        // The flag becomes true on the first REQUEST_FINISHED event and then stays true, because
        // compareAndSet(false, ...) only writes while the flag is still false.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) ->
                finished.compareAndSet(false, event == RequestQueue.RequestEvent.REQUEST_FINISHED));
        Util.updateToken();
        // Waiting on the flag makes the assertion run only after the token request has finished,
        // so it checks the token as it stands after the refused sign-in.
        waitFor(finished::get);
        assertEquals("stale", Util.getToken());
    }
}
