/*
 * ItemTouchHelper callback that forwards drag moves, swipes and the end of each interaction to a
 * ListActionListener as adapter positions, leaving all data changes to the listener.
 */
package app.ui.lessons;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import llc.chinesepod.android.widgets.ListActionListener;

public class ReorderTouchCallback extends ItemTouchHelper.Callback {

      ListActionListener listener;

      public ReorderTouchCallback(ListActionListener listener) {
            this.listener = listener;
      }

      @Override
      public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The adapter is not changed here; the listener receives only the swiped position.
            this.listener.onItemSwiped(viewHolder.getAdapterPosition());
      }

      @Override
      public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Runs after super.clearView once a drag or swipe ends, and reports the holder's final
            // position.
            this.listener.onItemReleased(viewHolder.getAdapterPosition());
      }

      @Override
      public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(3, 48);
      }

      @Override
      public boolean isItemViewSwipeEnabled() {
            return true;
      }

      @Override
      public boolean isLongPressDragEnabled() {
            // With long-press dragging off, a drag begins only when it is started on the
            // ItemTouchHelper explicitly.
            return false;
      }

      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolderF, RecyclerView.ViewHolder viewHolderT) {
            this.listener.onItemMoved(viewHolderF.getAdapterPosition(), viewHolderT.getAdapterPosition());
            // Returning true tells ItemTouchHelper the move took place, whatever the listener does
            // with the two positions.
            return true;
      }
}
