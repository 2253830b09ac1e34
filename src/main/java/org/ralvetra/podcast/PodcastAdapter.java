/*
 * Binds episode rows. The parent adapter fills the common fields, then this adds the cache status
 * of each episode's file to the row's status view when the layout has one.
 */
package org.ralvetra.podcast;

import android.content.Context;
import android.widget.TextView;

/**
 * The episode rows: an AudioAdapter row plus the episode's cache status.
 */
public class PodcastAdapter extends AudioAdapter
{
    private final Context context;
    private AudioCache audioCache;

    public PodcastAdapter(Context context, ItemClickListener clickListener, CreateContextMenuListener contextMenuListener, Playlist list, AudioCache cache, int resId)
    {
        super(context, clickListener, contextMenuListener, list, resId);
        this.context = context;
        audioCache = cache;
    }

    /**
     * Null clears the status column until a cache is set again.
     */
    public void setAudioCache(AudioCache cache)
    {
        audioCache = cache;
        // Every row is rebound, so the status column follows the new cache at once.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        TextView status = holder.itemView.findViewById(R.id.status);
        AudioItem item = (AudioItem) getItem(position);
        if (status != null)
        {
            // Empty text when there is no cache or no item, so a reused row never keeps an old
            // status.
            status.setText(audioCache != null && item != null ? audioCache.getStatus(item.getFile()).toString(context) : "");
        }
    }

    public interface ItemClickListener extends AudioAdapter.ItemClickListener
    {
    }

    public interface CreateContextMenuListener extends AudioAdapter.CreateContextMenuListener
    {
    }
}
