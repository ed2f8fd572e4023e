/*
 * Feeds a RecyclerView with one row per grammar example, optionally followed by a footer row. The
 * constructor flattens every example's sentences into items, and rowOf maps an adapter position
 * back to the first item of that example; both onBindViewHolder and GrammarViewholder.onClick read
 * from it. Position 0 is a header showing the example's English and target text, and both click
 * handlers ignore it. When lessonType is 7 or 0, an extra last position gets view type 1, which
 * onCreateViewHolder turns into a sign-up row for logged-out users and an upgrade footer
 * otherwise. The holder also acts as the BreakdownListener for the long-press breakdown sheet.
 */
package llc.chinesepod.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import llc.chinesepod.android.widgets.BreakdownListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import llc.chinesepod.android.App;
import llc.chinesepod.android.R;
import llc.chinesepod.android.activities.LessonActivity;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.chinesepod.decks.Word;
import llc.chinesepod.android.models.chinesepod.lessons.Examples;
import llc.chinesepod.android.models.chinesepod.lessons.GrammarNew;
import llc.chinesepod.android.models.chinesepod.lessons.LessonDetail;
import llc.chinesepod.android.models.chinesepod.lessons.Sentence;
import llc.chinesepod.android.models.chinesepod.lessons.SentenceRequest;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.AppUtils;
import llc.chinesepod.android.utils.AppUtils2;
import llc.chinesepod.android.utils.SignupViews;
import llc.chinesepod.android.utils.ViewExtensions;
import llc.chinesepod.android.widgets.BreakdownSheet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one grammar point: a header row at position 0, then one row per example, plus a trailing
 * upgrade or sign-up row when lessonType is 7 or 0. items holds a row per sentence, so the row of
 * example i is the one of its first sentence (rowOf).
 */
public class ElementGrammarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    App app;
    List<Examples> examples;
    LessonActivity lessonActivity;
    ConnectivityInteractor connectivity;
    /**
     * Flattened rows, one per sentence of each example, in example order. Example j's rows start
     * at the sum of the sentence counts of the examples before it.
     */
    List<SentenceRow> items;
    GrammarNew grammar;
    LessonDetail lessonDetail;
    /**
     * Only the values 7 and 0 change behaviour here: they add the footer position.
     */
    int lessonType;

    /**
     * items is built once here from examples, so later changes to that list are not reflected in
     * items or in rowOf.
     */
    public ElementGrammarAdapter(Context context, List<Examples> examples, App app, GrammarNew grammar, LessonDetail lessonDetail, int lessonType) {
        this.context = context;
        this.examples = examples;
        this.app = app;
        this.grammar = grammar;
        // The cast throws ClassCastException unless context is a LessonActivity, so the adapter
        // can only be built from that activity.
        this.lessonActivity = (LessonActivity) context;
        this.connectivity = new ConnectivityInteractor(context);
        this.items = new ArrayList<>();
        Sentence sentence;
        String audio;
        this.lessonDetail = lessonDetail;
        this.lessonType = lessonType;
        // Example: two examples with 2 and 3 sentences give 5 items, and example 1's rows are at
        // indices 2 to 4. An example with no sentences adds no item.
        for(int j = 0;j <examples.size();j++){
            for(int i = 0;i < examples.get(j).getSentence().size();i++){
                // Only the first sentence of each example gets a row with display text; the other
                // rows get empty strings plus their example's audio URL.
                if(i == 0){
                     audio =  examples.get(0).getEn();
                     String character = examples.get(0).getTarget();
                    // Audio URLs follow the pattern s3ContentsUrl +
                    // grammar/grammar_<id>/<id>/expansion/translation/mp3/ + file name. onClick
                    // and onAddWord build the same pattern again.
                    String audioFile = ApiConfig.s3ContentsUrl + "grammar/grammar_" + grammar.getId() + "/" + grammar.getId() + "/expansion/translation/mp3/" + examples.get(0).getAudio();
                     SentenceRow row = new SentenceRow(audio,character,audioFile,examples.get(j).getSentence().get(0));
                     items.add(row);
                }else{
                    audio = examples.get(j).getEn();
                    sentence = new Sentence(examples.get(j).getS(),examples.get(j).getT(),examples.get(j).getP(),examples.get(j).getEn());
                    audio = ApiConfig.s3ContentsUrl + "grammar/grammar_" + grammar.getId() + "/" + grammar.getId() + "/expansion/translation/mp3/" + examples.get(j).getAudio();
                    SentenceRow grammarSentenceRow = new SentenceRow("", "", audio, examples.get(j).getSentence().get(i));
                    items.add(grammarSentenceRow);
                }
            }
        }

        }
    /**
     * Sums the sentence counts of the examples before position to find that example's first row;
     * for example, counts 2, 3, 1 with position 2 give index 5. position must be below
     * examples.size(), because at examples.size() the index equals items.size() and get throws, so
     * the footer position never reaches this. If the example at position has no sentences, the
     * index lands on the next example's row or past the end.
     */
    private SentenceRow rowOf(int position) {
        int row = 0;
        for (int j = 0; j < position; j++) row += examples.get(j).getSentence().size();
        return items.get(row);
    }

    /**
     * Takes a View so it can serve as the footer button's OnClickListener through a method
     * reference. startActivity throws ActivityNotFoundException when no app can handle the URI.
     */
    private void openSubscriptionPage(View view) {
        Uri uri = Uri.parse(ApiConfig.accessToken);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // Example: 4 examples give 4 rows, or 5 when lessonType is 7 or 0, with the fifth row
        // being the footer at position 4.
        if(this.lessonType != 7 && this.lessonType != 0) {
            return this.examples.size();
        }else {
            return this.examples.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(this.lessonType != 7 && this.lessonType != 0){
            return 0;
        }
        // Type 1 goes only to the position just past the last example, which exists only for
        // lesson types 7 and 0.
        if(position != this.examples.size()) {
            return 0;
        }
        return 1;
    }

    class GrammarViewholder extends RecyclerView.ViewHolder implements BreakdownListener {
        @BindView(R.id.grammarContainer)
        LinearLayout grammarContainer;

        @BindView(R.id.grammarTitle)
        TextView grammarTitle;

        @BindView(R.id.grammarIntroduction)
        TextView grammarIntroduction;

        @BindView(R.id.grammarSubItem)
        LinearLayout grammarSubItem;

        @BindView(R.id.grammarCharacter)
        TextView grammarCharacter;

        @BindView(R.id.grammarExpansionContainer)
        LinearLayout grammarExpansionContainer;

        @BindView(R.id.grammarPinyin)
        TextView grammarPinyin;

        @BindView(R.id.grammarEnglish)
        TextView grammarEnglish;

        @BindView(R.id.copy)
        AppCompatImageButton copy;

        @BindView(R.id.audioIcon)
        AppCompatImageButton audioIcon;

        @BindView(R.id.pleco)
        AppCompatImageButton pleco;

        public GrammarViewholder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }

        @OnClick({R.id.grammarContainer, R.id.grammarExpansionContainer,R.id.copy,R.id.audioIcon,R.id.pleco})
        public void onClick(View view){
            // The position is read at click time, so the row is resolved from the current data
            // rather than the data at bind time.
            int position = getAdapterPosition();
            if(position == 0){
                return;
            }
            // Resolved once, before the switch, and used only by the copy and Pleco branches.
            SentenceRow currentItem = rowOf(position);
            switch (view.getId()) {
                case R.id.grammarContainer:
                case R.id.grammarExpansionContainer:
                    // The toggle lives only in this holder's view and is not stored per position;
                    // onBindViewHolder does not reset it, so a recycled holder keeps whatever
                    // visibility it last had.
                    if (grammarExpansionContainer.getVisibility() == View.VISIBLE) {
                        grammarExpansionContainer.setVisibility(View.GONE);
                    } else {
                        grammarExpansionContainer.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.copy:
                    // Copies the simplified or traditional text of the row's sentence to match the
                    // app's script setting, the same choice the bind step makes for display.
                    if(!app.appComponent.isTraditional()){
                        lessonActivity.copyToClipboard(currentItem.getSentence().getS());
                    }else{
                        lessonActivity.copyToClipboard(currentItem.getSentence().getT());
                    }
                    lessonActivity.showMessage(context.getResources().getString(R.string.hint_text_to_clipboard));
                    break;
                case R.id.audioIcon:
                    //play audio
                    if(connectivity.getNetworkState().isConnected()){
                        // Plays the audio file of the example at this position, not the URL stored
                        // in the row.
                        String audioURL = ApiConfig.s3ContentsUrl + "grammar/grammar_" + grammar.getId() + "/" + grammar.getId() + "/expansion/translation/mp3/" + examples.get(position).getAudio();
                        lessonActivity.audioPlayer.play(audioURL);
                    }else{
                        Toast.makeText(context,"No Internet",Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Sends the same script choice as copy to Pleco.
                case R.id.pleco:
                    //send data to pleco
                    AppUtils2.openInPleco(context, !app.appComponent.isTraditional() ? currentItem.getSentence().getS() : currentItem.getSentence().getT());
                    break;
            }
        }

        /**
         * Returns true to consume the long press, so the click listener does not also fire when
         * the finger lifts. On the header it returns false and lets the normal click proceed, and
         * onClick ignores the header too.
         */
        @OnLongClick({R.id.grammarContainer, R.id.grammarExpansionContainer})
        public boolean onLongClick(View view){
            // Check if the adapter position is 0 and return false right away if so
            if (getAdapterPosition() == 0) {
                return false;
            }

            Log.d("breakdown", "onLongClicked");

            // Get the example for the current position
            Examples example = examples.get(getAdapterPosition());
            // Create breakdown sheet and configure it
            BreakdownSheet breakdownSheet = new BreakdownSheet(
                    context,
                    this,
                    lessonActivity.contentView,
                    app
            );
            // The holder was passed to BreakdownSheet as its listener, so the sheet's actions come
            // back to playAudio, onAddWord and showMessage below.
            breakdownSheet.showBreakdown(example, null);

            // Create a bottom sheet dialog to show the breakdown
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
            bottomSheetDialog.setContentView(breakdownSheet.getView());
            // Outside taps do not dismiss the dialog; it can still be closed by back or by
            // dragging it down.
            bottomSheetDialog.setCanceledOnTouchOutside(false);
            bottomSheetDialog.show();

            return true;
        }

        @Override
        public void playAudio(String message) {
            // Uses the same connectivity check as the audio button, then passes message straight
            // to app.playAudio.
            if(connectivity.getNetworkState().isConnected()){
                app.playAudio(message);
            }else{
                Toast.makeText(context,"No Internet",Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onAddWord(Word word) {
            // Plays the audio of the example at this position, then posts that example's S, T, P
            // and En values with its audio URL and the lesson id.
            String audioURL = ApiConfig.s3ContentsUrl + "grammar/grammar_" + grammar.getId() + "/" + grammar.getId() + "/expansion/translation/mp3/" + examples.get(getAdapterPosition()).getAudio();
            lessonActivity.audioPlayer.play(audioURL);
            ChinesePodAPIController apiController = new ChinesePodAPIController<>();
            SentenceRequest request = new SentenceRequest(examples.get(getAdapterPosition()).getS(),examples.get(getAdapterPosition()).getT(),examples.get(getAdapterPosition()).getP(),examples.get(getAdapterPosition()).getEn(),audioURL,lessonDetail.getId());
            // enqueue runs the request off the main thread, and on Android Retrofit delivers the
            // callbacks on the main thread, so showing toasts here is allowed. A non-2xx status
            // arrives in onResponse with isSuccessful false; only network or conversion errors
            // reach onFailure.
            apiController.getCP().addSentence(request).enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if(response.isSuccessful()){
                                Toast.makeText(context,"Sentence added successfully.",Toast.LENGTH_SHORT).show();
                                Log.d("API_SUCCESS", "Sentence added successfully.");
                            }else{
                                Log.d("API_ERROR", "Error: " + response.code());
                                Toast.makeText(context,"Failed to add sentence.",Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            Log.d("API_FAILURE","Failure: "+t.getMessage());
                            Toast.makeText(context,"Failed to add sentence.",Toast.LENGTH_SHORT).show();
                        }
                    });
        }

        @Override
        public void showMessage(String message) {
            Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches on the holder's class rather than on the view type. Sign-up holders are left as
     * they are, and grammar holders are filled from rowOf and the example at the same position.
     * Any other holder is treated as the upgrade footer, whose button opens the subscription page.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if(holder instanceof SignupViews.SignupViewHolder){
            return;
        }else if(holder instanceof GrammarViewholder){
            // rowOf is evaluated even for the header at position 0, although only example is used
            // there.
            SentenceRow sentenceRow = rowOf(i);
            Examples example = examples.get(i);
            Sentence sentence = sentenceRow.getSentence();
            // The header shows the example's English as the title and its target text as the
            // introduction; the sentence views are left as they are.
            if(i == 0){
                ((GrammarViewholder) holder).grammarTitle.setVisibility(View.VISIBLE);
                ((GrammarViewholder) holder).grammarIntroduction.setVisibility(View.VISIBLE);
                ((GrammarViewholder) holder).grammarTitle.setText(example.getEn());
                ((GrammarViewholder) holder).grammarIntroduction.setText(example.getTarget());
            }else{
                ((GrammarViewholder) holder).grammarTitle.setVisibility(View.GONE);
                ((GrammarViewholder) holder).grammarIntroduction.setVisibility(View.GONE);
                // Uses the same script setting as copy and Pleco, so the displayed text matches
                // the copied text.
                if(!app.appComponent.isTraditional()){
                    ((GrammarViewholder) holder).grammarCharacter.setText(sentence.getS());
                }else{
                    ((GrammarViewholder) holder).grammarCharacter.setText(sentence.getT());
                }
                // Font sizes are reapplied on every bind, so a changed setting shows up as rows
                // rebind.
                ViewExtensions.setTextSizeSp(((GrammarViewholder) holder).grammarCharacter,app.appComponent.getCharacterFontSize());
                ((GrammarViewholder) holder).grammarPinyin.setText(AppUtils.applyToneMarks(sentence.getP()));
                ViewExtensions.setTextSizeSp(((GrammarViewholder) holder).grammarPinyin,app.appComponent.getPinyinFontSize());
                ((GrammarViewholder) holder).grammarEnglish.setText(sentence.getEn());
                ViewExtensions.setTextSizeSp(((GrammarViewholder) holder).grammarEnglish,app.appComponent.getTargetFontSize());
            }

        }else{
            ((ElementVocabularyAdapter.FooterViewHolder) holder).errorText.setText("Please upgrade to see all grammar");
            ((ElementVocabularyAdapter.FooterViewHolder) holder).errorActionButton.setVisibility(View.VISIBLE);
            ((ElementVocabularyAdapter.FooterViewHolder) holder).errorActionButton.setText("SUBSCRIBE");
            ((ElementVocabularyAdapter.FooterViewHolder) holder).errorActionButton.setOnClickListener(this::openSubscriptionPage);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Type 1 becomes a sign-up row only when the user is logged out. A logged-in user gets the
        // error-layout footer instead, which onBindViewHolder fills with the upgrade message.
        if(i == 1 && SignupViews.isLoggedOut(viewGroup.getContext())){
            return new SignupViews.SignupViewHolder(viewGroup);
        }else{
            if(i == 0){
                // attachToRoot is false because RecyclerView attaches item views itself.
                View grammarView = LayoutInflater.from(context).inflate(R.layout.element_grammar_layout,viewGroup,false);
                return new GrammarViewholder(grammarView);
            }else{
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_error_layout, viewGroup, false);
                return new ElementVocabularyAdapter.FooterViewHolder(view);
            }
        }
    }
}
