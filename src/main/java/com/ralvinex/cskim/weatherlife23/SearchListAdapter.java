/*
 * Lists AddressItem entries as one-line district, dong and ri labels and narrows them by a typed
 * search. The full list stays in originalItems. SearchFilter builds a new list of matches from it,
 * and publishResults swaps that list into filteredItems, which getCount and getItem read and so
 * does getView. The full list is never changed, so each new query starts again from every item.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends ArrayAdapter<AddressItem> {

    // original item and filtered item
    private ArrayList<AddressItem> originalItems = null;
    /**
     * Starts as the very same list as originalItems, so an adapter that has never been filtered
     * shows everything.
     */
    private ArrayList<AddressItem> filteredItems = null;

    private SearchFilter searchFilter = new SearchFilter();

    class SearchViewHolder {
        TextView label;
    }

    SearchListAdapter(Context context, int resource, int textid, ArrayList<AddressItem> list) {
        super(context, resource, textid, list);
        originalItems = list;
        filteredItems = originalItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView calls the overridden getItem, so the row is built for the filtered item at
        // this position.
        View row = super.getView(position, convertView, parent);

        SearchViewHolder viewHolder = (SearchViewHolder) row.getTag();
        if (viewHolder == null) {
            viewHolder = new SearchViewHolder();
            viewHolder.label = row.findViewById(R.id.dong_select_item_tv);
            row.setTag(viewHolder);
        }


        String name = "";

        // A null entry shows an empty label instead of failing.
        if (getItem(position) != null) {
            name = getItem(position).sigunguName + " " + getItem(position).dongName + " " + getItem(position).ri;
        }
        viewHolder.label.setText(name);

        return row;
    }


    @Override
    public int getCount() {
        // Count and items come from filteredItems, not the list handed to the superclass, so the
        // list view sees only the matches.
        return filteredItems.size();
    }

    @Override
    public AddressItem getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so the same item gets a different id whenever
        // the filter changes.
        return position;
    }

    @Override
    public Filter getFilter() {
        return searchFilter;
    }

    private class SearchFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {

            String filterString = constraint.toString();

            FilterResults results = new FilterResults();

            final List<AddressItem> list = originalItems;

            int count = list.size();
            final ArrayList<AddressItem> nlist = new ArrayList<AddressItem>(count);

            String[] nameArr = null;
            int queryLength = 0;
            String sigungu, dong, ri;

            // Splitting happens only when a space is present; a trailing space, as in "반포 ",
            // splits to the single token "반포", which then replaces the query so the space cannot
            // block a match.
            if (filterString.contains(" ")) {
                nameArr = filterString.split(" ");
                queryLength = nameArr.length;
                if (queryLength == 1) {
                    filterString = nameArr[0];
                }
            }

            for (int i = 0; i < count; i++) {
                sigungu = list.get(i).sigunguName;
                dong = list.get(i).dongName;
                ri = list.get(i).ri;

                // Three tokens are matched in order against district, dong and ri, each by
                // substring.
                if (queryLength == 3) {

                    if ((sigungu.contains(nameArr[0])) && (dong.contains(nameArr[1])) && ri.contains(nameArr[2])) {
                        nlist.add(list.get(i));
                    }

                } else if (queryLength == 2) {

                    // Two tokens match any ordered pair of fields: district then dong, dong then
                    // ri, or district then ri.
                    if ((sigungu.contains(nameArr[0]) && dong.contains(nameArr[1]))
                            || (dong.contains(nameArr[0]) && ri.contains(nameArr[1]))
                            || (sigungu.contains(nameArr[0]) && ri.contains(nameArr[1]))) {
                        nlist.add(list.get(i));
                    }

                } else {
                    // One token, or four or more, lands here and the whole query must appear
                    // inside a single field; with four tokens the query still contains its spaces.
                    if ((ri.contains(filterString)) || (sigungu.contains(filterString)) || (dong.contains(filterString))) {
                        nlist.add(list.get(i));
                    }
                }

            }

            results.values = nlist; // filtered and populated nlist
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // result from performFiltering and assign filteredItems with filtered result
            filteredItems = (ArrayList<AddressItem>) results.values;

            // push to adapter
            notifyDataSetChanged();

        }

    }

}
