/*
 * Adapts a list of GGListItem rows to an Android ListView. Each per-position query reads the
 * matching item and returns a neutral default (0, null or false) when the list is null or the
 * position is at or past its end. Data-set observers and the delete listener are held only through
 * weak references. notifyDataSetChanged always delivers on the main thread. setEditing stores the
 * edit flag and pushes it to each row view that is on screen, through a per-view hook that
 * subclasses implement.
 */
package mo.gov.dscc.model;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.util.ThreadUtil;

public abstract class GGListAdapter implements ListAdapter, AdapterView.OnItemClickListener {
    /**
     * Edit-mode flag written by setEditing(boolean, ListView) and read through isEditing;
     * package-private, so same-package code can also read it.
     */
    boolean editing;
    protected List<GGListItem> items;
    /**
     * Weak references do not keep an observer from being collected; entries whose referent is gone
     * are pruned the next time notifyDataSetChanged runs.
     */
    protected List<WeakReference<DataSetObserver>> observers;
    /**
     * Weakly held, so getOnDeleteItemListener returns null once the listener has been collected.
     */
    protected WeakReference<GGListAdapter.OnDeleteItemListener> onDeleteItemListenerRef;

    public GGListAdapter() {
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each position instead of treating
        // every row as clickable.
        return false;
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // With three items, position 3 yields null rather than an IndexOutOfBoundsException.
        return this.items != null && position < this.items.size() ? this.items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        long ret = 0L;
        if (this.items != null && position < this.items.size()) {
            GGListItem item = this.items.get(position);
            // GGListItem.getId assigns a random id on first use and keeps it, so later calls for
            // the same item return the same value.
            ret = item.getId();
        }

        return ret;
    }

    public List<GGListItem> getItems() {
        return this.items;
    }

    @Override
    public int getItemViewType(int position) {
        int ret;
        if (this.items != null && position < this.items.size()) {
            GGListItem item = this.items.get(position);
            ret = item.getViewType();
        } else {
            ret = 0;
        }

        return ret;
    }

    public GGListItem getListItem(int position) {
        GGListItem ret;
        if (this.items != null && position < this.items.size()) {
            ret = this.items.get(position);
        } else {
            ret = null;
        }

        return ret;
    }

    public GGListAdapter.OnDeleteItemListener getOnDeleteItemListener() {
        return this.onDeleteItemListenerRef == null ? null : this.onDeleteItemListenerRef.get();
    }

    @Override
    public boolean hasStableIds() {
        // Holds only because each item keeps the id it was given on the first getId call.
        return true;
    }

    public boolean isEditing() {
        return this.editing;
    }

    @Override
    public boolean isEmpty() {
        return this.items == null || this.items.size() == 0;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean ret;
        if (this.items != null && position < this.items.size()) {
            GGListItem item = this.items.get(position);
            ret = item.isEnabled();
        } else {
            ret = false;
        }

        return ret;
    }

    public void notifyDataSetChanged() {
        // Off the main thread the call reposts itself; the repeated call then runs on the main
        // thread and takes the observer branch.
        if (!GeoGuide.isMainThread()) {
            ThreadUtil.runOrPostOnMainThread(new Runnable() {
                @Override
                public void run() {
                    GGListAdapter.this.notifyDataSetChanged();
                }
            });
        } else if (this.observers != null) {
            Iterator<WeakReference<DataSetObserver>> itr = this.observers.iterator();

            // Notify live observers and drop references that have been cleared
            while(itr.hasNext()) {
                WeakReference<DataSetObserver> observerRef = itr.next();
                if (observerRef == null) {
                    itr.remove();
                } else {
                    DataSetObserver observer = observerRef.get();
                    if (observer == null) {
                        itr.remove();
                    } else {
                        observer.onChanged();
                    }
                }
            }

        }
    }

    /**
     * Empty default, so clicks do nothing unless a subclass overrides this.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Created on first registration; notifyDataSetChanged and unregisterDataSetObserver both
        // allow it to still be null.
        if (this.observers == null) {
            this.observers = new ArrayList();
        }

        // Null is ignored. Registering the same observer twice adds two references, so it is then
        // notified twice per change.
        if (observer != null) {
            this.observers.add(new WeakReference(observer));
        }

    }

    /**
     * Subclass hook that applies the edit state to a single row view.
     */
    public abstract void setEditing(View view, boolean isEditing);

    /**
     * Only rows currently attached to the ListView are updated; rows bound later are not touched
     * here and must read the state from isEditing.
     */
    public void setEditing(boolean isEditing, ListView lv) {
        this.editing = isEditing;
        if (lv != null) {
            int count = lv.getChildCount();

            for(int i = 0; i < count; ++i) {
                View view = lv.getChildAt(i);
                this.setEditing(view, isEditing);
            }
        }

    }

    public void setItems(List<GGListItem> items) {
        // The list is stored as given, not copied, so later changes to it show through the
        // adapter.
        this.items = items;
        this.notifyDataSetChanged();
    }

    public void setOnDeleteItemListener(GGListAdapter.OnDeleteItemListener onDeleteItemListener) {
        // Passing null clears the listener.
        this.onDeleteItemListenerRef = onDeleteItemListener == null ? null : new WeakReference(onDeleteItemListener);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (this.observers != null) {
            // Observers are held through weak references, so match on the referent
            Iterator<WeakReference<DataSetObserver>> itr = this.observers.iterator();
            while (itr.hasNext()) {
                WeakReference<DataSetObserver> observerRef = itr.next();
                // Removes every entry with this referent, so a duplicate registration is removed
                // in full. Passing null matches, and so removes, references already cleared.
                if (observerRef != null && observerRef.get() == observer) {
                    itr.remove();
                }
            }
        }

    }

    public interface OnDeleteItemListener {
        void didDeleteItem(GGListItem item);
    }
}
