package com.fentenix.fiboforexdrive.account;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import b.b.c;
import b.b.e;
import b.b.o;

/**
 * Location endpoints; each posts form fields and returns a CompressedData body that callers
 * inflate into JSON. The "term" field carries the user's typed filter text.
 */
public interface LocationService {

    @e
    @o(a = "cabinet/mLocation/countries?")
    b.b_2<CompressedData> getCountries(
            @c(a = "serial") String serial,
            @c(a = "language") String lang
    );

    @e
    @o(a = "cabinet/mLocation/regions?")
    b.b_2<CompressedData> getRegions(
            @c(a = "serial") String serial,
            @c(a = "language") String lang,
            @c(a = "country_id") String countryId,
            @c(a = "term") String term
    );

    @e
    @o(a = "cabinet/mLocation/cities?")
    b.b_2<CompressedData> getCities(
            @c(a = "serial") String serial,
            @c(a = "language") String lang,
            @c(a = "state_id") String regionId,
            @c(a = "term") String term
    );
}
