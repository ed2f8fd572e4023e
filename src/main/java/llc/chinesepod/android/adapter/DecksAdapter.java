package llc.chinesepod.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.models.chinesepod.decks.DecksScreenBean;
import llc.chinesepod.android.models.chinesepod.decks.Words;
import llc.chinesepod.android.widgets.DeckProgressView;
import llc.chinesepod.android.widgets.ItemClickListener;

/**
 * The decks grid: each card shows the deck name, its word count and a dial of reviewed words.
 * Taps on the card and on its overflow button go to the listener with the view and the adapter
 * position, so the list given here must stay in the caller's order.
 */
public class DecksAdapter extends RecyclerView.Adapter<DecksAdapter.DeckViewHolder> {

    /**
     * Id of the "All Deck" entry the decks screen puts first. It stands for every word, so it
     * cannot be renamed or deleted and shows no overflow button.
     */
    public static final String ALL_DECK_ID = "-1";

    private Context context;
    private List<DecksScreenBean> decks;
    private ItemClickListener listener;
    /**
     * Word lists in the same order as decks, or null until updateWords is called.
     */
    private List<Words> words;

    public DecksAdapter(Context context, List<DecksScreenBean> decks, ItemClickListener listener) {
        this.context = context;
        this.decks = decks;
        this.listener = listener;
    }

    /**
     * words.get(i) must belong to the deck at position i; its totals then drive that card's dial.
     */
    public void updateWords(List<Words> words) {
        this.words = words;
        notifyDataSetChanged();
    }

    public List<DecksScreenBean> getDecks() {
        return decks;
    }

    class DeckViewHolder extends ItemClickHolder {
        CardView card;
        DeckProgressView progress;
        AppCompatTextView name;
        AppCompatTextView wordCount;
        AppCompatImageView overflow;

        DeckViewHolder(View itemView) {
            super(itemView, listener);
            card = itemView.findViewById(R.id.card);
            progress = itemView.findViewById(R.id.deck_progress);
            name = itemView.findViewById(R.id.tv_deck_name);
            wordCount = itemView.findViewById(R.id.tv_word_count);
            overflow = itemView.findViewById(R.id.overflow);

            card.setOnClickListener(this);
            overflow.setOnClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        return decks == null ? 0 : decks.size();
    }

    @NonNull
    @Override
    public DeckViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_deck, parent, false);
        return new DeckViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeckViewHolder holder, int position) {
        DecksScreenBean deck = decks.get(position);

        holder.name.setText(deck.getTag());

        int count = deck.getCount();
        // 1 gives "1 word" and 3 gives "3 words".
        holder.wordCount.setText(count == 1 ? count + " word" : count + " words");

        int reviewed = deck.getReviewed_count();
        int total = count;
        if (words != null && position < words.size() && words.get(position) != null) {
            reviewed = words.get(position).getReviewed_count();
            total = words.get(position).getTotal();
        }
        // The dial cannot show more reviewed words than the deck holds.
        holder.progress.updateProgress(Math.max(0, Math.min(reviewed, total)), Math.max(0, total));

        holder.overflow.setVisibility(ALL_DECK_ID.equals(deck.getId()) ? View.GONE : View.VISIBLE);
    }
}
