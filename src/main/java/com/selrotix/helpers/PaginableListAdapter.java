/*
 * Backs an Android list with two parallel lists, one holding row objects and one holding each
 * row's view type, kept the same length and aligned by index through every add and remove. All
 * typed add helpers and bulk adders route through addItem, and each change calls
 * notifyDataSetChanged so the list redraws. getView passes each row to the method of the supplied
 * GetViewForPaginableList that matches its type. firstDefaultItem records where the first default
 * row landed, so removeAllDefaultItems can cut the list from there while rows added before it
 * stay.
 */
package com.selrotix.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrotix.ui.listhelpers.EmptyListElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PaginableListAdapter extends BaseAdapter {
    private static final String LOG = "PaginableListAdapter";

    public static final int TYPE_SEPARATOR = 0;
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_ADDITIONAL = 2;
    public static final int TYPE_ADDITIONAL2 = 3;
    public static final int TYPE_ADDITIONAL3 = 4;
    public static final int TYPE_EMPTY = 5;
    private static final int TYPE_MAX_COUNT = TYPE_EMPTY + 1; // id's of view types must begin from 0. 
    // So, max number of view types is one more than max id of them
    
    private GetViewForPaginableList viewGetter = null;
    /**
     * Index at which the first default item was appended, moved with the rows inserted or removed
     * before it (a row inserted at this index joins the cut); removeAllDefaultItems cuts the list
     * from here. Null while no default item has been added since the last clear.
     */
    private Integer firstDefaultItem = null;

    /**
     * Parallel to typesList: index i of both lists describes the same row, which is why every add
     * and remove changes both together.
     */
    private List<Object> itemsList = new ArrayList<Object>();
    private List<Integer> typesList = new ArrayList<Integer>();

    public PaginableListAdapter(GetViewForPaginableList viewGetter) {
        this.viewGetter = viewGetter;
    }
    
    public void setViewGetter(GetViewForPaginableList viewGetter) {
    	this.viewGetter = viewGetter;
    }

    public void addDefaultItem(Object item) {
        addItem(item, TYPE_DEFAULT, null);
    }

    public void addSeparator(Object item) {
        addItem(item, TYPE_SEPARATOR, null);
    }

    public void addAdditionalItem(Object item) {
        addItem(item, TYPE_ADDITIONAL, null);
    }

    public void addAdditionalItem2(Object item) {
        addItem(item, TYPE_ADDITIONAL2, null);
    }

    public void addAdditionalItem3(Object item) {
        addItem(item, TYPE_ADDITIONAL3, null);
    }

    public void addEmptyItem(EmptyListElement emptyElement) {
        addItem(emptyElement, TYPE_EMPTY, null);
    }
    
    /**
     * Example: with firstDefaultItem at 3, inserting at 1 moves it to 4, which is where the old
     * row at 3 now sits. The type should lie between TYPE_SEPARATOR and TYPE_EMPTY, because
     * getViewTypeCount reports six types.
     */
    synchronized public void addItem(Object item, Integer type, Integer placeTo) {
        if (firstDefaultItem != null && placeTo != null && placeTo < firstDefaultItem) {
            firstDefaultItem++;
        }
        // Only the first default row since the last clear or cut sets the index; later default
        // rows leave it unchanged.
        if (type == TYPE_DEFAULT && firstDefaultItem == null) {
            firstDefaultItem = itemsList.size();
        }
        // A placeTo that is null, or at or past the current size, turns the insert into an append.
        if (placeTo != null && placeTo < itemsList.size()) {
            itemsList.add(placeTo, item);
            typesList.add(placeTo, type);
        } else {
            itemsList.add(item);
            typesList.add(type);
        }

        notifyDataSetChanged();
    }

    public void addDefaultItems(Collection<Object> list) {
        for (Object item : list) {
            addDefaultItem(item);
        }
    }
    
    public void addAdditionalItems(Collection<Object> list) {
        for (Object item : list) {
            addAdditionalItem(item);
        }
    }
    
    public void addAdditionalItems2(Collection<Object> list) {
        for (Object item : list) {
            addAdditionalItem2(item);
        }
    }
    
    public void addAdditionalItems3(Collection<Object> list) {
        for (Object item : list) {
            addAdditionalItem3(item);
        }
    }
    
    /**
     * placeTo advances after each insert so the collection keeps its order: inserting [a, b] at 2
     * puts a at 2 and b at 3. With a null placeTo, every item is appended.
     */
    public void addItems(Collection<Object> items, Integer type, Integer placeTo) {
        for (Object item : items) {
            addItem(item, type, placeTo);
            if (placeTo != null) {
                placeTo++;
            }
        }
    }

    /**
     * Only rows strictly before firstDefaultItem move it back by one. Removing the row at that
     * index leaves it unchanged, so the next row slides into the cut point.
     */
    synchronized public void removeItemAt(int index) {
        if (firstDefaultItem != null && index < firstDefaultItem) {
            firstDefaultItem--;
        }
        itemsList.remove(index);
        typesList.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Finds the first row equal to o by equals and removes it through removeItemAt, which keeps
     * firstDefaultItem in step. Returns false and leaves the lists untouched when nothing matches.
     */
    synchronized public boolean removeItem(Object o) {
        int index = itemsList.indexOf(o);
        if (index > -1) {
            removeItemAt(index);
            return true;
        }
        return false;
    }
    
    /**
     * Drops every row from firstDefaultItem to the end, whatever its type, from both lists through
     * their subList views. Does nothing, and skips the redraw, when no default row has been added.
     */
    public void removeAllDefaultItems() {
        if (firstDefaultItem != null) {
            itemsList.subList(firstDefaultItem, itemsList.size()).clear();
            typesList.subList(firstDefaultItem, typesList.size()).clear();
            firstDefaultItem = null;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Walks from the end so that removing index i never shifts indices still to be visited. Each
     * removed row before firstDefaultItem pulls it back by one, and notifyDataSetChanged runs even
     * when nothing matched.
     */
    synchronized public void removeItemsOfType(int type) {
    	for (int i=(itemsList.size()-1); i >= 0; i--) {
    		if (typesList.get(i) == type) {
    			if (firstDefaultItem != null && i < firstDefaultItem) {
    				firstDefaultItem--;
    			}
    			typesList.remove(i);
    		    itemsList.remove(i);
    		}
    	}
    	notifyDataSetChanged();
    }

    public int getCount() {
        return itemsList.size();
    }

    public Object getItem(int position) {
        return itemsList.get(position);
    }

    /**
     * The position doubles as the id, so an id follows the slot, not the row, and changes after
     * inserts or removals before it.
     */
    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        return typesList.get(position).intValue();
    }

    /**
     * Android expects getItemViewType to return values from 0 up to this count minus one.
     */
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Returns null when no view getter is set. Types outside the known constants are drawn by
     * getDefaultView, and convertView is passed through so the getter can reuse it.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        if (viewGetter == null) return v;

        final int type = getItemViewType(position);
        Object item = getItem(position);
        switch (type) {
            case TYPE_DEFAULT:
                v = viewGetter.getDefaultView(convertView, parent, item);
                break;
            case TYPE_ADDITIONAL:
                v = viewGetter.getAdditionalView(convertView, parent, item);
                break;
            case TYPE_ADDITIONAL2:
                v = viewGetter.getAdditionalView2(convertView, parent, item);
                break;
            case TYPE_ADDITIONAL3:
                v = viewGetter.getAdditionalView3(convertView, parent, item);
                break;
            case TYPE_SEPARATOR:
                v = viewGetter.getSeparatorView(convertView, parent, item);
                break;
            case TYPE_EMPTY:
                v = viewGetter.getEmptyView(convertView, parent, item);
                break;
            default:
                v = viewGetter.getDefaultView(convertView, parent, item);
                break;
        }
        return v;
    }

    /**
     * Resets firstDefaultItem along with both lists so the next default row records a fresh cut
     * point.
     */
    public void clear() {
        itemsList.clear();
        typesList.clear();
        firstDefaultItem = null;
        notifyDataSetChanged();
    }

    /**
     * Gives the row count followed by each index's view type, for debugging.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("Adapter: ");
        sb.append("Count: ").append(itemsList.size());

        for(int i=0; i<typesList.size(); i++) {
            sb.append("Idx #").append(i).append(": type #").append(typesList.get(i));
        }

        return sb.toString();
    }
    
}
