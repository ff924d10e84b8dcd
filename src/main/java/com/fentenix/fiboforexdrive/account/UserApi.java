package com.fentenix.fiboforexdrive.account;

import b.b.q;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import java.util.Map;

import okhttp3.ac;
import okhttp3.x;

/**
 * Each method names a server path relative to the base address given when the service is created.
 * Form-field names must match the server's names exactly. The serial identifies the device on
 * every call except logout, which sends a session id instead.
 */
public interface UserApi {

    @b.b.e @b.b.o(a = "cabinet/mUser/reload?")
    b.b_2<CompressedData> reloadUser(@b.b.c(a = "serial") String serial);

    @b.b.e @b.b.o(a = "cabinet/mUser/sendfirstcode")
    b.b_2<CompressedData> sendFirstCode(@b.b.c(a = "serial") String serial, @b.b.c(a = "count") int count, @b.b.c(a = "phone") String phone);

    @b.b.e @b.b.o(a = "cabinet/mUser/checkemail")
    b.b_2<CompressedData> checkEmail(@b.b.c(a = "serial") String serial, @b.b.c(a = "email") String email);

    @b.b.e @b.b.o(a = "cabinet/mUser/authenticate?")
    b.b_2<CompressedData> authenticate(@b.b.c(a = "serial") String serial, @b.b.c(a = "login") String login, @b.b.c(a = "password") String password);

    @b.b.e @b.b.o(a = "cabinet/mUser/registration")
    b.b_2<CompressedData> register(@b.b.c(a = "serial") String serial, @b.b.c(a = "manufacturer") String manufacturer, @b.b.c(a =
            "model") String model, @b.b.c(a = "first_name") String first_name, @b.b.c(a = "last_name") String last_name, @b.b.c(a =
            "phone_mobile") String phone, @b.b.c(a = "email") String email, @b.b.c(a = "password") String password,
                                  @b.b.c(a = "language") String language);

    @b.b.e @b.b.o(a = "cabinet/mUser/saveprofile?")
    b.b_2<CompressedData> saveProfile(@b.b.c(a = "serial") String serial, @b.b.d Map<String, String> data);

    /**
     * Multipart request: serial and confirm type are sent as body parts together with the image
     * part, not as form fields.
     */
    @b.b.l @b.b.o(a = "cabinet/mUser/confirmpersonality?")
    b.b_2<CompressedData> confirmPersonality(@q(a = "serial") ac serial,
                                            @q(a = "confirm_type") ac type,
                                            @q x.b_2 image);

    @b.b.e @b.b.o(a = "cabinet/mUser/logout")
    b.b_2<CompressedData> logout(@b.b.c(a = "sid") String sid);

    /**
     * registration_id is sent under the field name "id" and must be the value returned earlier in
     * registration.
     */
    @b.b.e @b.b.o(a = "cabinet/mUser/checksmscode")
    b.b_2<CompressedData> checkSmsCode(@b.b.c(a = "serial") String serial, @b.b.c(a = "id") int registration_id, @b.b.c(a = "code") String code);

    @b.b.e @b.b.o(a = "cabinet/mUser/recovery?")
    b.b_2<CompressedData> recoverPassword(@b.b.c(a = "serial") String serial, @b.b.c(a = "email") String email);

    @b.b.e @b.b.o(a = "cabinet/mUser/changeprofile?")
    b.b_2<CompressedData> changeProfile(@b.b.c(a = "serial") String serial, @b.b.c(a = "first_name") String first_name, @b.b.c(a =
            "last_name") String last_name);

    @b.b.e @b.b.o(a = "cabinet/mUser/savequestionary?")
    b.b_2<CompressedData> saveQuestionary(@b.b.c(a = "serial") String serial, @b.b.d Map<String, String> data);

    @b.b.e @b.b.o(a = "cabinet/mUser/changeemail?")
    b.b_2<CompressedData> changeEmail(@b.b.c(a = "serial") String serial, @b.b.c(a = "email") String email);

    @b.b.e @b.b.o(a = "cabinet/mUser/changephone?")
    b.b_2<CompressedData> changePhone(@b.b.c(a = "serial") String serial, @b.b.c(a = "phone") String phone);

}
