/*
 * Connects FlashcardActivity's view fields to its layout and routes clicks from eight views to the
 * activity's single onClick method. Each clickable view is looked up, cast to its field type, kept
 * in its own private field and given a DebouncingOnClickListener that forwards the clicked view.
 * Because one handler serves all eight, onClick has to tell the sources apart by the view it
 * receives. unbind clears every activity field, then removes the eight listeners through the saved
 * views and nulls them; a second call throws IllegalStateException.
 */
package llc.chinesepod.android.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class FlashcardActivity_ViewBinding implements Unbinder {
  private FlashcardActivity target;

  /**
   * Kept so unbind can remove the listener from this exact view; the seven view fields below serve
   * the same purpose for their buttons.
   */
  private View viewBack;

  private View viewFlashcardContainer;

  private View viewCopyVocab;

  private View viewAudioIconVocab;

  private View viewPleco;

  private View viewLeftButton;

  private View viewMiddleButton;

  private View viewRightButton;

  /**
   * target is final because the anonymous listeners capture it. The description strings name the
   * field and method and appear in the exception thrown when an id is missing or its view has
   * another type.
   */
  public FlashcardActivity_ViewBinding(final FlashcardActivity target, View source) {
    this.target = target;

    // Reused for each clickable id to carry the found view from findRequiredView to castView and
    // into its saved field.
    View view;
    target.contentView = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'contentView'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btn_back' and method 'onClick'");
    target.btn_back = Utils.castView(view, R.id.btn_back, "field 'btn_back'", AppCompatImageButton.class);
    viewBack = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has processed the
    // previous one, so a fast double tap reaches onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Views bound with findRequiredViewAsType, like this one, get no listener and need no cleanup
    // beyond nulling the field.
    target.completion = Utils.findRequiredViewAsType(source, R.id.completion, "field 'completion'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.flashcardContainer, "field 'flashcardContainer' and method 'onClick'");
    target.flashcardContainer = Utils.castView(view, R.id.flashcardContainer, "field 'flashcardContainer'", RelativeLayout.class);
    viewFlashcardContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.flashcard = Utils.findRequiredViewAsType(source, R.id.flashcard, "field 'flashcard'", LinearLayout.class);
    target.flagText = Utils.findRequiredViewAsType(source, R.id.flagText, "field 'flagText'", AppCompatTextView.class);
    target.tv_source = Utils.findRequiredViewAsType(source, R.id.source, "field 'tv_source'", AppCompatTextView.class);
    target.tv_pinyin = Utils.findRequiredViewAsType(source, R.id.pinyin, "field 'tv_pinyin'", AppCompatTextView.class);
    target.tv_target = Utils.findRequiredViewAsType(source, R.id.target, "field 'tv_target'", AppCompatTextView.class);
    target.flagLayout = Utils.findRequiredViewAsType(source, R.id.flagLayout, "field 'flagLayout'", FrameLayout.class);
    target.actionLayout = Utils.findRequiredViewAsType(source, R.id.actionLayout, "field 'actionLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.copyVocab, "field 'btn_copyVocab' and method 'onClick'");
    target.btn_copyVocab = Utils.castView(view, R.id.copyVocab, "field 'btn_copyVocab'", AppCompatImageButton.class);
    viewCopyVocab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.audioIconVocab, "field 'btn_audioIconVocab' and method 'onClick'");
    target.btn_audioIconVocab = Utils.castView(view, R.id.audioIconVocab, "field 'btn_audioIconVocab'", AppCompatImageButton.class);
    viewAudioIconVocab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.pleco, "field 'btn_pleco' and method 'onClick'");
    target.btn_pleco = Utils.castView(view, R.id.pleco, "field 'btn_pleco'", AppCompatImageButton.class);
    viewPleco = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // shadow is bound as a plain View, so no cast is needed.
    target.shadow = Utils.findRequiredView(source, R.id.shadow, "field 'shadow'");
    view = Utils.findRequiredView(source, R.id.leftButton, "field 'btn_leftButton' and method 'onClick'");
    target.btn_leftButton = Utils.castView(view, R.id.leftButton, "field 'btn_leftButton'", AppCompatTextView.class);
    viewLeftButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.middleButton, "field 'btn_middleButton' and method 'onClick'");
    target.btn_middleButton = Utils.castView(view, R.id.middleButton, "field 'btn_middleButton'", AppCompatTextView.class);
    viewMiddleButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rightButton, "field 'btn_rightButton' and method 'onClick'");
    target.btn_rightButton = Utils.castView(view, R.id.rightButton, "field 'btn_rightButton'", AppCompatTextView.class);
    viewRightButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    FlashcardActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a repeat call fails the check above.
    this.target = null;

    target.contentView = null;
    target.toolbar = null;
    target.btn_back = null;
    target.completion = null;
    target.flashcardContainer = null;
    target.flashcard = null;
    target.flagText = null;
    target.tv_source = null;
    target.tv_pinyin = null;
    target.tv_target = null;
    target.flagLayout = null;
    target.actionLayout = null;
    target.btn_copyVocab = null;
    target.btn_audioIconVocab = null;
    target.btn_pleco = null;
    target.shadow = null;
    target.btn_leftButton = null;
    target.btn_middleButton = null;
    target.btn_rightButton = null;

    // Listeners are removed through the saved views, since the matching activity fields were
    // already nulled above.
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewFlashcardContainer.setOnClickListener(null);
    viewFlashcardContainer = null;
    viewCopyVocab.setOnClickListener(null);
    viewCopyVocab = null;
    viewAudioIconVocab.setOnClickListener(null);
    viewAudioIconVocab = null;
    viewPleco.setOnClickListener(null);
    viewPleco = null;
    viewLeftButton.setOnClickListener(null);
    viewLeftButton = null;
    viewMiddleButton.setOnClickListener(null);
    viewMiddleButton = null;
    viewRightButton.setOnClickListener(null);
    viewRightButton = null;
  }
}
