/*
 * Holds the state that API handler subclasses share: the Android context, a floating action button
 * that ComplaintsManager anchors its error snackbars to, a Retrofit instance, the serial string
 * sent with requests, and the default shared preferences, loaded once at construction.
 * progressDialog is left for subclasses to assign.
 */
package com.fentenix.fiboforexdrive.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;

import com.google.firebase.analytics.FirebaseAnalytics;

import retrofit2.Retrofit;

public abstract class BaseApiHandler {
    protected Context context;
    protected FloatingActionButton fab;
    protected Retrofit retrofit;
    protected String serial;
    protected ProgressDialog progressDialog;
    protected SharedPreferences preferences;
    protected FirebaseAnalytics analytics;

    public BaseApiHandler(Context context, FloatingActionButton fab, Retrofit retrofit, String serial){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        this.fab = fab;
        this.retrofit = retrofit;
        this.serial = serial;
    }
}
