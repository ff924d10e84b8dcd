/*
 * Declares two Retrofit form-encoded POST endpoints for demo accounts: one lists accounts by
 * serial, and one opens an account from the serial plus any fields in the map; both answer with
 * CompressedData.
 */
package com.fentenix.fiboforexdrive.account;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface DemoAccountsService {
    @FormUrlEncoded
    @POST("cabinet/mDemoAccounts/getaccounts?")
    Call<CompressedData> getDemoAccounts(@Field("serial") String serial);

    @FormUrlEncoded
    @POST("cabinet/mDemoAccounts/openaccount?")
    Call<CompressedData> openDemoAccount(@Field("serial") String serial, @FieldMap Map<String, String> data);
}
