package com.fentenix.fiboforexdrive.account;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Messages endpoints; every call sends the device serial and returns a CompressedData wrapper.
 */
public interface MessagesService {
    /**
     * The map may hold params[status] ("open" or "closed"); without it every thread is listed.
     */
    @FormUrlEncoded
    @POST("cabinet/mMessages/getmessages?")
    Call<CompressedData> getMessages(@Field("serial") String serial, @FieldMap Map<String, String> params);

    /**
     * Fetches one thread by its id. This form-encoded call takes the serial as a plain String,
     * while createMessage, being multipart, needs it wrapped as a RequestBody part.
     */
    @FormUrlEncoded
    @POST("cabinet/mMessages/getmessage?")
    Call<CompressedData> getMessage(@Field("serial") String serial, @Field("id") int id);

    /**
     * A new thread, or with params[messagePID] a reply to one; the file part may be null.
     */
    @Multipart
    @POST("cabinet/mMessages/createmessage?")
    Call<CompressedData> createMessage(@Part("serial") RequestBody serial, @PartMap Map<String, RequestBody> data, @Part MultipartBody.Part partFile);
}
