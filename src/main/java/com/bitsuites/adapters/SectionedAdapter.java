/*
 * Flattens an ordered list of sections into one list of positions for a ListView. setSections
 * builds the entries list once, one entry per optional header and per row, and every position
 * lookup (count, item, view type, enabled state, section and row) reads that list. createView
 * picks a header or a cell view by the entry's row, and bindView passes only cells on to
 * bindViewHolder.
 */
package com.bitsuites.adapters;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * HolderAdapter over ordered sections. Where hasHeader asks for one, a section starts with a
 * header row, whose row index is -1. Subclasses either override createView and bindView, or the
 * createCellView, createHeaderView and bindViewHolder hooks those call.
 */
public abstract class SectionedAdapter<VH extends ViewHolder> extends HolderAdapter<VH> {
    public static class IndexPath {
        public int section;
        public int row;
    }

    public static class SectionEntry extends IndexPath {
        SectionEntry(int section, int row) {
            this.section = section;
            this.row = row;
        }
    }

    /**
     * sections holds each section's rows by section number; entries holds one (section, row) per
     * list position, with the header first.
     */
    private final List<List<?>> sections = new ArrayList<>();
    private final List<SectionEntry> entries = new ArrayList<>();

    /**
     * Sections follow the map's iteration order.
     */
    public void setSections(Map<String, ? extends List<?>> sectionMap) {
        sections.clear();
        entries.clear();
        // Section numbers come from map order and the keys are dropped; hasHeader is asked once
        // per section, during this call, so its answer can't rely on state set afterwards.
        // Example: sections [x] and [y, z] with a header only on section 1 give entries (0,0),
        // (1,-1), (1,0), (1,1).
        for (List<?> rows : sectionMap.values()) {
            int section = sections.size();
            sections.add(rows);
            if (hasHeader(section, -1)) {
                entries.add(new SectionEntry(section, -1));
            }
            for (int row = 0; row < rows.size(); row++) {
                entries.add(new SectionEntry(section, row));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void setItems(List<?> items) {
        // One section 0 under an empty key; hasHeader(0, -1) is still consulted.
        setSections(Collections.singletonMap("", items == null ? new ArrayList<>() : items));
    }

    public boolean hasHeader(int section, int row) {
        return false;
    }

    public SectionEntry getEntry(int position) {
        return entries.get(position);
    }

    public IndexPath getIndexPath(int position) {
        return getEntry(position);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    /**
     * A header row has no item.
     */
    @Override
    public Object getItem(int position) {
        SectionEntry entry = getEntry(position);
        return entry.row == -1 ? null : sections.get(entry.section).get(entry.row);
    }

    @Override
    protected int getSectionIndex(int position) {
        return getEntry(position).section;
    }

    @Override
    protected int getRowIndex(int position) {
        return getEntry(position).row;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a header and 1 a cell, so the list recycles header views only into header
        // positions.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getEntry(position).row == -1 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows can't be clicked or selected.
        return getEntry(position).row != -1;
    }

    @Override
    public View createView(int position, int section, View reuseView) {
        SectionEntry entry = getEntry(position);
        return entry.row == -1 ? createHeaderView(entry.section, entry.row, reuseView) : createCellView(entry.section, entry.row, reuseView);
    }

    @Override
    public void bindView(int position, int section, int row, VH holder, View view) {
        // Header rows are never bound, so a header view gets its content only from
        // createHeaderView.
        if (row != -1) {
            bindViewHolder(position, section, row, holder, view);
        }
    }

    public View createCellView(int section, int row, View cachedView) {
        // Null unless overridden; getView calls setTag on what createView returns, so a subclass
        // that shows cells overrides this or createView.
        return null;
    }

    public View createHeaderView(int section, int row, View cachedView) {
        return null;
    }

    public void bindViewHolder(int position, int section, int row, VH holder, View cellView) {
    }
}
