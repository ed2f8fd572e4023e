/*
 * Connects a GrammarViewholder to the views of its row layout, and later removes that connection.
 * The constructor finds each required view under source by id and stores it in the matching field
 * of target. It wires click and long-click listeners that forward to target's onClick and
 * onLongClick, and it keeps its own reference to every view that got a listener. unbind may be
 * called once, after construction: it clears target's view fields, then detaches the listeners
 * through those kept references.
 */
package llc.chinesepod.android.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import llc.chinesepod.android.R;

public class ElementGrammarAdapter$GrammarViewholder_ViewBinding implements Unbinder {
  /**
   * Holder being bound. unbind sets it to null, which is how a second unbind call is detected.
   */
  private ElementGrammarAdapter.GrammarViewholder target;

  /**
   * Kept only so unbind can remove the click and long-click listeners from this view; the four
   * view fields below serve the same purpose for their views.
   */
  private View viewGrammarContainer;

  private View viewGrammarExpansionContainer;

  private View viewCopy;

  private View viewAudioIcon;

  private View viewPleco;

  public ElementGrammarAdapter$GrammarViewholder_ViewBinding(
      final ElementGrammarAdapter.GrammarViewholder target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent under source, and the quoted text only names the
    // field and methods for that error message. The view is fetched once and then cast, because it
    // is used both as a field and as a listener host.
    view = Utils.findRequiredView(source, R.id.grammarContainer, "field 'grammarContainer', method 'onClick', and method 'onLongClick'");
    target.grammarContainer = Utils.castView(view, R.id.grammarContainer, "field 'grammarContainer'", LinearLayout.class);
    viewGrammarContainer = view;
    // DebouncingOnClickListener calls doClick for a click and ignores further clicks until a
    // re-enable it posts to the main thread has run. The flag is shared by all such listeners, so
    // a quick second tap on any bound view in that window reaches no onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The boolean from target.onLongClick is returned unchanged, so false on the header row leaves
    // the long press unconsumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick(p0);
      }
    });
    // findRequiredViewAsType finds and casts in one step; it is used for the views that get no
    // listener.
    target.grammarTitle = Utils.findRequiredViewAsType(source, R.id.grammarTitle, "field 'grammarTitle'", TextView.class);
    target.grammarIntroduction = Utils.findRequiredViewAsType(source, R.id.grammarIntroduction, "field 'grammarIntroduction'", TextView.class);
    target.grammarSubItem = Utils.findRequiredViewAsType(source, R.id.grammarSubItem, "field 'grammarSubItem'", LinearLayout.class);
    target.grammarCharacter = Utils.findRequiredViewAsType(source, R.id.grammarCharacter, "field 'grammarCharacter'", TextView.class);
    // The expansion container gets the same click and long-click forwarding as grammarContainer,
    // so a tap on either one toggles the expansion and a long press on either opens the breakdown.
    view = Utils.findRequiredView(source, R.id.grammarExpansionContainer, "field 'grammarExpansionContainer', method 'onClick', and method 'onLongClick'");
    target.grammarExpansionContainer = Utils.castView(view, R.id.grammarExpansionContainer, "field 'grammarExpansionContainer'", LinearLayout.class);
    viewGrammarExpansionContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick(p0);
      }
    });
    target.grammarPinyin = Utils.findRequiredViewAsType(source, R.id.grammarPinyin, "field 'grammarPinyin'", TextView.class);
    target.grammarEnglish = Utils.findRequiredViewAsType(source, R.id.grammarEnglish, "field 'grammarEnglish'", TextView.class);
    // The copy, audioIcon and pleco buttons get only a click listener; onClick tells them apart by
    // view id.
    view = Utils.findRequiredView(source, R.id.copy, "field 'copy' and method 'onClick'");
    target.copy = Utils.castView(view, R.id.copy, "field 'copy'", AppCompatImageButton.class);
    viewCopy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.audioIcon, "field 'audioIcon' and method 'onClick'");
    target.audioIcon = Utils.castView(view, R.id.audioIcon, "field 'audioIcon'", AppCompatImageButton.class);
    viewAudioIcon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.pleco, "field 'pleco' and method 'onClick'");
    target.pleco = Utils.castView(view, R.id.pleco, "field 'pleco'", AppCompatImageButton.class);
    viewPleco = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Copied to a local before the field is cleared, so the rest of unbind can still reach the
    // holder.
    ElementGrammarAdapter.GrammarViewholder target = this.target;
    // A second call fails here, because the first call nulled the field on the next line.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.grammarContainer = null;
    target.grammarTitle = null;
    target.grammarIntroduction = null;
    target.grammarSubItem = null;
    target.grammarCharacter = null;
    target.grammarExpansionContainer = null;
    target.grammarPinyin = null;
    target.grammarEnglish = null;
    target.copy = null;
    target.audioIcon = null;
    target.pleco = null;

    // The listeners capture target, so detaching them stops these views from keeping the holder
    // reachable. Nulling the kept references then releases the views as well.
    viewGrammarContainer.setOnClickListener(null);
    viewGrammarContainer.setOnLongClickListener(null);
    viewGrammarContainer = null;
    viewGrammarExpansionContainer.setOnClickListener(null);
    viewGrammarExpansionContainer.setOnLongClickListener(null);
    viewGrammarExpansionContainer = null;
    viewCopy.setOnClickListener(null);
    viewCopy = null;
    viewAudioIcon.setOnClickListener(null);
    viewAudioIcon = null;
    viewPleco.setOnClickListener(null);
    viewPleco = null;
  }
}
