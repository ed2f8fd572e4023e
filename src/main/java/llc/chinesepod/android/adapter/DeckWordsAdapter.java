package llc.chinesepod.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.db.model.DeckWordDB;
import llc.chinesepod.android.utils.AppUtils;
import llc.chinesepod.android.widgets.ItemClickListener;

/**
 * The words of one deck. Each row shows the characters, pinyin and English; its audio, copy,
 * Pleco and menu buttons go to the listener with that view and the adapter position, so the list
 * given here must stay in the caller's order.
 */
public class DeckWordsAdapter extends RecyclerView.Adapter<DeckWordsAdapter.DeckWordViewHolder> {

    private Context context;
    private List<DeckWordDB> words;
    private ItemClickListener listener;

    public DeckWordsAdapter(Context context, List<DeckWordDB> words, ItemClickListener listener) {
        this.context = context;
        this.words = words;
        this.listener = listener;
    }

    public List<DeckWordDB> getWords() {
        return words;
    }

    class DeckWordViewHolder extends ItemClickHolder {
        AppCompatTextView vocabCharacters;
        AppCompatTextView vocabPinyin;
        AppCompatTextView vocabEnglish;
        AppCompatImageButton audioIconVocab;
        AppCompatImageButton copyVocab;
        AppCompatImageButton plecoVocab;
        AppCompatImageView imgMenu;

        DeckWordViewHolder(View itemView) {
            super(itemView, listener);
            vocabCharacters = itemView.findViewById(R.id.vocabCharacters);
            vocabPinyin = itemView.findViewById(R.id.vocabPinyin);
            vocabEnglish = itemView.findViewById(R.id.vocabEnglish);
            audioIconVocab = itemView.findViewById(R.id.audioIconVocab);
            copyVocab = itemView.findViewById(R.id.copyVocab);
            plecoVocab = itemView.findViewById(R.id.plecoVocab);
            imgMenu = itemView.findViewById(R.id.img_menu);

            audioIconVocab.setOnClickListener(this);
            copyVocab.setOnClickListener(this);
            plecoVocab.setOnClickListener(this);
            imgMenu.setOnClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        return words == null ? 0 : words.size();
    }

    @NonNull
    @Override
    public DeckWordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_deck_word, parent, false);
        return new DeckWordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeckWordViewHolder holder, int position) {
        DeckWordDB word = words.get(position);

        // Traditional characters when the app is set to them and the word has them, else
        // simplified, the same choice the copy and Pleco actions make.
        boolean isTraditional = ((App) context.getApplicationContext()).appComponent.isTraditional();
        holder.vocabCharacters.setText(isTraditional && word.getSourceT() != null ? word.getSourceT() : word.getSource());
        holder.vocabPinyin.setText(word.getPinyin() != null ? AppUtils.applyToneMarks(word.getPinyin()) : "");
        holder.vocabEnglish.setText(word.getEn());
    }
}
