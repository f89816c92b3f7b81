/*
 * Fills leaderboard rows from a list of Team entries, showing the rank with its ordinal suffix,
 * the name, points and avatar, and highlighting the user's own team. A null entry becomes a blank
 * placeholder row with its views hidden. Tapping a filled row opens ProfileActivity with that
 * team's id, and rankEnding picks the suffix from string resources.
 */
package com.selvono.goosechase.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.ProfileActivity;
import com.selvono.goosechase.model.Team;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Handles displaying the ranks in a list format
 */
public class RankItemAdapter extends ArrayAdapter<Team> {

    private final Activity context;
    private final ArrayList<Team> teams;
    /**
     * Chooses which default avatar appears before, or instead of, a team's own picture.
     */
    private final boolean isTeamGame;

    public RankItemAdapter(Activity context, ArrayList<Team> teams, boolean isTeamGame) {
        super(context, R.layout.cell_rank, teams);
        this.context = context;
        this.teams = teams;
        this.isTeamGame = isTeamGame;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cell;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            cell = LayoutInflater.from(context).inflate(R.layout.cell_rank, parent, false);
            holder.userIcon = cell.findViewById(R.id.userIcon);
            holder.username = cell.findViewById(R.id.username);
            holder.rankOrdinal = cell.findViewById(R.id.rankOrdinal);
            holder.rankOrdinalIndicator = cell.findViewById(R.id.rankOrdinalIndicator);
            holder.points = cell.findViewById(R.id.points);
            holder.teamContainer = cell.findViewById(R.id.team_container);

            cell.setTag(holder);
        } else {
            cell = convertView;
        }

        holder = (ViewHolder) cell.getTag();

        // Set values from team model
        final Team team = teams.get(position);

        // Name and rank text become INVISIBLE and keep their space, while the avatar and points
        // collapse with GONE.
        if (team == null) {
            holder.userIcon.setVisibility(View.GONE);
            holder.username.setVisibility(View.INVISIBLE);
            holder.rankOrdinal.setVisibility(View.INVISIBLE);
            holder.rankOrdinalIndicator.setVisibility(View.INVISIBLE);
            holder.points.setVisibility(View.GONE);
        } else {
            final Integer rank = team.getPosition();
            final String teamUsername = team.getName();
            final Long points = team.getPoints();

            // Each view is made visible again because a recycled cell may have been a placeholder.
            holder.userIcon.setVisibility(View.VISIBLE);
            holder.username.setVisibility(View.VISIBLE);
            holder.rankOrdinal.setVisibility(View.VISIBLE);
            holder.rankOrdinalIndicator.setVisibility(View.VISIBLE);
            holder.points.setVisibility(View.VISIBLE);

            holder.rankOrdinal.setText(String.valueOf(rank));
            holder.rankOrdinalIndicator.setText(rankEnding(rank));
            holder.points.setText(context.getResources().getString(R.string.points, points.toString()));

            holder.username.setMovementMethod(LinkMovementMethod.getInstance());
            holder.username.setText(teamUsername);

            // The default avatar is set first so a recycled cell never shows another team's
            // picture while the new one loads; an empty display picture keeps the default.
            holder.userIcon.setImageResource(isTeamGame ? R.drawable.ic_team_default_avatar : R.drawable.ic_individual_default_avatar);
            if (team.getDisplayPicture().length() > 0) {
                ImageLoader.getInstance().displayImage(team.getDisplayPicture(), holder.userIcon);
            }

            // Set on every bind and capturing this row's team, so a recycled cell opens the team
            // it now shows; the profile screen receives the id under the extra key teamId.
            holder.teamContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, ProfileActivity.class).putExtra("teamId", team.getId()));
                }
            });

            int color;
            if (team.isMyTeam()) {
                color = R.color.highlighter_yellow;
            } else {
                color = R.color.white;
            }
            // Both colours are set so a recycled cell drops the highlight of the user's team.
            cell.setBackgroundResource(color);
        }

        return cell;
    }

    /**
     * Numbers from 10 to 20 take the th suffix; otherwise the last digit decides: 1 gives st, 2
     * nd, 3 rd, anything else th. So 21 gives st, 102 gives nd, and 0 or a negative number gives
     * th, since -1 % 10 is -1.
     */
    public String rankEnding(int number) {
        String ending;
        if (number >= 10 && number <= 20) {
            ending = context.getResources().getString(R.string.ranking_suffix_th);
        } else {
            // isn't 10 - 20
            int lastDigit = number % 10;
            if (lastDigit == 1) {
                ending = context.getResources().getString(R.string.ranking_suffix_st);
            } else if (lastDigit == 2) {
                ending = context.getResources().getString(R.string.ranking_suffix_nd);
            } else if (lastDigit == 3) {
                ending = context.getResources().getString(R.string.ranking_suffix_rd);
            } else {
                ending = context.getResources().getString(R.string.ranking_suffix_th);
            }
        }
        return ending;
    }

    /**
     * Child views of one rank cell, found once when inflated and kept in the cell's tag.
     */
    static class ViewHolder {
        ImageView userIcon;
        TextView username;
        TextView rankOrdinal;
        TextView rankOrdinalIndicator;
        TextView points;
        RelativeLayout teamContainer;
    }

}
