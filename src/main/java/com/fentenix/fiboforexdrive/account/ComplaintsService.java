/*
 * Declares four complaint endpoints as Retrofit POST calls, each answered as a CompressedData
 * wrapper. The two read calls send the serial, plus a complaint id for messages, as URL-encoded
 * form fields. The two create calls send multipart bodies made of a serial part, a map of named
 * parts and a file part that may be null.
 */
package com.fentenix.fiboforexdrive.account;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public interface ComplaintsService {
    @FormUrlEncoded
    @POST("cabinet/mComplaints/getcomplaints?")
    Call<CompressedData> getComplaints(@Field("serial") String serial);

    @FormUrlEncoded
    @POST("cabinet/mComplaints/getcomplaintmessages?")
    Call<CompressedData> getComplaintMessages(@Field("serial") String serial, @Field("id") int id);

    @Multipart
    @POST("cabinet/mComplaints/createcomplaint?")
    Call<CompressedData> createComplaint(@Part("serial") RequestBody serial, @PartMap Map<String, RequestBody> data, @Part MultipartBody.Part partFile);

    @Multipart
    @POST("cabinet/mComplaints/createcomplaintmessage?")
    Call<CompressedData> createComplaintMessage(@Part("serial") RequestBody serial, @PartMap Map<String, RequestBody> data, @Part MultipartBody.Part partFile);
}
