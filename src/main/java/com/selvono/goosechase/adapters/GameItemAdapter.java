/*
 * Shows Game cards in a list and filters them by name. The full list is kept in original, while
 * games holds what is displayed; getCount, getItem and getView all read games, so the filter
 * changes the visible cards by swapping that field. Each card gets an icon or a placeholder, the
 * name, the description and a duration formatted from the start and end dates.
 */
package com.selvono.goosechase.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.goosechase.R;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.util.DateUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GameItemAdapter extends ArrayAdapter<Game> {
    private final Activity context;
    /**
     * Starts as the very same list as original and is replaced by a new filtered list whenever a
     * query is published.
     */
    private ArrayList<Game> games;
    /**
     * Never replaced, so an empty query can always bring back every game.
     */
    private final ArrayList<Game> original;
    private final boolean isMyGames;

    public GameItemAdapter(Activity context,
                           ArrayList<Game> games,
                           boolean isMyGamesScreen) {
        super(context, R.layout.card_experience, games);
        this.context = context;
        this.games = games;
        this.original = games;
        this.isMyGames = isMyGamesScreen;
    }

    @Override
    public Filter getFilter() {
        return new CustomGameFilter();
    }

    @Override
    public int getCount() {
        return games.size();
    }

    @Override
    public Game getItem(int position) {
        return games.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so the same game can get a different id after
        // filtering.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // recycle the view if available
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.card_experience, parent, false);

            // design the row item
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = view.findViewById(R.id.title);
            viewHolder.description = view.findViewById(R.id.description);
            viewHolder.gameIcon = view.findViewById(R.id.gameIcon);
            viewHolder.duration = view.findViewById(R.id.duration);
            view.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        Game game = games.get(position);

        // A null or empty icon path sets the placeholder explicitly, so a recycled card does not
        // keep the previous game's icon.
        if (game.getGameIconPath() != null && game.getGameIconPath().length() != 0) {
            ImageLoader.getInstance().displayImage(game.getGameIconPath(), holder.gameIcon);
        } else {
            holder.gameIcon.setImageResource(R.drawable.ic_game_placeholder);
        }

        holder.name.setText(game.getName());

        // experience card description
        holder.description.setText(game.getDescription());

        // experience card duration
        String duration = DateUtil.formattedDurationString(game.getStartDate(), game.getEndDate());
        holder.duration.setText(duration);

        return view;
    }

    // holder pattern for listviews
    static class ViewHolder {
        ImageView gameIcon;
        TextView name;
        TextView description;
        TextView duration;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
     * games is only swapped on the UI thread.
     */
    private class CustomGameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            ArrayList<Game> tempList = new ArrayList<>();
            // An empty query restores the full list; any other query is trimmed and matched
            // case-insensitively as a substring of the name, so " hunt " matches "Campus HUNT",
            // and a query of only spaces trims to empty and matches every game.
            if (charSequence.length() == 0) {
                filterResults.values = original;
                filterResults.count = original.size();
            } else {
                for (Game game : original) {
                    if (game.getName().toLowerCase().contains(charSequence.toString()
                            .trim().toLowerCase()))

                        tempList.add(game);
                }

                filterResults.values = tempList;
                filterResults.count = tempList.size();
                // Logs the matching games and their count on each non-empty query.
                Log.i("GameItemAdapter", "Results: " + tempList + "; Size: " + tempList.size());
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            if (filterResults.values != null) {
                // Swapping the field and notifying is enough because getCount and getItem read
                // games instead of the list given to the super constructor.
                games = (ArrayList<Game>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }
}
