/*
 * Shows one appointment's chat thread and sends new messages to it. On create it uses a message
 * list passed in the intent, or else loads the thread from the server: getAllMessage fetches the
 * appointment's problem text and attachments, then chains getRemainMessage for the rest, and both
 * append to the shared data list that the adapter renders. Sending runs through SendMessageApi,
 * which builds a multipart body in prepareBody (with an image when a gallery pick has set path),
 * posts it with OkHttp, then appends the server's echo and refreshes the list. The list is saved
 * to and restored from the instance state bundle so it survives recreation.
 */
package com.cyvelia.nemer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.cyvelia.nemer.R;
import com.cyvelia.nemer.adapter.ChatRoomThreadAdapter;
import com.cyvelia.nemer.app.AppController;
import com.cyvelia.nemer.helper.CacheStore;
import com.cyvelia.nemer.helper.ChatPrefManager;
import com.cyvelia.nemer.helper.CustomJsonObjectRequest;
import com.cyvelia.nemer.helper.Util;
import com.cyvelia.nemer.model.Booking;
import com.cyvelia.nemer.model.Message;
import com.cyvelia.nemer.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressWarnings("FieldCanBeLocal")
public class ChatRoomActivity extends AppCompatActivity {
    /**
     * The adapter keeps this exact list reference, so each time the field is replaced (from the
     * intent or on restore) setUpRecyclerView must run again to build an adapter on the new list.
     */
    private ArrayList<Message> data = new ArrayList<>();
    private RecyclerView recyclerView;
    private ChatRoomThreadAdapter mAdapter;
    private EditText inputMessage;
    private ImageButton btnSend;
    private ProgressBar progressBar;
    private TextView mTitle;
    private CircleImageView circleImageView;
    /**
     * Set to 1 when the list came from the intent and left at 0 otherwise.
     */
    int listFromIntent;
    private Toolbar toolbar;
    private TextView subTitle;
    private ImageView attachImageView;
    /**
     * Request code for the gallery pick; onActivityResult acts only on results carrying this code.
     */
    private final int RESULT_LOAD_IMAGE = 199;
    /**
     * File path of the picked image. onActivityResult sets it, and prepareBody reads it and then
     * sets it back to null, so the next send is text only.
     */
    private String path;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.makeStatusBarTransparent(this);
        // A list passed in the intent is shown as it is. The server is queried only when no list
        // was passed, or the list is empty, and no saved list is restored.
        if (getIntent().getSerializableExtra("messageList")!= null){
            // The whole list object is replaced here, before setUpRecyclerView runs, so the
            // adapter is built on the passed list.
            data = (ArrayList) getIntent().getSerializableExtra("messageList");
            listFromIntent = 1;
        }
        setContentView(R.layout.activity_chat_room);
        initialComponents();
        setUpRecyclerView();
        if (data.size() == 0 && (savedInstanceState == null
                || ((ArrayList) savedInstanceState.getSerializable("messageList")).isEmpty())){
            // A booking in the intent supplies the appointment id; otherwise the id stored in
            // ChatPrefManager is used.
            if (getIntent().getSerializableExtra("booking")!= null){
                Booking booking = (Booking) getIntent().getSerializableExtra("booking");
                getAllMessage(booking.getId());
            }else {
                int id = new ChatPrefManager(this).getId();
                getAllMessage(id);
            }
        }
        // Runs after the view is set, so any view holding focus can have its keyboard dismissed.
        hideKeyboard();
        setUpToolbar();
        setComponentsValues();

    }

    private void initialComponents() {
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        toolbar = appBarLayout.findViewById(R.id.toolbar);
        mTitle = appBarLayout.findViewById(R.id.title);
        attachImageView = appBarLayout.findViewById(R.id.attach);
        subTitle = appBarLayout.findViewById(R.id.title2);
        inputMessage = findViewById(R.id.message);
        btnSend = findViewById(R.id.btn_send);
        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.pbLoader);
        circleImageView = findViewById(R.id.user_image);

    }

    private void setUpToolbar(){
        setTitle("");
        setSupportActionBar(toolbar);
    }

    private void setUpRecyclerView(){
        // The adapter gets the same id string that is set as the current user's id on each message
        // built in this class; messages from the other side use the id "doctor" instead.
        mAdapter = new ChatRoomThreadAdapter(this,data, "434343gfg4t454r576");
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    private void setComponentsValues(){
        mTitle.setText(getString(R.string.chat_room_activity_title));
        attachImageView.setVisibility(View.VISIBLE);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/DroidKufi-Bold.ttf");
        mTitle.setTypeface(typeface);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
        // Uses the bitmap cached under "user" when there is one, and the default drawable
        // otherwise.
        if (CacheStore.getInstance().getCachePath("user") != null){
            circleImageView.setImageBitmap(CacheStore.getInstance().getCachePath("user"));
        }else
            circleImageView.setImageResource(R.drawable.default_user);
        inputMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the IME send action is handled. Other actions return false so the editor's
                // default handling still runs.
                if (id == EditorInfo.IME_ACTION_SEND){
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        attachImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });
    }

    private void sendMessage(){
        // Only the typed-text path is checked here. The image path in onActivityResult calls
        // sendMessageApi directly, so an image can be sent with an empty body.
        if (inputMessage.getText().toString().isEmpty()){
            Snackbar.make(btnSend,getString(R.string.empty), Snackbar.LENGTH_LONG).show();
        }else{
            sendMessageApi();
        }
    }

    private void hideKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Besides dismissing the current keyboard, this keeps the keyboard hidden when the window
        // first gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Loads the appointment, then chains getRemainMessage so later messages are appended after it
     * in order. On success the progress bar is hidden only by that second call; an error hides it.
     */
    @SuppressLint("SimpleDateFormat")
    private void getAllMessage(final int id){
        progressBar.setVisibility(View.VISIBLE);
        String url = AppController.apiUrl + "/api/Appointments/GetAppointment?id="+id;
        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(com.android.volley.Request.Method.POST, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("getAllMessage ",response.toString());
                try {
                    // A finished appointment clears the chat flag and stored id and opens
                    // MainActivity. It does not return, so the parsing below and the
                    // getRemainMessage call still run.
                    if (response.getBoolean("IsFinished")) {
                        ChatPrefManager chatPrefManager = new ChatPrefManager(ChatRoomActivity.this);
                        chatPrefManager.setChat(false);
                        chatPrefManager.setId(0);
                        goToMainActivity();
                    }
                    // The appointment's problem text becomes the first message, with id 1.
                    // Attachments take ids from 2 upward, so two attachments get ids 2 and 3.
                    Message message = new Message();
                    User user = new User();
                    user.setId("434343gfg4t454r576");
                    user.setName(Util.getName());
                    message.setId(1);
                    message.setUser(user);
                    message.setMessage(response.getString("Problem"));
                    message.setChattingDate(response.getString("AppointmentDate"));
                    data.add(message);

                    // If this key is missing, getJSONArray throws, getRemainMessage is never
                    // called and the progress bar stays visible.
                    JSONArray jsonArray = response.getJSONArray("Attachements");
                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Message message2 = new Message();
                        message2.setUser(user);
                        message2.setType(1);
                        message2.setId(i+2);
                        message2.setMessage("");
                        message2.setChattingDate(jsonObject.getString("AttachementDate"));
                        // The image URL is built from the API base, then "/Content/", then the
                        // server's FileName.
                        message2.setImage(AppController.apiUrl + "/Content/"+jsonObject.getString("FileName"));
                        data.add(message2);
                    }
                    getRemainMessage(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressBar.setVisibility(View.GONE);
                // Throwable.toString adds ": message" when a message is set, so this matches only
                // an AuthFailureError with no message. That case shows an error and refreshes the
                // token. Any other error shows the connection error.
                if (volleyError.toString().equals("com.android.volley.AuthFailureError")){
                    Snackbar.make(inputMessage,getString(R.string.err_json),Snackbar.LENGTH_LONG).show();
                    Util.updateToken();
                }else
                    Snackbar.make(inputMessage,getString(R.string.err_net),Snackbar.LENGTH_LONG).show();
            }
        });
        // Volley delivers both listeners on the main thread, which is why they can touch views
        // directly.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Second step of the load, and it must run after getAllMessage so its messages follow the
     * appointment's own. It hides the progress bar and refreshes the adapter once for the whole
     * batch.
     */
    private void getRemainMessage(int id){
        String url = AppController.apiUrl + "/api/Appointments/GetMessages?AppointmentId="+id;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(com.android.volley.Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("getRemainMessage ",response.toString());
                        try {

                            User currentUser = new User();
                            currentUser.setId("434343gfg4t454r576");
                            currentUser.setName(Util.getName());
                            User doctor = new User();
                            doctor.setId("doctor");
                            doctor.setName(Util.getName());

                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jsonObject = response.getJSONObject(i);
                                Message message = new Message();
                                // Ids here are the array index starting at 0, so they don't
                                // continue from the numbering in getAllMessage.
                                message.setId(i);
                                // IsReplay decides the sender: true means the "doctor" user and
                                // false means the current user. Both get their name from
                                // Util.getName.
                                if (jsonObject.getBoolean("IsReplay")) {
                                    message.setUser(doctor);
                                } else {
                                    message.setUser(currentUser);
                                }

                                // Attachment messages are type 1 and use FileName exactly as
                                // given, with no "/Content/" prefix added. Text messages are type
                                // 0 and have an empty image.
                                if (jsonObject.getBoolean("IshasAttachement")){
                                    message.setType(1);
                                    message.setMessage("");
                                    message.setImage( jsonObject.getString("FileName"));
                                }else {
                                    message.setType(0);
                                    message.setMessage(jsonObject.getString("Message"));
                                    message.setImage("");
                                }
                                data.add(message);
                            }

                            System.out.println(data.size());

                            progressBar.setVisibility(View.GONE);
                            mAdapter.notifyDataSetChanged();
                            // Scrolls to the newest message, which is the last item in the list.
                            recyclerView.scrollToPosition(data.size()-1);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressBar.setVisibility(View.GONE);
                if (volleyError.toString().equals("com.android.volley.AuthFailureError")){
                    Snackbar.make(inputMessage,getString(R.string.err_json),Snackbar.LENGTH_LONG).show();
                    Util.updateToken();
                }else
                    Snackbar.make(inputMessage,getString(R.string.err_net),Snackbar.LENGTH_LONG).show();
            }
        }){
            // Sends the bearer token from Util.getToken and asks for a JSON response.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept","application/json");
                headers.put("Authorization","bearer "+Util.getToken());
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Opens MainActivity with a slide transition. This activity is not finished.
     */
    private void goToMainActivity(){
        Snackbar.make(inputMessage,getString(R.string.chat_end),Snackbar.LENGTH_LONG).show();
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
    }


    /**
     * Sends one message off the main thread. The body is built in onPreExecute, posted in
     * doInBackground, and its result is shown in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    class SendMessageApi extends AsyncTask<String,Void,JSONObject>{
        /**
         * Built when the task is constructed, from the id stored in ChatPrefManager rather than
         * from any booking passed in the intent.
         */
        String url = AppController.apiUrl + "/api/Message/AddMessage?AppointmentId="+new ChatPrefManager(ChatRoomActivity.this).getId();
        /**
         * Set in doInBackground on an I/O failure or a non-success status. onPostExecute checks it
         * to choose the error toast.
         */
        Exception exception;
        RequestBody requestBody;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Built on the main thread because prepareBody reads the EditText and clears path.
            requestBody = prepareBody();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().addHeader("Authorization","bearer "+Util.getToken())
                    .url(url)
                    .post(requestBody)
                    .build();

            JSONObject jsonObject = null;
            try {
                okhttp3.Response response = client.newCall(request).execute();
                // Reads the whole response body line by line. Line breaks are dropped, which does
                // not change how the JSON parses.
                BufferedReader r = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    result.append(line);
                }

                Log.d("sendMessageApi()"," called with " + result);

                // A body that is not JSON leaves jsonObject null, and the send then adds no
                // message.
                try {
                    jsonObject = new JSONObject(result.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The status is checked only after parsing. A failed status still sets exception,
                // so onPostExecute shows the network toast even when the body parsed. For example,
                // a 401 with a JSON body ends in the toast.
                if (!response.isSuccessful())throw new IOException("Error : "+ response);
                return jsonObject;
            } catch (IOException e) {
                exception = e;
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            progressBar.setVisibility(View.GONE);
            if (exception != null) {
                Toast.makeText(ChatRoomActivity.this, getString(R.string.net_err), Toast.LENGTH_LONG).show();
            } else {
                try {
                    // Only a response carrying "id" is treated as a stored message.
                    if (jsonObject != null && jsonObject.has("id")) {
                        User currentUser = new User();
                        currentUser.setId("434343gfg4t454r576");
                        currentUser.setName(Util.getName());
                        // An empty body means an image message, and a fileName equal to the
                        // literal text "null" means a text message. Any other response, or one
                        // that is not JSON, adds nothing, yet updateUI still clears the input.
                        if (jsonObject.getString("body").equals("")){
                            // Messages echoed here get no id or chatting date, unlike the ones
                            // loaded from the server.
                            Message message = new Message();
                            message.setUser(currentUser);
                            message.setType(1);
                            message.setImage(jsonObject.getString("fileName"));
                            data.add(message);
                        }else if (jsonObject.getString("fileName").equals("null")) {
                            Message message = new Message();
                            message.setUser(currentUser);
                            message.setMessage(jsonObject.getString("body"));
                            data.add(message);
                        }
                    }
                    // Runs whether or not a message was added. It clears the input and refreshes
                    // the list.
                    updateUI();
                } catch (JSONException e) {
                    // A missing "body" or "fileName" key throws before updateUI, so the typed text
                    // stays in the input.
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendMessageApi(){

        // A new task is created for each send, since an AsyncTask instance can be executed only
        // once.
        new SendMessageApi().execute();

    }

    private void updateUI(){
        // Hides the progress bar again, since onPostExecute has already hidden it before calling
        // this.
        progressBar.setVisibility(View.GONE);
        inputMessage.setText("");
        mAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(data.size() - 1);

    }

    private void openGallery() {
        // Picks from the device's external image store; the result arrives in onActivityResult.
        Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }


    /**
     * Always builds a multipart form with a "body" part holding the current input text. When path
     * is set, it also adds an "attachment" part named by the last path segment, so
     * "/storage/x/pic.jpg" is sent as "pic.jpg", typed by Util.getMimeType.
     */
    private RequestBody prepareBody() {
        RequestBody requestBody;
        if (this.path != null) {
            File file = new File(this.path);
            String fileType = Util.getMimeType(file.getPath());
            String fileName = file.getAbsolutePath();
            RequestBody fileRequest = RequestBody.create(MediaType.parse(fileType), file);
            // Cleared here so the picked image is sent only once.
            this.path = null;
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("attachment", fileName.substring(fileName.lastIndexOf("/") + 1), fileRequest)
                    .addFormDataPart("body", inputMessage.getText().toString())
                    .build();
        }else {
            requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("body",inputMessage.getText().toString())
                    .build();
        }
        return requestBody;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code is ignored. The image is sent at once with
        // whatever text is in the input.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
            try {
                Uri uri = Util.getPickImageResultUri(this, data);
                path = Util.getPath(this, uri);
                sendMessageApi();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Opens MainActivity instead of the default back action. super is not called, so this
        // activity stays on the stack.
        Intent intent = new Intent(ChatRoomActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list is saved. onCreate skips the server load when the saved list is
        // non-empty.
        outState.putSerializable("messageList",data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate. The restored list replaces the field, so the adapter is rebuilt to
        // point at it.
        data = (ArrayList<Message>) savedInstanceState.getSerializable("messageList");
        setUpRecyclerView();
    }
}
