/*
 * Connects one ElementExpansionAdapter row's view holder to the views of its layout and routes
 * their clicks back to it. The constructor finds each required view by id in source, casts it into
 * the holder's matching field, and attaches listeners that forward to the holder's onClick or
 * onLongClick. Views that receive listeners are also kept in this object's own fields so unbind
 * can detach those listeners later. unbind clears the holder's fields and the listeners, and may
 * run only once per binding.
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

public class ElementExpansionAdapter$ExpansionViewHolder_ViewBinding implements Unbinder {
    /**
     * Holder being bound; unbind sets it to null, and that null is how a second unbind call is
     * detected.
     */
    private ElementExpansionAdapter.ExpansionViewHolder target;

    /**
     * Views that carry listeners, kept only so unbind can remove those listeners; the text views
     * and the sub-item layout get no listener and are not kept here.
     */
    private View audioIconView;
    private View containerView;
    private View expandableContentView;
    private View copyView;
    private View plecoView;

    /**
     * source must contain every id looked up below, because findRequiredView and
     * findRequiredViewAsType throw IllegalStateException naming the field when an id is absent, so
     * a layout lacking any of these views fails when the holder is created.
     */
    public ElementExpansionAdapter$ExpansionViewHolder_ViewBinding(final ElementExpansionAdapter.ExpansionViewHolder target, View source) {
        this.target = target;

        View view;
        // Both the container and the expandable content take a click and a long click, and both
        // clicks reach the same holder onClick, which then switches on the view id.
        view = Utils.findRequiredView(source, R.id.expansionContainer, "field 'expansionContainer', method 'onClick', and method 'onLongClick'");
        target.expansionContainer = Utils.castView(view, R.id.expansionContainer, "field 'expansionContainer'", LinearLayout.class);
        containerView = view;
        // The debouncing listener ignores further clicks until the main thread has run again, so a
        // fast double tap calls onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The holder's boolean is passed straight back, so its true result marks the long
                // press as consumed.
                return target.onLongClick(v);
            }
        });

        target.expansionTitle = Utils.findRequiredViewAsType(source, R.id.expansionTitle, "field 'expansionTitle'", TextView.class);
        target.expansionSubItem = Utils.findRequiredViewAsType(source, R.id.expansionSubItem, "field 'expansionSubItem'", LinearLayout.class);
        target.expansionCharacter = Utils.findRequiredViewAsType(source, R.id.expansionCharacter, "field 'expansionCharacter'", TextView.class);

        view = Utils.findRequiredView(source, R.id.expansionExpandableContent, "field 'expansionExpandableContent', method 'onClick', and method 'onLongClick'");
        target.expansionExpandableContent = Utils.castView(view, R.id.expansionExpandableContent, "field 'expansionExpandableContent'", LinearLayout.class);
        expandableContentView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.onLongClick(v);
            }
        });

        target.expansionPinyin = Utils.findRequiredViewAsType(source, R.id.expansionPinyin, "field 'expansionPinyin'", TextView.class);
        target.expansionEnglish = Utils.findRequiredViewAsType(source, R.id.expansionEnglish, "field 'expansionEnglish'", TextView.class);
        // copy, audioIcon and pleco get only a click listener, so a long press on them never
        // reaches the holder.
        view = Utils.findRequiredView(source, R.id.copy, "field 'copy' and method 'onClick'");
        target.copy = Utils.castView(view, R.id.copy, "field 'copy'", AppCompatImageButton.class);
        copyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });

        view = Utils.findRequiredView(source, R.id.audioIcon, "field 'audioIcon' and method 'onClick'");
        target.audioIcon = Utils.castView(view, R.id.audioIcon, "field 'audioIcon'", AppCompatImageButton.class);
        audioIconView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });

        view = Utils.findRequiredView(source, R.id.pleco, "field 'pleco' and method 'onClick'");
        target.pleco = Utils.castView(view, R.id.pleco, "field 'pleco'", AppCompatImageButton.class);
        plecoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        // Copying target to a local and nulling the field first makes any later unbind call throw
        // instead of clearing everything twice.
        ElementExpansionAdapter.ExpansionViewHolder t = target;
        if (t == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;

        t.expansionContainer = null;
        t.expansionTitle = null;
        t.expansionSubItem = null;
        t.expansionCharacter = null;
        t.expansionExpandableContent = null;
        t.expansionPinyin = null;
        t.expansionEnglish = null;
        t.copy = null;
        t.audioIcon = null;
        t.pleco = null;

        // Listeners are removed before the view references are dropped, since without these
        // references the views could no longer be reached and their listeners would still point at
        // the holder.
        containerView.setOnClickListener(null);
        containerView.setOnLongClickListener(null);
        containerView = null;

        expandableContentView.setOnClickListener(null);
        expandableContentView.setOnLongClickListener(null);
        expandableContentView = null;
        copyView.setOnClickListener(null);
        copyView = null;
        audioIconView.setOnClickListener(null);
        audioIconView = null;
        plecoView.setOnClickListener(null);
        plecoView = null;
    }
}
