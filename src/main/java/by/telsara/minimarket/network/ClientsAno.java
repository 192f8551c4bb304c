/*
 * Declares Retrofit calls for one vendor's clients, in the same shape as the bills, goods, groups
 * and trans interfaces: the full list, a post of one client under its id, a fetch by a list of
 * ids, and a stamp read as Status.
 */
package by.telsara.minimarket.network;

import by.telsara.minimarket.Clients;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ClientsAno {
     @GET("/api/v1/vendors/{user_alias}/clients")
     Call<List<Clients>> allClientList(@Path("user_alias") String Alias,
                                       @Header("Authorization") String Authorization, @Header("Did") String Did);

     /**
      * The client is serialized as the body by the configured converter, while ClientID only fills
      * the URL; Retrofit does not check that the two agree.
      */
     @POST("/api/v1/vendors/{user_alias}/clients/{client_id}")
     Call<Status> insertClientByID(@Body Clients newClient, @Path("user_alias") String Alias, @Path("client_id") long ClientID,
                                    @Header("Authorization") String Authorization, @Header("Did") String Did);

     @GET("/api/v1/vendors/{user_alias}/clients-item/{client_id}")
     Call<List<Clients>> getClientsItem(@Path("user_alias") String Alias, @Path("client_id") ArrayList<Long> ListClientID,
                                    @Header("Authorization") String Authorization, @Header("Did") String Did);

     @GET("/api/v1/vendors/{user_alias}/clients_stamp")
     Call<Status> getClientsStamp(@Path("user_alias") String Alias,
                                 @Header("Authorization") String Authorization, @Header("Did") String Did);

}
