package com.elmetro.evercross.sports;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A variation of the {@link ListAdapter} with the support for a header for each
 * item.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /**
     * Get a View that displays the header data for the given position in the
     * data set.
     *
     * @param position    The position of the item within the data set whose header view we want.
     * @param convertView View to recycle, if not null.
     * @param parent      The parent to which the resulting header view will be attached.
     *                    Using this parameter ensures that the proper LayoutParams are set
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Get a header id for the item at the given position in the data set. Items
     * in the data set for which {@link #getHeaderId} returns the same id are
     * said to belong to the same header and will be grouped visually.
     *
     * @return Header id
     */
    public String getHeaderId(int position);
}
