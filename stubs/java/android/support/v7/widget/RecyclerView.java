// Stand-in for the support library's RecyclerView: a plain ViewGroup that stacks one bound row per adapter item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LinearLayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Every row is kept, so the hint changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        // Creates and binds every row at once, unlike the library, which binds only the visible
        // rows during layout.
        bindRows();
    }

    @SuppressWarnings("unchecked")
    void bindRows() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows take the list's width and their own height; the list is as tall as its rows allow.
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            LayoutParams params = row.getLayoutParams();
            row.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), params.width),
                    params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rows are stacked even without a layout manager, where the library would skip laying out
        // children.
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            row.layout(getPaddingLeft(), y, getPaddingLeft() + row.getMeasuredWidth(), y + row.getMeasuredHeight());
            y += row.getMeasuredHeight();
        }
        if (layoutManager != null) {
            layoutManager.applyPendingScroll();
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rebuilds every row right away, unlike the library, which defers rebinding to the next
         * layout and reuses holders.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }

    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The row's item position, for click and context menu handlers. */
        public final int getAdapterPosition() {
            return position;
        }

    }

}
