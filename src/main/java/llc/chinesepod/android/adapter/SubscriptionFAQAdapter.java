/*
 * Shows subscription FAQ questions as an accordion in which at most one row is expanded at a time.
 * expandedPosition records the open row; a row click notifies the old and new rows, and each
 * rebind then shows or hides expandableContent by comparing its position with expandedPosition.
 * The item click listener is attached once per holder in onCreateViewHolder, not on every bind.
 */
package llc.chinesepod.android.adapter;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import llc.chinesepod.android.R;
import llc.chinesepod.android.models.SubscriptionQuestion;

public class SubscriptionFAQAdapter extends RecyclerView.Adapter<SubscriptionFAQAdapter.FAQViewHolder> {
    RecyclerView recyclerView;
    public final int expandPayload = 1;
    public final int collapsePayload = 2;
    List<SubscriptionQuestion> questions;
    /**
     * -1 means no row is expanded.
     */
    int expandedPosition = -1;

    public SubscriptionFAQAdapter(@NonNull List<SubscriptionQuestion> questions, RecyclerView recyclerView) {
        this.questions = questions;
        this.recyclerView = recyclerView;
    }

    public class FAQViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.question) AppCompatTextView question;
        @BindView(R.id.answer) TextView answer;
        @BindView(R.id.expandableContent) LinearLayout expandableContent;

        public FAQViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(SubscriptionQuestion question) {
            this.question.setText(question.getQuestion());
            this.answer.setText(question.getAnswer());
        }
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FAQViewHolder holder, int position) {
        // Bound rows derive their state only from expandedPosition, so a recycled holder never
        // keeps an old row's expansion.
        boolean isExpanded = expandedPosition == position;
        holder.bind(questions.get(position));
        setItemExpanded(holder, isExpanded);
    }

    @NonNull
    @Override
    public FAQViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the layout id returned by getItemViewType, so it can be inflated directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        final FAQViewHolder vh = new FAQViewHolder(view);

        vh.itemView.setOnClickListener(v -> onItemClick(vh, v));

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.faq_item_layout;
    }

    private void onItemClick(FAQViewHolder holder, View v) {
        int adapterPosition = holder.getAdapterPosition();
        // A holder that is being removed or not yet laid out has no position, and the click is
        // ignored.
        if (adapterPosition == RecyclerView.NO_POSITION) return;

        // Example: with row 1 open, a click on row 3 notifies row 1, sets expandedPosition to 3
        // and notifies row 3; a second click on row 3 notifies row 3 and resets to -1. The rebinds
        // run on a later layout pass, so they see the updated value.
        int prexExpandedPosition = expandedPosition;
        if (expandedPosition != -1) {
            notifyItemChanged(prexExpandedPosition, collapsePayload);
        }
        if (expandedPosition != adapterPosition) {
            expandedPosition = adapterPosition;
            notifyItemChanged(adapterPosition, expandPayload);
            holder.itemView.requestFocus();
        } else {
            expandedPosition = -1;
        }
    }

    private void setItemExpanded(final FAQViewHolder holder, final boolean isExpanded) {
        // setItemExpanded is only called from onBindViewHolder with the holder RecyclerView
        // supplies.
        if (holder==null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            holder.itemView.setActivated(isExpanded);
        }

        if (isExpanded) {
            holder.expandableContent.setVisibility(View.VISIBLE);
        } else {
            holder.expandableContent.setVisibility(View.GONE);
        }
    }
}
