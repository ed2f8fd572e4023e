/*
 * Scroll listener that asks its subclass for the next page once the user scrolls within five items
 * of the end of a LinearLayoutManager list. Before it allows another request, it waits for the
 * item count to grow past the count it last saw. As a result, only one page is requested for each
 * batch of new items.
 */
package llc.chinesepod.android.interfaces;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    static final String TAG = EndlessRecyclerOnScrollListener.class.getSimpleName();
    private int previousTotal = 0;
    /**
     * Starts true so the first scroll only records the current total instead of loading.
     */
    private boolean loading = true;
    private int visibleThreshold = 5;
    int firstVisibleItem, visibleItemCount, totalItemCount;

    /**
     * Counts the pages already shown; the first onLoadMore receives 2.
     */
    private int current_page = 1;

    private LinearLayoutManager linearLayoutManager;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = linearLayoutManager.getItemCount();
        firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

        if (loading) {
            // If a load adds no items, the total never exceeds previousTotal and no further page
            // is requested.
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }

        // For example, with 20 items and 8 on screen, 12 <= first + 5 holds once the first visible
        // position reaches 7, which triggers the request.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // End has been reached

            current_page++;

            onLoadMore(current_page);

            loading = true;
        }
    }

    protected abstract void onLoadMore(int current_page);
}
