/*
 * Declares Retrofit calls for a vendor's Trans records: the full list, a post of one record under
 * its id, a fetch by a list of ids, and a stamp read as Status, each sent with Authorization and
 * Did headers.
 */
package by.telsara.minimarket.network;

import by.telsara.minimarket.Trans;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface TransAno {
     @GET("/api/v1/vendors/{user_alias}/trans")
     Call<List<Trans>> allTransList(@Path("user_alias") String Alias,
                               @Header("Authorization") String Authorization, @Header("Did") String Did);

     /**
      * TransID only fills the URL and the record goes as the converted body; a null Alias makes
      * Retrofit throw IllegalArgumentException while building the request.
      */
     @POST("/api/v1/vendors/{user_alias}/trans/{trans_id}")
     Call<Status> insertTransByID(@Body Trans newTrans, @Path("user_alias") String Alias, @Path("trans_id") long TransID,
                      @Header("Authorization") String Authorization, @Header("Did") String Did);

     @GET("/api/v1/vendors/{user_alias}/trans-item/{trans_id}")
     Call<List<Trans>> getTransItem(@Path("user_alias") String Alias, @Path("trans_id") ArrayList<Long> ListTransID,
                                     @Header("Authorization") String Authorization, @Header("Did") String Did);

     @GET("/api/v1/vendors/{user_alias}/trans_stamp")
     Call<Status> getTransStamp(@Path("user_alias") String Alias,
                                 @Header("Authorization") String Authorization, @Header("Did") String Did);

}
