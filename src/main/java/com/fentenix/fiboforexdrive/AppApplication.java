package com.fentenix.fiboforexdrive;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fentenix.fiboforexdrive.helpers.AppUtils;
import com.fentenix.fiboforexdrive.services.FirebaseService;

import java.util.Locale;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one Retrofit that every request handler takes: base address from url_api, Gson
 * replies, and callbacks delivered on the main thread. Applies the stored language at the start.
 */
public class AppApplication extends Application {
    /**
     * Null until onCreate has run; every request handler takes this one instance through
     * getRetrofit.
     */
    private Retrofit retrofit;

    @Override
    public void onCreate() {
        super.onCreate();
        // Retrofit callbacks are posted here, so every reply handler runs on the main thread and
        // can touch views directly.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.url_api))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
        // Application.onCreate runs before any activity, so the stored language is in force before
        // the first screen is built.
        applyLanguage(this);
    }

    /**
     * Applies the stored "lang" ("default" is the device's language), then moves the news push
     * topic to that language when it differs from the stored "notifications_topic".
     */
    public static void applyLanguage(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With no "lang" stored the locale is left as it is, but the push topic check below still
        // runs.
        if (preferences.contains("lang")) {
            String lang = preferences.getString("lang", "default");
            AppUtils.setAppLocale(context, lang.equals("default") ? AppUtils.systemLanguage : lang);
            // languageCode is read back from the default locale, not copied from lang.
            AppUtils.languageCode = Locale.getDefault().getLanguage();
        }
        String topic = "news_" + FirebaseService.getNotificationLanguage();
        // The topic is switched and saved only when it changed, so repeated starts don't
        // resubscribe. With nothing stored the default is empty, so the first run always switches.
        if (!topic.equals(preferences.getString("notifications_topic", ""))) {
            FirebaseService.switchNewsTopic(topic);
            preferences.edit().putString("notifications_topic", topic).apply();
        }
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
