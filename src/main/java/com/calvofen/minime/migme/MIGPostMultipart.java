/*
 * Uploads one avatar image with its JSON description to one or more URLs on a background thread.
 * Each upload is a multipart form POST authorised with a bearer token. doInBackground walks the
 * given URLs in order and calls uploadAvatarToMigme, which makes the blocking request and reports
 * the outcome through the caller's MIGPostCallback. Because the callbacks are called from
 * doInBackground, they run on the background thread, not the UI thread. The task always returns
 * null, so onPostExecute receives no result.
 */
package com.calvofen.minime.migme;

import android.os.AsyncTask;

import com.calvofen.minime.util.LBLog;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class MIGPostMultipart extends AsyncTask<String, Void, String> {
    /**
     * One OkHttp client per task instance, used for every URL this task uploads to.
     */
    private final OkHttpClient client = new OkHttpClient();
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private static final String TAG = "MIGPostMultipart";

    private String jsondata, accessToken;
    private File filedata;
    private MIGPostMultipart.MIGPostCallback callback;

    public MIGPostMultipart(String jsondata, File filedata, String accessToken, MIGPostMultipart.MIGPostCallback callback){

        this.jsondata = jsondata;
        this.filedata = filedata;
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /**
     * A server-reported failure does not stop the loop, so onComplete and onFailure can each fire
     * several times in one run, once per URL.
     */
    public static interface MIGPostCallback {
        public void onComplete();
        public void onFailure(String errormessage);
    }

    @Override
    protected String doInBackground(String... urls) {
       // URLs are tried in order. The first exception stops the rest, and onFailure gets its
       // message.
       for (String url : urls){
           try{

               uploadAvatarToMigme(url);


           }catch (Exception e){
               callback.onFailure(e.getMessage());
               break;
           }
       }
        return null;
    }

    public void uploadAvatarToMigme(String url) throws Exception {

        // The form has two parts: jsondata as a plain field, and filedata carrying the file's
        // bytes under the file's own name. The media type is PNG whatever the file actually
        // contains.
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("jsondata", jsondata)
                .addFormDataPart("filedata", filedata.getName(),
                        RequestBody.create(MEDIA_TYPE_PNG, filedata))
                .build();

        Request request = new Request.Builder()
                .header("Authorization", "Bearer "+ accessToken)
                .url(url)
                .post(requestBody)
                .build();

        // execute blocks the background thread until the response arrives. Network errors
        // propagate to doInBackground, which reports them and skips the remaining URLs.
        Response response = client.newCall(request).execute();
        // string() reads the whole body, which can be consumed only once, so it is kept for both
        // logging and parsing.
        String messageString = response.body().string();
        LBLog.v(TAG, "response.body().string() = " + messageString);
        // For a 2xx response, error.errno in the JSON decides the outcome: 0 calls onComplete,
        // anything else calls onFailure with error.message. A body without that shape calls
        // onFailure with the parse error.
        if(response.isSuccessful()){
            if(messageString!=null){
                try{
                    JSONObject jsonObject = new JSONObject(messageString);
                    JSONObject errorObject = jsonObject.getJSONObject("error");
                    int errorno = errorObject.getInt("errno");

                    // For example, an error object with errno 0 gives onComplete, while errno 5
                    // with message "x" gives onFailure("x").
                    if(errorno==0){
                        callback.onComplete();
                    }else{
                        // If a nonzero errno comes without a message key, getString throws and the
                        // catch below reports the parse error instead.
                        String message = errorObject.getString("message");
                        callback.onFailure(message);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                }
            } else{
                LBLog.v(TAG, "Couldn't get any data from the url");
            }
        }else{
            // A non-2xx status passes the raw body text to onFailure as the message.
            callback.onFailure(messageString);
        }
    }

}
