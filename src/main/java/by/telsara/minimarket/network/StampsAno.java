/*
 * Declares Retrofit calls that each fetch a list of Stamps for one kind of record (photos, bills,
 * trans, clients, groups, goods and settings), all under the vendor alias with Authorization and
 * Did headers. Unlike the single-Status stamp calls on the per-kind interfaces, these return whole
 * lists.
 */
package by.telsara.minimarket.network;

import by.telsara.minimarket.Stamps;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface StampsAno {
    /**
     * Each Call is independent and single-use, so fetching all seven lists means seven requests,
     * and any one of them can fail on its own.
     */
    @GET("/api/v1/vendors/{user_alias}/photos_stamp_list")
    Call<List<Stamps>> getPhotosStampList(
            @Path("user_alias") String Alias,
            @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/bills_stamp_list")
    Call<List<Stamps>> getBillsStampList(
            @Path("user_alias") String Alias,
            @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/trans_stamp_list")
    Call<List<Stamps>> getTransStampList(
            @Path("user_alias") String Alias,
            @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/clients_stamp_list")
    Call<List<Stamps>> getClientsStampList(
            @Path("user_alias") String Alias,
            @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/groups_stamp_list")
    Call<List<Stamps>> getGroupsStampList(
            @Path("user_alias") String Alias,
            @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/goods_stamp_list")
    Call<List<Stamps>> getGoodsStampList(
            @Path("user_alias") String Alias,
            @Header("Authorization") String Authorization, @Header("Did") String Did);

    /**
     * The settings list pairs with the settings stamp and settings item calls declared on the info
     * interface.
     */
    @GET("/api/v1/vendors/{user_alias}/settings_stamp_list")
    Call<List<Stamps>> getSettingsStampList(
            @Path("user_alias") String Alias,
            @Header("Authorization") String Authorization, @Header("Did") String Did);
}
