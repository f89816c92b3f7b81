/*
 * Base screen for one member notification whose id comes from the launching intent: the
 * notification is read from the local realm, or fetched through AppDataController while a spinner
 * shows if it is not stored yet. A subclass sets layoutIntCode before calling super.onCreate and
 * overrides configForValidMemberNotification to fill in its views and hide the spinner. Fetch and
 * mark-as-read callbacks are registered in onResume and removed in onPause, and both lead back to
 * configForMemberNotification. On the first successful configuration it records display and read
 * analytics, or marks the notification read itself.
 */
package com.selvono.goosechase.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.FetchMemberNotificationListener;
import com.selvono.goosechase.listeners.MarkAsReadMemberNotificationListener;
import com.selvono.goosechase.model.MemberNotification;
import com.selvono.goosechase.notifications.NotificationController;
import com.selvono.goosechase.notifications.NotificationUtil;

public class MemberNotificationDetailActivity extends GooseChaseActivity implements FetchMemberNotificationListener, MarkAsReadMemberNotificationListener {

    /**
     * Layout resource passed to setContentView in onCreate; it stays zero unless a subclass
     * assigns it before calling super.onCreate.
     */
    protected int layoutIntCode;
    
    protected String memberNotificationId;
    protected MemberNotification memberNotification;
    /**
     * Read from the extras and passed to every analytics call; Bundle.getInt gives 0 when the key
     * is absent.
     */
    int notificationSource = 0;
    
    protected View mLoadingView; 
    
    /**
     * Makes the analytics and mark-as-read block run once, since configForMemberNotification is
     * reached again from callbacks and onResume.
     */
    private boolean isFirstAppearance = true;
    /**
     * Both flags are set by the fetch callback just before the first configuration, telling it
     * whether the fetch already marked the notification displayed or read.
     */
    private boolean markedAsDisplayedDuringFetch = false;
    private boolean markedAsReadDuringFetch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutIntCode);

        Toolbar toolbar = findViewById(R.id.detailToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        // When the helper returns true, setup stops here: no id is read and no fetch starts.
        if (NotificationUtil.rejigStackIfMemberNotificationLaunch(this, extras)) {
            return;
        }

        // Without a current game the screen closes before reading any notification data.
        if (application.getCurrentGame() == null) {
            finish();
            return;
        }

        memberNotificationId = extras.getString("memberNotificationId");
        memberNotification = realm.where(MemberNotification.class).equalTo("id", memberNotificationId).findFirst();
        notificationSource = extras.getInt("notificationSource");
        
        // Removes any local notification already posted for this id.
        NotificationController.getInstance().clearLocalNotification(memberNotificationId);
        
        mLoadingView = findViewById(R.id.fetchLoadingSpinner);
        // A stored copy is shown at once; otherwise the result arrives through
        // fetchMemberNotificationSuccessAndMarkedAsDisplayed or fetchMemberNotificationFailure.
        if (memberNotification == null) {
            mLoadingView.setVisibility(View.VISIBLE);
            fetchMemberNotification();
        } else {
            configForMemberNotification();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppDataController.getInstance(application).setFetchMemberNotificationListener(this);
        AppDataController.getInstance(application).setMarkAsReadMemberNotificationListener(this);
        // A fetch result that came while paused reached no listener, so a notification not yet
        // shown is looked up again; the fetch stored it.
        if (memberNotification == null && memberNotificationId != null) {
            configForMemberNotification();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the listeners removed, results that arrive while paused are dropped, which is why
        // onResume looks the notification up again.
        AppDataController.getInstance(application).removeFetchMemberNotificationListener();
        AppDataController.getInstance(application).removeMarkAsReadMemberNotificationListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void fetchMemberNotification() {
        AppDataController.getInstance(application).fetchDetailsForMemberNotification(memberNotificationId);
    }

    /**
     * Example: a fetch reports markedAsDisplayed true and markedAsRead false for an unread
     * notification, so display is tracked and markAsRead is called; its success callback returns
     * here with isFirstAppearance already false, so only the view is refreshed.
     */
    private void configForMemberNotification() {
        if (memberNotification == null) {
            memberNotification = realm.where(MemberNotification.class).equalTo("id", memberNotificationId).findFirst();
        }
        // Shown on every call; the subclass hides it once views are filled, and it stays visible
        // if the notification is still not stored.
        mLoadingView.setVisibility(View.VISIBLE);
        
        if (memberNotification != null) {
            if (isFirstAppearance){
                //Context member notification details appearance within app
                if (markedAsDisplayedDuringFetch){
                    Analytics.getInstance().trackNotificationDisplayedWithinApp(memberNotification, notificationSource);
                }
                
                //Context member notification mark as read success
                if (markedAsReadDuringFetch){
                    Analytics.getInstance().trackNotificationRead(memberNotification, true, notificationSource);
                } else if (memberNotification.isRead()){
                    Analytics.getInstance().trackNotificationRead(memberNotification, false, notificationSource);
                } else {
                    memberNotification.markAsRead(application, realm);
                }
            }
            configForValidMemberNotification();
            isFirstAppearance = false;
        }
    }
    
    @Override
    public void fetchMemberNotificationSuccessAndMarkedAsDisplayed(String memberNotificationId, boolean markedAsDisplayed, boolean markedAsRead){        
        // The flags must be stored before configuring, because the first-appearance block reads
        // them.
        markedAsDisplayedDuringFetch = markedAsDisplayed;
        markedAsReadDuringFetch = markedAsRead;
        configForMemberNotification();
    }

    @Override
    public void fetchMemberNotificationFailure() {
        // OK retries the same fetch, so the dialog reappears on each further failure; Cancel
        // closes the screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.alertTitleUnableToLoadFailure)
                .setMessage(R.string.alertMessageNotificationLoadFailure)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchMemberNotification();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    /**
     * Default used when a subclass does not override it: an error toast and an exception recorded
     * to Crashlytics, with no view filled in.
     */
    protected void configForValidMemberNotification() {
        Toast.makeText(this, R.string.toastUnknownError, Toast.LENGTH_SHORT).show();
        Exception exception = new Exception("The configForValidMemberNotification method should be implemented by the child activity");
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    @Override
    public void memberNotificationMarkAsReadSuccess(String memberNotificationId, boolean markedAsDisplayed, boolean markedAsRead){
        
        // A local lookup by the callback's id, which shadows the field; if nothing is stored for
        // that id, no analytics are sent and the view is not refreshed.
        MemberNotification memberNotification =  realm.where(MemberNotification.class).equalTo("id", memberNotificationId).findFirst();
        if (memberNotification == null){
            return;
        }
        
        //Context member notification details appearance within app
        if (markedAsDisplayed){
            Analytics.getInstance().trackNotificationDisplayedWithinApp(memberNotification, notificationSource);
        }
        
        //Context member notification mark as read success
        if (markedAsRead){
            // Only reached when markedAsRead is true, so true is always passed here.
            Analytics.getInstance().trackNotificationRead(memberNotification, markedAsRead, notificationSource);
        }
        
        // After the first appearance this only refreshes the view, so the tracking in
        // configForMemberNotification is not repeated.
        configForMemberNotification();
        
    }
}
