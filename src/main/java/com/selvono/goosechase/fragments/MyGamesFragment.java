/*
 * Shows the user's games in one list split into active (draft or live), ended and upcoming
 * sections, plus recommended games they have not joined. Realm queries for games and the user's
 * memberships feed populateList, which rebuilds a MergeAdapter of header views and
 * GameItemAdapters. It reruns when memberships change between onStart and onStop, after a
 * successful sync and after leaving a game. Location comes from the fused provider through a
 * GoogleApiClient built on demand; each non-null fix starts a nearby-games fetch and is stored for
 * populateList's recommendation check. Data listeners are registered in onResume and removed in
 * onPause.
 */
package com.selvono.goosechase.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.adapters.GameItemAdapter;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.DataListener;
import com.selvono.goosechase.listeners.GameLeaveListener;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.util.PermissionsUtil;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.ThemedSwipeRefreshLayout;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MyGamesFragment
        extends GameManagementFragment
        implements DataListener,
        GameLeaveListener,
        SwipeRefreshLayout.OnRefreshListener,
        EasyPermissions.PermissionCallbacks,
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Given to selectGame only for games the user is not a member of; the user's own games pass
     * null instead.
     */
    private static final String SEARCH_METHOD = "Location Recommended";
    private ThemedSwipeRefreshLayout noGamesPullToRefresh;
    private ThemedSwipeRefreshLayout listPullToRefresh;
    private MergeAdapter mergeAdapter;
    private View mLoadingView;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    private ProgressDialog progressDialog;
    private RealmResults<TeamMember> myTeamMembers;
    /**
     * Ids of the recommended games from the last populateList run; refresh sends them to
     * fetchMyGames. It is cleared and refilled on every rebuild.
     */
    private ArrayList<String> gameIdsToUpdate;
    private ListView gameList;

    /**
     * Section keys for buildHeader. The values only need to differ from each other; the order of
     * sections on screen is fixed by populateList, not by these numbers.
     */
    private static final int RECOMMENDED_GAMES = 3;
    private static final int ACTIVE_GAMES = 2;
    private static final int PAST_GAMES = 4;
    private static final int UPCOMING_GAMES = 5;

    /**
     * Realm calls this when the membership results change, such as after joining or leaving. It is
     * added in onStart and removed in onStop, so it runs only while the fragment is started.
     */
    private final RealmChangeListener<RealmResults<TeamMember>> myMembersListener = new RealmChangeListener<RealmResults<TeamMember>>() {
        @Override
        public void onChange(RealmResults<TeamMember> myMembers) {
            populateList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        application = GooseChaseApplication.getInstance();

        View v = inflater.inflate(R.layout.fragment_my_games, container, false);

        // Created before any populateList call, because populateList clears it.
        gameIdsToUpdate = new ArrayList<String>();

        listPullToRefresh = v.findViewById(R.id.listPullToRefresh);
        listPullToRefresh.setOnRefreshListener(this);

        noGamesPullToRefresh = v.findViewById(R.id.noGamesPullToRefresh);
        noGamesPullToRefresh.setOnRefreshListener(this);

        gameList = v.findViewById(R.id.userGameList);

        mLoadingView = v.findViewById(R.id.loadingSpinner);

        progressDialog = new ProgressDialog(getActivity());

        // Live Realm results of the user's memberships that are not deleted; populateList derives
        // "my games" from them, and myMembersListener watches them.
        myTeamMembers = realm.where(TeamMember.class).equalTo("isMyMember", true).equalTo("deleted", false).findAll();

        gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Game clickedGame = (Game) adapterView.getItemAtPosition(position);
                // Non-member rows are recommended games, so they carry SEARCH_METHOD; the user's
                // own games pass null.
                selectGame(clickedGame, clickedGame.isMyGame() ? null : SEARCH_METHOD, null);
            }
        });

        // Long-press on a row builds the menu in onCreateContextMenu.
        registerForContextMenu(gameList);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        myTeamMembers.addChangeListener(myMembersListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        progressDialog.dismiss();
        myTeamMembers.removeChangeListener(myMembersListener);
    }

    @Override
    public void onResume() {
        // The sync type is set before super.onResume and read back through getSyncType to register
        // the data listener below; onPause removes the listener with getSyncType as well.
        setSyncType(0, null, null, null);
        super.onResume();
        AppDataController.getInstance(application).addDataListener(this, getSyncType());
        AppDataController.getInstance(application).setGameLeaveListener(this);
        // populateList runs before displayCorrectLayout because that method reads
        // mergeAdapter.getCount(), and on the first resume mergeAdapter is still null until this
        // call.
        populateList();
        displayCorrectLayout();

        // Location is only sought on devices with a location feature. With fine-location
        // permission already held, tracking starts at once; otherwise the user is prompted unless
        // PermissionsUtil records an earlier rejection.
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

            if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                // Already have permission, do the thing
                startLocationTracking();
            } else if (!PermissionsUtil.hasBeenRejected(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Util.promptForRecommendedGames(getActivity(), this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppDataController.getInstance(application).removeDataListener(this, getSyncType());
        AppDataController.getInstance(application).removeGameLeaveListener();
        // Updates are removed while the client is still connected, because stopLocationTracking
        // does nothing once isConnected is false.
        stopLocationTracking();
        // Disconnecting also ends a connection still being made, whose onConnected would register
        // updates after the pause; onResume builds and connects a new client.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    /**
     * Rebuilds the adapter from scratch on each call. Games come sorted by sortPriority
     * descending, then name ascending, and each section keeps that order. Example: my live game A
     * (priority 2), my upcoming game B (priority 1) and non-member recommended game C give the
     * rows "happening now" header, A, "upcoming" header, B, "recommended" header, C. Empty
     * sections get no header.
     */
    public void populateList() {
        mergeAdapter = new MergeAdapter();

        RealmResults<Game> queryGames = realm.where(Game.class)
                .equalTo("deleted", false)
                .findAllSorted("sortPriority", Sort.DESCENDING, "name", Sort.ASCENDING);

        ArrayList<Game> recommendedGames = new ArrayList<Game>();
        ArrayList<Game> currentGames = new ArrayList<Game>();
        ArrayList<Game> pastGames = new ArrayList<Game>();
        ArrayList<Game> upcomingGames = new ArrayList<Game>();

        gameIdsToUpdate.clear();

        ArrayList<String> myGameIds = new ArrayList<String>();
        // A membership whose team has no game adds nothing.
        for (TeamMember tm : myTeamMembers) {
            Game game = tm.getTeam().getGame();
            if (game != null) {
                myGameIds.add(game.getId());
            }
        }

        for (Game g : queryGames) {
            if (myGameIds.contains(g.getId())) {
                // Upcoming is tested first, so an upcoming game goes to that section even if it is
                // also draft or live. Any game that is neither upcoming, draft nor live is filed
                // as ended.
                if (g.isUpcoming()) {             // Future Games
                    upcomingGames.add(g);
                } else if (g.isDraft() || g.isLive()) {
                    currentGames.add(g);        // Live Games
                } else {
                    pastGames.add(g);       //Ended games
                }
            } else if (g.isRecommended(mLastLocation)) {
                recommendedGames.add(g);
                gameIdsToUpdate.add(g.getId());
            }
        }

        if (currentGames.size() > 0) {
            mergeAdapter.addView(buildHeader(ACTIVE_GAMES));
            mergeAdapter.addAdapter(new GameItemAdapter(getActivity(), currentGames, true));
        }

        if (pastGames.size() > 0) {
            mergeAdapter.addView(buildHeader(PAST_GAMES));
            mergeAdapter.addAdapter(new GameItemAdapter(getActivity(), pastGames, true));
        }

        if (!upcomingGames.isEmpty()) {
            mergeAdapter.addView(buildHeader(UPCOMING_GAMES));
            mergeAdapter.addAdapter(new GameItemAdapter(getActivity(), upcomingGames, true));
        }

        if (recommendedGames.size() > 0) {
            mergeAdapter.addView(buildHeader(RECOMMENDED_GAMES));
            mergeAdapter.addAdapter(new GameItemAdapter(getActivity(), recommendedGames, true));
        }

        gameList.setAdapter(mergeAdapter);
    }

    /**
     * Picks one of three states. During the initial load the spinner shows over the list layout.
     * With zero rows the empty layout shows. Otherwise the list shows. Outside the initial load,
     * mergeAdapter must already be built.
     */
    private void displayCorrectLayout() {
        if (isInitialLoad()) {
            mLoadingView.setVisibility(View.VISIBLE);
            listPullToRefresh.setVisibility(View.VISIBLE);
            noGamesPullToRefresh.setVisibility(View.GONE);

        } else if (mergeAdapter.getCount() == 0) {
            mLoadingView.setVisibility(View.GONE);
            noGamesPullToRefresh.setVisibility(View.VISIBLE);
            listPullToRefresh.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.GONE);
            noGamesPullToRefresh.setVisibility(View.GONE);
            listPullToRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflated with gameList as parent only for layout params, not attached; the MergeAdapter
     * places it. A section value outside the four cases keeps the layout's own text.
     */
    private View buildHeader(int section) {
        TextView text = (TextView) getActivity().getLayoutInflater()
                .inflate(R.layout.list_header, gameList, false);

        switch (section) {
            case ACTIVE_GAMES:
                text.setText(R.string.header_happening_now);
                break;
            case PAST_GAMES:
                text.setText(R.string.header_ended);
                break;
            case RECOMMENDED_GAMES:
                text.setText(R.string.header_recommended);
                break;
            case UPCOMING_GAMES:
                text.setText(R.string.header_upcoming);
                break;
        }

        return text;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the user's own games get an item, and the item id is the game id parsed as an int,
        // so onContextItemSelected can turn it back into the id with String.valueOf. The id must
        // be a decimal string within int range, or parseInt throws NumberFormatException.
        if (v == gameList) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Game selectedGame = (Game) gameList.getItemAtPosition(info.position);

            SpannableString spanString = new SpannableString(getString(R.string.leaveExperience));
            // Spans the whole label in the error colour.
            spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.error)), 0, spanString.length(), 0);

            if (selectedGame.isMyGame()) {
                menu.add(0, Integer.parseInt(selectedGame.getId()), 0, spanString);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is read as the game id, which matches the only item onCreateContextMenu
        // adds.
        final String gameId = String.valueOf(item.getItemId());

        Util.showCancelDialog(getActivity(),
                getString(R.string.alertTitleLeaveExperience),
                getString(R.string.alertMessageLeaveExperience),
                getString(R.string.alertButtonLeave),
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog stays up until GameLeaveSuccessful or
                        // GameLeaveFailure dismisses it, or onStop does.
                        progressDialog.setTitle(R.string.progressLeaving);
                        progressDialog.show();

                        // The leave request needs the membership id, not the game id, so the game
                        // is looked up again to reach its member record.
                        Game gameToLeave = realm.where(Game.class).equalTo("id", gameId).findFirst();
                        String membershipId = gameToLeave.getMyMember().getId();
                        AppDataController.getInstance(application).leaveGame(membershipId);
                    }
                });

        return true;
    }

    @Override
    public void DataUpdateSuccess(Integer syncType) {
        // Either refresh layout may have started the sync, so both indicators are cleared before
        // the list and layout are rebuilt.
        super.DataUpdateSuccess(syncType);
        listPullToRefresh.setRefreshing(false);
        noGamesPullToRefresh.setRefreshing(false);
        populateList();
        displayCorrectLayout();
    }

    @Override
    public void DataUpdateFailure(Integer syncType) {
        listPullToRefresh.setRefreshing(false);
        noGamesPullToRefresh.setRefreshing(false);
        // On failure the existing list is left as it is; only the spinner is hidden.
        mLoadingView.setVisibility(View.GONE);

        Util.showNetworkFailureDialog(getActivity());
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Fetches the user's games along with the recommended ids from the last rebuild, then the
     * memberships. If permission is held it restarts location tracking through
     * onPermissionsGranted, which ignores the request code 6.
     */
    public void refresh() {
        super.refresh();

        AppDataController.getInstance(application).fetchMyGames(gameIdsToUpdate, getSyncType());
        AppDataController.getInstance(application).fetchMyTeamMembers(getSyncType());

        String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            onPermissionsGranted(6, Arrays.asList(perms));
        }
    }

    /**
     * Takes a View so it fits a click-handler signature; the view itself is ignored.
     */
    public void refresh(View v) {
        refresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions reads the result and calls onPermissionsGranted or onPermissionsDenied
        // on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Some permissions have been granted
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationTracking();
        }
    }

    /**
     * With no client, one is built with the location API and connected, and onConnected later
     * starts tracking. With an existing client it calls onConnected directly, and
     * startLocationTracking does nothing if that client has not connected yet.
     */
    protected synchronized void buildAndConnectGoogleApiClient() {
        if (mGoogleApiClient == null) {

            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }

        else {
            onConnected(null);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Once connected, startLocationTracking takes its isConnected branch.
        startLocationTracking();
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {}

    /**
     * With no client it only starts building one, so the fix comes later through onConnected.
     */
    private void startLocationTracking() {
        if (mGoogleApiClient == null) {
            buildAndConnectGoogleApiClient();
        } else if (mGoogleApiClient.isConnected()) {
            FragmentActivity activity = getActivity();

            if (activity != null) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    // Use the recent cached location if it is less than 5 minutes old
                    if (lastLocation != null && (System.currentTimeMillis() - lastLocation.getTime() < (1000L * 60 * 5))) {
                        onLocationChanged(lastLocation);
                    } else if (mLocationRequest == null) {
                        mLocationRequest = new LocationRequest();
                        mLocationRequest.setInterval(5 * 1000L);
                        mLocationRequest.setFastestInterval(3 * 1000L);
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                        mLocationRequest.setSmallestDisplacement(0.1f);
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                    }
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is stored too, replacing the earlier fix.
        mLastLocation = location;

        if (mLastLocation != null) {
            // Stop location tracking once we get a good reading
            if (mLastLocation.getAccuracy() < 1000f) {
                stopLocationTracking();
            }
            AppDataController.getInstance(application).fetchNearbyGames(mLastLocation);
        }

        // This only adjusts visibility; the new location reaches the list on populateList's next
        // run.
        if (mergeAdapter != null && mergeAdapter.getCount() > 0) {
            displayCorrectLayout();
        }
    }

    protected void stopLocationTracking() {
        // Removal happens only while connected and with permission held; otherwise
        // mLocationRequest stays set and startLocationTracking will not request again.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationRequest = null;
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void GameLeaveSuccessful(TeamMember member) {
        // The server has confirmed the leave, so the member is removed from the local Realm and
        // the list and layout are rebuilt.
        progressDialog.dismiss();
        member.removeFromGame(getActivity(), realm, false, false);
        populateList();
        displayCorrectLayout();
    }

    @Override
    public void GameLeaveFailure() {
        progressDialog.dismiss();
        // The list is left unchanged and the user sees an error dialog.
        Util.showAlertDialog(getActivity(), getString(R.string.alertMessageLeaveExperienceError));
    }
}
