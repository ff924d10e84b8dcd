/*
 * Shows an expandable list of FAQ answers read from an XML resource chosen by the "answers_id"
 * intent extra. onCreate binds the widgets, listeners, preferences and the two arrow rotation
 * animations. Each onResume clears selectedPosition and calls loadAnswers, which parses the chosen
 * resource into faqItems and then calls showAnswers to bind them through a SimpleAdapter that
 * renders each body as HTML. onItemClick expands the clicked row and collapses the row clicked
 * before it, using selectedRow and selectedPosition as shared state. An unknown id finishes with
 * result 102, and a child result of 100 is passed back up as 100.
 */
package com.fentenix.fiboforexdrive.activities;

import com.fentenix.fiboforexdrive.helpers.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.SettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import retrofit2.Retrofit;

public class FaqAnswersActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {


    public FloatingActionButton fab;
    public ListView answersList;

    public Button buttonNonTrading;
    public Button buttonInnerCourses;
    public Button buttonPhone;
    public Button buttonChat;

    /**
     * Row view from the last click; onItemClick collapses it when a different position is clicked
     * next.
     */
    public LinearLayout selectedRow;

    public SharedPreferences prefs;
    public String serial;
    public Bundle args;

    public Retrofit retrofit;
    public Animation rotateLeftAnim;
    public Animation rotateRightAnim;

    public TelephonyManager telephonyManager;

    public JSONObject loginData = new JSONObject();
    public JSONObject userProfile = new JSONObject();

    /**
     * One map per record with the keys "id", "name" and "body"; it stays null until loadAnswers
     * runs.
     */
    public ArrayList<Map<String, String>> faqItems;

    /**
     * -1 means no row has been clicked yet, so the next click is always treated as a new row.
     */
    public int selectedPosition = -1;


    /**
     * Maps the extra to a resource: "1" gives faq_answers1, "2" gives faq_answers2, and anything
     * else, including a missing extra (default ""), leaves the id at 0.
     */
    public void loadAnswers() {
        String answersId = args.getString("answers_id", "");

        int xmlResourceId = 0;

        switch (answersId) {
            case "1":
                xmlResourceId = R.xml.faq_answers1;
                break;
            case "2":
                xmlResourceId = R.xml.faq_answers2;
                break;
            default:
                break;
        }

        // A zero resource id ends the activity with an access error toast and result 102 instead
        // of parsing.
        if (xmlResourceId == 0 || answersId.isEmpty()) {
            showMessageAndFinish(R.string.alert_error_access);
            return;

        }

        XmlResourceParser xrp = getResources().getXml(xmlResourceId);

        try {

            // A new list is built on every call, so repeated resumes replace the items rather than
            // appending duplicates.
            faqItems = new ArrayList<>();
            Map<String, String> mapItem;

            int eventType = xrp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // For each record start tag, the id and name attributes are read, then the parser
                // moves one event forward and takes that event's text as the body; for example, a
                // record with id "3", name "Q" and content "A" becomes {id=3, name=Q, body=A}.
                if (eventType == XmlPullParser.START_TAG && xrp.getName().equals("record")) {
                    mapItem = new HashMap<>();

                    mapItem.put("id", xrp.getAttributeValue(null, "id"));
                    mapItem.put("name", xrp.getAttributeValue(null, "name"));
                    xrp.next();
                    mapItem.put("body", xrp.getText());

                    faqItems.add(mapItem);
                }
                eventType = xrp.next();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs whether or not parsing threw, so the parser is always closed and any records
            // read before an error are still shown.
            xrp.close();
            showAnswers();
        }
    }

    /**
     * Binds "name" to the subject view and "body" to the body view; when faqItems is null nothing
     * is bound.
     */
    public void showAnswers() {

        if (faqItems != null) {
            SimpleAdapter itemsAdapter = new SimpleAdapter(this, faqItems, R.layout.list_faq_answers_item,
                    new String[]{"name", "body"},
                    new int[]{R.id.text_faq_answers_subject, R.id.text_faq_answers_body});

            itemsAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    try {

                        // Only the body view gets custom binding; returning false for the others
                        // lets SimpleAdapter set their text itself.
                        switch (view.getId()) {
                            case R.id.text_faq_answers_body:
                                TextView textView = (TextView) view;

                                // LinkMovementMethod makes links in the HTML clickable, and
                                // clearing focusability keeps row clicks reaching onItemClick.
                                textView.setMovementMethod(LinkMovementMethod.getInstance());
                                textView.setFocusable(false);

                                // API 24 and above use the two-argument fromHtml with legacy mode;
                                // older versions fall back to the one-argument form.
                                textView.setText(Build.VERSION.SDK_INT >= 24 ?
                                        Html.fromHtml(data.toString(), Html.FROM_HTML_MODE_LEGACY) :
                                        Html.fromHtml(data.toString()));

                                return true;
                            default:
                                return false;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
                }
            });
            answersList.setAdapter(itemsAdapter);
        }
    }

    /**
     * Shows the message as a long toast and returns result code 102 to the caller before closing.
     */
    public final void showMessageAndFinish(int id) {
        AppUtils.showToast(this, getResources().getString(id),
                Toast.LENGTH_LONG, 0, 0);
        setResult(102);
        finish();
    }

    /**
     * ActivityResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result of 100 from a started activity closes this screen with 100 as well, so the code
        // travels further back the stack; other codes are ignored.
        switch (resultCode) {
            case 100:
                try {
                    setResult(100);
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Событиe нажатия кнопки BACK
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide transition after the base class has started finishing the activity.
        AppUtils.overrideSlideAnimation(this);
    }


    /**
     * Обработчик нажатия
     */
    @Override
    public void onClick(View view) {
        try {

            switch (view.getId()) {
                case R.id.button_real_accounts_innercourses:
                    break;
                case R.id.button_real_accounts_nontrading:
                    // The intent is started only when some installed app can handle it, so a
                    // missing browser does not cause an ActivityNotFoundException.
                    Intent goUrlAction = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.url_real_accounts_nontrading)));
                    if (goUrlAction.resolveActivity(getPackageManager()) != null)
                        AppUtils.startActivityWithIntent(this, goUrlAction);
                    break;
                case R.id.button_real_accounts_phone:
                    Intent dialContactAction = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + getResources().getString(R.string.text_button_accounts_phone)));
                    if (dialContactAction.resolveActivity(getPackageManager()) != null)
                        AppUtils.startActivityWithIntent(this, dialContactAction);
                    break;
                case R.id.button_real_accounts_chat:
                    AppUtils.openLiveChat(this, prefs);
                    break;
                default:
                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Клик по строке
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A click on a new row collapses the old one and expands the new one; for example,
        // clicking row 2 while row 0 is open rotates row 0 left, hides its body, rotates row 2
        // right and shows its body.
        LinearLayout layout = (LinearLayout) view;

        // Collapse the previously expanded row
        if (selectedRow != null && selectedPosition != position) {
            ImageView arrowView = selectedRow.findViewById(R.id.image_faq_answers_arrow);
            arrowView.startAnimation(rotateLeftAnim);

            TextView bodyView = selectedRow.findViewById(R.id.text_faq_answers_body);
            bodyView.setVisibility(View.GONE);

        }

        if (selectedPosition != position) {
            ImageView arrowView = layout.findViewById(R.id.image_faq_answers_arrow);
            arrowView.startAnimation(rotateRightAnim);

            TextView bodyView = layout.findViewById(R.id.text_faq_answers_body);
            bodyView.setVisibility(View.VISIBLE);
        } else if (selectedPosition == position) {
            ImageView arrowView = layout.findViewById(R.id.image_faq_answers_arrow);
            TextView bodyView = layout.findViewById(R.id.text_faq_answers_body);

            // For a repeated click on the same row, its state is read from the arrow's last
            // animation: after rotateLeftAnim it is collapsed, so it expands, otherwise it
            // collapses. The first click on a row always ran an animation, so one is set here.
            if (arrowView.getAnimation().equals(rotateLeftAnim)) {
                arrowView.startAnimation(rotateRightAnim);
                bodyView.setVisibility(View.VISIBLE);
            } else {
                arrowView.startAnimation(rotateLeftAnim);
                bodyView.setVisibility(View.GONE);
            }
        }

        // Remembered for the next click so it can tell a new row from a repeated one.
        selectedPosition = position;
        selectedRow = layout;
    }


    /**
     * ************************************************************************************************
     * Types of activity Events
     * <p>
     * onCreate
     * onResume
     * onPause
     * onDestroy
     * ********************************************************************************************
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout and listener setup only; the list content is loaded in onResume, so it is rebuilt
        // every time the screen comes back.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_answers);

        try {

            Toolbar toolbarView = findViewById(R.id.toolbar);
            setSupportActionBar(toolbarView);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.setTitle(R.string.title_activity_faq);


            // Widgets
            fab = findViewById(R.id.fab);
            answersList = findViewById(R.id.list_faq_answers);

            buttonNonTrading = findViewById(R.id.button_real_accounts_nontrading);
            buttonInnerCourses = findViewById(R.id.button_real_accounts_innercourses);
            buttonPhone = findViewById(R.id.button_real_accounts_phone);
            buttonChat = findViewById(R.id.button_real_accounts_chat);


            // Listeners
            answersList.setOnItemClickListener(this);

            buttonNonTrading.setOnClickListener(this);
            buttonInnerCourses.setOnClickListener(this);
            buttonPhone.setOnClickListener(this);
            buttonChat.setOnClickListener(this);


            // params
            this.args = getIntent().getExtras();        // Intent parameters
            // Default shared preferences, passed to the live chat helper.
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
            this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            retrofit = ((AppApplication) getApplication()).getRetrofit();
            // Loaded once and shared by all rows; onItemClick compares these exact instances to
            // find a row's state.
            rotateLeftAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_left_90);
            rotateRightAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_right_90);


            // Style links
            buttonNonTrading.setPaintFlags(buttonNonTrading.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // OR-ing in the underline flag keeps the flags the button already has.
            buttonInnerCourses.setPaintFlags(buttonInnerCourses.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            buttonPhone.setPaintFlags(buttonPhone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            buttonChat.setPaintFlags(buttonChat.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            this.serial = AppUtils.getDeviceId(this);

            // Reset because loadAnswers binds a new adapter, so a previous selection no longer
            // matches the rows on screen.
            this.selectedPosition = -1;

            this.loadAnswers();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * *************************************************************************************************
     * Menu Customization
     * <p>
     * onCreateOptionsMenu
     * onOptionsItemSelected
     * *******************************************************************************************
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings starts for result with request code 28, exit opens dialog fragment 1, and the
        // home arrow acts like Back.
        if (id == R.id.action_settings) {

            Intent intent = new Intent(this, SettingsActivity.class);
            AppUtils.startActivityForResultWithAnim(this, intent, 28);

            return true;
        } else if (id == R.id.action_exit) {
            AppUtils.showDialogFragment(this, 1, null);
            return true;
        } else if (id == android.R.id.home) {
            // The home case does not return true here, so it falls through to the base class
            // handler.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
