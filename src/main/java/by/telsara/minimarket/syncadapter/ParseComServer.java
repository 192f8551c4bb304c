/*
 * Makes blocking calls to one REST server for the sync layer. The server's base URL is read once
 * into server_url. For Trans, Bills, Goods, Groups, Clients and Photos records, plus settings and
 * user info, it offers some of these calls: upload one record under its id, fetch the whole list,
 * fetch only the listed ids, fetch a Status stamp, and fetch a list of Stamps. Apart from
 * sendPhoto, which posts a multipart file with OkHttp directly, each method builds a new Retrofit
 * instance on every call and runs it with execute() on the calling thread, so callers must stay
 * off the Android main thread. The only state kept between calls is the base URL and the st field
 * that sendPhoto reuses.
 */
package by.telsara.minimarket.syncadapter;

import android.content.Context;
import android.util.Log;

import by.telsara.minimarket.Alias;
import by.telsara.minimarket.Balance;
import by.telsara.minimarket.Bills;
import by.telsara.minimarket.Clients;
import by.telsara.minimarket.Goods;
import by.telsara.minimarket.Groups;
import by.telsara.minimarket.Info;
import by.telsara.minimarket.MyApplication;
import by.telsara.minimarket.Photos;
import by.telsara.minimarket.Servers;
import by.telsara.minimarket.Settings;
import by.telsara.minimarket.Stamps;
import by.telsara.minimarket.Trans;
import by.telsara.minimarket.network.BillsAno;
import by.telsara.minimarket.network.ClientsAno;
import by.telsara.minimarket.network.GoodsAno;
import by.telsara.minimarket.network.GroupsAno;
import by.telsara.minimarket.network.InfoAno;
import by.telsara.minimarket.network.PhotoAno;
import by.telsara.minimarket.network.RootAno;
import by.telsara.minimarket.network.StampsAno;
import by.telsara.minimarket.network.Status;
import by.telsara.minimarket.network.TransAno;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ParseComServer {
    /**
     * Base URL for every request, read from Servers by the field initializer when the instance is
     * created. A later change to what getNativeServer returns only reaches a new ParseComServer.
     * Retrofit's builder rejects a base URL that does not end in '/'. sendPhoto joins this value
     * with "/api/v1/vendors/..." by plain string concatenation.
     */
    String server_url = new Servers().getNativeServer();
    /**
     * Holds the last photo upload result across calls. sendPhoto returns this same object; for a deleted
     * photo its value depends on earlier calls on this instance.
     */
    public Status st = null;

    /**
     * Uses Retrofit's default OkHttpClient, so the library's own timeouts apply rather than the
     * 60-second ones set elsewhere. As with every execute().body() call here, a network failure
     * throws IOException out of the method, while an HTTP error status makes body() return null
     * instead of a Status.
     */
    public Status getRootStamp(String vendor_id, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(RootAno.class)
                .getRootStamp(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * Uploads one Trans record under its id, with a client whose connect, read and write timeouts
     * are each 60000 ms, one minute.
     */
    public Status postTrans(String vendor_id, String auth_token, String device_id, Trans item) throws Exception{

        // Each timeout is set separately; leaving one out would fall back to the library default
        // for that phase only.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();

        TransAno api =  new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build()
                .create(TransAno.class);

        // Trace at error level under the tag "222". It reads item.getId(), while the request below
        // passes item.getID() as the record id.
        Log.e("222", "Trans post ID = "+item.getId());
        // Blocks until the server answers or a timeout fires. A response code outside the success
        // range gives null, not an exception.
        return api.insertTransByID(item, vendor_id, item.getID(), auth_token, device_id).execute().body();
    }

    /**
     * Downloads the vendor's full Trans list with the 60-second client. A JSON array with no
     * elements gives an empty List, and an error status gives null.
     */
    public List<Trans> getTrans(String vendor_id, String auth_token, String device_id) throws Exception{
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();

        TransAno api =  new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build()
                .create(TransAno.class);
        return api.allTransList(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * Same request shape as getRootStamp, against the Trans interface, with default timeouts.
     */
    public Status getTransStamp(String vendor_id, String auth_token, String device_id)throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(TransAno.class)
                .getTransStamp(vendor_id, auth_token, device_id).execute().body();
    }

    /**
     * Uploads one Bills record, keyed by item.getId(), using the 60-second client.
     */
    public Status postBill(String vendor_id, String auth_token, String device_id, Bills item) throws Exception{
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build().create(BillsAno.class)
                .insertBillByID(item, vendor_id, item.getId(), auth_token, device_id).execute().body();
    }
    /**
     * Bills stamp on the default client; null on an unsuccessful response.
     */
    public Status getBillsStamp(String vendor_id, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(BillsAno.class)
                .getBillsStamp(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * Full Bills list with the 60-second client, since this one response carries all of the
     * vendor's bills.
     */
    public List<Bills> getBills(String vendor_id, String auth_token, String device_id) throws Exception{

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build().create(BillsAno.class)
                .allBillsList(vendor_id, auth_token, device_id).execute().body();
    }

    /**
     * Uploads one Goods record, keyed by item.getId(), with the 60-second client.
     */
    public Status postGood(String vendor_id, String auth_token, String device_id, Goods item) throws Exception{
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build().create(GoodsAno.class)
                .insertGoodByID(item, vendor_id, item.getId(), auth_token, device_id).execute().body();
    }
    /**
     * Goods stamp on the default client.
     */
    public Status getGoodsStamp(String vendor_id, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(GoodsAno.class)
                .getGoodsStamp(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * Full Goods list with the 60-second client.
     */
    public List<Goods> getGoods(String vendor_id, String auth_token, String device_id) throws Exception{
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build().create(GoodsAno.class)
                .allGoodsList(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * The settings stamp is served through the InfoAno interface, not through a settings-specific
     * one. Uses default timeouts.
     */
    public Status getSettingsStamp(String vendor_id, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(InfoAno.class)
                .getSettingsStamp(vendor_id, auth_token, device_id).execute().body();
    }

    /**
     * Unlike the Trans, Bills and Goods uploads, Groups records go out on the default client, so
     * the library's shorter timeouts apply.
     */
    public Status postGroup(String vendor_id, String auth_token, String device_id, Groups item) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(GroupsAno.class)
                .insertGroupByID(item, vendor_id, item.getId(), auth_token, device_id).execute().body();

    }
    /**
     * Groups stamp on the default client.
     */
    public Status getGroupsStamp(String vendor_id, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(GroupsAno.class)
                .getGroupsStamp(vendor_id, auth_token, device_id).execute().body();

    }
    /**
     * The full Groups list is also fetched with default timeouts, unlike the Trans, Bills, Goods
     * and Photos lists.
     */
    public List<Groups> getGroups(String vendor_id, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(GroupsAno.class)
                .allGroupList(vendor_id, auth_token, device_id).execute().body();

    }

    /**
     * Uploads one Clients record, keyed by item.getId(), on the default client.
     */
    public Status postClient(String vendor_id, String auth_token, String device_id, Clients item) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(ClientsAno.class)
                .insertClientByID(item, vendor_id, item.getId(), auth_token, device_id).execute().body();

    }
    /**
     * Clients stamp on the default client.
     */
    public Status getClientsStamp(String vendor_id, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(ClientsAno.class)
                .getClientsStamp(vendor_id, auth_token, device_id).execute().body();

    }
    /**
     * Full Clients list on the default client.
     */
    public List<Clients> getClients(String vendor_id, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(ClientsAno.class)
                .allClientList(vendor_id, auth_token, device_id).execute().body();

    }

    /**
     * Uploads the Photos record, keyed by item.getId(), on the default client. The image file for
     * that record is sent separately by sendPhoto.
     */
    public Status postPhoto(String vendor_id, String auth_token, String device_id, Photos item) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(PhotoAno.class)
                .insertPhotoByID(item, vendor_id, item.getId(), auth_token, device_id).execute().body();
    }
    /**
     * Photos stamp on the default client.
     */
    public Status getPhotosStamp(String vendor_id, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(PhotoAno.class)
                .getPhotosStamp(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * Uploads the image file for a photo record as multipart form data. A path equal to "deleted"
     * marks a photo removed locally: nothing is sent, and a status with the message "File was
     * deleted" is returned. Exceptions from the upload are caught and printed here, so callers do
     * not see them; they get status 0, as for a missing file.
     */
    public Status sendPhoto(String vendor_id, String auth_token, String device_id, Photos item, Context context) throws Exception{
        // These stay null on the "deleted" branch; only the upload branch fills them.
        File imageStorageDir = null;
        String fullFileName = null;
        File someImageToBeUsed = null;
        String goWay;

        // The path value only flags deletion here. The file's location is rebuilt from the good id
        // and photo number, not read from getPath(). A null path throws NullPointerException
        // before any branch runs.
        if(! item.getPath().equals("deleted")) {
            // Image directory depends on the storage preference: external files dir or internal files dir
            if (MyApplication.getInstance().initImageStoragePrefInfo() > 0) {
                // External storage is used only if it is writable right now. Otherwise
                // imageStorageDir is left as null.
                if (MyApplication.getInstance().isExternalStorageWritable()) {
                    // getExternalFilesDir returns the app-specific "images" directory on external
                    // storage, or null when that storage is unavailable.
                    imageStorageDir = context.getExternalFilesDir("images");
                }
            } else{
                // The internal files directory with an "images" child. java.io.File normalizes
                // away the extra slashes in "/images/".
                imageStorageDir = new File(context.getApplicationContext().getFilesDir(), "/images/");
            }
            // Names follow the pattern goodID_number.jpg; for example, good 12 with photo number 3
            // gives "12_3.jpg". The file must exist under exactly this name, or nothing is sent.
            fullFileName =  item.getGoodID() + "_"+item.getNumber() + ".jpg";
            File file = new File(imageStorageDir, fullFileName);
            // Rebuilding a File from the path string points to the same location as file.
            String fff = file.getPath();
            someImageToBeUsed = new File(fff);
            // The upload URL is built by hand. For example, vendor "v1", photo id 7 and number 3
            // give server_url + "/api/v1/vendors/v1/photos/7/file/3/".
            goWay = server_url+"/api/v1/vendors/" + vendor_id + "/photos/" +  item.getId() + "/file/" + item.getNumber() + "/";

            // A fresh status, so a missing file or a failed upload returns status 0, not an
            // earlier call's result.
            st = new Status();
            try {
                // When the file is missing, no request is made.
                if (someImageToBeUsed.exists()) {
                    // Adds LoggingInterceptor, so each upload logs its URL, request header names,
                    // timing and response headers.
                    OkHttpClient httpClient = new OkHttpClient.Builder()
                            .readTimeout(60000, TimeUnit.MILLISECONDS)
                            .connectTimeout(60000, TimeUnit.MILLISECONDS)
                            .writeTimeout(60000, TimeUnit.MILLISECONDS)
                            .addInterceptor(new LoggingInterceptor())
                            .build();
                    // A single form part named "photo" carries the file's name and its bytes,
                    // typed as image/jpeg. The file is read while the request body is written, so
                    // it must stay in place until execute() returns.
                    MultipartBody body = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("photo",
                                    someImageToBeUsed.getName(),
                                    RequestBody.create(MediaType.parse("image/jpeg"),
                                            someImageToBeUsed))
                            .build();
                    // Authorization carries the auth_token value. device_id is not sent on this
                    // request.
                    Request request = new Request.Builder()
                            .url(goWay)
                            .header("Authorization", auth_token)
                            .post(body)
                            .build();
                    // Runs synchronously. Unlike the Retrofit methods, any HTTP status is accepted
                    // here, and its body is parsed as a Status.
                    Response response = httpClient.newCall(request).execute();
                    // string() reads the whole body and closes it, which releases the connection.
                    String rawResponse = response.body().string();
                    Gson gson = new Gson();
                    // Replaces the fresh status with the server's reply. A body that is not valid
                    // JSON throws before the assignment, is caught below, and leaves the fresh
                    // status in st.
                    st = gson.fromJson(rawResponse, Status.class);
                } else {
                    // A missing file is only logged; the fresh Status is returned with its default
                    // values.
                    Log.e("Sending File Fault: ", "Photo not exist on that path");
                }
            } catch (Exception e) {
                // Failures are swallowed here: I/O and parse errors end the try block, and the
                // method still returns st as it stood.
                e.printStackTrace();
            }
            Log.d( "SyncPhoto", "Status of type -  = "+st.getMessage());
            return st;
        } else if (item.getPath().equals("deleted")) {
            // The first call on an instance can arrive here with st still null, so one is created.
            // Otherwise the status code left by the previous upload is kept, and only the message
            // is replaced.
            if (st == null) {
                st = new Status();
            }
            st.setMessage("File was deleted");
            return st;
        } else {
            st.setStatus(404);
            st.setMessage("File not exists");
            return st;
        }
    }

    /**
     * Full Photos list with the 60-second client.
     */
    public List<Photos> getPhotos(String vendor_id, String auth_token, String device_id) throws Exception{
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build().create(PhotoAno.class)
                .allPhotosList(vendor_id, auth_token, device_id).execute().body();
    }

    /**
     * Lists of Stamps come from a separate StampsAno interface, with one method per record kind,
     * all on the default client.
     */
    public List<Stamps> getGroupsStampList(String vendor_id, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(StampsAno.class)
                .getGroupsStampList(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * Goods stamp list on the default client.
     */
    public List<Stamps> getGoodsStampList(String vendor_id, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(StampsAno.class)
                .getGoodsStampList(vendor_id, auth_token, device_id).execute().body();
    }

    /**
     * Fetches only the goods whose ids are in item_ids. The list is passed to the interface as
     * given.
     */
    public List<Goods> getGoodsItem(String vendor_id, ArrayList<Long> item_ids, String auth_token, String device_id) throws Exception{
        // Default client; null when the server does not answer with success.
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(GoodsAno.class)
                .getGoodItem(vendor_id, item_ids, auth_token, device_id).execute().body();
    }
    /**
     * Fetches only the Groups records whose ids are in item_ids, on the default client.
     */
    public List<Groups> getGroupsItem(String vendor_id, ArrayList<Long> item_ids, String auth_token,  String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(GroupsAno.class)
                .getGroupsItem(vendor_id, item_ids, auth_token, device_id).execute().body();
    }

    /**
     * Fetches only the Clients records whose ids are in item_ids, on the default client.
     */
    public List<Clients> getClientsItem(String vendor_id, ArrayList<Long> item_ids, String auth_token, String device_id) throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(ClientsAno.class)
                .getClientsItem(vendor_id, item_ids, auth_token, device_id).execute().body();
    }

    /**
     * Fetches only the Trans records whose ids are in item_ids, on the default client.
     */
    public List<Trans> getTransItem(String vendor_id,ArrayList<Long> item_ids, String auth_token, String device_id)throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(TransAno.class)
                .getTransItem(vendor_id, item_ids, auth_token, device_id).execute().body();
    }
    /**
     * Settings take no id filter. This returns the vendor's whole Settings list through InfoAno.
     */
    public List<Settings> getSettingsItem(String vendor_id, String auth_token, String device_id)throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(InfoAno.class)
                .getSettingsItem(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * Fetches only the Bills records whose ids are in item_ids, on the default client.
     */
    public List<Bills> getBillsItem(String vendor_id, ArrayList<Long> item_ids, String auth_token, String device_id)throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(BillsAno.class)
                .getBillsItem(vendor_id, item_ids, auth_token, device_id).execute().body();
    }

    /**
     * Fetches only the Photos records whose ids are in item_ids, on the default client.
     */
    public List<Photos> getPhotosItem(String vendor_id, ArrayList<Long> item_ids, String auth_token, String device_id)throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(PhotoAno.class)
                .getPhotosItem(vendor_id, item_ids, auth_token, device_id).execute().body();
    }

    /**
     * Trans stamp list on the default client.
     */
    public List<Stamps> getTransStampList(String vendor_id, String auth_token, String device_id)throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(StampsAno.class)
                .getTransStampList(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * Bills stamp list on the default client.
     */
    public List<Stamps> getBillsStampList(String vendor_id, String auth_token, String device_id)throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(StampsAno.class)
                .getBillsStampList(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * Clients stamp list on the default client.
     */
    public List<Stamps> getClientsStampList(String vendor_id, String auth_token, String device_id)throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(StampsAno.class)
                .getClientsStampList(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * Photos stamp list on the default client.
     */
    public List<Stamps> getPhotosStampList(String vendor_id, String auth_token, String device_id)throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(StampsAno.class)
                .getPhotosStampList(vendor_id, auth_token, device_id).execute().body();
    }
    /**
     * Settings stamp list, taken from StampsAno like the others rather than from InfoAno.
     */
    public List<Stamps> getSettingsStampList(String vendor_id, String auth_token, String device_id)throws Exception{
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(StampsAno.class)
                .getSettingsStampList(vendor_id, auth_token, device_id).execute().body();
    }

    /**
     * Downloads a good's image by name as a raw byte stream, with the 60-second client. The caller
     * owns the stream and must close it, because the HTTP response stays open until then.
     */
    public InputStream getGoodImageFile(String vendor_id,  String auth_token, String device_id,  String image_name) throws Exception{
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();
        // A non-success response has no body here, so byteStream() is called on null and throws
        // NullPointerException to the caller.
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build().create(PhotoAno.class)
                .getGoodImage(vendor_id, image_name, auth_token, device_id).execute().body().byteStream();
    }
    /**
     * Same as getGoodImageFile, but for the thumbnail; the stream must be closed by the caller in
     * the same way.
     */
    public InputStream getGoodThumbFile(String vendor_id,  String auth_token, String device_id,  String image_name) throws Exception{
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build().create(PhotoAno.class)
                .getGoodThumb(vendor_id, image_name, auth_token, device_id).execute().body().byteStream();
    }
    /*------------------------------InfoAno---------------------------------*/
    public Info  getUserInfo(String vendor_id,  String auth_token, String device_id) throws Exception{

        // Reads the user's Info on the default client. This builder registers no RxJava call
        // adapter.
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(InfoAno.class)
                .getUserInfo(vendor_id,auth_token, device_id).execute().body();
    }
    /**
     * Reads a Status for the certificate's MD5 through InfoAno, with default timeouts.
     */
    public Status getUserInfoCertMD5(String vendor_id,  String auth_token, String device_id) throws Exception{

        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(InfoAno.class)
                .getUserInfoCertMD5(vendor_id,auth_token, device_id).execute().body();
    }

    /**
     * Sends the whole Info object with the 60-second client and returns the server's Status, or
     * null on an unsuccessful response.
     */
    public Status postUserInfo(String vendor_id, String auth_token, String device_id, Info myUserInfo) throws Exception{

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build().create(InfoAno.class)
                .sendUserInfo(myUserInfo, vendor_id, auth_token, device_id).execute().body();
    }

    /**
     * Reads the user's Balance on the default client.
     */
    public Balance getUserBalance(String vendor_id, String auth_token, String device_id)throws Exception{

        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(InfoAno.class)
                .getUserBalance(vendor_id,auth_token, device_id).execute().body();
    }
    /**
     * Reads the user's Alias on the default client.
     */
    public Alias getUserAlias(String vendor_id, String auth_token, String device_id)throws Exception{

        return new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(InfoAno.class)
                .getUserAlias(vendor_id,auth_token, device_id).execute().body();
    }

    /**
     * Uploads a certificate image from path_to_img as one raw image/jpg body, not as multipart
     * like sendPhoto. Uses the 60-second timeouts and request logging.
     */
    public Status sendCert(String vendor_id, String auth_token, String device_id, String path_to_img)throws Exception{

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .addInterceptor(new LoggingInterceptor())
                .build();
        // This Retrofit instance is built even when the file check below sends nothing.
        InfoAno api = new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build()
                .create(InfoAno.class);

        // Local fallback result, status 404 with "File not exists". It is returned without any
        // request when the path is empty or names no existing file.
        Status st = new Status();
        st.setStatus(404);
        st.setMessage("File not exists");

        // An empty path is rejected before a File is built; for example, "" returns the 404 status
        // above. A null path throws NullPointerException here.
        if(path_to_img.length()>0) {
            File file = new File(path_to_img);
            if(file.exists()) {
                // The file is streamed while the request body is written, so it must not be
                // removed before the call completes.
                RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), file);
                // Only this branch contacts the server. Its result is the server's Status, or null
                // on an unsuccessful response.
                return api.sendCert(requestBody, vendor_id, auth_token, device_id).execute().body();
            }
            else return st;
        } else return st;
    }

    /**
     * Application-level interceptor that times each request and logs it under the tag "L". It
     * changes neither the request nor the response.
     */
    private class LoggingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException{
            Request request = chain.request();

            // nanoTime is monotonic, so the difference measures elapsed time even if the wall
            // clock changes. For an interceptor added with addInterceptor, chain.connection() is
            // null, so the log line shows null there.
            long t1 = System.nanoTime();
            // Only header names are logged so credentials stay out of the log
            Log.d("L", String.format("Sending request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers().names()));

            // Passes the request on unchanged. Network exceptions propagate to the caller of
            // execute().
            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            // Elapsed nanoseconds divided by 1e6 give milliseconds; for example, 1,500,000 ns
            // prints "1.5ms". Response headers are logged with their values, not only their names.
            Log.d("L", String.format("Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers()));

            return response;
        }
    }

    /**
     * Downloads the certificate image as a stream, with the 60-second client. The caller must
     * close it, and a non-success response throws NullPointerException at byteStream().
     */
    public InputStream getCertImageFile(String vendor_id,  String auth_token, String device_id) throws Exception{
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();
        // No Gson converter is registered; Retrofit's built-in handling of raw response bodies is
        // enough for a stream result.
        return new Retrofit.Builder()
                .baseUrl(server_url)
                .client(httpClient)
                .build().create(InfoAno.class)
                .getCertImage(vendor_id,  auth_token, device_id).execute().body().byteStream();
    }
    /**
     * Requests a CSRF token. The argument is sent as the Authorization header; no device id is
     * sent with this call.
     */
    public String getCSRF_token(String auth_token)throws Exception{

        // Default client with default timeouts.
        Retrofit r1 = new Retrofit.Builder()
                .baseUrl(server_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        // Built from r1 on each call; nothing is cached between calls.
        InfoAno ai = r1.create(InfoAno.class);
        // The result is the text of the response body.
        return     ai
                .getCSRF_token(auth_token)
                .execute().body().string();
    }


}
