/*
 * Supplies the extra rows around the team lobby list: a create-team row when the game allows both
 * teams and team creation, and another row that is either a loading spinner or a warning
 * explaining why no teams are listed. It holds no items of its own; getCount derives the row count
 * from the game flags, the loading flag and the size of the shared id list, and getView picks each
 * row's content from its position and those same flags. setIsFiltering hides every row while a
 * filter is active. Rows reuse TeamLobbyAdapter.ViewHolder, with cellType telling the row kinds
 * apart.
 */
package com.selvono.goosechase.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selvono.goosechase.R;
import com.selvono.goosechase.fragments.TeamLobbyFragment;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Team;

import java.util.ArrayList;

public class TeamLobbyMiscAdapter extends ArrayAdapter<Team> {

    private final Game game;
    private final Activity context;
    /**
     * Held by reference and only its size is read, so a change to the list is seen the next time
     * getCount runs.
     */
    private final ArrayList<String> teamIds;
    /**
     * Fixed at construction; only isFiltering can change later, through setIsFiltering.
     */
    private final boolean isLoading;
    private boolean isFiltering;

    public TeamLobbyMiscAdapter(Activity context, Game game, ArrayList<String> teamIds, boolean isLoading, boolean isFiltering) {
        super(context, R.layout.cell_rank, new ArrayList<Team>());
        this.context = context;
        this.game = game;
        this.teamIds = teamIds;
        this.isLoading = isLoading;
        this.isFiltering = isFiltering;
    }

    public void setIsFiltering(boolean filtering) {
        this.isFiltering = filtering;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // While filtering, this adapter shows no rows at all, leaving only the filtered team list.
        if (isFiltering) {
            return 0;
        }

        // The create row counts when teams and creation are both on, plus one status row when
        // loading or when the list is empty. Both flags on with three teams gives 1, the same
        // while loading gives 2, and both flags off with three teams gives 0.
        int count = (game.isTeamCreationEnabled() && game.isTeamsEnabled()) ? 1 : 0;
        count += (isLoading || teamIds.size() == 0) ? 1 : 0;
        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.cell_team_lobby, parent, false);

            // The password tag is not looked up, since no row here uses it.
            TeamLobbyAdapter.ViewHolder vh = new TeamLobbyAdapter.ViewHolder();
            vh.teamIcon = convertView.findViewById(R.id.teamIcon);
            vh.name = convertView.findViewById(R.id.teamName);
            vh.details = convertView.findViewById(R.id.teamDetails);
            vh.teamCreationDisabled = convertView.findViewById(R.id.teamCreationDisabled);
            vh.spinner = convertView.findViewById(R.id.loadingSpinner);
            convertView.setTag(vh);
        }

        final TeamLobbyAdapter.ViewHolder holder = (TeamLobbyAdapter.ViewHolder) convertView.getTag();

        // Every view is hidden first, because a recycled row may still show whatever the previous
        // row kind turned on; each branch then reveals only its own views.
        holder.teamIcon.setVisibility(View.GONE);
        holder.name.setVisibility(View.GONE);
        holder.details.setVisibility(View.GONE);
        holder.teamCreationDisabled.setVisibility(View.GONE);
        holder.spinner.setVisibility(View.GONE);

        // The create row takes position 0 only when it exists, so the loading or warning row lands
        // at position 1 in that case and at position 0 otherwise.
        if (game.isTeamCreationEnabled() &&
                game.isTeamsEnabled() && position == 0) {
            // Team creation enabled
            // Fill the cell with an icon (and a name).
            holder.teamIcon.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.VISIBLE);

            holder.name.setText(context.getResources().getString(R.string.teamLobbyCreateTeam));
            holder.name.setTextColor(context.getResources().getColor(R.color.blue_500));

            holder.cellType = TeamLobbyFragment.CREATE_TEAM_CELL;
            // This branch is reached only with teams enabled, so the team avatar is the one
            // chosen.
            holder.teamIcon.setImageResource(game.isTeamsEnabled()
                    ? R.drawable.ic_team_default_avatar
                    : R.drawable.ic_individual_default_avatar);
            convertView.setBackground(context.getResources().getDrawable(R.drawable.list_cell));

        } else if (isLoading) {
            holder.spinner.setVisibility(View.VISIBLE);
            holder.cellType = TeamLobbyFragment.LOADING_CELL;
            // Status rows use the non-selectable background, unlike the create row.
            convertView.setBackground(context.getResources().getDrawable(R.drawable.list_cell_no_select));

        } else {
            // No teams to show: explain why, depending on the game settings
            String warningTxt;
            // Picks one of four messages from the teams and creation flags; with teams off, the
            // profile strings are used instead of the team ones.
            if (game.isTeamsEnabled() && game.isTeamCreationEnabled())
                warningTxt = getContext().getString(R.string.teamLobbyExplainerNoTeamsAndTeamCreationEnabled);
            else if (game.isTeamsEnabled() && !game.isTeamCreationEnabled())
                warningTxt = getContext().getString(R.string.teamLobbyExplainerNoTeams);
            else if (!game.isTeamsEnabled() && game.isTeamCreationEnabled())
                warningTxt = getContext().getString(R.string.teamLobbyExplainerNoProfilesAndProfileCreationEnabled);
            else
                warningTxt = getContext().getString(R.string.teamLobbyExplainerNoProfiles);
            holder.teamCreationDisabled.setText(warningTxt);

            holder.teamCreationDisabled.setVisibility(View.VISIBLE);
            holder.cellType = TeamLobbyFragment.TEAM_CREATION_DISABLED_CELL;
            convertView.setBackground(context.getResources().getDrawable(R.drawable.list_cell_no_select));
        }

        return convertView;
    }
}
