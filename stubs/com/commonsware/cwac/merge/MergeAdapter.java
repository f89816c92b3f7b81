/*
 * Stand-in for cwac-merge's MergeAdapter (com.commonsware.cwac:merge), which Maven Central does
 * not serve. It really merges: plain views and child adapters are shown one after the other in a
 * single ListView, view types are summed, and a change in a child adapter refreshes the list.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    /**
     * One piece of the merged list: either a single view (shown as one row that cannot be
     * clicked) or a whole adapter.
     */
    private static class Piece {
        final View view;
        final ListAdapter adapter;

        Piece(View view, ListAdapter adapter) {
            this.view = view;
            this.adapter = adapter;
        }

        int getCount() {
            return view != null ? 1 : adapter.getCount();
        }

        int getViewTypeCount() {
            return view != null ? 1 : adapter.getViewTypeCount();
        }
    }

    /**
     * A piece found for a merged position, with the position inside that piece and the first view
     * type number the piece uses.
     */
    private static class Location {
        final Piece piece;
        final int localPosition;
        final int typeOffset;

        Location(Piece piece, int localPosition, int typeOffset) {
            this.piece = piece;
            this.localPosition = localPosition;
            this.typeOffset = typeOffset;
        }
    }

    private final List<Piece> pieces = new ArrayList<>();

    private final DataSetObserver childObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    /**
     * Adds a single view as one row. The row is not enabled, so it takes no clicks.
     */
    public void addView(View view) {
        pieces.add(new Piece(view, null));
        notifyDataSetChanged();
    }

    /**
     * Adds every row of the adapter. Changes the adapter reports are passed on to this adapter's
     * own observers.
     */
    public void addAdapter(ListAdapter adapter) {
        pieces.add(new Piece(null, adapter));
        adapter.registerDataSetObserver(childObserver);
        notifyDataSetChanged();
    }

    private Location locate(int position) {
        int typeOffset = 0;
        for (Piece piece : pieces) {
            int count = piece.getCount();
            if (position < count) {
                return new Location(piece, position, typeOffset);
            }
            position -= count;
            typeOffset += piece.getViewTypeCount();
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Piece piece : pieces) {
            total += piece.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        Location location = locate(position);
        if (location == null) {
            return null;
        }
        if (location.piece.view != null) {
            return location.piece.view;
        }
        return location.piece.adapter.getItem(location.localPosition);
    }

    @Override
    public long getItemId(int position) {
        Location location = locate(position);
        if (location == null || location.piece.view != null) {
            return -1;
        }
        return location.piece.adapter.getItemId(location.localPosition);
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (Piece piece : pieces) {
            total += piece.getViewTypeCount();
        }
        // ListView needs at least one view type, even while nothing has been added.
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        Location location = locate(position);
        if (location == null) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        if (location.piece.view != null) {
            return location.typeOffset;
        }
        int type = location.piece.adapter.getItemViewType(location.localPosition);
        if (type == IGNORE_ITEM_VIEW_TYPE) {
            return type;
        }
        return location.typeOffset + type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Location location = locate(position);
        if (location == null) {
            return null;
        }
        if (location.piece.view != null) {
            return location.piece.view;
        }
        return location.piece.adapter.getView(location.localPosition, convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (Piece piece : pieces) {
            if (piece.view != null || !piece.adapter.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        Location location = locate(position);
        if (location == null || location.piece.view != null) {
            return false;
        }
        return location.piece.adapter.isEnabled(location.localPosition);
    }
}
