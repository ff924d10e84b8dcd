package com.fentenix.fiboforexdrive.account;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import java.util.List;
import java.util.Map;

import b.b.c;
import b.b.d;
import b.b.e;
import b.b.o;

/**
 * Payment endpoints; each posts the serial plus a form body. The create calls send every entry of
 * the map as a form field alongside serial.
 */
public interface PaymentService {

    @e
    @o(a = "cabinet/mPayments/getwebmoneypurses?")
    b.b_2<CompressedData> getWebmoneyPurses(
            @c(a = "serial") String serial
    );

    @e
    @o(a = "cabinet/mPayments/getcourses?")
    b.b_2<CompressedData> getCourses(
            @c(a = "serial") String serial,
            @c(a = "type") String type,
            @c(a = "action") String action,
            @c(a = "from") String from,
            @c(a = "to[]") List<String> to
    );

    @e
    @o(a = "cabinet/mPayments/createyandex?")
    b.b_2<CompressedData> createYandex(
            @c(a = "serial") String serial,
            @d Map<String, String> paymentData
    );

    @e
    @o(a = "cabinet/mPayments/createraidopay?")
    b.b_2<CompressedData> createRaidopay(
            @c(a = "serial") String serial,
            @d Map<String, String> paymentData
    );

    @e
    @o(a = "cabinet/mPayments/createwebmoney?")
    b.b_2<CompressedData> createWebmoney(
            @c(a = "serial") String serial,
            @d Map<String, String> paymentData
    );

    @e
    @o(a = "cabinet/mPayments/createblockchain?")
    b.b_2<CompressedData> createBlockchain(
            @c(a = "serial") String serial,
            @d Map<String, String> paymentData
    );

    @e
    @o(a = "cabinet/mPayments/createqiwi?")
    b.b_2<CompressedData> createQiwi(
            @c(a = "serial") String serial,
            @d Map<String, String> paymentData
    );

    @e
    @o(a = "cabinet/mPayments/createzotapay?")
    b.b_2<CompressedData> createZotapay(
            @c(a = "serial") String serial,
            @d Map<String, String> zotapayData
    );

    @e
    @o(a = "cabinet/mPayments/createwithdraw?")
    b.b_2<CompressedData> createWithdraw(
            @c(a = "serial") String serial,
            @d Map<String, String> withdrawData
    );
}
