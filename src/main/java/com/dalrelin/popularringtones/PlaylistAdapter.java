/*
 * A RecyclerView adapter that turns each entry of a Playlist into a row inflated from audio_row,
 * sets the row's title and highlights the entry that the playlist reports as current. Each
 * RowHolder sends taps and long-press menu creation to the two listeners, passing the row's
 * adapter position; either listener may be null, and then that event is dropped. The playlist may
 * also be null, which gives an empty list, and setPlaylist swaps it and redraws every row.
 */
package com.dalrelin.popularringtones;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title, the current track marked. A tap plays the
 * row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Inner (non-static) so it can reach the adapter's listeners; it registers itself for both
	 * click and context-menu events on the row view once, when created, and RecyclerView then
	 * reuses it for other positions.
	 */
	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView titleView;

		RowHolder(View view) {
			super(view);
			titleView = view.findViewById(R.id.row_title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition reads the position at tap time, not the one bound, so it follows
			// later changes; RecyclerView gives NO_POSITION (-1) when the row has no current
			// position, and the listener receives it as is.
			if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			if (contextMenuListener != null) {
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row may differ after a swap, so the whole list is rebound rather than reporting
		// finer changes.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// An item that is null still sets empty text, so a recycled row never keeps the title of
		// the row it showed before.
		holder.titleView.setText((item != null) ? item.title : "");
		boolean current = (playlist != null) && playlist.isCurrent(position);
		// Colour 0 is fully transparent; setting it for non-current rows clears a highlight that a
		// recycled row may carry from an earlier position.
		holder.itemView.setBackgroundColor(current ?
				ContextCompat.getColor(context, R.color.row_current_background) : 0);
	}
}
