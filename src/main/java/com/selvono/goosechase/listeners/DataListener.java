/*
 * Reports data update success or failure, tagging each with an Integer type code.
 */
package com.selvono.goosechase.listeners;

public interface DataListener {

    void DataUpdateSuccess(Integer type);
    void DataUpdateFailure(Integer type);
}
