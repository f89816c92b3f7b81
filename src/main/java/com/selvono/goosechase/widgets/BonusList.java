/*
 * List view that shows bonus items through a single adapter and hides itself when there are none.
 * Each constructor runs init, which creates and attaches the adapter, and setBonuses then feeds
 * new results into that same adapter.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.selvono.goosechase.adapters.BonusItemAdapter;
import com.selvono.goosechase.model.Bonus;

import io.realm.RealmResults;

public class BonusList extends NotScrollableListView{


    private BonusItemAdapter bonusAdapter;

    public BonusList(Context context) {
        super(context);
        init();
    }

    public BonusList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BonusList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Guard keeps a second init call from replacing the adapter already attached.
        if (bonusAdapter == null) {
            bonusAdapter = new BonusItemAdapter(null);
            setAdapter(bonusAdapter);
        }
    }

    public void setBonuses(RealmResults<Bonus> bonuses) {
        // Null or empty results hide the list with GONE so it takes no layout space; the adapter
        // keeps whatever data it had.
        if (bonuses != null && bonuses.size() > 0) {
            bonusAdapter.updateData(bonuses);
            bonusAdapter.notifyDataSetChanged();
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }
}
