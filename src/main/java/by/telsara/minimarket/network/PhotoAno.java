/*
 * Declares Retrofit calls for a vendor's photo records and image files: list, post by id, fetch by
 * a list of ids and a stamp, as in the other item interfaces, plus a multipart upload of one
 * numbered file and streamed thumbnail and image downloads.
 */
package by.telsara.minimarket.network;

import by.telsara.minimarket.Photos;

import java.util.ArrayList;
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
import retrofit2.http.Streaming;

public interface PhotoAno {
     @GET("/api/v1/vendors/{user_alias}/photos")
     Call<List<Photos>> allPhotosList(@Path("user_alias") String Alias,
                                     @Header("Authorization") String Authorization, @Header("Did") String Did);

     /* Insert the photoITEM */
     @POST("/api/v1/vendors/{user_alias}/photos/{photo_id}")
     Call<Status> insertPhotoByID(@Body Photos newPhoto, @Path("user_alias") String Alias, @Path("photo_id") long PhotoID,
                                  @Header("Authorization") String Authorization, @Header("Did") String Did);

     /**
      * The id list fills the single photos_id segment through Retrofit's string conversion.
      */
     @GET("/api/v1/vendors/{user_alias}/photos-item/{photos_id}")
     Call<List<Photos>> getPhotosItem(@Path("user_alias") String Alias, @Path("photos_id") ArrayList<Long> ListPhotosID,
                                     @Header("Authorization") String Authorization, @Header("Did") String Did);

     @GET("/api/v1/vendors/{user_alias}/photos_stamp")
     Call<Status> getPhotosStamp(@Path("user_alias") String Alias,
                                 @Header("Authorization") String Authorization, @Header("Did") String Did);


     /**
      * PhotoID and NumPhoto both go into the URL, so one record can take several files told apart
      * by number; the bytes travel as a part named photo.
      */
     @Multipart
     @POST("/api/v1/vendors/{user_alias}/photos/{photo_id}/file/{photo_num}/")
     Call<Status> sendPhoto(@Part("photo") RequestBody photo, @Path("user_alias") String Alias, @Path("photo_id") long PhotoID,
                            @Path("photo_num") int NumPhoto, @Header("Authorization") String Authorization,
                            @Header("Did") String Did);

     /**
      * Streaming returns the body without buffering it, so the caller must read and close it;
      * ImageDirName is URL-encoded as one segment.
      */
     @GET("/api/v1/vendors/{user_alias}/thumbs/{image_name}")
     @Streaming
     Call<ResponseBody>
     getGoodThumb(
             @Path("user_alias") String Alias, @Path("image_name") String ImageDirName,
             @Header("Authorization") String Authorization, @Header("Did") String Did);

     /**
      * Same streaming contract as the thumbnail call, read from the images path instead of thumbs.
      */
     @GET("/api/v1/vendors/{user_alias}/images/{image_name}")
     @Streaming
     Call<ResponseBody>
     getGoodImage(
             @Path("user_alias") String Alias, @Path("image_name") String ImageDirName,
             @Header("Authorization") String Authorization, @Header("Did") String Did);
}
