package com.selvono.goosechase.network;

import com.selvono.goosechase.data.ConnectionManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Base class for requests. Objects of this class hold the request parameters and are removed
 * from the ConnectionManager when they succeed or fail. Subclasses define how a request is started.
 */

public abstract class HTTPRequest {

    /// HTTP request parameters information
    private final Hashtable<String, Object> params;
    private final String authorizationHeaderString;

    /// The identifier for the request, completely determined by the client
    protected int resultCode;

    // The URL of this request
    protected String url;

    // The type of request
    private final int requestType;

    // The HTTP returned code
    private int httpResponseCode;

    // The expected type of the resource
    private final int resourceType;

    /**
     * Initializes a HTTPRequest with its parameters.
     * @param resultCode the identifier for the request
     * @param requestType the type of this request
     * @param resourceType the type of the resource
     * @param url the URL of this request
     * @param  authorizationHeaderString the authorization header value of this request
     */
    public HTTPRequest(int resultCode, int requestType, int resourceType, String url, String authorizationHeaderString){
        this.resultCode = resultCode;
        this.requestType = requestType;
        this.resourceType = resourceType;
        this.url = url;
        this.authorizationHeaderString = authorizationHeaderString;

        this.params = new Hashtable<String, Object>();
    }

    public abstract void startRequest();

    /**
     * A callback to be called when the request succeeds.
     */
    public void requestSuccess(){
        // Both callbacks remove the request from ConnectionManager. Overrides call super before
        // notifying their listener.
        ConnectionManager.getInstance().removeRequest(this);
    }

    /**
     * A callback to be called when the request fails.
     */
    public void requestFailure(){
        ConnectionManager.getInstance().removeRequest(this);
    }

    /**
     * Adds a String parameter to this request
     * @param key the name of the String object to add
     * @param value the value of the String object to add
     */
    public void addParam(String key, String value){

        // params is a Hashtable, so a null key or null value throws NullPointerException. An
        // existing key is overwritten whatever type its old value had.
        params.put(key, value);
    }

    /**
     * Adds an integer object parameter to this request
     * @param key the name of the integer object to add
     * @param value the value of the integer object to add
     */
    public void addParam(String key, int value){

        // Stored autoboxed as an Integer.
        params.put(key, value);
    }

    /**
     * Adds an boolean object parameter to this request
     * @param key the name of the boolean object to add
     * @param value the value of the boolean object to add
     */
    public void addParam(String key, boolean value){

        params.put(key, value);
    }

    /**
     * Adds an Map object parameter to this request
     * @param key the name of the Map object to add
     * @param value the value of the Map object to add
     */
    public void addParam(String key, Map<String,Object> value) {

        params.put(key, value);
    }


    /**
     * Adds all entries of a Map as parameters to this request
     * @param newParams the Map whose entries are added
     */
    public void addParams(HashMap<String, Object> newParams) {

        // Merges into the existing params. An entry with a null key or value throws, and entries
        // copied before it stay.
        params.putAll(newParams);
    }

    /**
     * Returns the live table, not a copy. Changes made through it alter this request.
     */
    public Hashtable<String, Object> getParams(){
        return this.params;
    }

    /**
     * Replaces all params. Because clear runs first, a null entry in newParams leaves only the entries
     * copied before it.
     */
    public void setParams(HashMap<String, Object> newParams) {

        this.params.clear();
        this.params.putAll(newParams);
    }

    /**
     * Request URL
     * @return the URL of this request
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the identifier for this request
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * @return the type of request represented by this request
     */
    public int getRequestType() {
        return requestType;
    }

    /**
     * @return the HTTP code from the server
     */
    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    /**
     * Stays 0 until the code running the request stores the server's status.
     */
    public void setHttpResponseCode(int code) {
        this.httpResponseCode = code;
    }

    /**
     * @return the expected type of the resource
     */
    public int getResourceType() {
        return resourceType;
    }

    public String getAuthorizationHeaderString() {
        return authorizationHeaderString;
    }
}
