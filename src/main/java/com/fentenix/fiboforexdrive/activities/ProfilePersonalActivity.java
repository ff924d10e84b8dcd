package com.fentenix.fiboforexdrive.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import retrofit2.Retrofit;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.SettingsActivity;
import com.fentenix.fiboforexdrive.account.LocationLoader;
import com.fentenix.fiboforexdrive.dialogs.DatePickerDialogFragment;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfilePersonalActivity extends AppCompatActivity implements View.OnClickListener,
		View.OnKeyListener, TextView.OnEditorActionListener, DatePickerDialogFragment.OnDatePickerListener {

	private FloatingActionButton fab;
	private TextInputLayout lastNameLayout, firstNameLayout, birthDateLayout,
		nationalityLayout;
	private EditText lastNameEdit, firstNameEdit, birthDateEdit;
	private AutoCompleteTextView nationalityEdit;
	private TextView officialText;
	private CheckBox officialCheck;
	private Button forwardButton;

	private Retrofit						retrofit;
	private String					serial;
	private int						birthYear, birthMonth, birthDay;
	private SharedPreferences		prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_profile_personal);

		try {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.title_activity_profile_personal);

            fab = (FloatingActionButton) findViewById(R.id.fab);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppUtils.openLiveChat(ProfilePersonalActivity.this, prefs);
				}
			});

			// find views in active layout
			lastNameLayout = (TextInputLayout) findViewById(R.id.layout_profile_personal_lastname);
			firstNameLayout = (TextInputLayout) findViewById(R.id.layout_profile_personal_firstname);
			birthDateLayout = (TextInputLayout) findViewById(R.id.layout_profile_personal_birthdate);
			nationalityLayout = (TextInputLayout) findViewById(R.id.layout_profile_personal_nationality_name);
			// user input EditText fields
			lastNameEdit = (EditText) findViewById(R.id.edit_profile_personal_lastname);
			firstNameEdit = (EditText) findViewById(R.id.edit_profile_personal_firstname);
			birthDateEdit = (EditText) findViewById(R.id.edit_profile_personal_birthdate);
			nationalityEdit = (AutoCompleteTextView) findViewById(R.id.edit_profile_personal_nationality_name);
			// profile personal official status selector
			officialText = (TextView) findViewById(R.id.text_profile_personal_official);
			officialCheck = (CheckBox) findViewById(R.id.check_profile_personal_official);
			// forward navigation button
			forwardButton = (Button) findViewById(R.id.button_profile_personal_forward);

			// apply input field filters to lastname editView field
			lastNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			// The filter never rejects input: every branch returns src unchanged, so a
			// non-matching character is still inserted and only an error snackbar is shown. The
			// empty-source branch lets deletions through without a warning.
			lastNameEdit.setFilters(new InputFilter[] {
				new InputFilter() {
				public CharSequence filter(CharSequence src, int start,
						int end, Spanned dst, int dstart, int dend) {
					if (src.equals("")) { // for backspace
						return src;
					}
					if (src.toString().matches("[a-zA-Z ]+")) {
						return src;
					}
					// Pasted text containing any character outside Latin letters and spaces fails
					// the whole-string match, so the snackbar appears once per edit, not once per
					// character.
					AppUtils.showErrorSnackbar(ProfilePersonalActivity.this, 
						fab, getResources().getString(R.string.alert_error_name_invalid));
					return src;
				}
				}
			});
			// apply input field filters to firstname editView field
			firstNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			// Same rules as the last name filter: characters are never blocked, invalid ones only
			// trigger the error snackbar.
			firstNameEdit.setFilters(new InputFilter[] {
				new InputFilter() {
				public CharSequence filter(CharSequence src, int start,
						int end, Spanned dst, int dstart, int dend) {
					if (src.equals("")) { // for backspace
						return src;
					}
					if (src.toString().matches("[a-zA-Z ]+")) {
						return src;
					}
					AppUtils.showErrorSnackbar(ProfilePersonalActivity.this, 
						fab, getResources().getString(R.string.alert_error_name_invalid));
					return src;
				}
				}
			});

			// add listeners - separate OnKeyListener & OnEditorActionListener
			lastNameEdit.setOnKeyListener(this);
			firstNameEdit.setOnKeyListener(this);
			birthDateEdit.setOnKeyListener(this);
			nationalityEdit.setOnKeyListener(this);
			lastNameEdit.setOnEditorActionListener(this);
			firstNameEdit.setOnEditorActionListener(this);
			birthDateEdit.setOnEditorActionListener(this);
			nationalityEdit.setOnEditorActionListener(this);
			birthDateEdit.setOnClickListener(this);
			officialText.setOnClickListener(this);
			forwardButton.setOnClickListener(this);

			// get saved preferences
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			retrofit = ((AppApplication)getApplication()).getRetrofit();

			// Filled once here from stored login data or preferences, so returning from another
			// screen or rotating keeps the user's edits.
			restoreProfileData();
		} catch (Exception e) { e.printStackTrace(); }
	}

	// load the nationalities list from cache or server
	@Override
	protected void onResume() {
		super.onResume();

		try {
			serial = AppUtils.getDeviceId(this);
			// An empty countryCache means nationalities were not loaded yet in this process; the
			// loader fetches them and fills nationalityEdit itself, otherwise the cached names
			// feed the dropdown directly.
			if (AppUtils.countryCache.isEmpty()) {
				loadNationalities();
			} else {
				setupNationalityAdapter();
			}
			
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Result code 100 from a child screen closes this screen too and passes 100 upward, so a
		// whole chain of started activities unwinds together.
		if (resultCode == 100) {
			try {
				setResult(100);
				this.finish();
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
		// The slide animation is applied after super.onBackPressed() so it replaces the default
		// transition of the finishing activity.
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
		// handle settings menu top panel button
		if (id == R.id.action_settings) {
			// launch settings activity
			AppUtils.startActivityForResultWithAnim(this, new Intent(this, SettingsActivity.class), 28);
			return true;
		}
		// handle exit menu top panel button
		if (id == R.id.action_exit) {
			// show the exit dialog
			AppUtils.showDialogFragment(this, 1, null);
			return true;
		}
		// handle back navigation button
		if (id == android.R.id.home) {
			// Falls through to super instead of returning true; onBackPressed has already handled
			// the navigation.
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	// listener for onClick events
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				// MODULE 1: Personal profile data:
				// official status TextView switches the selected checkBox
				case R.id.text_profile_personal_official: officialCheck.toggle(); break;
				// required birthDate field -> starts the datePickerDialog fragment selector
				case R.id.edit_profile_personal_birthdate:
					// allow previous saved birth date data to be set on re-opened datePickerDialog
					ArrayList<Map<String, Integer>> dateList = new ArrayList<Map<String, Integer>>();
					// birthYear stays 0 until a date is picked or restored, so an empty list makes
					// the dialog open on its own default date instead of a stored one.
					if (birthYear > 0) {
						Map<String, Integer> prevMap = new HashMap<String, Integer>();
						prevMap.put("year", birthYear);   prevMap.put("month", birthMonth);   prevMap.put("day", birthDay);
						dateList.add(prevMap);
					}
					DatePickerDialogFragment.newInstance(dateList).show(getSupportFragmentManager(), "DateDialog");
					break;
				// Forward button - validate the form and move to DocumentActivity
				case R.id.button_profile_personal_forward:
					// normalize first/last name text
					String lastName = AppUtils.capitalizeWords(lastNameEdit.getText().toString());
					String firstName = AppUtils.capitalizeWords(firstNameEdit.getText().toString());
					// validate required fields
					int valid = 0;
					// validateField is summed into valid, so each call is counted as returning 1
					// for a passing field; all four passing gives 4, the only value that allows
					// saving and moving on.
					valid += AppUtils.validateField(this, lastNameEdit, lastNameLayout);
					valid += AppUtils.validateField(this, firstNameEdit, firstNameLayout);
					valid += AppUtils.validateField(this, birthDateEdit, birthDateLayout);
					valid += AppUtils.validateField(this, nationalityEdit, nationalityLayout);
					// write corrected names to editText fields
					lastNameEdit.setText(lastName);
					firstNameEdit.setText(firstName);
					// check names validity only running regex pattern
					if ( lastName.matches(AppUtils.nonLatinPattern) || 
							firstName.matches(AppUtils.nonLatinPattern) ) {
						AppUtils.showErrorSnackbar(this, fab, 
								getResources().getString(R.string.alert_error_name_invalid));
						return;
					}
					// check if input nationality text present in internal cache
					if ( !AppUtils.countryCache.containsKey(nationalityEdit.getText().toString()) ) {
						nationalityEdit.setText("");
						AppUtils.showErrorSnackbar(this, fab, 
								getResources().getString(R.string.alert_error_name_invalid2));
						return;						
					}
					// Both the name check and the nationality check return early, so reaching this
					// point with valid below 4 only leaves the field errors shown by
					// validateField.
					if (valid == 4) {
						saveProfileData();    // save all inserted data to preferences
						// move to ProfileDocumentActivity
						AppUtils.startActivityForResultWithAnim(ProfilePersonalActivity.this, 
								new Intent(ProfilePersonalActivity.this, ProfileDocumentActivity.class), 34);
					}
					break;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	// listener for editView onKey events - validate editText fields after enter press
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		try {
			switch (v.getId()) {
				case R.id.edit_profile_personal_lastname:
					// Only ACTION_UP is handled, so each Enter press validates once rather than on
					// both key down and key up.
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
						AppUtils.validateField(this, lastNameEdit, lastNameLayout);
					}
					break;
				case R.id.edit_profile_personal_firstname:
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
						AppUtils.validateField(this, firstNameEdit, firstNameLayout);
					}
					break;
				case R.id.edit_profile_personal_birthdate:
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
						AppUtils.validateField(this, birthDateEdit, birthDateLayout);
					}
					break;
				case R.id.edit_profile_personal_nationality_name:
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
						AppUtils.validateField(this, nationalityEdit, nationalityLayout);
					}
					break;
			}
		} catch (Exception e) { e.printStackTrace(); }
		// always return false, so the event is not consumed here
		return false;
	}

	// listener for editView soft EditorAction - validate editText fields for Next 'target' button click 
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		try {
			switch (v.getId()) {
				case R.id.edit_profile_personal_lastname:
					// Both DONE and NEXT trigger validation, so the field is checked whether the
					// keyboard moves on or closes.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
						AppUtils.validateField(this, lastNameEdit, lastNameLayout);
					}
					break;
				case R.id.edit_profile_personal_firstname:
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
						AppUtils.validateField(this, firstNameEdit, firstNameLayout);
					}
					break;
				case R.id.edit_profile_personal_birthdate:
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
						AppUtils.validateField(this, birthDateEdit, birthDateLayout);
					}
					break;
				case R.id.edit_profile_personal_nationality_name:
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
						AppUtils.validateField(this, nationalityEdit, nationalityLayout);
					}
					break;
			}
		} catch (Exception e) { e.printStackTrace(); }
		// always return false, so the event is not consumed here
		return false;
	}

	// callback Interface method, triggered when a date is picked in the dialog
	@Override
	public void onDatePicked(int year, int month, int day) {
		// set the edit text to the yyyy-MM-dd formatted string of the picked date (month is zero-based)
		String monthStr = month + 1 < 10 ? "0" + (month + 1): String.valueOf(month + 1);
		String dayStr = day < 10 ? "0" + day : String.valueOf(day);
		// cache datePicker data year, month, day values for existing date fill-in before date select
		birthYear = year;   birthMonth = month;   birthDay = day;
		birthDateEdit.setText(year + "-" + monthStr + "-" + dayStr);
	}

// MODULE PRIVATE METHODS:

	// load available nationality names from server communication process
	private void loadNationalities() {
		try {
			LocationLoader loader = new LocationLoader(this, fab, retrofit, serial);
			loader.loadCountries(nationalityEdit);
		} catch (Exception e) { e.printStackTrace(); }
	}

	// setup select adapter to Autocomplete Text Selector
	private void setupNationalityAdapter() {
		if (!AppUtils.countryCache.isEmpty()) {
			// populate all text items
			ArrayAdapter<String> nationalityAdapter =
					new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
					new ArrayList<String>(AppUtils.countryCache.keySet()));
			nationalityEdit.setAdapter(nationalityAdapter);
		}
	}
	
	// restore saved user personal profile insert data, or fill-in all available user profile info
	private void restoreProfileData() {
		try {
			// load shared user login data
			String loginString = prefs.getString("user_login_data", null);
			// get user data and user profile JSONObjects from the stored login data
			JSONObject userJson = new JSONObject(), profile = new JSONObject();
			// Without stored login data both objects stay empty, so the status checks below take
			// the preferences branch.
			if (loginString != null) {
				userJson = new JSONObject(loginString).getJSONObject("data");
				profile = userJson.getJSONObject("user_profile");
			}
			
			// clients or users with a filled anketa get their data from the login profile
			if (AppUtils.checkStatusFlag(userJson, "is_client")
					|| AppUtils.checkStatusFlag(userJson, "is_client_filled_anket")) {
				// get previous inserted in server anketa fields and restore data locally
				if (!profile.getString("birth_date").equals("null")) {
					// The stored date is split as yyyy-MM-dd; the month is reduced by one to match
					// the zero-based picker, e.g. "1985-07-14" gives year 1985, month 6, day 14.
					String[] dateParts = profile.getString("birth_date").split("-");
					birthYear = Integer.parseInt(dateParts[0]);
					birthMonth = Integer.parseInt(dateParts[1])-1;
					birthDay = Integer.parseInt(dateParts[2]);
				} 
				if (!profile.getString("nationality").equals("null")) {
					String nationalId = profile.getString("nationality");
					// The profile holds a nationality id, while the field shows a name, so the
					// cached entries are scanned for the matching id; if the cache is not loaded
					// yet, the field stays unchanged.
					for (JSONObject item : AppUtils.countryCache.values()) { 
						if (item.getString("id").equals(nationalId)) { 
							nationalityEdit.setText(item.getString("name")); 
							break; 
						}
					}
				}
				lastNameEdit.setText(AppUtils.nullToEmpty(userJson.getString("last_name")));
				firstNameEdit.setText(AppUtils.nullToEmpty(userJson.getString("first_name")));
				birthDateEdit.setText(AppUtils.nullToEmpty(profile.getString("birth_date")));
				// The official flag counts as set only for the exact string "1".
				officialCheck.setChecked(profile.getString("official").equals("1") ? true : false);
			} else {
				// get previous inserted user data info from Preferences settings
				birthYear = prefs.getInt("profile_personal_year", 1990);
				birthMonth = prefs.getInt("profile_personal_month", 0);
				birthDay = prefs.getInt("profile_personal_day", 1);
				// Names from the login data take priority over names saved in preferences when the
				// key is present.
				lastNameEdit.setText( userJson.has("last_name") ?
						AppUtils.nullToEmpty(userJson.getString("last_name")) :
						prefs.getString("profile_personal_lastname", "") );
				firstNameEdit.setText( userJson.has("first_name") ?
						AppUtils.nullToEmpty(userJson.getString("first_name")) :
						prefs.getString("profile_personal_firstname", "") );
				birthDateEdit.setText(prefs.getString("profile_personal_birthdate", ""));
				nationalityEdit.setText(prefs.getString("profile_personal_nationality_name", ""));
				officialCheck.setChecked(prefs.getString("profile_personal_official", "0").equals("1") ? true : false);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	//  write all entered user personal profile fields data to SharedPreferences
	private void saveProfileData() {
		try {
			// get the entered nationality name
			String nationalName = nationalityEdit.getText().toString();
			// get SharedPreferences Editor object
			SharedPreferences.Editor editor = prefs.edit();
			// write personal profile fields to SharedPreferences
			editor.putInt("profile_personal_year", birthYear);
			editor.putInt("profile_personal_month", birthMonth);
			editor.putInt("profile_personal_day", birthDay);
			editor.putString("profile_personal_lastname", lastNameEdit.getText().toString());
			editor.putString("profile_personal_firstname", firstNameEdit.getText().toString());
			editor.putString("profile_personal_birthdate", birthDateEdit.getText().toString());
			// The id is looked up from the cache by the displayed name; "0" is stored when the
			// name has no cache entry.
			editor.putString("profile_personal_nationality_id", 
					AppUtils.countryCache.containsKey(nationalName) ? 
					AppUtils.countryCache.get(nationalName).getString("id") : "0"); 
			editor.putString("profile_personal_nationality_name", nationalName);
			editor.putString("profile_personal_official", officialCheck.isChecked() ? "1" : "0");
			// commit() writes synchronously, so the next activity sees the saved values as soon as
			// it starts.
			editor.commit();
		} catch (Exception e) { e.printStackTrace(); }
	}
}
