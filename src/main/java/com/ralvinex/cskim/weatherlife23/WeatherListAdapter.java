/*
 * Fills list rows of location entries: the base adapter builds each row, and a holder stored in
 * the row's tag caches the two text views, so reused rows skip the lookups.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.weather.LocationInfo;

import java.util.ArrayList;

public class WeatherListAdapter extends ArrayAdapter<LocationInfo> {


    WeatherListAdapter(Context context, int resource, int textViewResourceId, ArrayList<LocationInfo> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and binds the item's text to
        // textViewResourceId. The dong name then overwrites that text.
        View view = super.getView(position, convertView, parent);
        WeatherViewHolder holder = (WeatherViewHolder) view.getTag();
        if (holder == null) {
            holder = new WeatherViewHolder();
            holder.dongText = view.findViewById(R.id.dongTv);
            holder.tempText = view.findViewById(R.id.tempTv);
            view.setTag(holder);
        }

        holder.dongText.setText(this.getItem(position).dongName);

        return view;
    }

    class WeatherViewHolder {
        TextView dongText;
        TextView tempText;
    }
}
