/*
 * Binds the tracks of a Playlist to RecyclerView rows inflated from a layout chosen by the caller,
 * filling whichever of the title, description and play-marker views that layout contains.
 * onCreateViewHolder builds each row, and its ViewHolder looks up the three views once and
 * registers itself for clicks and context-menu requests. onBindViewHolder then fills those views
 * for a position by reading the shared playlist field. Clicks and context menus are passed, with
 * the row's adapter position, to the two listeners given to the constructor. setPlaylist redraws
 * every row, while a new HTML-stripping flag applies only to rows bound after the change.
 */
package org.ralvetra.podcast;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Interface to {@link RecyclerView} for audio track items.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder>
{
    private static final String TAG = "AudioAdapter";

    private LayoutInflater inflater = null;
    private Playlist playlist = null;
    private final int layoutResourceId;
    private String defaultTitle = null;
    private boolean stripHtmlFromDescriptionText = false; // whether to call Html.fromHtml() to clean up descriptions before display

    private final CreateContextMenuListener mCreateContextMenuListener;
    private final ItemClickListener mItemClickListener;

    /**
     * Clicks and context-menu requests call clickListener and contextMenuListener without a null
     * check, so both must be non-null.
     */
    public AudioAdapter(Context context, ItemClickListener clickListener, CreateContextMenuListener contextMenuListener, Playlist list, int resId)
    {
        super();

        inflater = LayoutInflater.from(context);
        playlist = list;
        layoutResourceId = resId;
        // Format string for untitled tracks; onBindViewHolder fills its placeholder with the
        // 1-based position, and uses "Track %d" only if this is null.
        defaultTitle = context.getResources().getString(R.string.track_n);
        mItemClickListener = clickListener;
        mCreateContextMenuListener = contextMenuListener;
    }

    public Object getItem(int position)
    {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so an item's id shifts whenever items before it are added
        // or removed.
        return position;
    }

    @Override
    public int getItemCount()
    {
        // A null playlist shows an empty list rather than failing.
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Title, description and playMarker may be null below, because the layout resource is
        // chosen by the caller and may lack those views.
        if(playlist == null || holder == null)
            return;

        final AudioItem audio = playlist.getItem(position);
        if(audio != null)
        {
            if(holder.title != null)
            {
                String title = audio.getTitle();

                if(title != null && title.length() > 0)
                {
                    holder.title.setText(title);
                }
                else
                {
                    // With several tracks, an untitled one gets a numbered name, so position 2
                    // becomes "Track 3" under the fallback format; a lone untitled track gets a
                    // fixed title instead.
                    if (getItemCount() > 1)
                        holder.title.setText(String.format(defaultTitle != null ? defaultTitle : "Track %d", position + 1));
                    else
                        holder.title.setText(R.string.single_track_default_title);
                }
            }

            if(holder.description != null)
            {
                // Both branches hide the description view when the text is null or empty, so a row
                // without one leaves no blank space; the stripping branch first turns HTML into
                // plain text, dropping tags and decoding entities.
                if(stripHtmlFromDescriptionText)
                {
                    if ((audio.getDescription() != null) && (audio.getDescription().length() > 0))
                    {
                        holder.description.setText(Html.fromHtml(audio.getDescription()).toString());
                        holder.description.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.description.setText("");
                        holder.description.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if ((audio.getDescription() != null) && (audio.getDescription().length() > 0))
                    {
                        holder.description.setText(audio.getDescription());
                        holder.description.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.description.setText("");
                        holder.description.setVisibility(View.GONE);
                    }
                }
            }

            if(holder.playMarker != null)
            {
                // Only the current track shows a marker, and its icon follows the player state:
                // any state other than Stopped or Paused is shown as playing.
                if(playlist.isCurrentTrack(position))
                {
                    if(playlist.getPlayerState() == AudioService.State.Stopped)
                        holder.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
                    else if(playlist.getPlayerState() == AudioService.State.Paused)
                        holder.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                    else
                        holder.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                    holder.playMarker.setVisibility(View.VISIBLE);
                }
                else
                {
                    // INVISIBLE rather than GONE keeps the space the marker occupies in the row.
                    holder.playMarker.setVisibility(View.INVISIBLE);
                }
            }
        }
        else
        {
            // A null item shows an error text in the title instead of a default name.
            if(holder.title != null)
                holder.title.setText("Error: item " + position + " is null");
            if(holder.description != null)
                holder.description.setText("");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflating against the parent with attachToRoot false applies the parent's layout params
        // and leaves attaching the row to RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);
        return new ViewHolder(view);
    }

    public void setPlaylist(Playlist list)
    {
        // No null check: a null playlist simply makes the list empty.
        playlist = list;
        notifyDataSetChanged();
    }

    public void setStripHtmlFromDescriptionText(boolean clean)
    {
        stripHtmlFromDescriptionText = clean;
    }

    /**
     * Structure containing views from each item in the list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        TextView title = null;
        TextView description = null;
        ImageView playMarker = null;

        public ViewHolder(View view)
        {
            super(view);

            // Registering on the root view makes the whole row the target for clicks and
            // long-press context menus.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);

            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            playMarker = view.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition reflects pending adapter changes and is passed on unchecked,
            // including NO_POSITION (-1) while the row is being removed or the data has just
            // changed.
            int position = getAdapterPosition();
            mItemClickListener.itemClicked(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Uses the same position lookup as onClick, so the context-menu listener can also
            // receive NO_POSITION.
            int position = getAdapterPosition();
            mCreateContextMenuListener.createContextMenu(menu, v, menuInfo, position);
        }
    }

    /**
     * Interface used to handle clicks on list items.
     */
    public interface ItemClickListener
    {
        void itemClicked(int position);
    }

    /**
     * Interface used to create context menus.
     */
    public interface CreateContextMenuListener
    {
        void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position);
    }
}
