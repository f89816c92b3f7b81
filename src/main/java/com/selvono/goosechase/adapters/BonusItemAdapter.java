/*
 * Fills a list row for each Bonus in a Realm result set with a colored points badge and the bonus
 * message. getView reuses recycled rows through a ViewHolder stored in the row's tag and picks a
 * badge background and text by the sign of the points.
 */
package com.selvono.goosechase.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selvono.goosechase.R;
import com.selvono.goosechase.model.Bonus;

import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

public class BonusItemAdapter extends RealmBaseAdapter<Bonus> implements ListAdapter {

    /**
     * RealmBaseAdapter keeps the results as adapterData, which getView reads by position.
     */
    public BonusItemAdapter(RealmResults<Bonus> data) {
        super(data);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;

        // recycle the view if available
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.cell_bonus, parent, false);
            // The holder goes in the view's tag so a recycled row skips the findViewById lookups.
            viewHolder = new ViewHolder();
            viewHolder.points = convertView.findViewById(R.id.points);
            viewHolder.reason = convertView.findViewById(R.id.reason);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With no data the row is returned without being filled.
        if (adapterData != null) {
            Bonus item = adapterData.get(position);

            // set points for missions
            Long points = item.getPoints();
            // Positive points get a green badge; for example 5 becomes the missionPositiveBonus
            // text for "5", wrapped in the plural missionPoints string, while exactly 1 uses the
            // singular missionPoint.
            if (points > 0) {
                String pointsText;
                String point = parent.getContext().getString(R.string.missionPositiveBonus, points.toString());
                if (points == 1) {
                    pointsText = parent.getContext().getString(R.string.missionPoint, point);
                } else {
                    pointsText = parent.getContext().getString(R.string.missionPoints, point);
                }
                viewHolder.points.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.badge_bonus_green));
                viewHolder.points.setText(pointsText);
            } else if (points < 0) {
                String pointsText;
                // The sign is dropped here because missionNegativeBonus supplies the negative
                // wording itself; -3 is formatted from "3", and -1 takes the singular form.
                long absoluteValue = Math.abs(points);

                String point = parent.getContext().getString(R.string.missionNegativeBonus, Long.toString(absoluteValue));
                if (points == -1) {
                    pointsText = parent.getContext().getString(R.string.missionPoint, point);
                } else {
                    pointsText = parent.getContext().getString(R.string.missionPoints, point);
                }
                viewHolder.points.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.badge_bonus_red));
                viewHolder.points.setText(pointsText);
            } else {
                // Zero points get a transparent badge with the zeroPoints text in blue.
                viewHolder.points.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.badge_bonus_transparent));
                String zeroPoints = parent.getContext().getString(R.string.zeroPoints);
                viewHolder.points.setText(zeroPoints);
                viewHolder.points.setTextColor(parent.getResources().getColor(R.color.vibrant_blue));
            }

            viewHolder.reason.setText(item.getMessage());
        }

        return convertView;
    }

    // holder pattern for listviews
    private static class ViewHolder {
        TextView points;
        TextView reason;
    }
}
