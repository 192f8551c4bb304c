/*
 * Declares Retrofit calls for one vendor's goods: the full list, a post of one good under its id,
 * a fetch by a list of ids, and a stamp read as Status, all under the vendor alias with
 * Authorization and Did headers.
 */
package by.telsara.minimarket.network;

import by.telsara.minimarket.Goods;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface GoodsAno {
    /**
     * The path starts with a slash, so Retrofit resolves it from the base URL's host and drops any
     * path the base URL carries.
     */
    @GET("/api/v1/vendors/{user_alias}/goods")
    Call<List<Goods>> allGoodsList(@Path("user_alias") String Alias,
                              @Header("Authorization") String Authorization, @Header("Did") String Did);

    @POST("/api/v1/vendors/{user_alias}/goods/{good_id}")
    Call<Status> insertGoodByID(@Body Goods newGood, @Path("user_alias") String Alias, @Path("good_id") long GoodID,
                                   @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/goods-item/{good_id}")
    Call<List<Goods>> getGoodItem(@Path("user_alias") String Alias, @Path("good_id") ArrayList<Long> ListGoodID,
                             @Header("Authorization") String Authorization, @Header("Did") String Did);

    @GET("/api/v1/vendors/{user_alias}/goods_stamp")
    Call<Status> getGoodsStamp(@Path("user_alias") String Alias,
                                @Header("Authorization") String Authorization, @Header("Did") String Did);

}
