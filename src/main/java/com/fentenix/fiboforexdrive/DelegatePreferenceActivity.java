package com.fentenix.fiboforexdrive;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.g;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Preference screen that forwards content, menu, title, configuration and lifecycle calls to an
 * appcompat delegate so it can show a support action bar.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity
{
    private g delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Both delegate calls run before super.onCreate, keeping the order the delegate expects
        // during creation.
        getDelegate().i();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // The delegate's post-create step runs after the framework's, once the content view
        // exists.
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }


    public android.support.v7.app.a_2 getSupportActionBar()
    {
        return getDelegate().a();
    }


    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().b();
    }


    /**
     * All setContentView and addContentView overloads go through the delegate so content is placed
     * inside its decor instead of the plain framework one.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        getDelegate().b(layoutResID);
    }


    @Override
    public void setContentView(View view)
    {
        getDelegate().a(view);
    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().a(view, params);
    }


    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().b(view, params);
    }


    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().e();
    }


    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // Delegate hooks for stop and destroy run after the framework's own handling.
        getDelegate().d();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().g();
    }


    @Override
    public void invalidateOptionsMenu()
    {
        // The delegate rebuilds the menu, since the action bar is owned by it rather than by the
        // framework.
        getDelegate().f();
    }


    // Lazily creates the delegate on first use
    private g getDelegate()
    {
        if (delegate == null)
        {
            // Created once and reused for the activity's whole lifetime; every forwarding method
            // goes through this accessor, so none sees null.
            delegate = g.a(this, null);
        }
        return delegate;
    }
}
