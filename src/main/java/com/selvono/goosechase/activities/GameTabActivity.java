/*
 * Hosts a game's five tabs (missions, feed, leaderboard, notifications and my activity) as
 * ViewPager pages tied to a TabLayout whose tabs get custom icon views with a badge. onCreate
 * first moves the game id from the launching intent into the application. If that still leaves no
 * current game, it leaves for the games list or logs out and builds no UI, so tabLayout and member
 * stay null and the later methods check for that. While resumed, a Realm listener on the game's
 * own member refreshes the notifications badge, and an ActionBarUploadHelper follows
 * SubmissionManager's upload state; onPause detaches both.
 */
package com.selvono.goosechase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.data.SubmissionManager;
import com.selvono.goosechase.fragments.AutoRefreshFragment;
import com.selvono.goosechase.fragments.FeedTabFragment;
import com.selvono.goosechase.fragments.MissionTabFragment;
import com.selvono.goosechase.fragments.NotificationTabFragment;
import com.selvono.goosechase.fragments.ProfileFragment;
import com.selvono.goosechase.fragments.RankTabFragment;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.notifications.NotificationController;
import com.selvono.goosechase.util.ActionBarUploadHelper;
import com.selvono.goosechase.widgets.TintableImageView;

import io.realm.ObjectChangeSet;
import io.realm.RealmObjectChangeListener;

import java.util.Arrays;

public class GameTabActivity extends GooseChaseActivity {

    private MissionTabFragment missionTabFragment;
    private FeedTabFragment feedTabFragment;
    private RankTabFragment rankTabFragment;
    private ProfileFragment profileTabFragment;
    private NotificationTabFragment notificationTabFragment;
    private ViewPager mViewPager;
    private FragmentStatePagerAdapter adapter;
    private TabLayout tabLayout;
    private ActionBarUploadHelper helper;
    private Game game;
    private TeamMember member;

    /**
     * Realm passes the names of the changed fields. Only a change to undisplayedNotifications
     * redraws the badge; other edits to the member are ignored.
     */
    private final RealmObjectChangeListener<TeamMember> undisplayedListener = new RealmObjectChangeListener<TeamMember>() {
        @Override
        public void onChange(TeamMember object, ObjectChangeSet changeSet) {
            if (Arrays.asList(changeSet.getChangedFields()).contains("undisplayedNotifications")) {
                updateMostRecentNotificationsBadge();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if came from Intent
        final Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("gameId") != null) {
            final String gameId = extras.getString("gameId");
            // Sets the current game before getCurrentGame is read below, so an intent carrying a
            // gameId can switch games.
            application.setCurrentGameId(gameId);

            // Clear the local notification
            final String notificationId = extras.getString("memberNotificationId");
            if (notificationId != null) {
                NotificationController.getInstance().clearLocalNotification(notificationId);
            }
        }

        // With no current game, a saved login goes to the games list and otherwise the user is
        // logged out. CLEAR_TASK with NEW_TASK clears this task, this activity included, so the
        // games list becomes its root.
        if (application.getCurrentGame() == null) {
            if (AppDataController.getInstance(application).checkSavedLogin()) {
                Intent i = new Intent(this, MyGamesActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                AppDataController.getInstance(application).logout(this);
            }
            // Returning here skips setContentView and every field set below, leaving tabLayout and
            // member null.
            return;
        }

        setContentView(R.layout.layout_game_tab);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_home);
        toolbar.setNavigationContentDescription(R.string.contentDescriptionNavigateHome);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMyGames();
            }
        });

        game = GooseChaseApplication.getInstance().getCurrentGame();
        member = game.getMyMember();

        mViewPager = findViewById(R.id.viewpager);

        // Fragments are cached in fields, so getItem returns the same instance for a position
        // every time. After a recreation the pager restores its own fragments instead, so
        // onTabReselected asks the adapter for the one it holds. Any position outside 1-4 falls
        // through to missions.
        adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                // Five pages, one per Tabs value 0 to 4. getItem, onTabSelected and setupTabIcons
                // all switch on these same positions, so changing the count means changing each of
                // them.
                return 5;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 1:
                        if (feedTabFragment == null) {
                            feedTabFragment = new FeedTabFragment();
                        }
                        return feedTabFragment;

                    case 2:
                        if (rankTabFragment == null) {
                            rankTabFragment = new RankTabFragment();
                        }
                        return rankTabFragment;

                   case 3:
                       if (notificationTabFragment == null) {
                           notificationTabFragment = new NotificationTabFragment();
                       }
                        return notificationTabFragment;

                    case 4:
                        if (profileTabFragment == null) {
                            profileTabFragment = new ProfileFragment();
                            // The flag is set only once, when the fragment is created and before
                            // the pager first receives it.
                            profileTabFragment.isProfileTab = true;
                        }
                        return profileTabFragment;

                    default:
                        if (missionTabFragment == null) {
                            missionTabFragment = new MissionTabFragment();
                        }
                        return missionTabFragment;
                }
            }
        };

        mViewPager.setAdapter(adapter);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Keeps the toolbar title in step with the selected page. Positions outside 0 to 4
                // leave the title unchanged.
                switch (tab.getPosition()) {
                    case 0:
                        toolbar.setTitle(getString(R.string.tabMissions));
                        break;
                    case 1:
                        toolbar.setTitle(getString(R.string.tabFeed));
                        break;
                    case 2:
                        toolbar.setTitle(getString(R.string.tabLeaderboard));
                        break;
                    case 3:
                        toolbar.setTitle(getString(R.string.tabNotifications));
                        break;
                    case 4:
                        toolbar.setTitle(getString(R.string.tabMyActivity));
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
                // instantiateItem gives the fragment the pager shows, restored ones included. Every
                // fragment returned by getItem must implement AutoRefreshFragment, or this cast
                // throws.
                AutoRefreshFragment fragment = (AutoRefreshFragment) adapter.instantiateItem(mViewPager, tab.getPosition());
                // A second tap on the current tab scrolls that tab's content back to the top.
                fragment.scrollToTop();
            }
        });

        // Must follow setupWithViewPager, which creates one tab per adapter page. Before that,
        // getTabCount is zero and no icons would be set.
        setupTabIcons();
        // The missions tab starts selected, so its custom view is marked selected to match.
        TabLayout.Tab tabAt = tabLayout.getTabAt(Tabs.MISSION_TAB.getValue());
        if (tabAt != null) {
            if (tabAt.getCustomView() != null) {
                tabAt.getCustomView().setSelected(true);
            }
        }
        // The tab listener was added after the first tab was already selected, so it never fired
        // for missions. The initial title is set here instead.
        setTitle(getString(R.string.tabMissions));
    }

    private void setupTabIcons() {
        if (tabLayout == null) {
            return;
        }

        // Builds each tab's custom view: the icon with the tab name as its content description,
        // plus the badge set by configIconBadgeForTab.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            String tabContentDescription = "";
            int tabIcon = -1;

            switch (i) {
                case 0:
                    tabIcon = R.drawable.ic_tab_missions;
                    tabContentDescription = getString(R.string.tabMissions);
                    break;
                case 1:
                    tabIcon = R.drawable.ic_tab_newsfeed;
                    tabContentDescription = getString(R.string.tabFeed);
                    break;
                case 2:
                    tabIcon = R.drawable.ic_tab_leaderboard;
                    tabContentDescription = getString(R.string.tabLeaderboard);
                    break;
                case 3:
                    tabIcon = R.drawable.ic_tab_notifications;
                    tabContentDescription = getString(R.string.tabNotifications);
                    break;
                case 4:
                    tabIcon = R.drawable.ic_tab_my_activity;
                    tabContentDescription = getString(R.string.tabMyActivity);
                    break;
            }

            // Inflated without attaching, since setCustomView adds the view to the tab itself.
            RelativeLayout tabView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.game_tab_icons, tabLayout, false);
            TintableImageView imageView = tabView.findViewById(R.id.tabIcon);
            imageView.setImageResource(tabIcon);
            imageView.setContentDescription(tabContentDescription);
            configIconBadgeForTab(tabView, i);
            tabLayout.getTabAt(i).setCustomView(tabView);
        }
    }

    /**
     * Redraws only the notifications tab's badge. tabLayout is null when onCreate left early, and
     * the custom view is null before setupTabIcons has run; in both cases nothing happens.
     */
    private void updateMostRecentNotificationsBadge() {
        if (tabLayout == null) {
            return;
        }

        int tabPosition = Tabs.NOTIFICATIONS_TAB.getValue();
        TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
        RelativeLayout customView = (RelativeLayout) tab.getCustomView();
        if (customView == null) {
            return;
        }

        configIconBadgeForTab(customView, tabPosition);
    }

    private void configIconBadgeForTab(RelativeLayout tabView, int tabPosition) {
        TextView notificationBadge = tabView.findViewById(R.id.notificationBadge);
        // The count is read from the member on each call, so the badge reflects the current Realm
        // value rather than a stored copy.
        int notificationCount = member.getUndisplayedNotifications();

        // Only the notifications tab shows a badge, and only for a positive count. A count of 3
        // shows "3", while a count of 0, or any other tab, hides it. INVISIBLE keeps the badge's
        // layout space.
        if (tabPosition == Tabs.NOTIFICATIONS_TAB.getValue() && notificationCount > 0) {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setText(String.valueOf(notificationCount));
        } else {
            notificationBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().endSession(this);

        if (member != null) {
            member.removeAllChangeListeners();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Created once and reused, so the instance added to SubmissionManager here is the same one
        // removed in onPause.
        if (helper == null) {
            helper = new ActionBarUploadHelper(this);
        }

        // Syncs the helper with the current upload state before it starts receiving changes, so a
        // state reached while paused is still shown.
        handleUploadState();
        SubmissionManager.getInstance(application).addUploadStatusListener(helper);

        // The member listener is off while paused, so the badge is refreshed here to pick up
        // changes made in the meantime.
        updateMostRecentNotificationsBadge();
        if (member != null) {
            // Each resume adds the listener once and each pause removes all of the member's
            // listeners, so registrations do not pile up.
            member.addChangeListener(undisplayedListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        SubmissionManager.getInstance(application).removeUploadStatusListener(helper);
        if (member != null) {
            member.removeAllChangeListeners();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            Intent settingsIntent = new Intent(this, TeamSettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Precondition: helper is set, which first happens in onResume.
     */
    public void handleUploadState() {
        helper.handleState(SubmissionManager.getInstance(application).getState());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_game, menu);
        return true;
    }

    /**
     * Returns null until the first onResume has created the helper.
     */
    public ActionBarUploadHelper getHelper() {
        return helper;
    }

    @Override
    public void onBackPressed() {
        // Guest accounts get no back action: super is not called, so the screen stays. All other
        // users go to the games list with the task cleared.
        if (!application.getCurrentUser().isGuestAccount()) {
            returnToMyGames();
        }
    }

    private void returnToMyGames() {
        // Uses the same flags as onCreate, so the games list replaces this whole task rather than
        // stacking above it.
        Intent i = new Intent(this, MyGamesActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Tab positions in the pager and the TabLayout. getValue gives the index used with getTabAt.
     */
    private enum Tabs {
        MISSION_TAB(0),
        FEED_TAB(1),
        RANK_TAB(2),
        NOTIFICATIONS_TAB(3),
        PROFILE_TAB(4);

        private final int _value;

        /**
         * Linear search over the five values. Returns null for any int outside 0 to 4.
         */
        public static Tabs fromInt(int value) {
            for (Tabs tab : Tabs.values()) {
                if (tab.getValue() == value) {
                    return tab;
                }
            }
            return null;
        }

        public int getValue() {
            return _value;
        }

        Tabs(int _value) {
            this._value = _value;
        }
    }
}
