/*
 * Fills the view fields of DictionaryFragment from its inflated layout and later clears them;
 * ButterKnife.bind in onViewCreated uses it. The constructor looks up each view by resource id
 * with Utils.findRequiredViewAsType, which throws an exception naming the field when the view is
 * absent or of another type. unbind nulls the same fields so the fragment lets go of the old
 * views. A binding can be released only once.
 */
package llc.chinesepod.android.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

/**
 * The target is held only from construction until unbind, and a null target marks a binding that
 * has already been released.
 */
public class DictionaryFragment_ViewBinding implements Unbinder {
  private DictionaryFragment target;

  /**
   * source is the view inflated from fragment_dictionary in onCreateView. If any id below is
   * missing, binding stops at that lookup and the fields after it stay unset.
   */
  public DictionaryFragment_ViewBinding(DictionaryFragment target, View source) {
    this.target = target;

    // The quoted field description appears only in the exception message when a lookup fails.
    target.bottomsheet = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomsheet'", LinearLayout.class);
    target.scrollContainer = Utils.findRequiredViewAsType(source, R.id.scrollContainer, "field 'scrollContainer'", FrameLayout.class);
    target.scroll = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'scroll'", ScrollView.class);
    target.cardsContainer = Utils.findRequiredViewAsType(source, R.id.cardsContainer, "field 'cardsContainer'", LinearLayout.class);
    target.userSearchRecyclerView = Utils.findRequiredViewAsType(source, R.id.userSearchRecyclerView, "field 'userSearchRecyclerView'", RecyclerView.class);
    target.hintContainer = Utils.findRequiredViewAsType(source, R.id.hintContainer, "field 'hintContainer'", LinearLayout.class);
    target.hintImage = Utils.findRequiredViewAsType(source, R.id.hintImage, "field 'hintImage'", AppCompatImageView.class);
    target.hintText = Utils.findRequiredViewAsType(source, R.id.hintText, "field 'hintText'", AppCompatTextView.class);
    target.errorLoadingContainer = Utils.findRequiredViewAsType(source, R.id.errorLoadingContainer, "field 'errorLoadingContainer'", FrameLayout.class);
    target.errorText = Utils.findRequiredViewAsType(source, R.id.errorText, "field 'errorText'", TextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.wordsCard = Utils.findRequiredViewAsType(source, R.id.wordsCard, "field 'wordsCard'", CardView.class);
    target.wordsContainer = Utils.findRequiredViewAsType(source, R.id.wordsContainer, "field 'wordsContainer'", LinearLayout.class);
    target.wordsMainContainer = Utils.findRequiredViewAsType(source, R.id.wordsMainContainer, "field 'wordsMainContainer'", LinearLayout.class);
    target.wordsFooter = Utils.findRequiredViewAsType(source, R.id.wordsFooter, "field 'wordsFooter'", LinearLayout.class);
    target.wordsFooterLabel = Utils.findRequiredViewAsType(source, R.id.wordsFooterLabel, "field 'wordsFooterLabel'", TextView.class);
    target.sentencesCard = Utils.findRequiredViewAsType(source, R.id.sentencesCard, "field 'sentencesCard'", CardView.class);
    target.sentencesContainer = Utils.findRequiredViewAsType(source, R.id.sentencesContainer, "field 'sentencesContainer'", LinearLayout.class);
    target.sentencesMainContainer = Utils.findRequiredViewAsType(source, R.id.sentencesMainContainer, "field 'sentencesMainContainer'", LinearLayout.class);
    target.sentencesFooter = Utils.findRequiredViewAsType(source, R.id.sentencesFooter, "field 'sentencesFooter'", LinearLayout.class);
    target.sentencesFooterLabel = Utils.findRequiredViewAsType(source, R.id.sentencesFooterLabel, "field 'sentencesFooterLabel'", TextView.class);
    target.relatedLessonsContainer = Utils.findRequiredViewAsType(source, R.id.relatedLessonsContainer, "field 'relatedLessonsContainer'", LinearLayout.class);
    target.relatedLessons = Utils.findRequiredViewAsType(source, R.id.relatedLessons, "field 'relatedLessons'", FrameLayout.class);
    target.relatedLessonsLabel = Utils.findRequiredViewAsType(source, R.id.relatedLessonsLabel, "field 'relatedLessonsLabel'", TextView.class);
    target.relatedLessonsRecyclerView = Utils.findRequiredViewAsType(source, R.id.relatedLessonsRecyclerView, "field 'relatedLessonsRecyclerView'", RecyclerView.class);
  }

  /**
   * The target is cleared before the fields, so a second call throws IllegalStateException instead
   * of running again.
   */
  @Override
  public void unbind() {
    DictionaryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field bound in the constructor is nulled here; a field added to one list must also be
    // added to the other.
    target.bottomsheet = null;
    target.scrollContainer = null;
    target.scroll = null;
    target.cardsContainer = null;
    target.userSearchRecyclerView = null;
    target.hintContainer = null;
    target.hintImage = null;
    target.hintText = null;
    target.errorLoadingContainer = null;
    target.errorText = null;
    target.progress = null;
    target.wordsCard = null;
    target.wordsContainer = null;
    target.wordsMainContainer = null;
    target.wordsFooter = null;
    target.wordsFooterLabel = null;
    target.sentencesCard = null;
    target.sentencesContainer = null;
    target.sentencesMainContainer = null;
    target.sentencesFooter = null;
    target.sentencesFooterLabel = null;
    target.relatedLessonsContainer = null;
    target.relatedLessons = null;
    target.relatedLessonsLabel = null;
    target.relatedLessonsRecyclerView = null;
  }
}
