/*
 * Shows a list of FAQ subjects read from an XML resource and opens an answers screen for the one
 * tapped, alongside link-style buttons for a web page, the phone dialer and live chat. onCreate
 * wires views and listeners. onResume calls loadSubjects, which parses the records into id/name
 * maps and hands them to showSubjects; that method binds them to the list and stores each id as a
 * tag on its row. onItemClick reads that tag back and passes it on as "answers_id", and a result
 * code of 100 from a child screen closes this one as well.
 */
package com.fentenix.fiboforexdrive;

import com.fentenix.fiboforexdrive.helpers.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fentenix.fiboforexdrive.activities.FaqAnswersActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import retrofit2.Retrofit;

public class FaqActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public TelephonyManager telephonyManager;
	public FloatingActionButton fab;
	public ListView faqList;
	public ArrayList<Map<String, String>> subjects;
	public Bundle extras;
	public SharedPreferences preferences;
	public Retrofit retrofit;
	public String serial;
	public int selectedIndex = -1;
	public JSONObject jsonParams = new JSONObject();
	public JSONObject jsonResult = new JSONObject();
	public Button nontradingButton, innerCoursesButton, phoneButton,
			chatButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		// Any failure during setup is only printed, so fields assigned before the failing line
		// stay set and later ones remain null.
		try {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			// The up arrow arrives in onOptionsItemSelected as android.R.id.home and is routed to
			// onBackPressed.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.title_activity_faq);
			fab = (FloatingActionButton) findViewById(R.id.fab);

			faqList = (ListView) findViewById(R.id.list_faq);

			nontradingButton = (Button) findViewById(R.id.button_real_accounts_nontrading);
			innerCoursesButton = (Button) findViewById(R.id.button_real_accounts_innercourses);
			phoneButton = (Button) findViewById(R.id.button_real_accounts_phone);
			chatButton = (Button) findViewById(R.id.button_real_accounts_chat);

			faqList.setOnItemClickListener(this);

			nontradingButton.setOnClickListener(this);
			innerCoursesButton.setOnClickListener(this);
			phoneButton.setOnClickListener(this);
			chatButton.setOnClickListener(this);


			extras = getIntent().getExtras();
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			retrofit = ((AppApplication) getApplication()).getRetrofit();

			// OR-ing the underline flag into the existing paint flags keeps flags already set
			// while making the buttons look like links.
			nontradingButton.setPaintFlags(nontradingButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			innerCoursesButton.setPaintFlags(innerCoursesButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			phoneButton.setPaintFlags(phoneButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			chatButton.setPaintFlags(chatButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// The serial is re-read on each resume, so changes made in settings take effect
			// when the user returns.
			serial = AppUtils.getDeviceId(this);
			// The list is rebuilt on every resume, so the adapter is replaced each time the screen
			// comes back.
			loadSubjects();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadSubjects() {
		XmlResourceParser xpp = getResources().getXml(R.xml.faq_subjects);

		try {
			// A fresh list on each call keeps repeated resumes from duplicating rows.
			subjects = new ArrayList<Map<String, String>>();

			int eventType = xpp.getEventType();

			// Only start tags named "record" produce entries. For example, <record id="3"
			// name="Deposits"/> yields {id=3, name=Deposits}, and an absent attribute is stored as
			// null.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("record")) {
						Map<String, String> item = new HashMap<String, String>();
						item.put("id", xpp.getAttributeValue(null, "id"));
						item.put("name", xpp.getAttributeValue(null, "name"));
						subjects.add(item);
					}
				}

				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			xpp.close();
			// Running in finally means records parsed before an error are still shown.
			showSubjects();
		}
	}

	public void showSubjects() {
		if (subjects != null) {
			// "id" is mapped to the row layout and "name" to the text view. SimpleAdapter cannot
			// bind a value to a plain LinearLayout on its own, so the binder below handles that
			// view.
			SimpleAdapter adapter = new SimpleAdapter(this, subjects, R.layout.list_faq_item, new String[] { "id", "name" }, new int[] {
					R.id.layout_faq_item, R.id.text_faq_subject });
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					try {
						if (view.getId() == R.id.layout_faq_item) {
							LinearLayout layout = (LinearLayout) view;
							// The tag carries the subject id that onItemClick reads back for the
							// tapped row.
							layout.setTag(data);
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Returning false lets SimpleAdapter apply its default binding, which sets the
					// subject name on the text view.
					return false;
				}
			});

			faqList.setAdapter(adapter);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 100 is passed up with the same code and this screen finishes, so a chain of
		// screens closes together, whatever the request code.
		if (resultCode == 100)
			try {
				setResult(100);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The slide animation is applied after the back handling has finished this activity.
		AppUtils.overrideSlideAnimation(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			AppUtils.startActivityForResultWithAnim(this, new Intent(this, SettingsActivity.class), 28);

			return true;
		}

		if (id == R.id.action_exit) {
			AppUtils.showDialogFragment(this, 1, null);

			return true;
		}

		// This branch does not return true, so the item still falls through to the superclass.
		if (id == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LinearLayout layout = (LinearLayout) view;

		Intent answersIntent = new Intent(this, FaqAnswersActivity.class);
		answersIntent.putExtra("answers_id", layout.getTag().toString());

		// Request code 63. If the answers screen returns 100, onActivityResult closes this screen
		// too.
		AppUtils.startActivityForResultWithAnim(this, answersIntent, 63);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.button_real_accounts_nontrading:
				Intent intentNontrading = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_real_accounts_nontrading)));
				// The resolveActivity check means nothing happens when no app can open the link,
				// instead of the launch failing.
				if (intentNontrading.resolveActivity(getPackageManager()) != null) AppUtils.startActivityWithIntent(this, intentNontrading);
				break;
			case R.id.button_real_accounts_phone:
				// ACTION_DIAL only pre-fills the number in the dialer and does not place the call.
				Intent intentPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getResources().getString(R.string.text_button_accounts_phone)));
				if (intentPhone.resolveActivity(getPackageManager()) != null) AppUtils.startActivityWithIntent(this, intentPhone);
				break;
			case R.id.button_real_accounts_chat:
				// This uses the preferences loaded in onCreate.
				AppUtils.openLiveChat(this, this.preferences);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
