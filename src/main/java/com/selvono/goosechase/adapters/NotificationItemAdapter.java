/*
 * Shows a member's notifications as rows with a read or unread background, type icon, explainer
 * text and timestamp, plus a thumbnail of the related submission for rewarded, rejected and like
 * notifications. When that submission's mission has an id but an empty name, the row requests the
 * mission's details. The request goes from the ViewHolder to the adapter and on to the owning
 * fragment, and is dropped when the fragment does not implement FetchMissionListener. The preview
 * stays invisible until its image finishes loading.
 */
package com.selvono.goosechase.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvono.goosechase.R;
import com.selvono.goosechase.listeners.FetchMissionListener;
import com.selvono.goosechase.model.MemberNotification;
import com.selvono.goosechase.model.Notification;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.MissionUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class NotificationItemAdapter extends ArrayAdapter<MemberNotification> implements FetchMissionListener {

    private final Fragment fragment;
    /**
     * Read by position in getView; it is the same list handed to the superclass.
     */
    private final ArrayList<MemberNotification> memberNotifications;

    public NotificationItemAdapter(Fragment fragment, ArrayList<MemberNotification> memberNotifications) {
        super(fragment.getContext(), R.layout.cell_notification, memberNotifications);
        this.fragment = fragment;
        this.memberNotifications = memberNotifications;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell;

        if (convertView == null) {
            ViewHolder newHolder = new ViewHolder();
            // Inflated against the parent without attaching so the cell takes the list's layout
            // params; the holder is built only here and read back from the tag below for new and
            // recycled cells alike.
            cell = LayoutInflater.from(fragment.getContext()).inflate(R.layout.cell_notification, parent, false);
            newHolder.icon = cell.findViewById(R.id.icon);
            newHolder.explainer = cell.findViewById(R.id.explainer);
            newHolder.timestamp = cell.findViewById(R.id.timestamp);
            newHolder.previewIcon = cell.findViewById(R.id.previewIcon);
            cell.setTag(newHolder);
        } else {
            cell = convertView;
        }

        final ViewHolder holder = (ViewHolder)cell.getTag();
        MemberNotification memberNotification = memberNotifications.get(position);
        Notification notification = memberNotification.getNotification();
        // Set on every bind, both ways, so a recycled cell does not keep the read state of the
        // notification it showed before.
        cell.setBackground(getContext().getResources().getDrawable(memberNotification.isRead() ? R.drawable.list_cell : R.drawable.list_cell_unread));
        holder.icon.setImageResource(notification.getNotificationIcon());
        holder.explainer.setText(notification.getNotificationExplainerText(true));

        holder.timestamp.setText(DateUtil.getPrettyTimestamp(notification.getTimestamp(), false));

        // Only some notification types carry a submission to preview
        Submission submission = null;
        // A rewarded notification reaches its submission through its bonus, while rejected and
        // like notifications carry it directly; every other type leaves it null and takes the
        // no-preview branch.
        switch (notification.getType()) {
            case Notification.NOTIFICATION_TYPE_MISSION_REWARDED:
                submission = notification.getBonus().getSubmission();
                break;
            case Notification.NOTIFICATION_TYPE_SUBMISSION_REJECTED:
            case Notification.NOTIFICATION_TYPE_REACTION_LIKE:
                submission = notification.getSubmission();
                break;
        }

        // INVISIBLE keeps the preview's space while the thumbnail loads; only onLoadingComplete
        // makes it visible, so a failed or cancelled load leaves an empty gap.
        holder.previewIcon.setVisibility(View.INVISIBLE);
        if (submission != null) {
            String missionId = submission.getMission().getId();
            String missionName = submission.getMission().getName();
            // A mission with an id but an empty name triggers a detail request, and the request
            // repeats on each bind of the row for as long as the name stays empty.
            if (missionId.length() > 0 && missionName.length() == 0) {
                holder.fetchMissionDetail(missionId);
            }
            MissionUtil.setThumbnailForSubmission(holder.previewIcon, submission, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    holder.previewIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        } else {
            // With no submission the preview takes no space at all, and a load still running for
            // the row this cell showed before must not show it again when it finishes.
            ImageLoader.getInstance().cancelDisplayTask(holder.previewIcon);
            holder.previewIcon.setVisibility(View.GONE);
        }

        return cell;
    }

    @Override
    public void fetchMissionDetail(String missionId) {
        // Requests and their outcomes pass straight to the fragment; if it does not implement
        // FetchMissionListener they are ignored without error.
        if (fragment instanceof FetchMissionListener) {
            ((FetchMissionListener)fragment).fetchMissionDetail(missionId);
        }
    }

    @Override
    public void fetchMissionDetailSuccess() {
        if (fragment instanceof FetchMissionListener) {
            ((FetchMissionListener)fragment).fetchMissionDetailSuccess();
        }
    }

    @Override
    public void fetchMissionDetailFailure() {
        if (fragment instanceof FetchMissionListener) {
            ((FetchMissionListener)fragment).fetchMissionDetailFailure();
        }
    }

    /**
     * Doubles as a FetchMissionListener that forwards each call to the enclosing adapter.
     */
    class ViewHolder implements FetchMissionListener {
        ImageView icon;
        TextView explainer;
        TextView timestamp;
        ImageView previewIcon;

        @Override
        public void fetchMissionDetail(String missionId) {
            NotificationItemAdapter.this.fetchMissionDetail(missionId);
        }

        @Override
        public void fetchMissionDetailSuccess() {
            NotificationItemAdapter.this.fetchMissionDetailSuccess();
        }

        @Override
        public void fetchMissionDetailFailure() {
            NotificationItemAdapter.this.fetchMissionDetailFailure();
        }
    }
}
