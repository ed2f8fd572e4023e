/*
 * Shows a lesson's expansion examples in a RecyclerView, with an optional trailing row that asks
 * logged-out users to sign up and logged-in users to upgrade. The constructor flattens each
 * expansion's examples into one list of ExpansionItem, and binding, clicks and long presses all
 * index that list by adapter position. The script choice (simplified or traditional) and the font
 * sizes are read from app.appComponent at bind and click time. Row taps toggle the expandable
 * part, buttons copy text, play network audio or open Pleco, and a long press opens a breakdown
 * sheet whose callbacks come back to the holder.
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
import llc.chinesepod.android.dialogs.WordAdderDialog;
import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.models.chinesepod.decks.Word;
import llc.chinesepod.android.models.chinesepod.lessons.ExpansionGroup;
import llc.chinesepod.android.models.chinesepod.lessons.ExpansionObject;
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.models.chinesepod.lessons.VocabularyWord;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.AppUtils;
import llc.chinesepod.android.utils.AppUtils2;
import llc.chinesepod.android.utils.SignupViews;
import llc.chinesepod.android.utils.ViewExtensions;
import llc.chinesepod.android.widgets.BreakdownSheet;

public class ElementExpansionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Source objects as passed in; after the constructor only expansions is read.
     */
    List<ExpansionObject> expansionObjects;
    /**
     * Flattened rows, one per example; positions below expansions.size() index this list directly.
     */
    List<ExpansionItem> expansions;
    App app;
    LibraryLesson lesson;
    LessonActivity activity;
    /**
     * 0 and 7 are the modes that add the trailing row; with any other value only expansions are
     * shown.
     */
    int mode;
    ConnectivityInteractor connectionManager;

    /**
     * context must be a LessonActivity, because it is cast here and the holders use its clipboard,
     * hint, audio player, content view and fragment manager; any other Context throws
     * ClassCastException here.
     */
    public ElementExpansionAdapter(Context context, List<ExpansionObject> expansionObjects, App app, LibraryLesson lesson, int mode) {
        this.context = context;
        this.expansionObjects = expansionObjects;
        this.app = app;
        this.lesson = lesson;
        this.mode = mode;
        this.activity = (LessonActivity) context;
        this.expansions = new ArrayList<>();

        connectionManager = new ConnectivityInteractor(context);
        // Only the first example of each expansion carries the phrase as its title.
        for (int i = 0; i < expansionObjects.size(); i++) {
            // Example: two objects with three and two examples give five items, titled at indices
            // 0 and 3 and empty elsewhere; an object with no examples adds nothing, and each
            // example is cast to ExpansionGroup.
            for (int k = 0; k < expansionObjects.get(i).getExamples().size(); k++) {
                if (k == 0) {
                    // The script for titles is read once here, so switching the setting later
                    // leaves built titles unchanged, while bind reads it again for the character
                    // line.
                    if (!this.app.appComponent.isTraditional()) {
                        this.expansions.add(new ExpansionItem(expansionObjects.get(i).getPhrase(), (ExpansionGroup) expansionObjects.get(i).getExamples().get(0)));
                    } else {
                        this.expansions.add(new ExpansionItem(expansionObjects.get(i).getPhraset(), (ExpansionGroup) expansionObjects.get(i).getExamples().get(0)));
                    }
                } else {
                    this.expansions.add(new ExpansionItem("", (ExpansionGroup) expansionObjects.get(i).getExamples().get(k)));
                }
            }
        }
    }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType 1 is the trailing row: logged-out users get the signup view, logged-in
            // users get the footer inflated from element_error_layout.
            if(viewType == 1 && SignupViews.isLoggedOut(parent.getContext())) {
                return new SignupViews.SignupViewHolder(parent);
            }
            if (viewType == 0) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                View view = layoutInflater.inflate(R.layout.element_expansion_layout, parent, false);
                return new ExpansionViewHolder(view);
            } else {
                return new ElementVocabularyAdapter.FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.element_error_layout, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SignupViews.SignupViewHolder) return;
            // Footer row: its message and button are set on every bind, and the button calls
            // openLink.
            if (!(holder instanceof ExpansionViewHolder)) {
                ElementVocabularyAdapter.FooterViewHolder h = (ElementVocabularyAdapter.FooterViewHolder) holder;
                h.errorText.setText("Please upgrade to see all expansions");
                h.errorActionButton.setVisibility(View.VISIBLE);
                h.errorActionButton.setText("SUBSCRIBE");
                h.errorActionButton.setOnClickListener(ElementExpansionAdapter.this::openLink);
            } else {
                // An ExpansionViewHolder is made only for type 0, so position here is always below
                // expansions.size().
                ExpansionItem currentItem = expansions.get(position);
                // A non-empty title marks the first example of an expansion, which shows the
                // title; later examples hide it.
                if (!currentItem.getTitle().equals("")) {
                    ((ExpansionViewHolder) holder).expansionTitle.setText(currentItem.getTitle());
                    ((ExpansionViewHolder) holder).expansionTitle.setVisibility(View.VISIBLE);
                    if (!this.app.appComponent.isTraditional()) {
                        ((ExpansionViewHolder) holder).expansionCharacter.setText(currentItem.getGroup().getSource());
                    } else {
                        ((ExpansionViewHolder) holder).expansionCharacter.setText(currentItem.getGroup().getSource_t());
                    }
                    ViewExtensions.setTextSizeSp(((ExpansionViewHolder) holder).expansionCharacter, this.app.appComponent.getCharacterFontSize());
                    ((ExpansionViewHolder) holder).expansionPinyin.setText(AppUtils.applyToneMarks(currentItem.getGroup().getPinyin()));
                    ViewExtensions.setTextSizeSp(((ExpansionViewHolder) holder).expansionPinyin, this.app.appComponent.getPinyinFontSize());
                    ((ExpansionViewHolder) holder).expansionEnglish.setText(currentItem.getGroup().getTarget());
                    ViewExtensions.setTextSizeSp(((ExpansionViewHolder) holder).expansionEnglish, this.app.appComponent.getTargetFontSize());
                    return;
                }
                ((ExpansionViewHolder) holder).expansionTitle.setVisibility(View.GONE);
                if (!this.app.appComponent.isTraditional()) {
                    ((ExpansionViewHolder) holder).expansionCharacter.setText(currentItem.getGroup().getSource());
                } else {
                    ((ExpansionViewHolder) holder).expansionCharacter.setText(currentItem.getGroup().getSource_t());
                }
                ViewExtensions.setTextSizeSp(((ExpansionViewHolder) holder).expansionCharacter, this.app.appComponent.getCharacterFontSize());
                ((ExpansionViewHolder) holder).expansionPinyin.setText(AppUtils.applyToneMarks(currentItem.getGroup().getPinyin()));
                ViewExtensions.setTextSizeSp(((ExpansionViewHolder) holder).expansionPinyin, this.app.appComponent.getPinyinFontSize());
                ((ExpansionViewHolder) holder).expansionEnglish.setText(currentItem.getGroup().getTarget());
                ViewExtensions.setTextSizeSp(((ExpansionViewHolder) holder).expansionEnglish, this.app.appComponent.getTargetFontSize());
            }
        }

        // Modes 0 and 7 append a footer row after the expansions.
        @Override
        public int getItemCount() {
            // Example: five expansions in mode 0 give a count of 6 with the trailing row at
            // position 5; in any other mode the count stays 5.
            return (mode == 7 || mode == 0) ? expansions.size() + 1 : expansions.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the single position just past the last expansion gets type 1, matching the
            // extra row counted in getItemCount.
            if ((mode == 7 || mode == 0) && position == expansions.size()) return 1;
            return 0;
        }

        /**
         * Click handler for the footer button; it starts an ACTION_VIEW intent on the Uri parsed
         * from ApiConfig.accessToken.
         */
        private void openLink(View view) {
            Uri link = Uri.parse(ApiConfig.accessToken);
            Intent i = new Intent(Intent.ACTION_VIEW, link);
            context.startActivity(i);
        }

        /**
         * Holds one expansion row and also serves as the breakdown sheet's listener, so word
         * adding, messages and audio from the sheet come back through it.
         */
        class ExpansionViewHolder extends RecyclerView.ViewHolder implements BreakdownListener {

            @BindView(R.id.expansionContainer)
            LinearLayout expansionContainer;

            @BindView(R.id.expansionTitle)
            TextView expansionTitle;
            @BindView(R.id.expansionSubItem)
            LinearLayout expansionSubItem;
            @BindView(R.id.expansionCharacter)
            TextView expansionCharacter;
            @BindView(R.id.expansionExpandableContent)
            LinearLayout expansionExpandableContent;
            @BindView(R.id.expansionPinyin)
            TextView expansionPinyin;
            @BindView(R.id.expansionEnglish)
            TextView expansionEnglish;
            @BindView(R.id.copy)
            AppCompatImageButton copy;
            @BindView(R.id.audioIcon)
            AppCompatImageButton audioIcon;
            @BindView(R.id.pleco)
            AppCompatImageButton pleco;

            public ExpansionViewHolder(View itemView) {
                super(itemView);
                // Fills the @BindView fields and attaches the click and long-click listeners; the
                // returned Unbinder is not kept, so the bindings last as long as the holder.
                ButterKnife.bind(this, itemView);
            }

            @OnClick({R.id.expansionContainer, R.id.expansionExpandableContent, R.id.copy, R.id.audioIcon, R.id.pleco})
            public void onClick(View view) {
                // The position is read at click time, so it follows the row if it has moved since
                // binding.
                int position = getAdapterPosition();
                ExpansionItem expansionItem = expansions.get(position);
                switch (view.getId()) {
                    case R.id.expansionContainer:
                    case R.id.expansionExpandableContent:
                        // Tapping either the container or the expandable part flips the same
                        // content, showing it if hidden and hiding it if shown.
                        if (expansionExpandableContent.getVisibility() == View.VISIBLE) {
                            expansionExpandableContent.setVisibility(View.GONE);
                            break;
                        } else {
                            expansionExpandableContent.setVisibility(View.VISIBLE);
                            break;
                        }
                    case R.id.copy:
                        // Copies the same script the character line shows, then shows a hint from
                        // the string resources.
                        if (!app.appComponent.isTraditional()) {
                            activity.copyToClipboard(expansionItem.getGroup().getSource());
                        } else {
                            activity.copyToClipboard(expansionItem.getGroup().getSource_t());
                        }
                        activity.showHint(context.getResources().getString(R.string.hint_text_to_clipboard));

                        break;
                    case R.id.audioIcon:
                        // Example: lesson id 12, hash abc and audio x.mp3 give s3ContentsUrl
                        // followed by 12/abc/x.mp3; id and hash come from the adapter's lesson,
                        // only the file name from the item.
                        String audioPath=ApiConfig.s3ContentsUrl+lesson.getId()+"/"+lesson.getHash_code()+"/"+expansionItem.getGroup().getAudio();
                        // Playback is tried only when the network state reports connected;
                        // otherwise a short toast appears and nothing plays.
                        if(connectionManager.getNetworkState().isConnected())
                            activity.audioPlayer.play(audioPath);
                        else
                            Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
                        break;

                    case R.id.pleco:
                        AppUtils2.openInPleco(context, !app.appComponent.isTraditional() ? expansionItem.getGroup().getSource() : expansionItem.getGroup().getSource_t());
                        break;

                }
            }

            /**
             * Returning true consumes the long press, so the same gesture does not also trigger
             * onClick.
             */
            @OnLongClick({R.id.expansionContainer, R.id.expansionExpandableContent})
            public boolean onLongClick(View view) {
                Log.d("breakdown", "onLongClicked");
                ExpansionGroup expansionGroup = expansions.get(getAdapterPosition()).getGroup();


                // The sheet gets this holder as its listener, so its add-word, message and audio
                // callbacks run the methods below.
                BreakdownSheet breakdownSheet = new BreakdownSheet(context, ExpansionViewHolder.this, activity.contentView, app);
                breakdownSheet.showBreakdown(expansionGroup, lesson);
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
                bottomSheetDialog.setContentView(breakdownSheet.getView());
                // Touching outside the sheet does not close it.
                bottomSheetDialog.setCanceledOnTouchOutside(false);

                bottomSheetDialog.show();
                return true;
            }

            @Override
            public void onAddWord(Word word) {
                WordAdderDialog dialog = WordAdderDialog.newInstance();
                dialog.setWord(new VocabularyWord(word));
                if(dialog.isAdded()){
                    dialog.dismiss();
                }
                dialog.show(activity.getSupportFragmentManager(), "word_adder_element_dialog_tag");
            }

            @Override
            public void showMessage(String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void playAudio(String url) {
                if(connectionManager.getNetworkState().isConnected())app.playAudio(url);
                else Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
            }
        }
    }
