package by.telsara.minimarket.authentication;

import by.telsara.minimarket.Servers;
import by.telsara.minimarket.network.Status;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ParseComServerAuthenticate {

    /**
     * MD5 of the string's UTF-8 bytes as 32 lowercase hex digits, the form the server's stamps
     * have; "" when it cannot be computed.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, digest.digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Signs in on the server with the login and password and returns the token; throws with the
     * server's message when the server refuses. Blocks, so it runs on a background thread.
     */
    public String userSignIn(String user, String pass, String authTokenType) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("login", user);
        body.addProperty("password", pass);
        Request request = new Request.Builder()
                .url(new Servers().getNativeServer() + "/api/v1/auth/signin")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                .build();
        // The server mirrors the token in the stamp field of its status reply.
        Status status = new Gson().fromJson(new OkHttpClient().newCall(request).execute().body().string(), Status.class);
        if (status.getStatus() != 200) {
            throw new Exception(status.getMessage());
        }
        return status.getStamp();
    }
}
