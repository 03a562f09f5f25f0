package com.welbevik.lite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbevik.lite.R;

import java.util.List;

/**
 * Backs the category panel. Each row holds the category number, which the click handler reads
 * back, and its name.
 */
public class CategoryAdapter extends BaseAdapter {
    private List<Category> categories;
    private LayoutInflater inflater;
    private boolean darkTheme;

    public CategoryAdapter(Context context, List<Category> categories, boolean darkTheme) {
        inflater = LayoutInflater.from(context);
        this.categories = categories;
        this.darkTheme = darkTheme;
    }

    @Override
    public int getCount() { return categories.size(); }

    @Override
    public Object getItem(int position) { return categories.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.categorylistrow, parent, false);
        }
        Category category = categories.get(i);
        TextView categoryName = view.findViewById(R.id.CategoryName);
        ((TextView) view.findViewById(R.id.CategoryNo)).setText(category.getId());
        categoryName.setText(category.getName());
        // The panel covers the list, so each row takes the theme's background and a text color
        // that stays readable on it.
        view.setBackgroundColor(view.getResources().getColor(darkTheme ? R.color.colorDark : R.color.colorLight));
        categoryName.setTextColor(view.getResources().getColor(darkTheme ? R.color.colorLight : R.color.colorDark));
        return view;
    }
}
