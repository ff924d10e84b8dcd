/*
 * Declares the Retrofit endpoints for the account cabinet: three form-encoded POST calls that each
 * send the device serial and return the reply as CompressedData, for the caller to enqueue or
 * execute.
 */
package com.fentenix.fiboforexdrive.account;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AccountApi {
    @FormUrlEncoded
    @POST(value = "cabinet/mRealAccounts/getbonusinfo?")
    Call<CompressedData> getBonusInfo(@Field(value = "serial") String serial, @Field(value = "account_num") int account_num);

    @FormUrlEncoded
    @POST(value = "cabinet/mRealAccounts/getaccounts?")
    Call<CompressedData> getAccounts(@Field(value = "serial") String serial);

    /**
     * Each map entry becomes its own form field next to serial; Retrofit rejects a null key or
     * value in the map.
     */
    @FormUrlEncoded
    @POST(value = "cabinet/mRealAccounts/openaccount?")
    Call<CompressedData> openAccount(@Field(value = "serial") String serial, @FieldMap Map<String, String> map);
}
