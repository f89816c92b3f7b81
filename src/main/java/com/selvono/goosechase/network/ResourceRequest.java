package com.selvono.goosechase.network;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.selvono.goosechase.AsyncTasks.ResourceAsyncTask;
import com.selvono.goosechase.listeners.ResourceRequestListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A request that is executed by a ResourceAsyncTask and reports its outcome and progress to a
 * ResourceRequestListener.
 */

public class ResourceRequest extends HTTPRequest{

    /// The listener for when this request completes
    ResourceRequestListener listener;

    private HashMap<String, Object> files;

    // The returned value from the server
    JSONObject result;
    String location;

    private Integer syncType;

    /**
     * The third argument is passed on as the resource type.
     */
    public ResourceRequest(int resultId, int requestType, int resourceType, String url, ResourceRequestListener listener, String authorizationHeaderString){
        super(resultId, requestType, resourceType, url, authorizationHeaderString);
        this.listener = listener;
    }

    @Override
    public void startRequest() {
        // Uses the shared thread pool, so several requests can run at once instead of queueing on
        // the serial default executor.
        new ResourceAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[0]);
    }

    @Override
    public void requestSuccess(){
        // The request is removed from ConnectionManager before the listener hears of it. listener
        // must be non-null.
        super.requestSuccess();
        this.listener.requestSuccess(this);
    }

    @Override
    public void requestFailure(){
        super.requestFailure();
        this.listener.requestFailure(this);
    }

    /**
     * Sets the files of this request
     * @param files the files to be added
     */
    public void addFiles(HashMap<String, Object> files){
        // Replaces any earlier files map instead of merging into it. The map itself is stored, not
        // a copy.
        this.files = files;
    }

    /**
     * Forwards progress to the listener together with this request.
     */
    public void requestProgress(int progress){
        this.listener.requestProgress(this, progress);
    }

    /**
     * @return the files of this request
     */
    public HashMap<String, Object> getFiles() {
        return files;
    }

    public Integer getSyncType() {
        return syncType;
    }

    public void setSyncType(Integer syncType) {
        this.syncType = syncType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String loc) {
        this.location = loc;
    }

    public JSONObject getJSONResult() {
        return result;
    }

    public void setJSONResult(JSONObject result) {
        this.result = result;
    }

}
