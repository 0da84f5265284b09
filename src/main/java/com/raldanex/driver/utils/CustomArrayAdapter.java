/*
 * Feeds string suggestions to a list view with case-insensitive substring filtering. items is the
 * same list handed to ArrayAdapter and is what getView reads. itemsAll is a copy taken at
 * construction and is the full set each filter pass searches. publishResults empties the adapter
 * and refills it with the matches.
 */
package com.raldanex.driver.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomArrayAdapter extends ArrayAdapter<String> {
    private ArrayList<String> items;
    private ArrayList<String> itemsAll;
    private int viewResourceId;

    public CustomArrayAdapter(Context ctx, int viewResourceId, ArrayList<String> items) {
        super(ctx, viewResourceId, items);
        this.items = items;
        // A shallow copy, so clear() and addAll() on the adapter leave the full set in itemsAll
        // intact.
        itemsAll = (ArrayList<String>) items.clone();
        this.viewResourceId = viewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused; otherwise viewResourceId is inflated without being attached to
        // parent.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(viewResourceId, parent, false);
        }

        String item = items.get(position);
        if (item != null) {
            // Text is set only when the inflated root is itself a TextView; other layouts are
            // returned unchanged.
            if (view instanceof TextView)
                ((TextView) view).setText(item);
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return (String) resultValue;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;
            if (constraint != null) {
                ArrayList<String> suggestions = new ArrayList<>();
                for (String item : itemsAll) {
                    // Both sides are lowercased, so the constraint "ar" matches "Mark" and "ARAD"
                    // but not "Rome".
                    if (item.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(item);
                    }
                }
                filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            } else
                filterResults = new FilterResults();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            @SuppressWarnings("unchecked")
            ArrayList<String> filteredList = (ArrayList<String>) results.values;
            // No match empties the list, so earlier suggestions don't stay shown.
            clear();
            if (results != null && results.count > 0) {
                addAll(filteredList);
            }
            notifyDataSetChanged();
        }
    };
}
