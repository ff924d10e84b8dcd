/*
 * Shows ten video previews, each with two image views (a plain one and a "p" one) that open the
 * same video. A tap checks whether the default locale or AppUtils.systemLanguage is "fa"
 * (Persian). If so, the video opens as a web link in any app able to view it; otherwise
 * YouTubeActivity starts with the video URL from string resources. The activity also hosts a
 * live-chat button and a settings/exit options menu. It finishes itself when a child returns
 * result code 100, passing that code on to its own caller.
 */
package com.fentenix.fiboforexdrive;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.fentenix.fiboforexdrive.activities.YouTubeActivity;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity itself is the click listener for every preview image; the floating button uses its
 * own anonymous listener instead.
 */
public class VideoActivity extends AppCompatActivity implements View.OnClickListener
{

    /**
     * Filled in onCreate with 20 views in pairs (preview n, then preview np); the list is only
     * used to attach this activity as their click listener.
     */
    ArrayList<ImageView> previewImages = new ArrayList<>();


    /**
     * Default shared preferences, assigned at the end of onCreate and handed to
     * AppUtils.openLiveChat when the floating button is tapped.
     */
    SharedPreferences preferences;


    FloatingActionButton fab;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);

            // setSupportActionBar has to run first, otherwise getSupportActionBar would return
            // null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(R.string.title_activity_video);


            fab = (FloatingActionButton) findViewById(R.id.fab);
            // The listener reads preferences at click time, so assigning preferences further down
            // onCreate still serves taps made after onCreate returns.
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openLiveChat(VideoActivity.this, preferences);
                }
            });



            // Each pair, such as preview1 and preview1p, shares one case in onClick, so both
            // images open the same video.
            previewImages.add((ImageView) findViewById(R.id.image_video_preview1));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview1p));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview2));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview2p));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview3));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview3p));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview4));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview4p));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview5));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview5p));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview6));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview6p));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview7));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview7p));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview8));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview8p));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview9));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview9p));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview10));
            previewImages.add((ImageView) findViewById(R.id.image_video_preview10p));

            for(ImageView imageView : previewImages)
            {
                imageView.setOnClickListener(this);
            }



            preferences = PreferenceManager.getDefaultSharedPreferences(this);

        }
        catch (Exception e)
        {
            // A failure during setup, such as a view id absent from the layout, is only printed;
            // setup stops at the failing step and the activity stays open.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause()
    {
        // Adds nothing to the base lifecycle behaviour.
        super.onPause();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            // A child that ends with result code 100 makes this activity finish too and return 100
            // to whatever started it; any other result code is ignored.
            if(resultCode == 100)
            {
                setResult(100);
                finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Runs after super.onBackPressed so that the AppUtils animation applies to this exit.
        AppUtils.overrideSlideAnimation(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // Request code 28 marks the settings screen. Its result comes back through
            // onActivityResult, where only result code 100 has an effect.
            AppUtils.startActivityForResultWithAnim(this, new Intent(this, SettingsActivity.class), 28);
            return true;
        }
        else if (id == R.id.action_exit)
        {
            // Asks AppUtils for dialog 1 with no argument.
            AppUtils.showDialogFragment(this, 1, null);

            return true;
        }
        else if (id == android.R.id.home)
        {
            // The Up arrow behaves like Back, including the slide animation. The method then falls
            // through to super and returns its result instead of true.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view)
    {
        try
        {
            // Default target, used when the language is not "fa"; the "fa" branches replace this
            // intent with an ACTION_VIEW one.
            Intent intent = new Intent(this, YouTubeActivity.class);

            Locale locale = Locale.getDefault();
            // The language comes from two sources, the default locale and AppUtils.systemLanguage,
            // and either one being "fa" selects the web-link path. For example, a default locale
            // of en_US with systemLanguage "fa" still opens the web link.
            String language = locale.getLanguage();

            switch (view.getId())
            {
                case R.id.image_video_preview1:
                case R.id.image_video_preview1p:
                    if(language.equals("fa") || AppUtils.systemLanguage.equals("fa"))
                    {
                        // Web link for the first video; all ten links carry the same playlist
                        // parameter.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/dEyAT?playlist=359504"));
                        // resolveActivity returns null when no installed app can handle the link.
                        // In that case the tap does nothing instead of throwing
                        // ActivityNotFoundException.
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            AppUtils.startActivityWithIntent(this, intent);
                        }
                    }
                    else
                    {
                        // The URL is passed to YouTubeActivity under the extra key "video".
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview1));
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                break;
                // Cases 2 to 10 repeat the same pattern, each with its own web link and its own
                // string resource.
                case R.id.image_video_preview2:
                case R.id.image_video_preview2p:
                    if(language.equals("fa") || AppUtils.systemLanguage.equals("fa"))
                    {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/gci68?playlist=359504"));
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            AppUtils.startActivityWithIntent(this, intent);
                        }
                    }
                    else
                    {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview2));
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                break;
                case R.id.image_video_preview3:
                case R.id.image_video_preview3p:
                    if(language.equals("fa") || AppUtils.systemLanguage.equals("fa"))
                    {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/VwJ0S?playlist=359504"));
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            AppUtils.startActivityWithIntent(this, intent);
                        }
                    }
                    else
                    {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview3));
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                break;
                case R.id.image_video_preview4:
                case R.id.image_video_preview4p:
                    if(language.equals("fa") || AppUtils.systemLanguage.equals("fa"))
                    {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/C7KUe?playlist=359504"));
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            AppUtils.startActivityWithIntent(this, intent);
                        }
                    }
                    else
                    {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview4));
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                break;
                case R.id.image_video_preview5:
                case R.id.image_video_preview5p:
                    if(language.equals("fa") || AppUtils.systemLanguage.equals("fa"))
                    {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/AxPV0?playlist=359504"));
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            AppUtils.startActivityWithIntent(this, intent);
                        }
                    }
                    else
                    {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview5));
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                break;
                case R.id.image_video_preview6:
                case R.id.image_video_preview6p:
                    if(language.equals("fa") || AppUtils.systemLanguage.equals("fa"))
                    {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/bAJj8?playlist=359504"));
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            AppUtils.startActivityWithIntent(this, intent);
                        }
                    }
                    else
                    {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview6));
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                break;
                case R.id.image_video_preview7:
                case R.id.image_video_preview7p:
                    if(language.equals("fa") || AppUtils.systemLanguage.equals("fa"))
                    {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/QO9cl?playlist=359504"));
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            AppUtils.startActivityWithIntent(this, intent);
                        }
                    }
                    else
                    {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview7));
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                break;
                case R.id.image_video_preview8:
                case R.id.image_video_preview8p:
                    if(language.equals("fa") || AppUtils.systemLanguage.equals("fa"))
                    {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/xkYow?playlist=359504"));
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            AppUtils.startActivityWithIntent(this, intent);
                        }
                    }
                    else
                    {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview8));
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                break;
                case R.id.image_video_preview9:
                case R.id.image_video_preview9p:
                    if(language.equals("fa") || AppUtils.systemLanguage.equals("fa"))
                    {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/ukbLR?playlist=359504"));
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            AppUtils.startActivityWithIntent(this, intent);
                        }
                    }
                    else
                    {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview9));
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                break;
                // Ids not listed in any case fall out of the switch, and the tap does nothing.
                case R.id.image_video_preview10:
                case R.id.image_video_preview10p:
                    if(language.equals("fa") || AppUtils.systemLanguage.equals("fa"))
                    {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aparat.com/v/XfjQM?playlist=359504"));
                        if (intent.resolveActivity(getPackageManager()) != null)
                        {
                            AppUtils.startActivityWithIntent(this, intent);
                        }
                    }
                    else
                    {
                        intent.putExtra("video", getResources().getString(R.string.url_video_preview10));
                        AppUtils.startActivityWithIntent(this, intent);
                    }
                break;
            }
        }
        catch (Exception e)
        {
            // An error while opening a video is printed and the tap is dropped, so the screen
            // stays as it was.
            e.printStackTrace();
        }

    }


}
