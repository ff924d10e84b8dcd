/*
 * Builds the dialogs for opening demo and real accounts. There are two form variants, which
 * collect account type, currency and leverage plus either an amount or a reports flag and pass
 * them to the host activity's openAccount. There are two result variants, which show the new
 * account's number and passwords. The dialog id given to newInstance picks the variant in
 * onCreateDialog and its title in mTitleResIds. Picking an account type goes through
 * onItemSelected, which refills the currency and leverage spinners. The host must be the matching
 * DemoAccountsActivity or RealAccountsActivity, stored in onAttach before onCreateDialog runs.
 */
package com.fentenix.fiboforexdrive.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import retrofit2.Retrofit;

import com.fentenix.fiboforexdrive.AppApplication;
import com.fentenix.fiboforexdrive.DemoAccountsActivity;
import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.RealAccountsActivity;
import com.fentenix.fiboforexdrive.accounts.AccountTypeHelper;
import com.fentenix.fiboforexdrive.accounts.AccountTypeInfo;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountOpenDialog extends DialogFragment implements
		DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {

	/**
	 * Taken from the application object in onCreateDialog; nothing else in this class reads it.
	 */
	private Retrofit retrofit;

	/**
	 * Host activity stored by onAttach. It is cast to the demo or real accounts activity to reload
	 * or open accounts, so the host type must match the dialog id.
	 */
	private Activity activity;

	private SharedPreferences prefs;
	/**
	 * For the result dialogs (102, 104), the first element is a map of strings describing the
	 * opened account. The form dialogs do not read it.
	 */
	private ArrayList mParams;

	/**
	 * One of 101 to 104. It chooses the layout, the validation rules and the title entry.
	 */
	private int mDialogId;

	/**
	 * Indexed by mDialogId - 100, so ids 101 to 104 map to entries 1 to 4; for example 103 gives
	 * dialog_real_accounts_open. No id reads entry 0.
	 */
	private int[] mTitleResIds = {
			0,
			R.string.dialog_demo_accounts_open,
			R.string.dialog_demo_accounts_open_finish_title,
			R.string.dialog_real_accounts_open,
			R.string.dialog_real_accounts_open_finish_title
	};

	/**
	 * Spinner fields are bound to the demo or real layout in onCreateDialog. Both the open-button
	 * listener and onItemSelected read them, so they must be set before either runs. amountEdit is
	 * set only for the demo form, and sendReportsCheck only for the real form.
	 */
	private Spinner accountTypeSpinner;
	private EditText amountEdit;
	private Spinner currencySpinner;
	private Spinner leverageSpinner;
	private CheckBox sendReportsCheck;

	/**
	 * Id and params go into the arguments bundle, which Android keeps when it recreates the
	 * fragment. The list's elements therefore need to be serializable too.
	 */
	public static AccountOpenDialog newInstance(int dialogId, ArrayList params) {

		AccountOpenDialog fragment = new AccountOpenDialog();

		Bundle arg = new Bundle();
		arg.putInt("dialog_id", dialogId);
		arg.putSerializable("params", params);
		fragment.setArguments(arg);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(getActivity());

		View view = null;

		try {

			// Relies on activity already being set by onAttach, which the fragment lifecycle calls
			// before onCreateDialog.
			prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			retrofit = ((AppApplication)activity.getApplication()).getRetrofit();

			mDialogId = getArguments().getInt("dialog_id");
			mParams = (ArrayList)getArguments().getSerializable("params");

			// The params may carry account passwords, so only their count is logged
			if(AppUtils.isDebugFlag) Log.i("Dialog mParams", "" + (mParams != null ? mParams.size() : null));

			switch (mDialogId) {

				case 102: // Demo account opened

					if(mParams != null) {

						// A value equal to the text "null" is treated as absent, and that field
						// keeps its layout default. The keys read here are number, password,
						// investor_password and type_id.
						Map accountInfo = (HashMap)mParams.get(0);

						view = activity.getLayoutInflater().inflate(R.layout.dialog_demo_accounts_open_finish, null);
						Button okButton = (Button)view.findViewById(R.id.button_demo_accounts_ok);

						((TextView)view.findViewById(R.id.text_demo_accounts_number)).setText((CharSequence)accountInfo.get("number"));
						((TextView)view.findViewById(R.id.text_demo_accounts_password)).setText((CharSequence)accountInfo.get("password"));

						if(!((String)accountInfo.get("investor_password")).equals("null"))
							((TextView)view.findViewById(R.id.text_demo_accounts_investor_password)).setText((CharSequence)accountInfo.get("investor_password"));

						// For type id 44 the password and investor password rows are hidden,
						// leaving only the account number shown.
						if(((String)accountInfo.get("type_id")).equals("44")) {

							((TableRow)view.findViewById(R.id.row_demo_accounts_password)).setVisibility(View.GONE);
							((TableRow)view.findViewById(R.id.row_demo_accounts_investor_password)).setVisibility(View.GONE);
						}

						builder.setIcon(R.mipmap.ic_launcher);
						// 102 - 100 = 2 selects the demo finish title.
						builder.setTitle(mTitleResIds[mDialogId - 100]);
						builder.setView(view);

						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Dismiss runs at once, and the reload is posted with a 1000 ms
								// delay, so the dialog closes before the host refreshes its
								// account list. The runnable keeps its own reference to the
								// activity.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {

										((DemoAccountsActivity) activity).loadAccounts();
									}
								}, 1000);

								dismiss();
							}
						});
					}

					break;

				case 104: // Real account opened

					if(mParams != null) {

						Map accountInfo = (HashMap)mParams.get(0);

						view = activity.getLayoutInflater().inflate(R.layout.dialog_real_accounts_open_finish, null);
						Button okButton = (Button)view.findViewById(R.id.button_real_accounts_ok);

						((TextView)view.findViewById(R.id.text_real_accounts_number)).setText((CharSequence)accountInfo.get("number"));
						((TextView)view.findViewById(R.id.text_real_accounts_password)).setText((CharSequence)accountInfo.get("password"));

						// Same as the demo variant, plus a phone password. Each field is filled
						// only when its value is not the text "null".
						if(!((String)accountInfo.get("investor_password")).equals("null"))
							((TextView)view.findViewById(R.id.text_real_accounts_investor_password)).setText((CharSequence)accountInfo.get("investor_password"));

						if(!((String)accountInfo.get("phone_password")).equals("null"))
							((TextView)view.findViewById(R.id.text_real_accounts_phone_password)).setText((CharSequence)accountInfo.get("phone_password"));

						// For type ids 43 and 41, all three password rows are hidden.
						if (((String)accountInfo.get("type_id")).equals("43") || ((String)accountInfo.get("type_id")).equals("41")) {

							((TableRow)view.findViewById(R.id.row_real_accounts_password)).setVisibility(View.GONE);
							((TableRow)view.findViewById(R.id.row_real_accounts_investor_password)).setVisibility(View.GONE);
							((TableRow)view.findViewById(R.id.row_real_accounts_phone_password)).setVisibility(View.GONE);
						}

						builder.setIcon(R.mipmap.ic_launcher);
						builder.setTitle(mTitleResIds[mDialogId - 100]);
						builder.setView(view);

						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {

										((RealAccountsActivity) activity).loadAccounts();
									}
								}, 1000);

								dismiss();
							}
						});
					}

					break;

				// Case 101 falls through to 103 on purpose. Both forms share the code below, and
				// the mDialogId check chooses the real or demo layout.
				case 101: // Open demo account

				case 103: // Open real account

					ArrayAdapter accountTypeAdapter = null;
					Button openButton = null;

					if(mDialogId == 103) {

						view = activity.getLayoutInflater().inflate(R.layout.dialog_real_accounts_open, null);

						accountTypeSpinner = (Spinner) view.findViewById(R.id.spinner_real_accounts_type);
						currencySpinner = (Spinner) view.findViewById(R.id.spinner_real_accounts_currency);
						leverageSpinner = (Spinner) view.findViewById(R.id.spinner_real_accounts_leverage);
						sendReportsCheck = (CheckBox) view.findViewById(R.id.check_real_accounts_send_reports);

						TextView sendReportsText = (TextView) view.findViewById(R.id.text_real_accounts_send_reports);

						// Tapping the label toggles the checkbox as well, so the whole row acts as
						// one control.
						sendReportsText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								sendReportsCheck.toggle();
							}
						});

						openButton = (Button) view.findViewById(R.id.button_real_accounts_open);

						// The array depends on AccountTypeInfo.enabled. The position checks on
						// this spinner (3, 4, 7) refer to items in whichever array was loaded.
						accountTypeAdapter = ArrayAdapter.createFromResource(activity,
								AccountTypeInfo.enabled ? R.array.real_accounts_types_no_MT5 : R.array.real_accounts_types,
								R.layout.spinner_account);
						accountTypeAdapter.setDropDownViewResource(R.layout.spinner_account_dropdown);
					}

					else {

						view = activity.getLayoutInflater().inflate(R.layout.dialog_demo_accounts_open, null);

						accountTypeSpinner = (Spinner) view.findViewById(R.id.spinner_demo_accounts_type);
						amountEdit = (EditText) view.findViewById(R.id.edit_demo_accounts_amount);
						currencySpinner = (Spinner) view.findViewById(R.id.spinner_demo_accounts_currency);
						leverageSpinner = (Spinner) view.findViewById(R.id.spinner_demo_accounts_leverage);

						openButton = (Button) view.findViewById(R.id.button_demo_accounts_open);

						accountTypeAdapter = ArrayAdapter.createFromResource(activity,
								R.array.demo_accounts_types, R.layout.spinner_account);
						accountTypeAdapter.setDropDownViewResource(R.layout.spinner_account_dropdown);
					}

					accountTypeSpinner.setAdapter(accountTypeAdapter);
					// Currency and leverage start with no adapter and stay empty until
					// onItemSelected fills them for a chosen type.
					currencySpinner.setAdapter(null);
					leverageSpinner.setAdapter(null);

					accountTypeSpinner.setOnItemSelectedListener(this);

					builder.setIcon(R.mipmap.ic_launcher);
					builder.setTitle(mTitleResIds[mDialogId - 100]);
					builder.setView(view);

					openButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Each highlight helper's return value is added to fieldsValueCount.
							// The account is opened only when the sum equals fieldsCount, the
							// number of fields checked. A demo form checks 4 fields. A real form
							// checks 3, or 2 when the type at position 4 (Invest) is chosen.
							int fieldsCount = 0, fieldsValueCount = 0;

							if (mDialogId == 103) {

								fieldsCount = 2;

								fieldsValueCount += AppUtils.highlightSpinner(activity, accountTypeSpinner, true);
								fieldsValueCount += AppUtils.highlightSpinner(activity, currencySpinner, true);

								// The Invest type takes no leverage, so the leverage spinner is
								// neither checked nor counted.
								if(accountTypeSpinner.getSelectedItemPosition() != 4) { // Except "Invest"

									fieldsValueCount += AppUtils.highlightSpinner(activity, leverageSpinner, true);
									fieldsCount++;
								}
							}

							else {

								fieldsCount = 4;

								fieldsValueCount += AppUtils.highlightSpinner(activity, accountTypeSpinner, true);
								fieldsValueCount += AppUtils.highlightEditText(activity, amountEdit, true);
								fieldsValueCount += AppUtils.highlightSpinner(activity, currencySpinner, true);
								fieldsValueCount += AppUtils.highlightSpinner(activity, leverageSpinner, true);
							}

							if (fieldsCount == fieldsValueCount) {

								// Keys use the params[name] form and are passed unchanged to the
								// host's openAccount.
								Map accountParams = new HashMap<String, String>();

								if(mDialogId == 103) {

									// Real
									accountParams.put("params[type]", AccountTypeInfo.getAccountTypeCode(activity, accountTypeSpinner.getSelectedItem().toString()));
									accountParams.put("params[currency]", currencySpinner.getSelectedItem().toString());

									if(accountTypeSpinner.getSelectedItemPosition() != 4) {

										// Drops the first two characters of the displayed leverage
										// and sends the rest.
										accountParams.put("params[leverage]", leverageSpinner.getSelectedItem().toString().substring(2));
									}

									// params[send_reports] is added only when the box is checked;
									// otherwise the key is left out.
									if (sendReportsCheck.isChecked()) {

										accountParams.put("params[send_reports]", "1");
									}

									((RealAccountsActivity) activity).openAccount(accountParams);
								}

								else {

									// Demo
									accountParams.put("params[type]", Integer.toString(AccountTypeHelper.getAccountTypeIndex(accountTypeSpinner.getSelectedItem().toString())));
									// The amount is sent as the raw text typed. Its check is
									// whatever highlightEditText accepts.
									accountParams.put("params[amount]", amountEdit.getText().toString());
									accountParams.put("params[currency]", currencySpinner.getSelectedItem().toString());
									accountParams.put("params[leverage]", leverageSpinner.getSelectedItem().toString().substring(2));

									((DemoAccountsActivity) activity).openAccount(accountParams);
								}

								// Reached only when validation passed. On failure the dialog stays
								// open with the highlighted fields.
								dismiss();
							}
						}
					});

					break;
			}
		}

		catch (Exception e) {

			// Exceptions during setup are printed. The dialog is still created from whatever the
			// builder holds at that point.
			e.printStackTrace();
		}

		return builder.create();
	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		// Requires an Activity context. onCreateDialog uses this reference for inflating,
		// preferences and the host casts.
		activity = (Activity)context;
	}

	@Override
	public void onStart() {

		super.onStart();

		try {

			// The cast matches the support AlertDialog built in onCreateDialog. Any exception is
			// printed rather than thrown.
			Button nb = ((android.support.v7.app.AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

			switch (mDialogId) {

				case 101:

					break;
			}
		}

		catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Returns false, so the editor action goes on to its default handling.
		boolean eventHandled = false;

		try {

			switch (v.getId()) {

				default:

					break;
			}
		}

		catch (Exception e) {

			e.printStackTrace();
		}

		return eventHandled;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		// Both type spinners use this listener and are told apart by view id. Setting a new
		// adapter on currency or leverage resets their selection.
		String accountType = parent.getSelectedItem().toString();

		switch (parent.getId()) {

			case R.id.spinner_demo_accounts_type:

				// Position 0 clears both dependent spinners, so currency and leverage cannot be
				// chosen without a type.
				if (pos > 0) {

					String[] currencies = com.fentenix.fiboforexdrive.accounts.AccountTypeHelper.getCurrencies(accountType);
					String[] leverages = com.fentenix.fiboforexdrive.accounts.AccountTypeHelper.getLeverages(accountType);

					ArrayAdapter<String> accountCurrencyAdapter = new ArrayAdapter(activity,
							R.layout.spinner_account, currencies);
					currencySpinner.setAdapter(accountCurrencyAdapter);

					ArrayAdapter<String> accountLeverageAdapter = new ArrayAdapter(activity,
							R.layout.spinner_account, leverages);
					leverageSpinner.setAdapter(accountLeverageAdapter);

				}

				else {

					currencySpinner.setAdapter(null);
					leverageSpinner.setAdapter(null);
				}

				break;

			case R.id.spinner_real_accounts_type:

				if (pos > 0) {

					String[] currencies = com.fentenix.fiboforexdrive.accounts.AccountTypeInfo.getCurrencies(activity, accountType);
					String[] leverages = com.fentenix.fiboforexdrive.accounts.AccountTypeInfo.getLeverages(accountType);

					// For Invest, currencies already used by an existing Invest account are
					// removed. For example, if the list is X and Y and one Invest account uses X,
					// only Y is offered.
					if(pos == 4) { // Invest

						// Reads the host's current account list, so the host must be
						// RealAccountsActivity.
						ArrayList<Map<String, String>> accounts = ((RealAccountsActivity)activity).accounts;

						if(!accounts.isEmpty()) {

							List<String> investCurrencies = new ArrayList<>(Arrays.asList(currencies));

							for(Map accountInfo : accounts) {

								if(((String)accountInfo.get("type")).equals("Invest")) {

									if(investCurrencies.contains(accountInfo.get("currency"))) {

										// remove(Object) drops one matching entry, and the
										// contains check keeps absent currencies from being looked
										// up twice.
										investCurrencies.remove(accountInfo.get("currency"));
									}
								}
							}

							currencies = investCurrencies.toArray(new String[investCurrencies.size()]);
						}
					}

					ArrayAdapter<String> accountCurrencyAdapter = new ArrayAdapter(activity,
							R.layout.spinner_account, currencies);
					currencySpinner.setAdapter(accountCurrencyAdapter);

					ArrayAdapter<String> accountLeverageAdapter = new ArrayAdapter(activity,
							R.layout.spinner_account, leverages);
					leverageSpinner.setAdapter(accountLeverageAdapter);

					// Types at positions 3 and 7 force the reports box unchecked and disabled. Any
					// other chosen type enables it again and keeps its current state.
					if (pos == 3 || pos == 7) {
						sendReportsCheck.setChecked(false);
						sendReportsCheck.setEnabled(false);
					} else {
						sendReportsCheck.setEnabled(true);
					}
				}

				else {

					// With no type chosen, the reports box is reset to unchecked and enabled,
					// ready for the next choice.
					currencySpinner.setAdapter(null);
					leverageSpinner.setAdapter(null);
					sendReportsCheck.setChecked(false);
					sendReportsCheck.setEnabled(true);
				}

				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	@Override
	public void onCancel(DialogInterface dialog) {

		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);
	}
}
