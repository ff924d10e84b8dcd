/*
 * Declares three form-encoded POST calls to cabinet endpoints, each sending the device serial and
 * returning a CompressedData body that SmsPresenter inflates to JSON.
 */
package com.fentenix.fiboforexdrive.account;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CabinetApi {
    @FormUrlEncoded
    @POST("cabinet/mUtils/getyk?")
    Call<CompressedData> fetchYk(
            @Field("serial") String serial
    );

    /**
     * count and change_gate are sent as plain integers, and SmsPresenter sets change_gate to 1 for
     * any count above 1.
     */
    @FormUrlEncoded
    @POST("cabinet/mUtils/sendsmscode?")
    Call<CompressedData> sendSmsCode(
            @Field("serial") String serial,
            @Field("count") int count,
            @Field("phone") String phone,
            @Field("change_gate") int change_gate
    );

    @FormUrlEncoded
    @POST("cabinet/mUtils/getconst?")
    Call<CompressedData> fetchConstants(
            @Field("serial") String serial,
            @Field("type") String type,
            @Field("language") String language
    );
}
