/*
 * Declares the three form-encoded POST calls LocationLoader uses for country, region and city
 * lists, each sending the serial and language and returning a CompressedData body to inflate.
 */
package com.fentenix.fiboforexdrive.account;

import com.fentenix.fiboforexdrive.account.response.CompressedData;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LocationService {

    @FormUrlEncoded
    @POST("cabinet/mLocation/countries?")
    retrofit2.Call<CompressedData> getCountries(
            @Field("serial") String serial,
            @Field("language") String lang
    );

    /**
     * term carries the typed filter text; regions are scoped by country_id, cities by state_id,
     * which receives the region id.
     */
    @FormUrlEncoded
    @POST("cabinet/mLocation/regions?")
    retrofit2.Call<CompressedData> getRegions(
            @Field("serial") String serial,
            @Field("language") String lang,
            @Field("country_id") String countryId,
            @Field("term") String term
    );

    @FormUrlEncoded
    @POST("cabinet/mLocation/cities?")
    retrofit2.Call<CompressedData> getCities(
            @Field("serial") String serial,
            @Field("language") String lang,
            @Field("state_id") String regionId,
            @Field("term") String term
    );
}
