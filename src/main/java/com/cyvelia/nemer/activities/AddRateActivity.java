/*
 * Collects a star rating, a title and a body from the user and posts them as JSON to a rating
 * endpoint. onCreate looks up the views, sets up the toolbar and applies fonts, in that order. The
 * send button runs submitForm, which checks the three inputs in turn and only then builds the JSON
 * and starts the SendRateApi task. That task shows a progress dialog, performs the blocking HTTP
 * POST on a worker thread with a bearer token, and parses the reply body as JSON. Back on the main
 * thread, a reply with a Title key marks the rating as sent through RatePrefManager and opens
 * MainActivity; other outcomes show an error Snackbar.
 */
package com.cyvelia.nemer.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvelia.nemer.R;
import com.cyvelia.nemer.app.AppController;
import com.cyvelia.nemer.helper.RatePrefManager;
import com.cyvelia.nemer.helper.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddRateActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView mTitle, title, body, rateNow;
    private AppCompatRatingBar ratingBar;
    private EditText bodyEditText, titleEditText;
    private Button sendRateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.makeStatusBarTransparent(this);
        setContentView(R.layout.activity_add_rate);

        // The order matters: setUpToolbar and setComponentsValues dereference the views that
        // initialComponents looks up, and would throw NullPointerException if run first.
        initialComponents();
        setUpToolbar();
        setComponentsValues();
    }

    private void initialComponents() {
        // The toolbar and its title view are searched inside the app bar layout, so both ids must
        // exist under R.id.app_bar.
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        toolbar = appBarLayout.findViewById(R.id.toolbar);
        mTitle = appBarLayout.findViewById(R.id.title);

        title = findViewById(R.id.subject);
        body = findViewById(R.id.body);
        rateNow = findViewById(R.id.text);

        ratingBar = findViewById(R.id.rate_bar);

        bodyEditText = findViewById(R.id.body_value);
        titleEditText = findViewById(R.id.title_value);

        sendRateButton = findViewById(R.id.rate);
    }

    private void setUpToolbar() {
        // Clears the default activity title so only the custom mTitle TextView shows text in the
        // toolbar.
        setTitle("");
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar only after setSupportActionBar, so these calls
        // depend on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the superclass onBackPressed directly, and the fade transition then
                // replaces the default exit animation.
                AddRateActivity.super.onBackPressed();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    private void setComponentsValues() {
        mTitle.setText(getString(R.string.add_rate_activity_title));
        // A missing asset file makes createFromAsset throw while the screen is being built.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/DroidKufi-Bold.ttf");
        mTitle.setTypeface(typeface);
        rateNow.setTypeface(typeface);
        title.setTypeface(typeface);
        body.setTypeface(typeface);

        sendRateButton.setTypeface(typeface);
        sendRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
    }

    /**
     * Shows only the first failing message, checking rating, then title, then body; a request is
     * sent only when all three pass.
     */
    private void submitForm() {
        if (ratingBar.getRating() == 0) {
            Snackbar.make(sendRateButton, getString(R.string.rate_err), Snackbar.LENGTH_LONG).show();
        } else if (titleEditText.getText().toString().isEmpty()) {
            Snackbar.make(sendRateButton, getString(R.string.title_err), Snackbar.LENGTH_LONG).show();
        } else if (bodyEditText.getText().toString().isEmpty()) {
            Snackbar.make(sendRateButton, getString(R.string.body_err), Snackbar.LENGTH_LONG).show();
        } else {
            sendRateApi();
        }
    }

    private void sendRateApi() {
        // The keys keep their mixed case exactly as written; the rating goes in as a number, e.g.
        // 3.5 stars yields "RateValue":3.5.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", titleEditText.getText().toString());
            jsonObject.put("Body", bodyEditText.getText().toString());
            jsonObject.put("RateValue", ratingBar.getRating());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The object arrives as params[0]; AsyncTask runs doInBackground on a worker thread,
        // keeping the network call off the main thread.
        new SendRateApi().execute(jsonObject);
    }

    /**
     * Being an inner class, it reads the activity's views and strings directly; the exception
     * field carries a failure from the worker thread to onPostExecute.
     */
    class SendRateApi extends AsyncTask<JSONObject, Void, JSONObject> {
        String url = AppController.ratesUrl + "/api/Rates/AddRate";
        Exception exception;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the dialog is visible
            // for the whole request.
            progressDialog = new ProgressDialog(AddRateActivity.this);
            progressDialog.setMessage(getString(R.string.send_rating));
            progressDialog.setTitle(getString(R.string.loading));
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(JSON, params[0].toString());

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "bearer " + Util.getToken())
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            JSONObject jsonObject = null;
            try {
                // execute() blocks until the reply arrives; a connection failure throws
                // IOException into the outer catch, leaving jsonObject null.
                Response response = client.newCall(request).execute();

                // Lines are joined without separators, which does not affect JSON parsing since
                // line breaks there are only whitespace.
                BufferedReader r = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    result.append(line);
                }
                Log.d("sendRateApi() ", "called with " + result);
                // Parsing runs before the status check so an error reply with a JSON body, such as
                // an authorization message, still reaches onPostExecute.
                try {
                    jsonObject = new JSONObject(result.toString());
                } catch (JSONException e) {
                    exception = e;
                    e.printStackTrace();
                }
                // A non-2xx status records an IOException, yet the already parsed jsonObject is
                // still returned, so onPostExecute sees both.
                if (!response.isSuccessful()) throw new IOException("Error : " + response);
            } catch (IOException e) {
                exception = e;
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // result is null when the request or the parsing failed
            if (result != null && result.has("Message")) {
                try {
                    if (result.getString("Message").equals("Authorization has been denied for this request.")) {
                        Util.updateToken();
                        progressDialog.dismiss();
                        Snackbar.make(sendRateButton, getString(R.string.err_json), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                // Success is recognised only by a Title key in the reply; RatePrefManager records
                // the sent rating before MainActivity opens.
                if (result != null && result.has("Title")) {
                    new RatePrefManager(AddRateActivity.this).setRate(true);
                    progressDialog.dismiss();
                    goToMainActivity();
                } else {
                    // Shown for every failure; when an exception was recorded, a more specific
                    // Snackbar follows it.
                    Snackbar.make(sendRateButton, getString(R.string.err_json), Snackbar.LENGTH_LONG).show();
                    if (exception != null) {
                        progressDialog.dismiss();
                        // An HTTP error status also lands here as IOException, e.g. a 500 reply
                        // with a JSON body lacking Title shows the network message.
                        if (exception instanceof IOException) {
                            Snackbar.make(sendRateButton, getString(R.string.err_net), Snackbar.LENGTH_LONG).show();
                        } else if (exception instanceof JSONException) {
                            Snackbar.make(sendRateButton, getString(R.string.err_json), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // Reached when the reply parsed with a 2xx status but carried no Title
                        // key.
                        progressDialog.dismiss();
                        super.onPostExecute(result);
                    }
                }

        }
    }

    private void goToMainActivity() {
        Intent i = new Intent(AddRateActivity.this, MainActivity.class);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // finish() removes this screen from the back stack, so Back from MainActivity does not
        // return to the finished form.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its font settings to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
