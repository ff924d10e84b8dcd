/*
 * Loads the country, region and city lists for the profile location fields and keeps each in a
 * name-keyed cache in AppUtils, whose stored JSON entries let later calls turn a chosen name into
 * an id. The calls form a chain: countries have to be cached before loadRegions can find a country
 * id, and regions before loadCities can find a region id, otherwise an empty id is sent.
 * loadCountries, loadRegions and loadCities enqueue requests, replace their cache whole on a
 * positive status and bind the names to the given field. refreshCountries refills the country
 * cache with a blocking call on the calling thread.
 */
package com.fentenix.fiboforexdrive.account;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.account.response.CompressedData;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationLoader extends BaseApiHandler {
    protected LocationService locationService;

    public LocationLoader(Context context, FloatingActionButton fab, retrofit2.Retrofit retrofit,
                         String serial) {
        super(context, fab, retrofit, serial);

        try {
            // If creation throws, only the trace is printed and locationService stays null.
            this.locationService = this.retrofit.create(LocationService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the country list, refills countryCache and binds its names to countryName for
     * autocomplete; a null field only refreshes the cache. The request is queued, so the cache is
     * filled some time after this returns.
     */
    public void loadCountries(final AutoCompleteTextView countryName) {

        try {
            this.progressDialog = AppUtils.showLoadingDialog(this.context);

            String language;
            // When AppUtils.isDebugFlag is set, English is requested; otherwise the default
            // locale's language code, e.g. "de", is sent.
            if (AppUtils.isDebugFlag) {
                language = "en";
            } else {
                language = Locale.getDefault().getLanguage();
            }
            retrofit2.Call<CompressedData> accountCall = this.locationService.getCountries(this.serial, language);

            accountCall.enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call,
                                       retrofit2.Response<CompressedData> response) {
                    // The loading dialog closes on every reply before the status is checked.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (response.isSuccessful()) {
                        try {
                            String decompressedStr = response.body().inflate();
                            JSONObject jsonResponse = new JSONObject(decompressedStr);

                            // No check for a data key is made here; a missing or non-array data
                            // throws and is caught below.
                            if (jsonResponse.getInt("status") > 0) {
                                JSONArray data = jsonResponse.getJSONArray("data");

                                // Clearing first makes the cache hold exactly this reply; a
                                // repeated name keeps the later entry, since put overwrites.
                                AppUtils.countryCache.clear();
                                for(int i=0;i<data.length();i++){
                                    // The whole JSON object is stored so loadRegions can read its
                                    // id later.
                                    AppUtils.countryCache.put(data.getJSONObject(i).getString("name"), data.getJSONObject(i));
                                }
                                if (countryName != null) {
                                    // The adapter gets a copy of the current key set, so later
                                    // cache changes do not reach this dropdown until the next
                                    // load.
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(AppUtils.countryCache.keySet()));
                                    countryName.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                String msg = jsonResponse.getString("msg");
                                // Only error_auth and error_phone produce a snackbar; other values
                                // are left to showUpdateError.
                                switch (msg) {
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab,
                                                context.getResources().getString(R.string.alert_error_http_auth)
                                        );
                                        break;
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab,
                                                context.getResources().getString(R.string.alert_error_imei_error)
                                        );
                                        break;
                                }
                            }

                            // Runs whatever the status, so any msg reaches showUpdateError.
                            if (jsonResponse.has("msg")) {
                                AppUtils.showUpdateError(context, jsonResponse.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    // On a transport failure the dialog closes, the network toast shows and
                    // countryCache keeps its previous contents.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refills countryCache with a blocking call and returns only after the reply is handled, for
     * callers that need the cache filled before going on. Unlike loadCountries it binds no field
     * and shows no snackbar for a non-positive status.
     */
    public void refreshCountries() {
        try {
            this.progressDialog = AppUtils.showLoadingDialog(this.context);
            String language;

            // Permitting everything on this thread lets execute run network I/O even on the main
            // thread, where Android would otherwise throw; the relaxed policy stays in place for
            // that thread after the method returns.
            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            if (AppUtils.isDebugFlag) {
                language = "en";
            } else {
                language = Locale.getDefault().getLanguage();
            }
            retrofit2.Call<CompressedData> accountCall = this.locationService.getCountries(this.serial, language);

            // Blocks until the reply arrives or an IOException is thrown.
            retrofit2.Response<CompressedData> response = accountCall.execute();

            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // A non-2xx reply shows the network toast; a successful reply with a status of zero or
            // less leaves the cache as it was and shows nothing.
            if (response.isSuccessful()) {
                String decompressedStr = response.body().inflate();
                JSONObject jsonResponse = new JSONObject(decompressedStr);

                if (jsonResponse.getInt("status") > 0) {
                    JSONArray data = jsonResponse.getJSONArray("data");

                    AppUtils.countryCache.clear();
                    for(int i=0;i<data.length();i++){
                        AppUtils.countryCache.put(data.getJSONObject(i).getString("name"), data.getJSONObject(i));
                    }
                }
            } else {
                AppUtils.showToast(this.context, this.context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            // A request that fails, e.g. offline, closes the dialog and shows the network error.
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            AppUtils.showToast(this.context, this.context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
        } catch (Exception e) {
            // Parsing errors land here after the dialog was already dismissed, and are only
            // printed.
            e.printStackTrace();
        }
    }

    /**
     * Looks up the country id in countryCache by the typed name and requests the regions for it
     * with filter, showing the profile location progress bar meanwhile. The context has to be an
     * Activity holding that bar; otherwise the cast or the null bar throws and the catch ends the
     * method before any request.
     */
    public void loadRegions(final AutoCompleteTextView region, String country, String filter) {
        try {
            final ProgressBar pb = (ProgressBar) ((Activity) this.context).findViewById(R.id.progress_profile_location);
            pb.setVisibility(View.VISIBLE);
            // Stays empty when the name is not cached, e.g. before countries load or for a name
            // typed differently, and the empty id is still sent.
            String countryId = "";
            String language;

            if (AppUtils.countryCache.containsKey(country)) {
                countryId = AppUtils.countryCache.get(country).getString("id");
            }
            if (AppUtils.isDebugFlag) {
                language = "en";
            } else {
                language = Locale.getDefault().getLanguage();
            }
            // filter is sent as the term field.
            retrofit2.Call<CompressedData> accountCall = this.locationService.getRegions(this.serial, language, countryId, filter);

            accountCall.enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call,
                                       retrofit2.Response<CompressedData> response) {
                    // The bar hides on every reply, before the success check.
                    pb.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        try {
                            String decompressedStr = response.body().inflate();
                            JSONObject jsonResponse = new JSONObject(decompressedStr);

                            if (jsonResponse.getInt("status") > 0) {
                                JSONArray data = jsonResponse.getJSONArray("data");
                                // Regions replace the previous regionCache contents, so cities
                                // looked up afterwards resolve only against the latest region
                                // list.
                                AppUtils.regionCache.clear();
                                for(int i=0;i<data.length();i++){
                                    AppUtils.regionCache.put(data.getJSONObject(i).getString("name"), data.getJSONObject(i));
                                }
                                // Names are copied into a fresh adapter, so each positive reply
                                // replaces the dropdown list.
                                if (region != null) {
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(AppUtils.regionCache.keySet()));
                                    region.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                String msg = jsonResponse.getString("msg");
                                switch (msg) {
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab,
                                                context.getResources().getString(R.string.alert_error_http_auth)
                                        );
                                        break;
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab,
                                                context.getResources().getString(R.string.alert_error_imei_error)
                                        );
                                        break;
                                }
                            }

                            if (jsonResponse.has("msg")) {
                                AppUtils.showUpdateError(context, jsonResponse.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    // On transport failure the bar hides and regionCache keeps its old entries, so
                    // loadCities still resolves against them.
                    pb.setVisibility(View.GONE);
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows loadRegions for cities: the region name picks its id from regionCache, and the
     * cities returned for filter are cached in cityCache and bound to city.
     */
    public void loadCities(final AutoCompleteTextView city, String region, String filter) {
        try {
            // Same Activity requirement and shared progress bar as loadRegions.
            final ProgressBar pb = (ProgressBar) ((Activity) this.context).findViewById(R.id.progress_profile_location);
            pb.setVisibility(View.VISIBLE);
            String regionId = "";
            String language;

            // Region names resolve through regionCache filled by loadRegions; a name not there
            // sends an empty regionId.
            if (AppUtils.regionCache.containsKey(region)) {
                regionId = AppUtils.regionCache.get(region).getString("id");
            }
            if (AppUtils.isDebugFlag) {
                language = "en";
            } else {
                language = Locale.getDefault().getLanguage();
            }
            retrofit2.Call<CompressedData> accountCall = this.locationService.getCities(this.serial, language, regionId, filter);

            accountCall.enqueue(new retrofit2.Callback<CompressedData>() {
                @Override
                public void onResponse(retrofit2.Call<CompressedData> call,
                                       retrofit2.Response<CompressedData> response) {
                    // Hidden on every reply, successful or not.
                    pb.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        try {
                            String decompressedStr = response.body().inflate();
                            JSONObject jsonResponse = new JSONObject(decompressedStr);

                            if (jsonResponse.getInt("status") > 0) {
                                JSONArray data = jsonResponse.getJSONArray("data");
                                // Cities are kept in cityCache, replaced whole on each
                                // positive response.
                                AppUtils.cityCache.clear();
                                for(int i=0;i<data.length();i++){
                                    AppUtils.cityCache.put(data.getJSONObject(i).getString("name"), data.getJSONObject(i));
                                }
                                // A null field only refreshes cityCache.
                                if (city != null) {
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(AppUtils.cityCache.keySet()));
                                    city.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                String msg = jsonResponse.getString("msg");
                                switch (msg) {
                                    case "error_auth":
                                        AppUtils.showErrorSnackbar(context, fab,
                                                context.getResources().getString(R.string.alert_error_http_auth)
                                        );
                                        break;
                                    case "error_phone":
                                        AppUtils.showErrorSnackbar(context, fab,
                                                context.getResources().getString(R.string.alert_error_imei_error)
                                        );
                                        break;
                                }
                            }

                            if (jsonResponse.has("msg")) {
                                AppUtils.showUpdateError(context, jsonResponse.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CompressedData> call, Throwable t) {
                    // On transport failure the bar hides, the network toast shows and cityCache
                    // keeps its previous contents.
                    pb.setVisibility(View.GONE);
                    AppUtils.showToast(context, context.getResources().getString(R.string.alert_network), Toast.LENGTH_LONG, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
