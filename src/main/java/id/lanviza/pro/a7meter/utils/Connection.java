/*
 * Sends app and device details as JSON POST bodies to the backend addresses in Constant, using one
 * AsyncTask subclass per request kind. The public methods pack their arguments into a String
 * array, and each task reads only element 0 in doInBackground. getConfiguration blocks until its
 * task returns the server's reply, while the four Register methods start their task and return at
 * once, discarding the result. Every request body carries the GAME_CODE value under "code", and
 * network failures are caught rather than thrown to the caller.
 */
package id.lanviza.pro.a7meter.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection extends AppCompatActivity {
    public String PACKAGE_NAME;

    /**
     * Needs strings to have at least six elements, since indexes 2 to 5 are read and 0 and 1 are
     * ignored. get() waits for the background task, so a call from the main thread stalls it until
     * the HTTP call ends. The result is the response body text, or "0" if the request threw an
     * IOException.
     */
    public String getConfiguration(String[] strings) throws ExecutionException, InterruptedException {

        String packName = strings[2];
        String packName2 = strings[3];
        String packName3 = strings[4];
        String packName4 = strings[5];
        // Joins the four values with "+" so that they travel as one string; ConnectConfig splits
        // them apart again and reads only element 0 of this array. A value that itself contains
        // "+", for example "a+b", adds a split piece and shifts every later field by one place.
        String[] configParams = {packName + "+" + packName2 + "+" + packName3 + "+" + packName4, "1", "0"};
        ConnectConfig configData =  new ConnectConfig();

        return String.valueOf(configData.execute(configParams).get());
    }

    /**
     * Fire-and-forget: execute() returns immediately, and the "23" elements are never read by the
     * task.
     */
    public void RegisterDevice(String newtoken){

        String[] regToken = {newtoken, "23", "23"};
        RegDevice tokenTrigger =  new RegDevice();
        tokenTrigger.execute(regToken);
    }

    /**
     * Expects "type&id", for example "phone&abc" sends devicetype "phone" and deviceid "abc";
     * input without "&" makes the task throw on fields[1].
     */
    public void RegisterDeviceType(String newDtype){
        String[] regToken = {newDtype, "23", "23"};
        RegDevType tokenTrigger =  new RegDevType();
        tokenTrigger.execute(regToken);
    }

    /**
     * Same "value&id" format as RegisterDeviceType; the location part is sent as "location" with
     * action "location".
     */
    public void RegisterDeviceLocation(String newDloc){
        String[] regToken = {newDloc, "23", "23"};
        RegDevLocation tokenTrigger =  new RegDevLocation();
        tokenTrigger.execute(regToken);
    }

    /**
     * Same "value&id" format and fields as RegisterDeviceLocation, but the server gets action
     * "gapi" instead.
     */
    public void RegisterAPILocation(String newDloc){
        String[] regToken = {newDloc, "23", "23"};
        RegGAPILocation tokenTrigger =  new RegGAPILocation();
        tokenTrigger.execute(regToken);
    }


    @SuppressLint("StaticFieldLeak")
    private class ConnectConfig extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {

            // Builds the login/configuration request and returns its raw response body to
            // getConfiguration through get().
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            JSONObject postdata = new JSONObject();
            String resData = "";

            String packedData = strings[0];

            // The -1 limit keeps trailing empty strings, so "a+b+c+" still yields four elements
            // with an empty last one instead of three, which would make all_data[3] throw.
            String[] all_data = packedData.split("\\+", -1);

            // getBytes() uses the platform charset, and Base64.DEFAULT ends each encoded value
            // with a line break, so the server receives the values in that wrapped form.
            String packUSERNAME = Base64.encodeToString(all_data[0].getBytes(), Base64.DEFAULT);
            String packUSERLEVEL = Base64.encodeToString(all_data[1].getBytes(), Base64.DEFAULT);
            String packAPPVER = Base64.encodeToString(all_data[2].getBytes(), Base64.DEFAULT);
            String packDEVID = Base64.encodeToString(all_data[3].getBytes(), Base64.DEFAULT);

            try {
                postdata.put("package", packUSERNAME);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("usid", packUSERLEVEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                postdata.put("paid", packAPPVER);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                postdata.put("devid", packDEVID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                postdata.put("code", Constant.GAME_CODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }



            // A new client is created for every request, so no connection pool or settings are
            // shared between tasks.
            OkHttpClient httpClient = new OkHttpClient();

            RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
            Request request = new Request.Builder()
                    .url(Constant.URL_LOGIN)
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                Response response = httpClient.newCall(request).execute();

                // The status code is not checked, so an error page body is returned just like a
                // successful reply.
                resData = response.body().string();

            } catch (IOException e) {
                // "0" is the only value that marks a network failure to the caller.
                resData = "0";
            }

            return resData;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


        }
    }


    @SuppressLint("StaticFieldLeak")
    private class RegDevice extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... strings) {

            // Only the first element is used; the "23" entries supplied by RegisterDevice are
            // ignored.
            String tokenReg = strings[0];


            trigger(tokenReg);

            // Always "success", whether or not the request reached the server.
            return "success";
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);


        }


        /**
         * Posts the token with action "register" to URL_REG_TOKEN; the server reply is closed
         * unread.
         */
        private void trigger(String newtoken) {

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            JSONObject postdata = new JSONObject();


            try {
                postdata.put("deviceid", newtoken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                postdata.put("code", Constant.GAME_CODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                postdata.put("action", "register");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OkHttpClient httpClient = new OkHttpClient();

            RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
            Request request = new Request.Builder()
                    .url(Constant.URL_REG_TOKEN)
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                Response response = httpClient.newCall(request).execute();
                // Closing the response frees its connection, since the body is never consumed.
                response.close();

            } catch (IOException ignored) {
            }

        }
    }


    @SuppressLint("StaticFieldLeak")
    private class RegDevType extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... strings) {

            String tokenReg = strings[0];


            trigger(tokenReg);

            return "success";
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);


        }


        private void trigger(String newtoken) {

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            JSONObject postdata = new JSONObject();

            // split without a limit drops trailing empty parts, so "phone&" gives one element and
            // fields[1] throws; any parts after the second are ignored.
            String[] fields =  newtoken.split("&");
            String deviceType = fields[0];
            String deviceId = fields[1];

            try {
                postdata.put("deviceid", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                postdata.put("code", Constant.GAME_CODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                postdata.put("devicetype", deviceType);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                // The "action" value is what tells this request apart from the other tasks, which
                // post to the same URL.
                postdata.put("action", "devicetype");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OkHttpClient httpClient = new OkHttpClient();

            RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
            Request request = new Request.Builder()
                    .url(Constant.URL_REG_TOKEN)
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                Response response = httpClient.newCall(request).execute();
                response.close();

            } catch (IOException ignored) {
            }

        }
    }


    @SuppressLint("StaticFieldLeak")
    private class RegDevLocation extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... strings) {

            String tokenReg = strings[0];


            trigger(tokenReg);

            return "success";
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);


        }


        private void trigger(String newtoken) {

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            JSONObject postdata = new JSONObject();

            // Same parsing as RegDevType: location first, device id second, joined by "&".
            String[] fields =  newtoken.split("&");
            String location = fields[0];
            String deviceId = fields[1];

            try {
                postdata.put("deviceid", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                postdata.put("code", Constant.GAME_CODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                postdata.put("location", location);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                // "location" is the action used for this task; RegGAPILocation sends an identical
                // body except for "gapi".
                postdata.put("action", "location");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OkHttpClient httpClient = new OkHttpClient();

            RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
            Request request = new Request.Builder()
                    .url(Constant.URL_REG_TOKEN)
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                Response response = httpClient.newCall(request).execute();
                response.close();

            } catch (IOException ignored) {
            }

        }
    }


    @SuppressLint("StaticFieldLeak")
    private class RegGAPILocation extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... strings) {

            String tokenReg = strings[0];


            trigger(tokenReg);

            return "success";
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);


        }


        private void trigger(String newtoken) {

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            JSONObject postdata = new JSONObject();

            // Same "location&id" parsing and edge cases as RegDevLocation.
            String[] fields =  newtoken.split("&");
            String location = fields[0];
            String deviceId = fields[1];

            try {
                postdata.put("deviceid", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                postdata.put("code", Constant.GAME_CODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                postdata.put("location", location);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                // The only difference from RegDevLocation's request body.
                postdata.put("action", "gapi");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OkHttpClient httpClient = new OkHttpClient();

            RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
            Request request = new Request.Builder()
                    .url(Constant.URL_REG_TOKEN)
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                Response response = httpClient.newCall(request).execute();
                // Any reply is discarded, and IOException is swallowed, so a failed registration
                // leaves no trace for the caller.
                response.close();

            } catch (IOException ignored) {
            }

        }
    }



}
