package com.soldavio.lianya.LocalAlbum.sghGridLib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter of a sectioned grid (sghGridView). Consecutive items with the same header id form one
 * section, and the grid puts the header view of the section's first item above it, across the
 * whole row.
 */
public interface sghSimpleAdapter extends ListAdapter {
    /**
     * Items of one section must be next to each other and share this id.
     */
    long getHeaderId(int position);

    /**
     * The header for the section that item position starts. convertView is a header view this
     * adapter returned before, or null.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
