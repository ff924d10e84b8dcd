/*
 * Declares the Retrofit endpoints for user registration, sign-in, profile and contact changes,
 * password recovery and identity confirmation. Every method is a POST returning a Call of the same
 * CompressedData wrapper that RealAccountPresenter inflates into JSON text. All methods but
 * confirmPersonality send form-encoded fields, while confirmPersonality sends multipart parts that
 * include an image.
 */
package com.fentenix.fiboforexdrive.account;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Each method names a server path relative to the base address given when the service is created.
 * Form-field names must match the server's names exactly. The serial identifies the device on
 * every call; logout sends it as the session id.
 */
public interface UserApi {

    /**
     * Some paths end in a question mark and some do not, so keep each path string exactly as
     * written when editing.
     */
    @FormUrlEncoded @POST("cabinet/mUser/reload?")
    retrofit2.Call<CompressedData> reloadUser(@Field("serial") String serial);

    /**
     * count is an int and is sent as its decimal text in the form body.
     */
    @FormUrlEncoded @POST("cabinet/mUser/sendfirstcode")
    retrofit2.Call<CompressedData> sendFirstCode(@Field("serial") String serial, @Field("count") int count, @Field("phone") String phone);

    @FormUrlEncoded @POST("cabinet/mUser/checkemail")
    retrofit2.Call<CompressedData> checkEmail(@Field("serial") String serial, @Field("email") String email);

    @FormUrlEncoded @POST("cabinet/mUser/checkphone")
    retrofit2.Call<CompressedData> checkPhone(@Field("serial") String serial, @Field("phone") String phone);

    @FormUrlEncoded @POST("cabinet/mUser/sendverification")
    retrofit2.Call<CompressedData> sendVerification(@Field("serial") String serial, @Field("group") String group, @Field("phone") String phone);

    @FormUrlEncoded @POST("cabinet/mUser/authenticate?")
    retrofit2.Call<CompressedData> authenticate(@Field("serial") String serial, @Field("login") String login, @Field("password") String password);

    /**
     * The phone argument goes out under the field name phone_mobile, not phone as in checkPhone,
     * alongside device manufacturer and model.
     */
    @FormUrlEncoded @POST("cabinet/mUser/registration")
    retrofit2.Call<CompressedData> register(@Field("serial") String serial, @Field("manufacturer") String manufacturer, @Field(
            "model") String model, @Field("first_name") String first_name, @Field("last_name") String last_name, @Field(
            "phone_mobile") String phone, @Field("email") String email, @Field("password") String password,
                                  @Field("language") String language);

    /**
     * Each map entry becomes its own form field next to serial; Retrofit throws if the map, a key
     * or a value is null.
     */
    @FormUrlEncoded @POST("cabinet/mUser/saveprofile?")
    retrofit2.Call<CompressedData> saveProfile(@Field("serial") String serial, @FieldMap Map<String, String> data);

    @Multipart @POST("cabinet/mUser/confirmpersonality?")
    retrofit2.Call<CompressedData> confirmPersonality(@Part("serial") RequestBody serial,
                                            @Part("confirm_type") RequestBody type,
                                            @Part MultipartBody.Part image);

    @FormUrlEncoded @POST("cabinet/mUser/logout")
    retrofit2.Call<CompressedData> logout(@Field("sid") String sid);

    /**
     * The registration id is sent under the field name id, and the entered code as code.
     */
    @FormUrlEncoded @POST("cabinet/mUser/checksmscode")
    retrofit2.Call<CompressedData> checkSmsCode(@Field("serial") String serial, @Field("id") int registration_id, @Field("code") String code);

    @FormUrlEncoded @POST("cabinet/mUser/recovery?")
    retrofit2.Call<CompressedData> recoverPassword(@Field("serial") String serial, @Field("email") String email);

    @FormUrlEncoded @POST("cabinet/mUser/changeprofile?")
    retrofit2.Call<CompressedData> changeProfile(@Field("serial") String serial, @Field("first_name") String first_name, @Field(
            "last_name") String last_name);

    /**
     * Same FieldMap rule as saveProfile: every entry becomes a form field and nulls are rejected.
     */
    @FormUrlEncoded @POST("cabinet/mUser/savequestionary?")
    retrofit2.Call<CompressedData> saveQuestionary(@Field("serial") String serial, @FieldMap Map<String, String> data);

    @FormUrlEncoded @POST("cabinet/mUser/changeemail?")
    retrofit2.Call<CompressedData> changeEmail(@Field("serial") String serial, @Field("email") String email);

    @FormUrlEncoded @POST("cabinet/mUser/changephone?")
    retrofit2.Call<CompressedData> changePhone(@Field("serial") String serial, @Field("phone") String phone);

}
