package llc.chinesepod.android.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import llc.chinesepod.android.widgets.ItemClickListener;

/**
 * A row whose taps go to the listener with the tapped view and the row's adapter position.
 */
abstract class ItemClickHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final ItemClickListener listener;

    ItemClickHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // Skips clicks while the row has no adapter position, such as during removal.
        if (position == RecyclerView.NO_POSITION || listener == null) return;
        listener.onItemClick(v, position);
    }
}
