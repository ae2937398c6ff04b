/*
 * Shows place names in a searchable list. A Filter builds a new list of the items whose themeName
 * contains the typed text and swaps it in, while the full list given to the constructor is never
 * changed. getItem, getCount and getItemId all read the filtered list, so the base ArrayAdapter's
 * own list only serves row creation. Row views are reused, with a holder tag that saves repeated
 * view lookups.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Filters AddressItem by substring of name. Position lookups go to filteredItems, not the base
 * adapter's list.
 */
public class ThemeSearchListAdapter extends ArrayAdapter<AddressItem> {

    private ArrayList<AddressItem> originalItems = null;
    private ArrayList<AddressItem> filteredItems = null;
    /**
     * One filter instance is reused for every search.
     */
    private ThemeNameFilter itemFilter = new ThemeNameFilter();

    ThemeSearchListAdapter(Context context, int resource, int textViewResourceId, ArrayList<AddressItem> objects) {
        super(context, resource, textViewResourceId, objects);
        // Both fields start as the same list; filtering replaces only filteredItems.
        this.originalItems = objects;
        this.filteredItems = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView fills the row through the overridden getItem; the theme name set below
        // then replaces that default text.
        View view = super.getView(position, convertView, parent);
        ThemeViewHolder holder = (ThemeViewHolder) view.getTag();
        // A reused row already carries its holder, so the view lookup runs once per row view.
        if (holder == null) {
            holder = new ThemeViewHolder();
            holder.nameText = view.findViewById(R.id.dong_select_item_tv);
            view.setTag(holder);
        }

        // getItem is overridden, so row text comes from the filtered list.
        holder.nameText.setText(this.getItem(position).themeName);

        return view;
    }

    @Override
    public AddressItem getItem(int position) {
        // Positions must come from getCount; an index past the filtered size throws.
        return filteredItems.get(position);
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the current filtered list, so they change with the filter.
        return position;
    }

    private class ThemeNameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is case-sensitive; an empty constraint matches every item.
            String filterString = constraint.toString();
            FilterResults results = new FilterResults();

            // Always filters the full original list, never the previous result.
            final ArrayList<AddressItem> list = originalItems;

            int count = list.size();
            // Sized to the full count, the most that the matches can hold.
            final ArrayList<AddressItem> nlist = new ArrayList<AddressItem>(count);

            int i;
            for (i=0; i<count; i++) {
                // Example: with names "남산" and "북한산", the text "산" keeps both and "남" keeps only
                // the first.
                if(list.get(i).themeName.contains(filterString)){
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the UI thread after performFiltering runs on a worker thread,
            // so the list swap and refresh happen there.
            filteredItems = (ArrayList<AddressItem>) results.values;
            // Without this, the list would keep drawing rows from the previous filtered list.
            ThemeSearchListAdapter.this.notifyDataSetChanged();
        }
    }

    class ThemeViewHolder {
        TextView nameText;
    }
}
