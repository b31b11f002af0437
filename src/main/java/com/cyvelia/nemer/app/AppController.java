package com.cyvelia.nemer.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley queue that the screens send their requests through, and
 * the addresses of the clinic's server and of the rating server.
 */
public class AppController extends Application {
    /**
     * The clinic's server; the system property nemer.api points it elsewhere.
     */
    public static String apiUrl = System.getProperty("nemer.api", "https://api.clinic-chat.example");
    /**
     * The rating server; the system property nemer.rates points it elsewhere.
     */
    public static String ratesUrl = System.getProperty("nemer.rates", "https://rates-api.example");
    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
