/*
 * Abstract RecyclerView adapter base that keeps a list of lessons and applies remove and drag-move
 * edits to that list, notifying the RecyclerView after each edit. Subclasses supply the view
 * holders and binding. The list starts null, so setLessons must be called before removeItem or
 * moveItem.
 */
package llc.chinesepod.android.widgets;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson;
import llc.chinesepod.android.utils.AppUtils2;

public abstract class LessonListAdapter<T extends RecyclerView.ViewHolder, I extends LibraryLesson> extends RecyclerView.Adapter<T> implements ListActionListener {
	List<LibraryLesson> lessons;

	@Override
	public void removeItem(int position) {
		lessons.remove(position);
		notifyItemRemoved(position);
	}

	@Override
	public void moveItem(int fromPosition, int toPosition) {
		// Walks from fromPosition toward toPosition, calling swapItems on each adjacent pair;
		// moving 1 to 3 visits pairs (1,2) then (2,3), and moving 3 to 1 visits (3,2) then (2,1).
		if (fromPosition < toPosition) {
			for (int i = fromPosition; i < toPosition; i++) {
				AppUtils2.swapItems(lessons, i, i + 1);
			}
		} else {
			for (int i = fromPosition; i > toPosition; i--) {
				AppUtils2.swapItems(lessons, i, i - 1);
			}
		}
		notifyItemMoved(fromPosition, toPosition);
	}

	@Override
	public void onDragStateChanged(int state) {

	}

	public void setLessons(List<LibraryLesson> lessons) {
		this.lessons = lessons;
	}
}
