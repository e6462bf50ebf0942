/*
 * Gives a list one view per position by letting subclasses build a view and its holder once, then
 * only bind on later calls. getView keeps the holder in the view's tag, so a recycled view passed
 * back in skips createView and createViewHolder. The section and row handed to bindView come from
 * getSectionIndex and getRowIndex, which subclasses override to map flat positions.
 */
package com.bitsuites.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter that creates a row's view and holder once and binds it on every show. A plain
 * HolderAdapter has one section, 0, and a row's index is its position.
 */
public abstract class HolderAdapter<VH extends ViewHolder> extends BaseAdapter {
    private List<?> items = new ArrayList<>();

    public void setItems(List<?> items) {
        // The list is kept, not copied, so later changes to the caller's list show after
        // notifyDataSetChanged; null becomes an empty list.
        this.items = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so a row that moves gets a new id.
        return position;
    }

    protected int getSectionIndex(int position) {
        return 0;
    }

    protected int getRowIndex(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionIndex(position);
        View view = convertView;
        VH holder;
        if (view == null || view.getTag() == null) {
            view = createView(position, section, convertView);
            holder = createViewHolder(position, section, view);
            view.setTag(holder);
        } else {
            holder = (VH) view.getTag();
        }
        bindView(position, section, getRowIndex(position), holder, view);
        return view;
    }

    public abstract View createView(int position, int section, View reuseView);

    public abstract VH createViewHolder(int position, int section, View view);

    public abstract void bindView(int position, int section, int row, VH holder, View view);
}
