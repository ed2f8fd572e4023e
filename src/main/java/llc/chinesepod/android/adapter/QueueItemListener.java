/*
 * Callbacks for a queue list: row selection and queue-state changes.
 */
package llc.chinesepod.android.adapter;

interface QueueItemListener {
    void onItemSelected(QueueAdapter.QueueViewHolder holder);
    void onItemStateChanged(int value, boolean isInQueue);
}
