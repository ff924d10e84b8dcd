package com.fentenix.fiboforexdrive;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one Retrofit that every request handler takes: base address from url_api, Gson
 * replies, and callbacks delivered on the main thread.
 */
public class AppApplication extends Application {
    private Retrofit retrofit;

    @Override
    public void onCreate() {
        super.onCreate();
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
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
