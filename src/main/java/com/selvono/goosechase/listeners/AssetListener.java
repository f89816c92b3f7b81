/*
 * Callback contract reporting whether an asset update succeeded or failed.
 */
package com.selvono.goosechase.listeners;

public interface AssetListener {

    void assetUpdateSuccess();
    void assetUpdateFailure();
}
