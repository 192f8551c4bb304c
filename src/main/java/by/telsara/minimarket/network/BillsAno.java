/*
 * Declares Retrofit calls for one vendor's bills, with the vendor alias in the path and
 * Authorization and Did sent as headers: the full list, a post of one bill under its id, a fetch
 * by a list of ids, and a stamp read as Status.
 */
package by.telsara.minimarket.network;

import by.telsara.minimarket.Bills;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface BillsAno {
     @GET("/api/v1/vendors/{user_alias}/bills")
     Call<List<Bills>> allBillsList(@Path("user_alias") String Alias,
                               @Header("Authorization") String Authorization, @Header("Did") String Did);

     @POST("/api/v1/vendors/{user_alias}/bills/{bill_id}")
     Call<Status> insertBillByID(@Body Bills newBill, @Path("user_alias") String Alias, @Path("bill_id") long BillID,
                      @Header("Authorization") String Authorization, @Header("Did") String Did);

     /**
      * The whole id list fills one path segment through Retrofit's string conversion, URL-encoded.
      */
     @GET("/api/v1/vendors/{user_alias}/bills-item/{bills_id}")
     Call<List<Bills>> getBillsItem(@Path("user_alias") String Alias, @Path("bills_id") ArrayList<Long> ListBillID,
                              @Header("Authorization") String Authorization, @Header("Did") String Did);

     @GET("/api/v1/vendors/{user_alias}/bills_stamp")
     Call<Status> getBillsStamp(@Path("user_alias") String Alias,
                               @Header("Authorization") String Authorization, @Header("Did") String Did);

}
