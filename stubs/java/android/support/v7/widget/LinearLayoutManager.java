// Stand-in for the support library's LinearLayoutManager: scrolls the vertical RecyclerView stand-in by row.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    RecyclerView recyclerView;
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row to the top; before the rows are laid out it waits for the layout. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null && !recyclerView.isLayoutRequested()) {
            applyPendingScroll();
        }
    }

    void applyPendingScroll() {
        if (pendingPosition >= 0 && pendingPosition < recyclerView.getChildCount()) {
            // Aligns the row's top to the padding, unlike the library, which scrolls only as far
            // as needed to make the row visible.
            recyclerView.scrollTo(0, recyclerView.getChildAt(pendingPosition).getTop() - recyclerView.getPaddingTop());
        }
        pendingPosition = RecyclerView.NO_POSITION;
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View row = recyclerView.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

}
