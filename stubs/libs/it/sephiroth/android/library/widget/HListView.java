// Stand-in for HListView: every adapter row side by side in a horizontal scroller (no recycling), single checked row.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {
    private final LinearLayout mRow;
    private ListAdapter mAdapter;
    private int mCheckedPosition = -1;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildRows();
        }

        @Override
        public void onInvalidated() {
            buildRows();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        mRow = new LinearLayout(context);
        scroller.addView(mRow, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        mCheckedPosition = -1;
        if (adapter != null) adapter.registerDataSetObserver(mObserver);
        buildRows();
    }

    /**
     * The real HListView ignores this call when no choice mode is set; this stub has no choice
     * mode and always tracks a single checked row.
     */
    public void setItemChecked(int position, boolean value) {
        if (value) {
            mCheckedPosition = position;
        } else if (position == mCheckedPosition) {
            mCheckedPosition = -1;
        }
        for (int i = 0; i < mRow.getChildCount(); i++) {
            mRow.getChildAt(i).setActivated(i == mCheckedPosition);
        }
    }

    private void buildRows() {
        mRow.removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            View row = mAdapter.getView(position, null, mRow);
            row.setOnClickListener(v -> {
                // A tap checks the row, as in a single-choice list.
                setItemChecked(position, true);
                performItemClick(v, position, mAdapter.getItemId(position));
            });
            row.setActivated(position == mCheckedPosition);
            mRow.addView(row);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View scroller = getChildAt(0);
        scroller.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(scroller.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(scroller.getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        getChildAt(0).layout(0, 0, r - l, b - t);
    }
}
