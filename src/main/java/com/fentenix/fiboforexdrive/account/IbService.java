/*
 * Declares the Retrofit form-post endpoints for introducing-broker data. Each method returns a
 * Call that is sent only when enqueued or executed, posting serial plus every entry of params as
 * form fields. Replies are read as CompressedData, whose inflate yields the JSON text the callers
 * parse. Retrofit rejects a null key or value in the params map.
 */
package com.fentenix.fiboforexdrive.account;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Introducing-broker endpoints; each posts the device serial and the params[...] fields of its map.
 */
public interface IbService {
    /**
     * params[type] picks the accounts: "ib", "pamm", or none for every real account.
     */
    @FormUrlEncoded
    @POST("cabinet/mIb/getaccounts?")
    Call<CompressedData> getAccounts(@Field("serial") String serial, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("cabinet/mIb/sendform?")
    Call<CompressedData> sendForm(@Field("serial") String serial, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("cabinet/mIb/createagreement?")
    Call<CompressedData> createAgreement(@Field("serial") String serial, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("cabinet/mIb/updatesettings?")
    Call<CompressedData> updateSettings(@Field("serial") String serial, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("cabinet/mIb/updatename?")
    Call<CompressedData> updateName(@Field("serial") String serial, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("cabinet/mIb/updateprogram?")
    Call<CompressedData> updateProgram(@Field("serial") String serial, @FieldMap Map<String, String> params);

    /**
     * The reply's data.commission is what IbRequestSender.loadReport reads.
     */
    @FormUrlEncoded
    @POST("cabinet/mIb/getreport?")
    Call<CompressedData> getReport(@Field("serial") String serial, @FieldMap Map<String, String> params);

    /**
     * The reply's data array holds the client objects that loadClients copies key by key.
     */
    @FormUrlEncoded
    @POST("cabinet/mIb/getclients?")
    Call<CompressedData> getClients(@Field("serial") String serial, @FieldMap Map<String, String> params);
}
