/*
 * Shows each ProviderItem as a single text row of the platform's one-line layout.
 */
package com.welbevik.lite.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the ad providers of the consent form by name.
 */
public class ProviderAdapter extends ArrayAdapter<ProviderItem> {
    public ProviderAdapter(Activity context, List<ProviderItem> providers) {
        super(context, android.R.layout.simple_list_item_1, providers);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The base adapter inflates or reuses a row whose root is a TextView and fills it with the
        // item's toString(); the name replaces that text.
        TextView row = (TextView) super.getView(position, view, parent);
        row.setText(getItem(position).getName());
        return row;
    }
}
