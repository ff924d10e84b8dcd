package com.fentenix.fiboforexdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Where a tapped push notification without a link lands: it opens the app's start.
 */
public class PromoActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(this, LoginActivity.class));
        // Finishing means that back from the start screen does not return to this empty one.
        finish();
    }
}
