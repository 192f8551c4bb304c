/*
 * Declares one Retrofit call that reads the vendor's root stamp as Status, sending Authorization
 * and Did headers.
 */
package by.telsara.minimarket.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface RootAno {
    @GET("/api/v1/vendors/{user_alias}/root_stamp")
    Call<Status> getRootStamp(@Path("user_alias") String Alias,
                              @Header("Authorization") String Authorization, @Header("Did") String Did);
}
