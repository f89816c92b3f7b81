/*
 * Shows submissions as SubmissionCard cells. A card is rebound only when its cell is given a
 * different submission object, and every card except the one at primaryPosition is paused. Each
 * ViewHolder acts as its card's listener: a username tap opens ProfileActivity for the submitting
 * team. A request for missing mission details goes to the adapter and from there to the owning
 * fragment if it implements FetchMissionListener. The adapter also holds a set of MapView objects
 * that callers reach through getMaps.
 */
package com.selvono.goosechase.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.MapView;
import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.ProfileActivity;
import com.selvono.goosechase.listeners.FetchMissionListener;
import com.selvono.goosechase.listeners.SubmissionCardListener;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.widgets.SubmissionCard;

import java.util.ArrayList;
import java.util.HashSet;

public class SubmissionsAdapter extends ArrayAdapter<Submission> implements FetchMissionListener {

    private final Fragment fragment;
    private final ArrayList<Submission> submissions;

    /**
     * getMaps returns this set itself, not a copy, so callers and the adapter share one set.
     */
    private final HashSet<MapView> mMaps = new HashSet<>();

    /**
     * Starts at 0; changing it affects only cards bound afterwards, since pausing happens in
     * getView.
     */
    private int primaryPosition;

    private final SubmissionCard.SubmissionCardType cardType;

    public SubmissionsAdapter(Fragment fragment, ArrayList<Submission> submissions, SubmissionCard.SubmissionCardType cardType) {
        super(fragment.getContext(), R.layout.cell_submission_card, submissions);
        this.fragment = fragment;
        this.submissions = submissions;
        this.cardType = cardType;
    }

    public int getPrimaryPosition() {
        return primaryPosition;
    }

    public void setPrimaryPosition(int primaryPosition) {
        this.primaryPosition = primaryPosition;
    }

    public HashSet<MapView> getMaps() {
        return mMaps;
    }

    private enum RowType {
        PIC, VID, TXT, GPS;

        /**
         * Maps 0, 1 and 2 to PIC, VID and TXT; any other number, negative ones included, gives
         * GPS.
         */
        public static RowType fromInteger(int x) {
            switch (x) {
                case 0:
                    return PIC;
                case 1:
                    return VID;
                case 2:
                    return TXT;
            }
            return GPS;
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (submissions.get(position).getType()) {
            case 0:
                return RowType.PIC.ordinal();
            case 1:
                return RowType.VID.ordinal();
            case 3:
                return RowType.TXT.ordinal();
            default:
                return RowType.GPS.ordinal();
        }
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = null;
        RowType rowType = RowType.fromInteger(position);
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // Every case inflates the same card layout and finds the same card view, so which case
            // runs does not change the cell, and cell is never left null.
            switch (rowType) {
                case PIC:
                    cell = LayoutInflater.from(fragment.getContext()).inflate(R.layout.cell_submission_card, parent, false);
                    holder.submissionCard = cell.findViewById(R.id.submissionCard);
                    break;
                case VID:
                    cell = LayoutInflater.from(fragment.getContext()).inflate(R.layout.cell_submission_card, parent, false);
                    holder.submissionCard = cell.findViewById(R.id.submissionCard);
                    break;
                case TXT:
                    cell = LayoutInflater.from(fragment.getContext()).inflate(R.layout.cell_submission_card, parent, false);
                    holder.submissionCard = cell.findViewById(R.id.submissionCard);
                    break;
                case GPS:
                    cell = LayoutInflater.from(fragment.getContext()).inflate(R.layout.cell_submission_card, parent, false);
                    holder.submissionCard = cell.findViewById(R.id.submissionCard);
                    break;
                default:
                    break;
            }
            cell.setTag(holder);
        } else {
            cell = convertView;
            holder = (ViewHolder)cell.getTag();
        }

        holder.submission = submissions.get(position);

        // Only rebind the card when it shows a different submission,
        // so the card's views are reused
        if (holder.submissionCard.getTag() != holder.submission) {
            holder.submissionCard.setTag(holder.submission);
            // The listeners are set only on rebind, before the card is bound so that a missing
            // mission name is fetched; the holder reads its current submission when tapped.
            holder.submissionCard.setSubmissionCardListener(holder);
            holder.submissionCard.setFetchMissionListener(holder);
            holder.submissionCard.setSubmission(holder.submission, cardType);
        }

        // Pause every card except the primary one
        if (position != primaryPosition) {
            holder.submissionCard.pauseView();
        }

        return cell;
    }

    @Override
    public void fetchMissionDetail(String missionId) {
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
     * Holds the row's current submission and serves as the card's listener for taps and mission
     * detail requests.
     */
    class ViewHolder implements SubmissionCardListener, FetchMissionListener {
        SubmissionCard submissionCard;
        Submission submission;

        @Override
        public void usernameTap(View view) {
            // Reads holder.submission at tap time, so a recycled cell opens the team of the
            // submission it shows now.
            Intent i = new Intent(fragment.getActivity(), ProfileActivity.class);
            i.putExtra("teamId", submission.getTeam().getId());
            fragment.getActivity().startActivity(i);
        }

        @Override
        public void optionsTap(View view) {

        }

        @Override
        public void fetchMissionDetail(String missionId) {
            SubmissionsAdapter.this.fetchMissionDetail(missionId);
        }

        @Override
        public void fetchMissionDetailSuccess() {
            SubmissionsAdapter.this.fetchMissionDetailSuccess();
        }

        @Override
        public void fetchMissionDetailFailure() {
            SubmissionsAdapter.this.fetchMissionDetailFailure();
        }
    }

}
