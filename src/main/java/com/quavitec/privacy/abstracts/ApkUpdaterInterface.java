package com.quavitec.privacy.abstracts;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Downloads an update APK from the absolute URL it is given.
 */
public interface ApkUpdaterInterface {
    @Streaming
    @GET
    Call<ResponseBody> downloadApk(@Url String fileUrl);
}
