/*
 * Shows a searchable list of missions that is keyed only by mission id strings. Each row looks its
 * Mission up in the default Realm when bound, fills a recycled ViewHolder with icon, upload
 * status, name, points and expiry, and closes that Realm before returning. Searching goes through
 * CustomMissionFilter, which scans originalIds on the filter's worker thread and returns a list
 * that publishResults swaps into missionIds on the main thread. getCount, getItem and getView all
 * read missionIds rather than the list given to the superclass, so that swap is what changes the
 * rows shown.
 */
package com.selvono.goosechase.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.selvono.goosechase.R;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.util.MissionUtil;
import com.selvono.goosechase.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MissionItemAdapter extends ArrayAdapter<String> {

    /**
     * The ids currently shown; it starts as the constructor's list and is replaced wholesale by
     * each filter result, which is either that same list again or a new one.
     */
    private ArrayList<String> missionIds;
    /**
     * Same list object as the constructor argument and never reassigned, so every search starts
     * from the full set and an empty search returns to it; changes the caller makes to that list
     * appear in later searches.
     */
    private final ArrayList<String> originalIds;
    private final LayoutInflater inflater;

    public MissionItemAdapter(Activity context,
                              ArrayList<String> missionIds) {
        super(context, R.layout.cell_mission, missionIds);
        this.missionIds = missionIds;
        this.originalIds = missionIds;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Filter getFilter() {
        return new CustomMissionFilter();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows instead of throwing.
        return missionIds != null ? missionIds.size() : 0;
    }

    @Override
    public String getItem(int pos) {
        return missionIds.get(pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rowView;
        ViewHolder holder;

        // Child views are looked up once per inflated row and kept in its tag; recycled rows reuse
        // that holder, so each field below is set on every bind, both ways, or the previous row's
        // state would show through.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.cell_mission, null);

            // Configure view holder
            holder = new ViewHolder();
            holder.name = rowView.findViewById(R.id.missionCellName);
            holder.points = rowView.findViewById(R.id.missionCellPoints);
            holder.description = rowView.findViewById(R.id.missionCellDescription);
            holder.missionIcon = rowView.findViewById(R.id.missionCellIcon);
            holder.playIcon = rowView.findViewById(R.id.playIcon);
            holder.statusTag = rowView.findViewById(R.id.statusTag);

            // Mission expiry
            holder.missionExpiryContainer = rowView.findViewById(R.id.missionExpiryWrapper);
            holder.missionExpiryIcon = rowView.findViewById(R.id.missionExpiryIcon);
            holder.missionExpiryDescription = rowView.findViewById(R.id.missionExpiryDescription);

            // Store view holder
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder)rowView.getTag();
        }

        // Create realm instance
        Realm realm = Realm.getDefaultInstance();

        // Find mission
        String missionId = missionIds.get(position);
        // Realm objects can't be read once their instance is closed, so both exits below close it
        // only after the last read from mission; an id with no matching row gives null from
        // findFirst.
        Mission mission = realm.where(Mission.class).equalTo("id", missionId).findFirst();
        // A mission gone from Realm since the list was built (a sync removed it) keeps its row
        // hidden until the list is rebuilt; rows are recycled, so a bound row is shown again.
        if (mission == null) {
            rowView.setVisibility(View.GONE);
            realm.close();
            return rowView;
        }
        rowView.setVisibility(View.VISIBLE);

        // Find user's submission for mission
        Submission mySubmission = mission.getMySubmission();

        // Retrieve values form model
        String name = mission.getName();
        String description = mission.getDescription();
        int type = mission.getType();
        long pointsValue = mission.getPoints();
        // Kept as text because it is the format argument of R.string.missionPoints below.
        String points = Long.toString(pointsValue);

        // Show media submission thumbnail or icon (type 0 is a picture, type 1 a video)
        holder.playIcon.setVisibility(View.GONE);
        // Cleared first so a recycled row never shows the previous mission's image or play badge
        // while ImageLoader fetches the new one.
        holder.missionIcon.setImageDrawable(null);
        if(mySubmission != null &&
                (mySubmission.getType() == 0 || mySubmission.getType() == 1)) {
            // A picture shows the media itself, and a video shows its thumbnail with the play
            // badge over it; any other submission type, or no submission, falls to the
            // mission-type icon.
            if(mySubmission.getType() == 0) {
                ImageLoader.getInstance().displayImage(mySubmission.getMediaSubmission().getMediaPath(), holder.missionIcon);
            } else {
                ImageLoader.getInstance().displayImage(mySubmission.getMediaSubmission().getMediaThumbPath(), holder.missionIcon);
                holder.playIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.missionIcon.setImageResource(MissionUtil.getMissionIcon(type));
        }

        // Uploaded is tested before failed, so a submission with both flags shows success, and one
        // with neither shows as still uploading; with no submission the tag is hidden.
        if (mySubmission != null) {
            if (mySubmission.isUploaded()) {
                holder.statusTag.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_status_tag_success));
                holder.statusTag.setContentDescription(getContext().getResources().getString(R.string.contentDescriptionSubmissionStatusSuccess));
            } else if (mySubmission.isUploadFailed()) {
                holder.statusTag.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_status_tag_fail));
                holder.statusTag.setContentDescription(getContext().getResources().getString(R.string.contentDescriptionSubmissionStatusFailed));
            } else {
                holder.statusTag.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_status_tag_uploading));
                holder.statusTag.setContentDescription(getContext().getResources().getString(R.string.contentDescriptionSubmissionStatusUploading));
            }
            holder.statusTag.setVisibility(View.VISIBLE);
        } else {
            holder.statusTag.setVisibility(View.GONE);
        }

        // Name text
        if (mission.shouldNewMissionBadgeBeShown()) {
            // With the badge, name and description get two lines each, and the badge is drawn at
            // the name's pixel text size less the value Util.convertDpToPixel returns for 8.
            holder.name.setMaxLines(2);
            holder.description.setMaxLines(2);
            float fontSize = holder.name.getTextSize() - Util.convertDpToPixel(8);
            Util.addNewBadgeToStartOfString(getContext(), holder.name, name, fontSize);
        } else {
            holder.name.setText(name);
        }

        // Description text
        holder.description.setText(description);
        holder.missionIcon.setContentDescription(MissionUtil.getMissionContentDescription(type, this.getContext()));

        // Points text
        if(mission.isExpired()) {
            // An expired mission shows the expired label in place of its points.
            holder.points.setText(getContext().getString(R.string.missionExpired));
        } else {
            holder.points.setText(getContext().getString(R.string.missionPoints, points));
        }

        // Expiry data
        if (mission.willExpire()) {
            // Locale.ROOT keeps the upper-casing the same whatever the device language; a Turkish
            // locale, for example, would otherwise map i to a dotted capital.
            holder.missionExpiryDescription.setText(mission.getPrettyTimeStringToExpiry().toUpperCase(Locale.ROOT));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE,30);
            // Red when the expiry is not later than now plus 30 minutes: a mission expiring in 20
            // minutes, or one already past, turns red, while one expiring in 45 minutes keeps the
            // normal colours.
            if (!mission.getWillExpireDate().after(calendar.getTime())) {
                int red = ContextCompat.getColor(getContext(), R.color.error);
                ImageViewCompat.setImageTintList(holder.missionExpiryIcon, ColorStateList.valueOf(red));
                holder.missionExpiryDescription.setTextColor(red);
            } else {
                // A recycled row may still carry the red of a mission that expired sooner.
                ImageViewCompat.setImageTintList(holder.missionExpiryIcon, null);
                holder.missionExpiryDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.black_64));
            }
            holder.missionExpiryContainer.setVisibility(View.VISIBLE);
        } else {
            holder.missionExpiryContainer.setVisibility(View.GONE);
        }

        // Change text color based on expired status
        if(mission.isExpired()) {
            // Both colour sets are applied explicitly because a recycled row keeps whatever
            // colours the last mission gave it.
            holder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.mission_expired_grey));
            holder.description.setTextColor(ContextCompat.getColor(getContext(), R.color.mission_expired_grey));
            holder.points.setTextColor(ContextCompat.getColor(getContext(), R.color.mission_expired_grey));
        } else {
            holder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.core_black));
            holder.description.setTextColor(ContextCompat.getColor(getContext(), R.color.core_black));
            holder.points.setTextColor(ContextCompat.getColor(getContext(), R.color.core_black));
        }

        // Close realm instance
        realm.close();

        return rowView;
    }

    private class CustomMissionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Realm instances are bound to the thread that opened them, and this runs on the
            // filter's worker thread, so it opens its own instance and closes it before returning.
            FilterResults results = new FilterResults();
            ArrayList<String> filterList = new ArrayList<>();

            // Create realm instance
            Realm realm = Realm.getDefaultInstance();

            if (constraint.length() == 0) {
                // An empty constraint hands back originalIds itself, not a copy, restoring the
                // full list.
                results.values = originalIds;
                results.count = originalIds.size();
            } else {
                for (String missionId : originalIds) {
                    Mission mission = realm.where(Mission.class).equalTo("id", missionId).findFirst();
                    // The search text is trimmed, lower-cased and matched as a substring of the
                    // lower-cased name or description, so " Goose " finds a mission named "Find
                    // the goose". A constraint of only spaces passes the empty check above, trims
                    // to an empty string, and so matches every mission still in Realm.
                    String filter = constraint.toString().trim().toLowerCase();

                    // Ids whose mission is no longer in Realm are left out of any non-empty search
                    // result.
                    if (mission != null) {
                        if (mission.getName().toLowerCase().contains(filter) || mission.getDescription().toLowerCase().contains(filter)) {
                            filterList.add(mission.getId());
                        }
                    }
                }

                // Save filtered mission ids
                results.values = filterList;
                results.count = filterList.size();
            }

            // Close realm instance
            realm.close();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread; the cast holds because performFiltering stores an
            // ArrayList<String> in both branches, and notifyDataSetChanged makes getCount and
            // getView read the new list.
            missionIds = (ArrayList<String>)results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Cached child views of one row, created once per inflation and stored as that row's tag.
     */
    static class ViewHolder {
        TextView name;
        TextView points;
        TextView description;
        ImageView missionIcon;
        ImageView playIcon;
        ImageView statusTag;

        // Mission expiry
        LinearLayout missionExpiryContainer;
        ImageView missionExpiryIcon;
        TextView missionExpiryDescription;
    }

}
