package com.quavitec.intelligent.privacy.sentinel.abstracts;

import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Activation portal (licence server) API; the base URL ends in "prod_api/". A null query value
 * (e.g. no tracker definition version) is left out of the request.
 */
public interface ActivationPortalInterface {
    @GET("trafficController/attributes")
    Call<TrafficControllerAttributes> getTrafficControllerAttributeForType(@Query("forPackageName") String forPackageName,
                                                                           @Query("serialNumber") String serialNumber,
                                                                           @Query("appVersionName") String appVersionName,
                                                                           @Query("trackerDefinitionVersion") String trackerDefinitionVersion,
                                                                           @Query("timeZoneId") String timeZoneId);
}
