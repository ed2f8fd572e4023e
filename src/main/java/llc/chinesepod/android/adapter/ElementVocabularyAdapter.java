/*
 * Shows a lesson's vocabulary words as RecyclerView rows and, in modes 7 and 0, an extra last row
 * that is either a subscribe footer or a sign-up row for logged-out users. getItemCount and
 * getItemViewType agree on that extra position, and onCreateViewHolder and onBindViewHolder pick
 * the holder from the view type. Each word row expands on tap and has buttons that copy the word,
 * play its audio, open it in Pleco or pass it to the add listener. The simplified or traditional
 * setting chooses which form of the word is shown, copied and opened.
 */
package llc.chinesepod.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import llc.chinesepod.android.widgets.ItemClickListener;

import java.util.List;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.LessonActivity;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.models.chinesepod.lessons.VocabularyWord;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.AppUtils;
import llc.chinesepod.android.utils.AppUtils2;
import llc.chinesepod.android.utils.SignupViews;
import llc.chinesepod.android.utils.ViewExtensions;

public class ElementVocabularyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<VocabularyWord> words;
    private Context context;
    App app;
    LibraryLesson lesson;
    LessonActivity lessonActivity;
    ConnectivityInteractor networkHelper;
    ItemClickListener addListener;
    /**
     * Modes 7 and 0 add the footer row. Any other value shows the words only.
     */
    int mode;

    public ElementVocabularyAdapter(List<VocabularyWord> words, Context context, App app, LibraryLesson lesson, ItemClickListener addListener, int m) {
        this.words = words;
        this.context = context;
        this.app = app;
        this.lesson = lesson;
        // The context must be a LessonActivity, because the cast throws otherwise. Clipboard,
        // messages and audio playback all go through it.
        this.lessonActivity = (LessonActivity) context;
        this.networkHelper = new ConnectivityInteractor(context);
        this.addListener = addListener;
        this.mode = m;
    }

    /**
     * A path without "http" is placed under the lesson's folder. For example, "w1.mp3" for lesson
     * id 12 with hash h becomes ApiConfig.s3ContentsUrl + "12/h/w1.mp3". Any string containing
     * "http" anywhere is returned unchanged.
     */
    private String toFullUrl(String partialUrl) {
        if (!partialUrl.contains("http"))
            return ApiConfig.s3ContentsUrl + lesson.getId() + "/" + lesson.getHash_code() + "/" + partialUrl;
        else return partialUrl;
    }

    class VocalbularyViewHodlder extends RecyclerView.ViewHolder {
        @BindView(R.id.vocabCharacters)
        AppCompatTextView vocabCharacters;
        @BindView(R.id.vocabPinyin)
        AppCompatTextView vocabPinyin;
        @BindView(R.id.vocabEnglish)
        AppCompatTextView vocabEnglish;
        @BindView(R.id.vocabExpandableContent)
        LinearLayout vocabExpandableContent;
        @BindView(R.id.copyVocab)
        AppCompatImageButton copyVocab;
        @BindView(R.id.audioIconVocab)
        AppCompatImageButton audioIconVocab;
        @BindView(R.id.addVocab)
        AppCompatImageButton addVocab;
        @BindView(R.id.audioIcon)
        AppCompatImageButton audioIcon;
        @BindView(R.id.plecoVocab)
        AppCompatImageButton plecoVocab;

        public VocalbularyViewHodlder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Tapping anywhere on the row, outside the buttons, expands or collapses it.
            itemView.setOnClickListener(this::toggleExpandableContent);
        }

        /**
         * audioIcon is visible only while the row is collapsed and is hidden when it expands.
         */
        private void toggleExpandableContent(View view) {
            if (vocabExpandableContent.getVisibility() == View.VISIBLE) {
                vocabExpandableContent.setVisibility(View.GONE);
                audioIcon.setVisibility(View.VISIBLE);
            } else {
                vocabExpandableContent.setVisibility(View.VISIBLE);
                audioIcon.setVisibility(View.GONE);
            }
        }

        @OnClick({R.id.copyVocab, R.id.audioIconVocab, R.id.addVocab, R.id.audioIcon, R.id.plecoVocab})
        public void onClick(View v) {
            int position = getAdapterPosition();
            VocabularyWord word = words.get(position);
            switch (v.getId()) {
                case R.id.copyVocab:
                    // Read from the application context on every click, so a change to the script
                    // setting applies without rebinding.
                    boolean isSimp = !((App) context.getApplicationContext()).appComponent.isTraditional();
                    if (isSimp) {
                        lessonActivity.copyToClipboard(word.getSource());
                    } else {
                        lessonActivity.copyToClipboard(word.getSource_t());
                    }
                    lessonActivity.showMessage(context.getResources().getString(R.string.hint_text_to_clipboard));
                    break;
                case R.id.audioIconVocab:
                case R.id.audioIcon:
                    String audioUrl = word.getAudioUrlCN();
                    // Nothing is played offline. The Chinese audio URL is preferred, and the
                    // word's plain audio path is used when it is null or empty.
                    if (networkHelper.getNetworkState().isConnected()) {
                        if (audioUrl == null || audioUrl.isEmpty()) {
                            audioUrl = word.getAudio();
                        }
                        audioUrl = toFullUrl(audioUrl);
                        lessonActivity.audioPlayer.play(audioUrl);
                    } else {
                        Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.addVocab:
                    // The adapter position is passed through so the listener can look up the same
                    // word in its own list.
                    addListener.onItemClick(v, position);
                    break;
                case R.id.plecoVocab:
                    // Same simplified-or-traditional choice as copying, but read through the app
                    // field instead of the application context.
                    AppUtils2.openInPleco(context, (!app.appComponent.isTraditional()) ? word.getSource() : word.getSource_t());
                    break;
            }
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.errorExclamation)
        TextView errorExclamation;
        @BindView(R.id.errorText)
        TextView errorText;
        @BindView(R.id.errorActionButton)
        AppCompatButton errorActionButton;

        public FooterViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public int getItemCount() {
        // modes 7 and 0 show an extra footer row after the words
        if (mode == 7 || mode == 0)
            return words.size() + 1;
        else
            return words.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 words in mode 0, positions 0–4 are type 0 (word) and position 5 is type 1
        // (footer). In other modes every position is type 0.
        if ((mode == 7 || mode == 0) && position == words.size()) return 1;
        else return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The sign-up row needs no binding.
        if (holder instanceof SignupViews.SignupViewHolder) {
            return;
        }
        if (holder instanceof VocalbularyViewHodlder) {
            VocabularyWord word = words.get(position);
            boolean isSimp = !((App) context.getApplicationContext()).appComponent.isTraditional();

            if (isSimp) {
                ((VocalbularyViewHodlder) holder).vocabCharacters.setText(word.getSource());
            } else {
                ((VocalbularyViewHodlder) holder).vocabCharacters.setText(word.getSource_t());
            }
            ViewExtensions.setTextSizeSp(((VocalbularyViewHodlder) holder).vocabCharacters, app.appComponent.getCharacterFontSize());

            ((VocalbularyViewHodlder) holder).vocabPinyin.setText(AppUtils.applyToneMarks(word.getPinyin()));
            ViewExtensions.setTextSizeSp(((VocalbularyViewHodlder) holder).vocabPinyin, app.appComponent.getPinyinFontSize());

            ((VocalbularyViewHodlder) holder).vocabEnglish.setText(word.getEn());
            ViewExtensions.setTextSizeSp(((VocalbularyViewHodlder) holder).vocabEnglish, app.appComponent.getTargetFontSize());

        } else {
            // Every holder that is neither sign-up nor word row is treated as the footer.
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            footerViewHolder.errorText.setText("Please upgrade to see all vocabulary");
            footerViewHolder.errorActionButton.setVisibility(View.VISIBLE);
            footerViewHolder.errorActionButton.setText("SUBSCRIBE");
            // The listener is set on every bind, replacing any earlier one on a recycled footer.
            footerViewHolder.errorActionButton.setOnClickListener(this::openSubscribe);
        }
    }

    /**
     * The URI comes straight from ApiConfig.accessToken and is opened with ACTION_VIEW, so
     * whichever app handles that URI takes over.
     */
    private void openSubscribe(View view) {
        String tokenString = ApiConfig.accessToken;
        Uri uri = Uri.parse(tokenString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The last row is a sign-up row when the user is logged out and the subscribe footer
        // otherwise. The check runs only when a holder is created.
        if (viewType == 1 && SignupViews.isLoggedOut(parent.getContext())) {
            return new SignupViews.SignupViewHolder(parent);
        }

        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.element_vocabulary_layout, parent, false);
            return new VocalbularyViewHodlder(view);
        } else {
            View footerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.element_error_layout, parent, false);
            return new ElementVocabularyAdapter.FooterViewHolder(footerView);
        }
    }
}
