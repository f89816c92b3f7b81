/*
 * Upload status events for the added, started, canceled, percent and finished stages, each
 * receiving a String-keyed HashMap of details.
 */
package com.selvono.goosechase.listeners;

import java.util.HashMap;

public interface UploadStatusListener {

    void uploadAdded(HashMap<String, Object> userInfo);
    void uploadStarted(HashMap<String, Object> userInfo);
    void uploadCanceled(HashMap<String, Object> userInfo);
    void uploadPercent(HashMap<String, Object> userInfo);
    void uploadFinished(HashMap<String, Object> userInfo);
}
