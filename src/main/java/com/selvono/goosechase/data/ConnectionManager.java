/*
 * Limits how many HTTP requests run at once: up to 501 are started at once and kept as active, and
 * later ones wait in a first-in, first-out queue. Each removeRequest call frees a slot and starts
 * the oldest waiting request.
 */
package com.selvono.goosechase.data;

import com.selvono.goosechase.network.HTTPRequest;

import java.util.Vector;

public class ConnectionManager {
    private static ConnectionManager connectionManager;

    private final Vector<HTTPRequest> activeRequests;
    private final Vector<HTTPRequest> queuedRequests;
    
    public static ConnectionManager getInstance(){
        if(connectionManager == null){
            connectionManager = new ConnectionManager();
        }
        
        return connectionManager;
    }
    
    public ConnectionManager(){
        activeRequests = new Vector<>();
        queuedRequests = new Vector<>();
    }

    public void addRequest(HTTPRequest request){
        // A size over 500 means 501 requests are already active, so this one waits unstarted until
        // a later removeRequest call starts it.
        if(activeRequests.size() > 500){
            queuedRequests.add(request);
        }
        else{
            activeRequests.add(request);
            request.startRequest();
        }
    }
    
    public void removeRequest(HTTPRequest request){
        activeRequests.remove(request);
        
        // Moves only the oldest queued request into the active list and starts it.
        if(queuedRequests.size() > 0){
            HTTPRequest queuedRequest = queuedRequests.elementAt(0);
            activeRequests.add(queuedRequest);
            queuedRequests.remove(0);
            queuedRequest.startRequest();
        }
    }
}
