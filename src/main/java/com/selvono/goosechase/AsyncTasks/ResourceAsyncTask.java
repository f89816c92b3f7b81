/*
 * Runs one HTTP call described by a ResourceRequest on a background thread with OkHttp, then
 * writes the status code and parsed JSON body back onto that same request and reports the result
 * to it. doInBackground picks the shape of the call from the request's resource type and request
 * type: a GET with query parameters, a multipart upload with progress, or a JSON body sent as
 * POST, PUT or PATCH. Every branch builds its call through generateRequestBuilder and sends it
 * through executeServerRequest. The Boolean it returns reaches onPostExecute, which calls
 * requestSuccess or requestFailure on the request. The Bitmap arguments given to execute are not
 * read; all input comes from the request.
 */
package com.selvono.goosechase.AsyncTasks;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.selvono.goosechase.network.ResourceRequest;
import com.selvono.goosechase.util.Util;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ResourceAsyncTask extends AsyncTask<Bitmap, Integer, Boolean> {

    /**
     * Shared by every method: it supplies URL, params, files and auth, and receives the response
     * code, JSON result, progress and outcome.
     */
    ResourceRequest request;
    OkHttpClient client;
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
    /**
     * Stays null until a non-empty body is parsed, so an empty response hands null to
     * setJSONResult.
     */
    private JSONObject json = null;


    public ResourceAsyncTask(ResourceRequest request) {
        this.request = request;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A call that cannot connect within 10 s, or stalls reading or writing for 60 s, fails
        // with an IOException, which doInBackground turns into false.
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        client = builder.build();
    }

    /**
     * Reads the whole body as a string. An IOException yields "", so the caller skips JSON
     * parsing. Any other exception is logged with the URL and also yields "".
     */
    private String responseBuilder(Response response) {
        String body = "";
        try {
            body = response.body().string();
        } catch (java.io.IOException e) {
            //Don't bail out due to this error -- just return empty string
        } catch(Exception e) {
            HashMap<String, String> extras = new HashMap<>();
            extras.put("URL", request.getUrl());
            Util.logCaughtException(e, extras);
        }
        return body;
    }

    @Override
    protected Boolean doInBackground(Bitmap... bitmaps) {

        StringBuffer urlBuffer = new StringBuffer(request.getUrl());
        Request.Builder requestBuilder;

        // A resource type other than 1, 2, 4 or 5 sends nothing and goes straight to the final
        // status check, using whatever code the request already holds.
        switch (request.getResourceType()) {
            case 2:
            case 4:
            case 5: {
                try {
                    // Only a type-2 request that has at least one file becomes a multipart upload;
                    // a type-2 request with a null or empty files map takes the JSON branch below.
                    if (request.getRequestType() == 2 && request.getFiles() != null && request.getFiles().size() > 0) { //must be based on upload
                        // HttpUrl.parse returns null for a malformed URL, and the resulting
                        // NullPointerException lands in the generic catch, giving false.
                        HttpUrl.Builder urlBuilder = HttpUrl.parse(urlBuffer.toString()).newBuilder(); //add query params
                        if (request.getParams() != null) {
                            for (Map.Entry<String, Object> entry : request.getParams().entrySet()) {
                                // Each value is sent as its toString(), so a null value throws and
                                // the task fails.
                                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue().toString());
                            }
                        }

                        requestBuilder = generateRequestBuilder((urlBuilder.build())); //generate the request

                        //generate the request body
                        MultipartBody.Builder builder = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM);
                        for (Map.Entry<String, Object> entry : request.getFiles().entrySet()) { //read through files
                            // Bitmaps are sent as JPEG at quality 100 under a random UUID file
                            // name, so no two parts share a name.
                            if (entry.getValue().getClass() == Bitmap.class) { //is a bitmap, so convert it to a jpeg and append it to the request
                                Bitmap bitmap = (Bitmap) entry.getValue();
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                byte[] byteArray = stream.toByteArray();
                                String randomFilename = UUID.randomUUID().toString() + ".jpeg";
                                builder.addFormDataPart(entry.getKey(), randomFilename, RequestBody.create(MEDIA_TYPE_JPEG, byteArray));
                            } else { //Not a bitmap, assume a URI
                                // A String is parsed as a URI. Any other non-Bitmap value is cast
                                // to Uri, and a value of another type throws ClassCastException,
                                // which the generic catch turns into false.
                                Uri uri = entry.getValue().getClass() == String.class ? Uri.parse(((String) entry.getValue())) : (Uri) entry.getValue();
                                // Only the URI's path is used, so it has to name a readable local
                                // file.
                                File uploadFile = new File(uri.getPath());
                                MediaType fileMediaType = MediaType.parse(Util.getMimeType(uploadFile));
                                RequestBody requestBody = RequestBody.create(fileMediaType, uploadFile);
                                builder.addFormDataPart(entry.getKey(), uploadFile.getName(), requestBody);
                            }
                        }

                        //add the request body, then generate and execute the request

                        MultipartBody multipartBody = builder.build();

                        ProgressUIListener progressListener = new ProgressUIListener() {

                            @Override
                            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                                // percent runs from 0 to 1 and is scaled and truncated, e.g. 0.425
                                // becomes 42, before reaching request.requestProgress.
                                onProgressUpdate((int) (percent * 100));
                            }

                            @Override
                            public void onUIProgressFinish() {
                                super.onUIProgressFinish();
                                // Reports 100 at the end, since truncation can leave the last
                                // changed value below it.
                                onProgressUpdate(100);
                            }
                        };

                        //Build RequestBody, wrap the request body and set Listener
                        RequestBody requestBody = ProgressHelper.withProgress(multipartBody, progressListener);

                        //construct the request, then generate the call
                        Request httpRequest = requestBuilder.post(requestBody).build();
                        // Blocks until the response arrives and has been stored on the request.
                        executeServerRequest(httpRequest);

                    } else { //not an upload, straight text
                        HttpUrl httpUrl = HttpUrl.parse(urlBuffer.toString());
                        requestBuilder = generateRequestBuilder(httpUrl);
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        JSONObject paramsJson = new JSONObject(request.getParams());
                        // Request types 2, 4 and 5 map to POST, PUT and PATCH. With any other type
                        // no body is attached and the builder stays a GET.
                        if (request.getRequestType() == 2) {
                            requestBuilder.post(RequestBody.create(JSON, paramsJson.toString()));
                        } else if (request.getRequestType() == 4) {
                            requestBuilder.put(RequestBody.create(JSON, paramsJson.toString()));
                        }
                        else if (request.getRequestType() == 5) {
                            requestBuilder.patch(RequestBody.create(JSON, paramsJson.toString()));
                        }
                        executeServerRequest(requestBuilder.build());
                    }




                } catch (IOException e) {
                    // Network failures and timeouts end here: logged only, with no crash report.
                    Log.i("ResourceAsyncTask", "doneInBackground: " + e);

                    return false;
                } catch(Exception e) {
                    // Covers non-IO failures such as a bad URL, a bad cast, or a non-empty
                    // response body that is not a JSON object. They are reported with the URL
                    // attached.
                    Log.i("ResourceAsyncTask", "doneInBackground: " + e);
                    HashMap<String, String> extras = new HashMap<>();
                    extras.put("URL", request.getUrl());
                    Util.logCaughtException(e, extras);

                    return false;
                }
                break;
            }

            case 1: { //plain GET
                Request httpRequest;
                try {
                    HttpUrl.Builder urlBuilder = HttpUrl.parse(urlBuffer.toString()).newBuilder(); //add query params
                    if (request.getParams() != null) {
                        for (Map.Entry<String, Object> entry : request.getParams().entrySet()) {
                            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue().toString());
                        }
                    }

                    requestBuilder = generateRequestBuilder((urlBuilder.build())); //generate the request
                    httpRequest = requestBuilder.build();
                    executeServerRequest(httpRequest);
                } catch (IOException e) {
                    Log.i("ResourceAsyncTask", "doneInBackground: " + e);
                    return false;
                } catch(Exception e) {
                    HashMap<String, String> extras = new HashMap<>();
                    extras.put("URL", request.getUrl());
                    Util.logCaughtException(e, extras);

                    Log.i("ResourceAsyncTask", "doneInBackground: " + e);
                    return false;
                }
                break;
            }
        }
        // Any code below 400 counts as success: 302 gives true, 404 gives false. The response was
        // still stored on the request in both cases.
        return !(request.getHttpResponseCode() >= 400);
    }

    //generates a request builder given a httpURL
    private Request.Builder generateRequestBuilder(HttpUrl httpUrl) {
        Request.Builder builder = new Request.Builder()
                .url(httpUrl)
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json");
        // getAuthorizationHeaderString must not return null; an empty string means no
        // Authorization header is sent.
        if (request.getAuthorizationHeaderString().length() > 0) {
            builder.addHeader("Authorization", request.getAuthorizationHeaderString());
        }
        return builder;
    }

    //sends off a server request with the built request
    private void executeServerRequest(Request httpRequest) throws Exception {
        // The try-with-resources closes the response even if parsing throws.
        try (Response response = client.newCall(httpRequest).execute()) {
            // The code is stored before the body is read, so it is kept even when JSON parsing
            // fails.
            request.setHttpResponseCode(response.code());
            String jsonData = responseBuilder(response);
            if (jsonData.length() != 0) {
                // A non-empty body that is not a JSON object throws JSONException, which
                // propagates to doInBackground and makes the task return false.
                json = new JSONObject(jsonData);
            }
            request.setJSONResult(json);
            Log.i("ResourceAsyncTask", "doneInBackground: " + httpRequest.url());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value is used; the upload listener passes one percentage at a time.
        request.requestProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after doInBackground, so the request's callbacks can touch the
        // UI.
        if (success) {
            request.requestSuccess();
        } else {
            request.requestFailure();
        }
    }

}
