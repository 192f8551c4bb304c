/*
 * Declares Retrofit calls for a vendor's account data under the alias path: balance, alias,
 * profile info and its upload, a certificate image with its MD5 endpoint, a CSRF token, an item
 * count, and settings with their stamp. Most calls send Authorization and Did headers; the CSRF
 * call sends only Authorization and carries no alias.
 */
package by.telsara.minimarket.network;

import by.telsara.minimarket.Alias;
import by.telsara.minimarket.Balance;
import by.telsara.minimarket.Info;
import by.telsara.minimarket.Settings;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface InfoAno {
    /**
     * These paths end with a slash, which Retrofit keeps in the request URL as written.
     */
    @GET("/api/v1/vendors/{user_alias}/balance/")
    Call<Balance> getUserBalance(@Path("user_alias") String Alias,
                                 @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/alias/")
    Call<Alias> getUserAlias(@Path("user_alias") String Alias,
                             @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/user_info_cert_md5/")
    Call<Status> getUserInfoCertMD5(@Path("user_alias") String Alias,
                                    @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/user_info_cert/get_it/")
    Call<ResponseBody> getCertImage(@Path("user_alias") String Alias,
                                    @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/user_info/")
    Call<Info> getUserInfo(@Path("user_alias") String Alias,
                           @Header("Authorization") String Authorization, @Header("Did") String Did);

    /**
     * The Info object is serialized by the configured converter as a plain request body, unlike
     * the multipart certificate upload below.
     */
    @POST("/api/v1/vendors/{user_alias}/user_info_upload/")
    Call<Status> sendUserInfo(@Body Info newInfo, @Path("user_alias") String Alias,
                                                @Header("Authorization") String Authorization, @Header("Did") String Did);

    /**
     * Multipart sends the certificate as a part named photo, using the content type of the given
     * RequestBody.
     */
    @Multipart
    @POST("/api/v1/vendors/{user_alias}/user_info_cert_upload/")
    Call<Status> sendCert(@Part("photo") RequestBody photo, @Path("user_alias") String Alias,
                                       @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/csrf_token")
    Call<ResponseBody> getCSRF_token(@Header("Authorization") String Authorization);


    @GET("/api/v1/vendors/{user_alias}/count_items")
    Call<Status> countAllItems(@Path("user_alias") String Alias, @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/settings_stamp")
    Call<Status> getSettingsStamp(@Path("user_alias") String Alias, @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/settings-items")
    Call<List<Settings>> getSettingsItem(@Path("user_alias") String Alias,
                                         @Header("Authorization") String Authorization, @Header("Did") String Did);

}
