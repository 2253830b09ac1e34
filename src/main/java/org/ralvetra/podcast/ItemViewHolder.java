/*
 * A plain RecyclerView.ViewHolder over a row view; DashboardItem's click handlers receive it along
 * with the view.
 */
package org.ralvetra.podcast;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Holds the view of one list row. */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
