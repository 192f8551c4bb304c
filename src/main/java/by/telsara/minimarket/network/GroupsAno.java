/*
 * Declares Retrofit calls for one vendor's groups: the full list, a post of one group under its
 * id, a fetch by a list of ids, and a stamp read as Status.
 */
package by.telsara.minimarket.network;

import by.telsara.minimarket.Groups;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface GroupsAno {
    /**
     * Retrofit rejects a null Alias with IllegalArgumentException when it builds the request,
     * while a null Authorization or Did header is simply left out.
     */
    @GET("/api/v1/vendors/{user_alias}/groups")
    Call<List<Groups>> allGroupList(@Path("user_alias") String Alias,
                                   @Header("Authorization") String Authorization, @Header("Did") String Did);

    @POST("/api/v1/vendors/{user_alias}/groups/{group_id}")
    Call<Status> insertGroupByID(@Body Groups newGroup, @Path("user_alias") String Alias, @Path("group_id") long GroupID,
                                @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/groups-item/{group_id}")
    Call<List<Groups>> getGroupsItem(@Path("user_alias") String Alias, @Path("group_id") ArrayList<Long> ListGroupID,
                                     @Header("Authorization") String Authorization, @Header("Did") String Did);

    /**
     * Each returned Call runs only once; clone it to send the same request again.
     */
    @GET("/api/v1/vendors/{user_alias}/groups_stamp")
    Call<Status> getGroupsStamp(@Path("user_alias") String Alias,
                                @Header("Authorization") String Authorization, @Header("Did") String Did);

}
