/*
 * Lets a preference screen use AppCompat features, such as the support action bar and
 * AppCompat-styled widgets, by routing content, menu, title and lifecycle calls to one
 * AppCompatDelegate. In onCreate the delegate is set up before the framework runs. In post-create,
 * post-resume, configuration change, stop and destroy, the framework runs first and the delegate
 * is notified afterwards. Subclasses supply the actual preferences.
 */
package com.fentenix.fiboforexdrive;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatePreferenceActivity extends PreferenceActivity
{
    /**
     * Single delegate for this activity, built on first use by getDelegate and reused for the rest
     * of its life.
     */
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The view factory has to be installed before super.onCreate inflates anything, or
        // inflation would not get AppCompat's widget substitution.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }


    public android.support.v7.app.ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }


    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }


    @Override
    public void setContentView(int layoutResID)
    {
        // Content goes through the delegate so that it sits inside AppCompat's decor, where the
        // support action bar lives.
        getDelegate().setContentView(layoutResID);
    }


    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(view, params);
    }


    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().addContentView(view, params);
    }


    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }


    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        // Passing the title on keeps the support action bar's title in step with the activity
        // title.
        getDelegate().setTitle(title);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }


    @Override
    public void invalidateOptionsMenu()
    {
        // Routed to the delegate so that the menu shown on the support action bar is rebuilt.
        getDelegate().invalidateOptionsMenu();
    }


    // Lazily creates the delegate on first use
    private AppCompatDelegate getDelegate()
    {
        if (delegate == null)
        {
            // A null callback means no AppCompatCallback is given to the delegate.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
