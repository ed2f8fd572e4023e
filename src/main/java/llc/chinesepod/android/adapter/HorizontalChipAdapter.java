package llc.chinesepod.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.R;

/**
 * A row of topic chips for the filter sheets. Removable chips (the chosen keywords) show a close
 * icon; a tap on the chip or on its icon reports the chip's text to the listener, which decides
 * what the tap means. The same text is never shown twice.
 */
public class HorizontalChipAdapter extends RecyclerView.Adapter<HorizontalChipAdapter.ChipViewHolder> {

    public interface OnChipClickListener {
        void onChipClick(String text);
    }

    private Context context;
    /**
     * A copy of the texts given, so the caller's list (often a fixed-size Arrays.asList) is never
     * changed.
     */
    private List<String> chips = new ArrayList<>();
    private boolean removable;
    private OnChipClickListener listener;

    public HorizontalChipAdapter(Context context, boolean removable, OnChipClickListener listener) {
        this.context = context;
        this.removable = removable;
        this.listener = listener;
    }

    public HorizontalChipAdapter(Context context, List<String> chips, boolean removable, OnChipClickListener listener) {
        this(context, removable, listener);
        for (String chip : chips) {
            if (chip != null && !this.chips.contains(chip)) this.chips.add(chip);
        }
    }

    public List<String> getChips() {
        return chips;
    }

    /**
     * Adds text at the end (atEnd true) or at the front (false). Null and texts already shown are
     * ignored.
     */
    public void addChip(String text, boolean atEnd) {
        if (text == null || chips.contains(text)) return;
        if (atEnd) {
            chips.add(text);
            notifyItemInserted(chips.size() - 1);
        } else {
            chips.add(0, text);
            notifyItemInserted(0);
        }
    }

    /**
     * Does nothing when text is not shown.
     */
    public void removeChip(String text) {
        int position = chips.indexOf(text);
        if (position < 0) return;
        chips.remove(position);
        notifyItemRemoved(position);
    }

    public void clearChips() {
        chips.clear();
        notifyDataSetChanged();
    }

    class ChipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Chip chip;

        ChipViewHolder(View itemView) {
            super(itemView);
            chip = itemView.findViewById(R.id.chip);
            chip.setOnClickListener(this);
            chip.setOnCloseIconClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Skips clicks while the chip has no adapter position, such as during removal.
            if (position == RecyclerView.NO_POSITION || listener == null) return;
            listener.onChipClick(chips.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return chips.size();
    }

    @NonNull
    @Override
    public ChipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chip, parent, false);
        return new ChipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChipViewHolder holder, int position) {
        holder.chip.setText(chips.get(position));
        holder.chip.setCloseIconVisible(removable);
    }
}
