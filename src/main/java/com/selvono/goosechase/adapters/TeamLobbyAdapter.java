/*
 * Backs the team lobby list with team ids, looking each team up in the default Realm when its row
 * is drawn and showing its name, points, member count, avatar and a password tag. The filter from
 * getFilter matches typed text against team names drawn from the full id list in originalIds, then
 * swaps the shown list in teamIds; getCount, getItem and getView all read that current list. When
 * a non-empty list filters down to nothing, the adapter reports a single placeholder row carrying
 * a warning instead of an empty list. The nested ViewHolder is cached in each row's tag and
 * exposes the row kind and team id through its getters.
 */
package com.selvono.goosechase.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvono.goosechase.R;
import com.selvono.goosechase.fragments.TeamLobbyFragment;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Team;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.realm.Case;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class TeamLobbyAdapter extends ArrayAdapter<String> {

    /**
     * Shared with TeamLobbyMiscAdapter, which fills the teamCreationDisabled and spinner fields
     * that this adapter leaves null; cellType holds one of the TeamLobbyFragment cell constants,
     * so code reading a row's tag can tell the row kinds apart.
     */
    public static class ViewHolder {
        TextView teamCreationDisabled;
        ProgressBar spinner;

        ImageView teamIcon;
        ImageView teamPasswordTag;
        TextView name;
        TextView details;
        String teamId;
        int cellType;

        public int getCellType() {
            return cellType;
        }

        public String getTeamId() {
           return teamId;
        }
    }

    private final Game game;
    private final Activity context;
    private ArrayList<String> teamIds;
    /**
     * The constructor gives this the same list object as teamIds, and filtering only ever replaces
     * the teamIds reference, so this stays the full set that each new filter searches and that an
     * empty filter text restores.
     */
    private final ArrayList<String> originalIds;

    public TeamLobbyAdapter(Activity context, Game game, ArrayList<String> teamIds) {
        super(context, R.layout.cell_rank, teamIds);
        this.game = game;
        this.context = context;
        this.teamIds = teamIds;
        this.originalIds = teamIds;
    }

    /**
     * True only when there were teams to start with but the filter matched none, for example five
     * teams and the text "zzz". An empty original list gives false, so an empty lobby shows no
     * placeholder here.
     */
    private boolean isFilteredToZero() {
        return originalIds.size() > 0 && teamIds.size() == 0;
    }

    @Override
    public Filter getFilter() {
        return new CustomTeamFilter();
    }

    @Override
    public int getCount() {
        // One row is reported so the placeholder warning can be drawn in place of an empty list.
        if (isFilteredToZero()) {
            return 1;
        }
        return teamIds.size();
    }

    @Override
    public String getItem(int position) {
        if (isFilteredToZero()) {
            // The marker string stands in for an id, since teamIds is empty and has no entry at
            // this position.
            return TeamLobbyFragment.TEAMS_FILTERED_TO_ZERO;
        }
        return teamIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Adds a plural s unless the number is exactly one, and adds the member count only when the
     * team's own game has teams enabled: 1 point and 3 members give "1 point - 3 members", while 0
     * points with teams off give "0 points".
     */
    public String teamDetails(Team team) {
        int numMembers = team.getNumMembers();
        String pointStr = team.getPoints() + " point" + ((team.getPoints().longValue() == 1L) ? "" : "s");
        if (team.getGame().isTeamsEnabled()) {
            return pointStr + " - " + numMembers + " member" + ((numMembers == 1) ? "" : "s");
        } else {
            return pointStr;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its views looked up once; later reuse reads them back from the
        // tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.cell_team_lobby, parent, false);

            TeamLobbyAdapter.ViewHolder vh = new TeamLobbyAdapter.ViewHolder();
            vh.teamIcon = convertView.findViewById(R.id.teamIcon);
            vh.teamPasswordTag = convertView.findViewById(R.id.teamPasswordTag);
            vh.name = convertView.findViewById(R.id.teamName);
            vh.details = convertView.findViewById(R.id.teamDetails);
            convertView.setTag(vh);
        }

        final TeamLobbyAdapter.ViewHolder holder = (TeamLobbyAdapter.ViewHolder) convertView.getTag();

        // Views are recycled, so whatever this branch hides, the other branch must set visible
        // again; the same goes for the whole row, hidden for a team that is gone.
        convertView.setVisibility(View.VISIBLE);
        if (isFilteredToZero()) {
            holder.teamIcon.setVisibility(View.GONE);
            holder.teamPasswordTag.setVisibility(View.GONE);
            holder.name.setVisibility(View.GONE);

            // Only the details text remains in this row, and which warning it shows depends on
            // whether the game uses teams.
            holder.details.setText(context.getString(game.isTeamsEnabled() ?
                    R.string.teamsFilteredToZeroWarning :
                    R.string.playersFilteredToZeroWarning));
            holder.cellType = TeamLobbyFragment.TEAMS_FILTERED_TO_ZERO_CELL;
            // The placeholder row gets the non-selectable background, while team rows get the
            // normal list cell background.
            convertView.setBackground(context.getResources().getDrawable(R.drawable.list_cell_no_select));

        } else {
            holder.teamIcon.setVisibility(View.VISIBLE);
            holder.teamPasswordTag.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.VISIBLE);
            convertView.setBackground(context.getResources().getDrawable(R.drawable.list_cell));

            Realm realm = Realm.getDefaultInstance();
            // Look up the team object for this id in the local Realm DB.
            String id = teamIds.get(position);

            final Team team = realm.where(Team.class).
                    equalTo("id",  id).findFirst();
            // A team gone from the local database since the list was made (a sync removed it)
            // keeps its row hidden, and so out of reach of taps, until the list is made again.
            if (team == null) {
                convertView.setVisibility(View.GONE);
                return convertView;
            }

            holder.name.setText(team.getName());
            holder.details.setText(teamDetails(team));

            // Marks the row as a joinable team and records its id, so code reading the tag can
            // find which team the row shows.
            holder.cellType = TeamLobbyFragment.JOIN_TEAM_CELL;
            holder.teamId = team.getId();

            // With no picture, the default avatar is set at once and the password tag is shown
            // right away if the team has a password. With a picture, the tag stays invisible until
            // the image loader reports the image loaded, so the tag appears only once the image is
            // in place.
            if (team.getDisplayPicture().length() == 0) {
                holder.teamPasswordTag.setVisibility(team.hasPassword() ? View.VISIBLE : View.INVISIBLE);
                holder.teamIcon.setImageResource(game.isTeamsEnabled() ? R.drawable.ic_team_default_avatar :
                        R.drawable.ic_individual_default_avatar);
            } else {
                holder.teamPasswordTag.setVisibility(View.INVISIBLE);
                ImageLoader.getInstance().displayImage(team.getDisplayPicture(), holder.teamIcon,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                holder.teamPasswordTag.setVisibility(team.hasPassword() ? View.VISIBLE : View.INVISIBLE);
                            }
                        });
            }
        }

        return convertView;
    }

    /**
     * getFilter returns a new instance on each call. Android's Filter runs performFiltering on a
     * worker thread and publishResults on the UI thread, so this opens and closes a Realm instance
     * of its own.
     */
    private class CustomTeamFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            List<String> filterIds = new ArrayList<>();
            Realm realm = Realm.getDefaultInstance();
            // Empty text restores the full list without querying the database.
            if (constraint.length() == 0) {
                results.values = originalIds;
                results.count = originalIds.size();
            } else {
                // Loads only the teams whose ids are in the full list, sorted by their
                // lowercaseName field, so filtered rows come out in name order rather than in the
                // order of originalIds.
                List<Team> teams = realm.where(Team.class)
                        .in("id", originalIds.toArray(new String[0]), Case.SENSITIVE)
                        .findAllSorted("lowercaseName");
                for (Team team : teams) {
                    String name = team.getName().toLowerCase();
                    // Trimming and lowercasing make the match a case-insensitive substring test:
                    // the text " Geese " becomes "geese" and matches a team named "Golden Geese".
                    String filterString = constraint.toString().trim().toLowerCase();
                    if (name.contains(filterString)) {
                        filterIds.add(team.getId());
                    }
                }
                results.values = filterIds;
                results.count = filterIds.size();
            }
            realm.close();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null) {
                // Replaces the shown list. The cast holds because both originalIds and the
                // filterIds list are ArrayLists.
                teamIds = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
