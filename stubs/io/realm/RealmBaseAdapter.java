// Stand-in for Realm's Java API (io.realm, 4.x era; the RealmBaseAdapter of io.realm:android-adapters):
// the native Realm library cannot load on the JVM, so this small object database stores, queries,
// sorts and notifies in plain Java.
package io.realm;

import android.widget.BaseAdapter;

/**
 * A list adapter over a collection of stored objects; live results redraw the list when they
 * change. The collection may be null (an empty list).
 */
public abstract class RealmBaseAdapter<T extends RealmModel> extends BaseAdapter {

    protected OrderedRealmCollection<T> adapterData;

    private final RealmChangeListener<RealmResults<T>> listener = new RealmChangeListener<RealmResults<T>>() {
        @Override
        public void onChange(RealmResults<T> results) {
            notifyDataSetChanged();
        }
    };

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        this.adapterData = data;
        addListener(data);
    }

    @SuppressWarnings("unchecked")
    private void addListener(OrderedRealmCollection<T> data) {
        if (data instanceof RealmResults) {
            ((RealmResults<T>) data).addChangeListener(listener);
        }
    }

    @SuppressWarnings("unchecked")
    private void removeListener(OrderedRealmCollection<T> data) {
        if (data instanceof RealmResults) {
            ((RealmResults<T>) data).removeChangeListener(listener);
        }
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        removeListener(adapterData);
        this.adapterData = data;
        addListener(data);
        notifyDataSetChanged();
    }
}
