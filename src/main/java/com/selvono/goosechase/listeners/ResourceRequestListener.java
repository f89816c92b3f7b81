/*
 * Per-request callbacks: integer progress updates, then success or failure, each passed the
 * ResourceRequest.
 */
package com.selvono.goosechase.listeners;

import com.selvono.goosechase.network.ResourceRequest;

public interface ResourceRequestListener {
    void requestProgress(ResourceRequest request, int progress);
    void requestFailure(ResourceRequest request);
    void requestSuccess(ResourceRequest request);
}
