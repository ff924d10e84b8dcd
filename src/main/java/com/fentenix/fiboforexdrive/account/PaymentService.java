/*
 * Declares the form-encoded POST endpoints of the payments section, each sending the serial and
 * returning a CompressedData body to inflate. The create calls and createWithdraw take their
 * remaining fields from a caller-built map, while getCourses sends fixed fields plus a list.
 */
package com.fentenix.fiboforexdrive.account;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import java.util.List;
import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PaymentService {

    @FormUrlEncoded
    @POST("cabinet/mPayments/getwebmoneypurses?")
    retrofit2.Call<CompressedData> getWebmoneyPurses(
            @Field("serial") String serial
    );

    /**
     * Retrofit sends the to list as one repeated to[] field per element, so ["A", "B"] becomes
     * to[]=A&to[]=B; an empty list sends no to[] field.
     */
    @FormUrlEncoded
    @POST("cabinet/mPayments/getcourses?")
    retrofit2.Call<CompressedData> getCourses(
            @Field("serial") String serial,
            @Field("type") String type,
            @Field("action") String action,
            @Field("from") String from,
            @Field("to[]") List<String> to
    );

    /**
     * Each map entry becomes its own form field beside serial; Retrofit rejects a null key or null
     * value in the map with an exception.
     */
    @FormUrlEncoded
    @POST("cabinet/mPayments/createyandex?")
    retrofit2.Call<CompressedData> createYandex(
            @Field("serial") String serial,
            @FieldMap Map<String, String> paymentData
    );

    @FormUrlEncoded
    @POST("cabinet/mPayments/createraidopay?")
    retrofit2.Call<CompressedData> createRaidopay(
            @Field("serial") String serial,
            @FieldMap Map<String, String> paymentData
    );

    @FormUrlEncoded
    @POST("cabinet/mPayments/createwebmoney?")
    retrofit2.Call<CompressedData> createWebmoney(
            @Field("serial") String serial,
            @FieldMap Map<String, String> paymentData
    );

    @FormUrlEncoded
    @POST("cabinet/mPayments/createblockchain?")
    retrofit2.Call<CompressedData> createBlockchain(
            @Field("serial") String serial,
            @FieldMap Map<String, String> paymentData
    );

    @FormUrlEncoded
    @POST("cabinet/mPayments/createqiwi?")
    retrofit2.Call<CompressedData> createQiwi(
            @Field("serial") String serial,
            @FieldMap Map<String, String> paymentData
    );

    @FormUrlEncoded
    @POST("cabinet/mPayments/createzotapay?")
    retrofit2.Call<CompressedData> createZotapay(
            @Field("serial") String serial,
            @FieldMap Map<String, String> zotapayData
    );

    /**
     * The withdrawal details are flattened into form fields next to serial in the same way.
     */
    @FormUrlEncoded
    @POST("cabinet/mPayments/createwithdraw?")
    retrofit2.Call<CompressedData> createWithdraw(
            @Field("serial") String serial,
            @FieldMap Map<String, String> withdrawData
    );
}
