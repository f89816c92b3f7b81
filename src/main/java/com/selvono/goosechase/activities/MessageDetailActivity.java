/*
 * Message and announcement screen built on the member notification base: it supplies the layout
 * and fills an icon, explainer text, a formatted timestamp and the message body once the
 * notification is available. The toolbar title is chosen by whether the message has a recipient.
 * It replaces only the failure dialog's message text; the retry and cancel behaviour is the same.
 */
package com.selvono.goosechase.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvono.goosechase.R;
import com.selvono.goosechase.model.Message;
import com.selvono.goosechase.model.Notification;
import com.selvono.goosechase.util.DateUtil;

public class MessageDetailActivity extends MemberNotificationDetailActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which passes it to setContentView.
        layoutIntCode = R.layout.layout_message_detail;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void configForValidMemberNotification() {
        Notification notification = memberNotification.getNotification();
        Message message = (notification != null) ? notification.getMessage() : null;

        // Nothing is filled in when the notification carries no message; the spinner is hidden.
        if (notification == null || message == null) {
            mLoadingView.setVisibility(View.GONE);
            return;
        }

        // A message with no recipient is titled as an announcement, otherwise as a message.
        if (message.getRecipient() == null) {
            getSupportActionBar().setTitle(R.string.announcementActivity);
        } else {
            getSupportActionBar().setTitle(R.string.messageActivity);
        }

        ImageView icon = findViewById(R.id.icon);
        TextView explainer = findViewById(R.id.explainer);
        TextView timestamp = findViewById(R.id.timestamp);
        TextView body = findViewById(R.id.body);

        icon.setImageResource(notification.getNotificationIcon());
        explainer.setText(notification.getNotificationExplainerText(false));
        // Formatted by DateUtil from the notification's timestamp; the second argument is false
        // here, as it is for the explainer text.
        timestamp.setText(DateUtil.getPrettyTimestamp(memberNotification.getNotification().getTimestamp(), false));
        body.setText(message.getBody());

        // Hides the spinner that the base class shows on each configuration call.
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void fetchMemberNotificationFailure() {
        // Identical to the base dialog apart from the message-specific failure text.
        new AlertDialog.Builder(this)
                .setTitle(R.string.alertTitleUnableToLoadFailure)
                .setMessage(R.string.alertMessageMessageLoadFailure)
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
}
