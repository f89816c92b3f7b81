/*
 * Base fragment that decides when its data must be reloaded, using a Sync record kept in Realm and
 * keyed by sync type, game, team and member. setSyncType records those keys and loads the matching
 * record into lastSync. onResume calls refresh when auto refresh is on and requiresRefresh finds
 * the record missing, flagged or stale. DataUpdateSuccess then stores a new Sync stamped with the
 * current time for a matching sync type, which restarts the staleness clock.
 */
package com.selvono.goosechase.fragments;

import android.util.Log;

import com.selvono.goosechase.listeners.AutoRefreshListener;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.ScrollToTopListener;
import com.selvono.goosechase.model.Sync;

import java.util.Date;

public class AutoRefreshFragment extends BaseFragment implements AutoRefreshListener, DataListener, ScrollToTopListener {
    /**
     * Compared in milliseconds in requiresRefresh, so 90 becomes 90000 ms.
     */
    private final static int REFRESH_TIME = 90; // this is the period between refreshes in seconds

    /**
     * Read only in onResume; turning it off stops the automatic refresh on resume but leaves
     * requiresRefresh unchanged.
     */
    public boolean isAutoRefreshEnabled = true;

    private Integer syncType;
    private String gameId;
    private String teamId;
    private String memberId;
    /**
     * Null until a record is loaded or written, which isInitialLoad and requiresRefresh both treat
     * as needing data.
     */
    protected Sync lastSync;

    public void onResume() {
        super.onResume();
        if (isAutoRefreshEnabled && requiresRefresh()) {
            Log.i("AutoRefreshFragment", "onResume: Refreshing");
            refresh();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void refresh(){

    }

    @Override
    public void scrollToTop() {

    }

    public Integer getSyncType() {
        return syncType;
    }

    /**
     * A key resets lastSync only when its old value was non-null and differs, so the first call
     * never clears anything and simply loads the record for the given keys.
     */
    public void setSyncType(int syncType, String gameId, String teamId, String memberId) {
        // if the parameters used to identify the sync object have changed, we need it to be replaced
        if ((this.gameId != null && !this.gameId.equals(gameId))
                || (this.teamId != null && !this.teamId.equals(teamId))
                || (this.memberId != null && !this.memberId.equals(memberId))) {
                lastSync = null;
        }

        this.syncType = syncType;
        this.gameId = gameId;
        this.teamId = teamId;
        this.memberId = memberId;

        if (lastSync == null) {
            lastSync = Sync.getLastSync(syncType, gameId, teamId, memberId, realm);
        }
    }

    /**
     * Example: lastUpdated 100 s ago gives 100000 > 90000, so it returns true. A Sync that is no
     * longer valid in Realm returns false.
     */
    public boolean requiresRefresh() {
        return lastSync == null || (lastSync.isValid()
                && (lastSync.lastUpdated == null || lastSync.requiresRefresh ||
                (new Date().getTime() - lastSync.lastUpdated.getTime()) > (1000 * REFRESH_TIME)));
    }

    public boolean isInitialLoad() {
        return lastSync == null;
    }

    public Sync getLastSync() {
        return lastSync;
    }

    /**
     * Compares against the stored syncType, so updates started for other sync types are ignored.
     */
    public void DataUpdateSuccess(Integer syncType) {
        // make sure that this or any nested fragment initiated the data sync
        if (syncType != null && syncType.equals(this.syncType)) {

            lastSync = Sync.parse(this.syncType, gameId, teamId, memberId, new Date(), realm);

            // this flag can be set on the sync object via outside processes to trigger the refresh
            if (lastSync.requiresRefresh()) {
                // Realm only allows changes to managed objects inside a write transaction.
                realm.beginTransaction();
                lastSync.setRequiresRefresh(false);
                realm.commitTransaction();
            }
        }
    }

    public void DataUpdateFailure(Integer syncType) {
        // do nothing here
    }
}
