package com.fentenix.fiboforexdrive.account;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * PAMM endpoints; each posts the device serial and the params[...] fields of its map.
 */
public interface PammService {
    /**
     * Map entries are sent under their keys as given, so callers write the params[...] form
     * themselves.
     */
    @FormUrlEncoded
    @POST("cabinet/mPamm/createpamm?")
    Call<CompressedData> createPamm(@Field("serial") String serial, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("cabinet/mPamm/getoldaccounts?")
    Call<CompressedData> getOldAccounts(@Field("serial") String serial, @FieldMap Map<String, String> params);
}
