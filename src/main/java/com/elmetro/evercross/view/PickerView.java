/*
 * mCurrentSelected picks the middle item, and mMoveLen shifts the whole wheel during a drag.
 * onTouchEvent changes both, and onDraw reads them to draw seven items around the selection.
 * index() wraps, so the wheel has no ends and a short list repeats.
 */
package com.elmetro.evercross.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elmetro.evercross.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of texts: the selected one is drawn large in the middle, its neighbours smaller and fainter
 * above and below. Dragging turns the wheel; on release the middle item is reported.
 */
public class PickerView extends View {

    // distance between two items, in smallest text sizes
    private static final float SPACING = 2.8f;

    private List<String> mDataList = new ArrayList<>();
    private int mCurrentSelected;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mMaxTextSize;
    private float mMinTextSize;
    private int mViewWidth;
    private int mViewHeight;
    private float mLastDownY;
    // how far the wheel is dragged from the selected item
    private float mMoveLen;
    private onSelectListener mSelectListener;

    public interface onSelectListener {
        void onSelect(String text);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(getResources().getColor(R.color.text_dark));
        float density = getResources().getDisplayMetrics().density;
        mMaxTextSize = 24 * density;
        mMinTextSize = 12 * density;
    }

    /** Also reports the item shown now, so the caller starts from what the wheel shows. */
    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
        if (listener != null && !mDataList.isEmpty()) {
            listener.onSelect(mDataList.get(mCurrentSelected));
        }
    }

    public void setData(List<String> datas) {
        // The list is kept as given and its middle entry is selected: 5 items select index 2, and
        // so do 4.
        mDataList = datas;
        mCurrentSelected = datas.size() / 2;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        if (h > 0) {
            // A 400 pixel tall view gets text from 100 down to 50 pixels, with items 2.8 × 50 =
            // 140 pixels apart.
            mMaxTextSize = h / 4f;
            mMinTextSize = mMaxTextSize / 2f;
        }
    }

    private int index(int i) {
        int size = mDataList.size();
        // Wraps both ways: with 5 items, -1 gives 4 and 5 gives 0. Callers check for an empty list
        // first, since % by 0 throws.
        return ((i % size) + size) % size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDataList.isEmpty()) {
            return;
        }
        for (int i = -3; i <= 3; i++) {
            float d = SPACING * mMinTextSize * i + mMoveLen;
            // 1 in the middle, falling to 0 a quarter of the height away
            float scale = Math.max(0, 1 - (float) Math.pow(d / (mViewHeight / 4f), 2));
            // At 400 pixels tall, an item 50 pixels off centre has scale 0.75, giving 87.5 pixel
            // text at alpha 221. Neighbours 140 away sit at 50 pixels and alpha 120.
            mPaint.setTextSize((mMaxTextSize - mMinTextSize) * scale + mMinTextSize);
            mPaint.setAlpha((int) ((255 - 120) * scale + 120));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Subtracting the middle of the font's top and bottom centres the glyphs on the item's
            // line.
            float baseline = mViewHeight / 2f + d - (fm.bottom + fm.top) / 2;
            canvas.drawText(mDataList.get(index(mCurrentSelected + i)), mViewWidth / 2f, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float spacing = SPACING * mMinTextSize;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastDownY = event.getY();
                // Asks parents such as a scrolling list not to take the drag away once it starts
                // here.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mMoveLen += event.getY() - mLastDownY;
                mLastDownY = event.getY();
                if (mDataList.isEmpty()) {
                    break;
                }
                // dragging down brings the item above into the middle
                while (mMoveLen > spacing / 2) {
                    mCurrentSelected = index(mCurrentSelected - 1);
                    // Each step keeps the offset continuous: with 140 spacing, a drag of 80 down
                    // selects the item above and leaves -60, where that item was already drawn.
                    mMoveLen -= spacing;
                }
                while (mMoveLen < -spacing / 2) {
                    mCurrentSelected = index(mCurrentSelected + 1);
                    mMoveLen += spacing;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Dropping the offset on release snaps the wheel to the selection without
                // animation before it is reported.
                mMoveLen = 0;
                invalidate();
                if (mSelectListener != null && !mDataList.isEmpty()) {
                    mSelectListener.onSelect(mDataList.get(mCurrentSelected));
                }
                break;
        }
        return true;
    }
}
