package llc.chinesepod.android.widgets;

import android.view.View;

/**
 * Click on a view inside a list row; position is the row's adapter position.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position);
}
