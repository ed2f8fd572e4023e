package llc.chinesepod.android.widgets;

/**
 * Actions on a reorderable list: removeItem and moveItem change the list data, the on* calls
 * report what the touch helper did with a row. Positions are adapter positions and may be -1
 * (NO_POSITION) while updates are pending.
 */
public interface ListActionListener {

    void removeItem(int position);

    void moveItem(int fromPosition, int toPosition);

    void onDragStateChanged(int state);

    void onItemSwiped(int position);

    void onItemReleased(int position);

    void onItemMoved(int fromPosition, int toPosition);
}
