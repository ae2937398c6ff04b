/*
 * Shows LocationInfo entries as list rows with dong, province and district names and the current
 * temperature. ArrayAdapter creates or recycles each row in getView. The four TextView lookups are
 * then cached in a holder stored as the row's tag, so a recycled row skips findViewById.
 */
package com.ralvinex.cskim.weatherlife23;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.weather.LocationInfo;

public class DongListAdapter extends ArrayAdapter<LocationInfo> {

    Boolean selectable = true;

    /**
     * Row views found once per inflated row and reused for as long as that row is recycled.
     */
    class DongViewHolder {
        TextView dongText;
        TextView sidoText;
        TextView siguText;
        TextView tempText;
    }

    DongListAdapter(Context context, int resource, int textid, ArrayList<LocationInfo> list) {
        super(context, resource, textid, list);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row layout; a freshly inflated row has no tag yet,
        // so the holder is built below.
        View row = super.getView(position, convertView, parent);

        DongViewHolder viewHolder = (DongViewHolder) row.getTag();

        if (viewHolder == null) {
            viewHolder = new DongViewHolder();
            viewHolder.dongText = row.findViewById(R.id.dongTv);
            viewHolder.tempText = row.findViewById(R.id.tempTv);

            viewHolder.sidoText = row.findViewById(R.id.sido_list_item);
            viewHolder.siguText = row.findViewById(R.id.sigu_list_item);

            row.setTag(viewHolder);
        }
        viewHolder.dongText.setText(getItem(position).dongName);
        viewHolder.sidoText.setText(getItem(position).sidoName);
        viewHolder.siguText.setText(getItem(position).sigunguName);

        // 현재 기온
        viewHolder.tempText.setText(getItem(position).temperature);

        return row;
    }

}
