/*
 * Robolectric tests of the chat screen, its message adapter and the full-screen picture viewer
 * against a ClinicServer. A chat opens either with a Booking extra, which makes the screen load
 * that appointment's messages from the server, or with a messageList extra, which it shows without
 * that request. Each test then acts on the screen and checks rows, toasts, started activities, the
 * chat preferences or what the server stored. Clinic.waitFor runs the main looper so that Volley
 * responses and Glide loads are delivered.
 */
package com.cyvelia.nemer.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvelia.nemer.R;
import com.cyvelia.nemer.app.AppController;
import com.cyvelia.nemer.helper.ChatPrefManager;
import com.cyvelia.nemer.helper.Util;
import com.cyvelia.nemer.model.Booking;
import com.cyvelia.nemer.model.Message;
import com.cyvelia.nemer.model.User;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import clinic.ClinicServer;

import static android.os.Looper.getMainLooper;
import static com.cyvelia.nemer.Clinic.signedIn;
import static com.cyvelia.nemer.Clinic.start;
import static com.cyvelia.nemer.Clinic.texts;
import static com.cyvelia.nemer.Clinic.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomActivityTest {
    private ClinicServer server;

    @After
    public void stopServer() {
        // Every test assigns server, including the ones that stop it early, so this stops it once
        // more at the end.
        server.stop();
    }

    private ChatRoomActivity open(Intent intent) {
        // setup runs create, start and resume, so any load the screen starts on creation is
        // already queued when this returns.
        return Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
    }

    /**
     * Opens the chat for one appointment and returns only when loading has ended and rows are laid
     * out.
     */
    private ChatRoomActivity loaded(int appointment) throws Exception {
        ChatRoomActivity activity = open(new Intent().putExtra("booking", new Booking(appointment)));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The loader turning GONE could come before the list lays out rows, so both conditions are
        // required.
        waitFor(() -> activity.findViewById(R.id.pbLoader).getVisibility() == View.GONE && list.getChildCount() > 0);
        return activity;
    }

    private static String started(ChatRoomActivity activity) {
        // Null when the screen started nothing; otherwise the started activity's class name.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loadsTheBookingsAppointment() throws Exception {
        server = signedIn();
        // The stored chat id 8 differs from the booking's 7, so the test shows that the Booking
        // extra, not the preference, picks the appointment to load.
        new ChatPrefManager(RuntimeEnvironment.getApplication()).setId(8);
        RecyclerView list = loaded(7).findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Appointment 7 has five messages; SELF is 0, so the own array marks all but the fourth as
        // the patient's own.
        assertEquals(5, adapter.getItemCount());
        int[] own = {0, 0, 0, 1, 0};
        for (int i = 0; i < own.length; i++) assertEquals(own[i], adapter.getItemViewType(i));
        // Position 4 is a picture message, so its image view is visible.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.image).getVisibility());
        // Rows outside the visible area have no holder, so the list is scrolled to the top and the
        // test waits for row 0 to be bound.
        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_text);
        assertEquals("Headache for three days", first.getText().toString());
        // Row 1 is also a picture.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void showsAPassedListWithoutARequest() throws Exception {
        server = start("stale");
        // Places a picture in the cache folder under key "user", the file that
        // CacheStore.getCachePath reads for that key.
        Files.copy(Paths.get("stubs/content/scan.png"), new File(RuntimeEnvironment.getApplication().getCacheDir(), "user").toPath());
        Message message = new Message();
        User user = new User();
        // A user id other than the patient's, so the message takes the other-side layout.
        user.setId("doctor");
        message.setUser(user);
        message.setMessage("Kept");
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(message);
        ChatRoomActivity activity = open(new Intent().putExtra("messageList", messages));
        Thread.sleep(300);
        waitFor(() -> true);
        // The token is unchanged, so opening with a message list sent no request that was denied
        // and refreshed.
        assertEquals("stale", Util.getToken());
        assertTrue(texts(activity).contains("Kept"));
        ImageView userImage = activity.findViewById(R.id.user_image);
        // The user image shows the cached picture; the width check ties the drawable to that file.
        assertEquals(40, ((BitmapDrawable) userImage.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aFinishedAppointmentReturnsHome() throws Exception {
        server = signedIn();
        ChatPrefManager prefs = new ChatPrefManager(RuntimeEnvironment.getApplication());
        prefs.setId(8);
        // With no extras the screen falls back to the stored chat id 8; for that appointment it
        // resets the id to 0, clears the chat flag and starts MainActivity.
        prefs.setChat(true);
        ChatRoomActivity activity = open(new Intent());
        waitFor(() -> prefs.getId() == 0);
        assertEquals(MainActivity.class.getName(), started(activity));
        // A default of true makes the check fail if the key was removed rather than set to false.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("chat", 0).getBoolean("chat", true));
    }

    @Test
    public void aDeniedRequestRefreshesTheToken() throws Exception {
        server = start("stale");
        // No wait for loading: the test only needs the denied request to lead to a refresh that
        // replaces the seeded token.
        open(new Intent().putExtra("booking", new Booking(7)));
        waitFor(() -> !"stale".equals(Util.getToken()));
    }

    @Test
    public void sendsText() throws Exception {
        server = signedIn();
        new ChatPrefManager(RuntimeEnvironment.getApplication()).setId(7);
        ChatRoomActivity activity = loaded(7);
        // Taken before sending; the new text is read later from this same array at index 3.
        JSONArray held = server.appointment(7).getJSONArray("messages");
        // Sending with an empty field shows the empty-message text instead of posting.
        activity.findViewById(R.id.btn_send).performClick();
        waitFor(() -> texts(activity).contains(activity.getString(R.string.empty)));
        EditText input = activity.findViewById(R.id.message);
        input.setText("Thank you");
        // The keyboard's send action posts the text just as the button does.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        waitFor(() -> texts(activity.findViewById(R.id.recycler_view)).contains("Thank you"));
        // A successful send clears the input.
        assertEquals("", input.getText().toString());
        assertEquals("Thank you", held.getJSONObject(3).getString("text"));
    }

    @Test
    public void sendsAPicture() throws Exception {
        server = signedIn();
        new ChatPrefManager(RuntimeEnvironment.getApplication()).setId(7);
        ChatRoomActivity activity = loaded(7);
        // Attach starts a picker for a result, which the test answers with a file Uri to a copied
        // picture.
        activity.findViewById(R.id.attach).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Files.copy(Paths.get("stubs/content/scan.png"), picture.toPath());
        // RESULT_OK with the Uri in the Intent's data, the shape a gallery pick returns.
        shadowOf(activity).receiveResult(pick, ChatRoomActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The picture becomes the sixth row, after the five loaded messages.
        waitFor(() -> list.findViewHolderForAdapterPosition(5) != null);
        assertTrue(list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.image).isShown());
        String name = server.appointment(7).getJSONArray("messages").getJSONObject(3).getString("file");
        // The server kept the upload under the name recorded in the new message's file field, and
        // its bytes match the sent file exactly.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), server.file(name));
    }

    @Test
    public void aFailedSendShowsTheNetworkError() throws Exception {
        server = start("stale");
        // An empty messageList opens the chat without a load, so stopping the server affects only
        // the send.
        ChatRoomActivity activity = open(new Intent().putExtra("messageList", new ArrayList<Message>()));
        server.stop();
        ((EditText) activity.findViewById(R.id.message)).setText("Hello");
        activity.findViewById(R.id.btn_send).performClick();
        // A failed send is reported by a toast with net_err, not by a text in the window.
        waitFor(() -> activity.getString(R.string.net_err).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSavedAnswerThatIsNotJsonClearsTheField() throws Exception {
        server = start("stale");
        // An HTTP server on the loopback address that answers every path with 200 and the body
        // "Saved", which is not JSON.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", ex -> {
            // Content length 5 matches the five bytes written.
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("Saved".getBytes());
            ex.close();
        });
        plain.start();
        // Only apiUrl moves to this server; ratesUrl still points at the ClinicServer.
        AppController.apiUrl = "http://127.0.0.1:" + plain.getAddress().getPort();
        ChatRoomActivity activity = open(new Intent().putExtra("messageList", new ArrayList<Message>()));
        EditText input = activity.findViewById(R.id.message);
        input.setText("Hi");
        activity.findViewById(R.id.btn_send).performClick();
        // Even when the answer cannot be parsed as JSON, the field is cleared and the loader
        // hidden.
        waitFor(() -> input.getText().length() == 0 && activity.findViewById(R.id.pbLoader).getVisibility() == View.GONE);
        plain.stop(0);
    }

    @Test
    public void aFailedLoadHidesTheProgressBar() throws Exception {
        server = start("stale");
        // Stopped before opening, so the appointment load fails, and the screen must hide its
        // loader and show err_net.
        server.stop();
        ChatRoomActivity activity = open(new Intent().putExtra("booking", new Booking(7)));
        waitFor(() -> activity.findViewById(R.id.pbLoader).getVisibility() == View.GONE
                && texts(activity).contains(activity.getString(R.string.err_net)));
    }

    @Test
    public void keepsTheMessagesWhenRecreated() throws Exception {
        server = signedIn();
        ActivityController<ChatRoomActivity> controller = Robolectric.buildActivity(ChatRoomActivity.class,
                new Intent().putExtra("booking", new Booking(7))).setup();
        RecyclerView before = controller.get().findViewById(R.id.recycler_view);
        // Waits until the first instance has laid out rows before it is recreated.
        waitFor(() -> before.getChildCount() > 0);
        Thread.sleep(300);
        waitFor(() -> true);
        // recreate destroys the activity and builds a new one from the same Intent and saved
        // state, so the list is looked up again on the new instance.
        RecyclerView list = controller.recreate().get().findViewById(R.id.recycler_view);
        Thread.sleep(300);
        waitFor(() -> list.getChildCount() > 0);
        // The new instance still holds the same five messages.
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void tappingAPictureOpensItFullScreen() throws Exception {
        server = signedIn();
        ChatRoomActivity activity = loaded(7);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Row 4 is a picture, so its image view carries the full-screen click listener.
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.image).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), next.getComponent().getClassName());
        // The extra holds the message's image address as the server gave it, under its /Content
        // path.
        assertEquals(server.url() + "/Content/scan.png", next.getStringExtra("image"));
    }

    @Test
    public void backReturnsHome() throws Exception {
        server = start("stale");
        ChatRoomActivity activity = open(new Intent().putExtra("messageList", new ArrayList<Message>()));
        // Back from the chat starts MainActivity.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void theFullScreenPictureReplacesTheLoaderAfterTwoAndAHalfSeconds() throws Exception {
        server = start("stale");
        // Frames wait for the clock, so the picture's fade-in cannot move it past the delay.
        ShadowChoreographer.setPaused(true);
        // FullscreenActivity reads its picture's address from the "image" extra.
        Intent intent = new Intent().putExtra("image", server.url() + "/Content/scan.png");
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
        View image = activity.findViewById(R.id.image_preview), loader = activity.findViewById(R.id.pbLoader);
        // After 2.4 s of looper time the loader still shows and the picture is still hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertEquals(View.INVISIBLE, image.getVisibility());
        // 100 ms more reaches 2.5 s, when the loader and the picture swap visibility.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, loader.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        // Advances the clock in 20 ms steps until Glide has set the loaded picture, recognised by
        // its 40-pixel width.
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            return ((ImageView) image).getDrawable().getIntrinsicWidth() == 40;
        });
    }
}
