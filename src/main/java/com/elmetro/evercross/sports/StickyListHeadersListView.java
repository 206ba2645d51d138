/*
 * HeadersAdapter wraps each row of the caller's StickyListHeadersAdapter in a WrapperRow, which
 * carries the group header only where hasHeader sees the id change. dispatchDraw then paints one
 * more header over the list for the group of the top data row. onTouchEvent turns drags into the
 * height of a view added at the top, or the bottom padding of a view added at the end. Releasing
 * past a threshold starts a refresh or a load and calls the IXListViewListener. mPullRefreshing
 * and mPullLoading stay set, blocking another pull of that kind, until stopRefresh or
 * stopLoadMore.
 */
package com.elmetro.evercross.sports;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetro.evercross.R;

/**
 * The ride-history list. It shows the rows of a StickyListHeadersAdapter with a header above the first
 * row of each group (rows of equal getHeaderId), keeps the header of the top row's group pinned at the
 * top, refreshes when pulled down from the top and loads more when pulled up at the end (or when its
 * footer is tapped).
 */
public class StickyListHeadersListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Each call must be answered with stopRefresh or stopLoadMore, or no further pull of that kind
     * is taken.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    // a drag moves the header or footer by this fraction of the finger's way
    private static final float OFFSET_RATIO = 1.8f;

    /**
     * The caller's adapter, addressed in its own positions: list positions minus
     * getHeaderViewsCount(). hasHeader and dispatchDraw read it directly.
     */
    private StickyListHeadersAdapter mAdapter;
    private IXListViewListener mListViewListener;
    /**
     * The list is its own OnScrollListener, so an outside listener goes here and gets every event
     * passed on.
     */
    private OnScrollListener mScrollListener;
    private float mLastY = -1;

    // pull-down header: its height is how far it is pulled
    private LinearLayout mHeaderView;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    /**
     * 60dp in pixels. It is how far the pull header must open for a release to refresh, and the
     * height the header is held at while refreshing.
     */
    private int mRefreshHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing;

    // pull-up footer: its bottom padding is how far it is pulled
    private LinearLayout mFooterView;
    private TextView mFooterHint;
    private int mLoadMoreDelta;
    private boolean mEnablePullLoad;
    private boolean mPullLoading;

    // the pinned header, drawn over the top row
    private View mSticky;

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // dp to pixels: at density 2.0 the thresholds are 120 and 100 pixels and the padding is
        // 24.
        mRefreshHeight = (int) (60 * density);
        mLoadMoreDelta = (int) (50 * density);
        int padding = (int) (12 * density);
        super.setOnScrollListener(this);

        mHeaderView = new LinearLayout(context);
        mHeaderView.setOrientation(LinearLayout.VERTICAL);
        mHeaderView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        mHeaderHint = new TextView(context);
        mHeaderHint.setText(R.string.sticky_pull_refresh);
        mHeaderTime = new TextView(context);
        mHeaderView.addView(mHeaderHint);
        mHeaderView.addView(mHeaderTime);
        mHeaderView.setPadding(0, 0, 0, padding);
        // Height 0, so the pull header takes no room until setHeaderHeight enlarges it.
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Not selectable. It holds list position 0, which onTouchEvent tests with
        // getFirstVisiblePosition() == 0.
        addHeaderView(mHeaderView, null, false);

        mFooterView = new LinearLayout(context);
        mFooterView.setGravity(Gravity.CENTER_HORIZONTAL);
        mFooterHint = new TextView(context);
        mFooterHint.setPadding(0, padding, 0, padding);
        mFooterHint.setText(R.string.sticky_load_more);
        mFooterHint.setVisibility(GONE);
        mFooterHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        mFooterView.addView(mFooterHint);
        // Added after the data, so it is the last list position, getCount() - 1, as checked in
        // onTouchEvent.
        addFooterView(mFooterView, null, false);
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        mAdapter = adapter;
        super.setAdapter(adapter == null ? null : new HeadersAdapter(adapter));
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    public void setMyScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        mFooterHint.setVisibility(enable ? VISIBLE : GONE);
    }

    public void stopRefresh() {
        if (mPullRefreshing) {
            // The flag is cleared before collapsing, so setHeaderHeight(0) puts the pull hint back
            // instead of leaving the refreshing text.
            mPullRefreshing = false;
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterHint.setText(R.string.sticky_load_more);
        }
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText(getContext().getString(R.string.sticky_refresh_time, time));
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        // Negative heights from dragging back past closed are clamped to 0. With a 120 pixel
        // threshold, 130 shows the release hint and 120 still shows the pull hint.
        lp.height = Math.max(0, height);
        mHeaderView.setLayoutParams(lp);
        if (!mPullRefreshing) {
            mHeaderHint.setText(height > mRefreshHeight ? R.string.sticky_release_refresh : R.string.sticky_pull_refresh);
        }
    }

    private void setFooterPull(int pull) {
        mFooterView.setPadding(0, 0, 0, Math.max(0, pull));
        if (!mPullLoading) {
            mFooterHint.setText(pull > mLoadMoreDelta ? R.string.sticky_release_load : R.string.sticky_load_more);
        }
    }

    private void startRefresh() {
        // The flag is set first so setHeaderHeight skips its threshold hint. The header then stays
        // open at exactly mRefreshHeight with the refreshing text.
        mPullRefreshing = true;
        setHeaderHeight(mRefreshHeight);
        mHeaderHint.setText(R.string.sticky_refreshing);
        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Because only stopLoadMore clears mPullLoading, taps or pulls during a load never call
        // onLoadMore a second time.
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        mFooterHint.setText(R.string.sticky_loading);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        // Both values are read before the event is handled, so ACTION_UP judges the pull as the
        // last move left it.
        int headerHeight = mHeaderView.getLayoutParams().height;
        int footerPull = mFooterView.getPaddingBottom();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down. The pull changes by deltaY / OFFSET_RATIO,
                // so a 90 pixel drag moves it 50.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Only at the top of the list, and only when the header is already open or the
                // finger goes down. Moving up then shrinks an open header toward 0.
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && (headerHeight > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (headerHeight + deltaY / OFFSET_RATIO));
                    setSelection(0);
                } else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
                        && (footerPull > 0 || deltaY < 0)) {
                    // Reached only when the header branch fails, so on a list showing both ends
                    // the header wins. deltaY is negative upward, so the pull grows as the finger
                    // rises.
                    setFooterPull((int) (footerPull - deltaY / OFFSET_RATIO));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // A pull past mRefreshHeight starts a refresh and stays open; a shorter pull
                // closes.
                if (headerHeight > 0 && !mPullRefreshing) {
                    if (headerHeight > mRefreshHeight) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                // A pulled footer always springs back, and loads only if pulled past
                // mLoadMoreDelta, for example 110 pixels against 100.
                if (footerPull > 0) {
                    setFooterPull(0);
                    if (footerPull > mLoadMoreDelta) {
                        startLoadMore();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private boolean hasHeader(int position) {
        // Header ids are compared with equals, so ids A, A, B give headers at positions 0 and 2
        // only.
        return position == 0 || !mAdapter.getHeaderId(position).equals(mAdapter.getHeaderId(position - 1));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        // the first row of data on screen
        int first = getFirstVisiblePosition();
        // Skips the pull header. With only that header added, first 0 gives index 1 and position
        // 0, and first 5 gives index 0 and position 4.
        int index = Math.max(first, getHeaderViewsCount()) - first;
        int position = first + index - getHeaderViewsCount();
        View row = getChildAt(index);
        // Nothing is pinned when that child is not a data row, such as the footer. The same holds
        // when its top lies below the top padding, as while the pull header is open.
        if (!(row instanceof WrapperRow) || position >= mAdapter.getCount() || row.getTop() > getPaddingTop()) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // mSticky goes back as the convert view, so the adapter can rebind one view each frame. It
        // is measured at content width with free height.
        mSticky = mAdapter.getHeaderView(position, mSticky, this);
        mSticky.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mSticky.layout(0, 0, width, mSticky.getMeasuredHeight());
        // the next group's header pushes the pinned one up
        int top = getPaddingTop();
        for (int i = index + 1; i < getChildCount(); i++) {
            View next = getChildAt(i);
            if (next instanceof WrapperRow && ((WrapperRow) next).hasHeader()) {
                // Only the first header below counts. With a 40 pixel pinned view and that row's
                // top at 30, top becomes -10, so the pinned header slides up ahead of it.
                top = Math.min(top, next.getTop() - mSticky.getHeight());
                break;
            }
        }
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getHeight());
        canvas.translate(getPaddingLeft(), top);
        mSticky.draw(canvas);
        canvas.restore();
    }

    /** A row of the list: the group's header (shown on the group's first row) above the adapter's row. */
    private static class WrapperRow extends LinearLayout {
        View header;
        View item;

        WrapperRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        boolean hasHeader() {
            return header != null && header.getVisibility() == VISIBLE;
        }

        void update(View newHeader, View newItem) {
            // An unneeded header is hidden, not removed. It stays in row.header and returns as the
            // convert view when the row is reused at a group's first position. A new header goes
            // in at index 0, above the item.
            if (newHeader != null) {
                if (newHeader != header) {
                    if (header != null) {
                        removeView(header);
                    }
                    header = newHeader;
                    addView(header, 0);
                }
                header.setVisibility(VISIBLE);
            } else if (header != null) {
                header.setVisibility(GONE);
            }
            if (newItem != item) {
                if (item != null) {
                    removeView(item);
                }
                item = newItem;
                addView(item);
            }
        }
    }

    /** Puts the headers into the adapter's rows; positions stay the adapter's own. */
    private class HeadersAdapter extends BaseAdapter {
        private StickyListHeadersAdapter mDelegate;

        HeadersAdapter(StickyListHeadersAdapter delegate) {
            mDelegate = delegate;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go straight to the caller's adapter, so its notifyDataSetChanged reaches
            // the list.
            mDelegate.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDelegate.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mDelegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mDelegate.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mDelegate.hasStableIds();
        }

        @Override
        public boolean isEnabled(int position) {
            return mDelegate.isEnabled(position);
        }

        @Override
        public int getItemViewType(int position) {
            // View types are the caller's, so a recycled WrapperRow holds an item of the requested
            // type and row.item is a fitting convert view.
            return mDelegate.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mDelegate.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WrapperRow row = convertView == null ? new WrapperRow(getContext()) : (WrapperRow) convertView;
            View item = mDelegate.getView(position, row.item, row);
            // The header is requested only at a group's first position; elsewhere null makes
            // update hide the old one.
            View header = hasHeader(position) ? mDelegate.getHeaderView(position, row.header, row) : null;
            row.update(header, item);
            return row;
        }
    }
}
