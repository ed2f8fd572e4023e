/*
 * Binds the vocabulary row holder's text views, expandable section and five image buttons, and
 * routes every button's click to the holder's single onClick. Each button view is kept in its own
 * field so unbind can detach its listener after the holder's references are nulled. The
 * constructor throws if any id is missing from the row or has the wrong type. unbind may run only
 * once.
 */
package llc.chinesepod.android.adapter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class ElementVocabularyAdapter$VocalbularyViewHodlder_ViewBinding implements Unbinder {
  private ElementVocabularyAdapter.VocalbularyViewHodlder target;

  /**
   * Raw button views are kept here and in the next four fields only so unbind can remove their
   * click listeners.
   */
  private View viewCopyVocab;

  private View viewAudioIconVocab;

  private View viewAddVocab;

  private View viewAudioIcon;

  private View viewPlecoVocab;

  public ElementVocabularyAdapter$VocalbularyViewHodlder_ViewBinding(
      final ElementVocabularyAdapter.VocalbularyViewHodlder target, View source) {
    this.target = target;

    // Reused for each clickable button: found once, cast into the holder field, stored for unbind,
    // then given its listener.
    View view;
    target.vocabCharacters = Utils.findRequiredViewAsType(source, R.id.vocabCharacters, "field 'vocabCharacters'", AppCompatTextView.class);
    target.vocabPinyin = Utils.findRequiredViewAsType(source, R.id.vocabPinyin, "field 'vocabPinyin'", AppCompatTextView.class);
    target.vocabEnglish = Utils.findRequiredViewAsType(source, R.id.vocabEnglish, "field 'vocabEnglish'", AppCompatTextView.class);
    target.vocabExpandableContent = Utils.findRequiredViewAsType(source, R.id.vocabExpandableContent, "field 'vocabExpandableContent'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.copyVocab, "field 'copyVocab' and method 'onClick'");
    target.copyVocab = Utils.castView(view, R.id.copyVocab, "field 'copyVocab'", AppCompatImageButton.class);
    viewCopyVocab = view;
    // Butter Knife's debouncing listener suppresses rapid repeat clicks before handing the view to
    // onClick, which then tells the buttons apart by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.audioIconVocab, "field 'audioIconVocab' and method 'onClick'");
    target.audioIconVocab = Utils.castView(view, R.id.audioIconVocab, "field 'audioIconVocab'", AppCompatImageButton.class);
    viewAudioIconVocab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.addVocab, "field 'addVocab' and method 'onClick'");
    target.addVocab = Utils.castView(view, R.id.addVocab, "field 'addVocab'", AppCompatImageButton.class);
    viewAddVocab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // audioIcon and audioIconVocab share one case in onClick, so both play the same word's audio.
    view = Utils.findRequiredView(source, R.id.audioIcon, "field 'audioIcon' and method 'onClick'");
    target.audioIcon = Utils.castView(view, R.id.audioIcon, "field 'audioIcon'", AppCompatImageButton.class);
    viewAudioIcon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.plecoVocab, "field 'plecoVocab' and method 'onClick'");
    target.plecoVocab = Utils.castView(view, R.id.plecoVocab, "field 'plecoVocab'", AppCompatImageButton.class);
    viewPlecoVocab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ElementVocabularyAdapter.VocalbularyViewHodlder target = this.target;
    // Nulling target first makes any later unbind call hit this check and throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vocabCharacters = null;
    target.vocabPinyin = null;
    target.vocabEnglish = null;
    target.vocabExpandableContent = null;
    target.copyVocab = null;
    target.audioIconVocab = null;
    target.addVocab = null;
    target.audioIcon = null;
    target.plecoVocab = null;

    // Listeners are removed here because each one captures the holder, and dropping only the
    // holder's fields would leave the buttons still calling into it.
    viewCopyVocab.setOnClickListener(null);
    viewCopyVocab = null;
    viewAudioIconVocab.setOnClickListener(null);
    viewAudioIconVocab = null;
    viewAddVocab.setOnClickListener(null);
    viewAddVocab = null;
    viewAudioIcon.setOnClickListener(null);
    viewAudioIcon = null;
    viewPlecoVocab.setOnClickListener(null);
    viewPlecoVocab = null;
  }
}
