/*
 * A horizontally scrolling container whose single child, a ButtonArea, is measured as wide as
 * pagesFor(child count) pages, so each page comes into view at a multiple of this view's width. On
 * each layout the page count is worked out again from the button area's children. A change is
 * reported to the delegate, and the current page is clamped into range. When a touch ends, the
 * scroll settles on the nearest page and the delegate is told. PageIndicators implements the
 * delegate and draws one dot per page.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * The launch area of the event guide's home: its ButtonArea lays the launch buttons out in pages of
 * COLUMNS x ROWS, one page as wide as this view; a swipe settles on a page, and the delegate (the
 * page indicators) hears of the page count and the page shown.
 */
public class LaunchAreaPaginationView extends HorizontalScrollView {

    /**
     * A page holds COLUMNS * ROWS = 9 buttons. pagesFor, measuring and layout all rely on these
     * two values.
     */
    static final int COLUMNS = 3;
    static final int ROWS = 3;

    public interface PaginationLayoutDelegate {
        void onPageCountChanged(int pageCount);

        void onPageSelected(int page);
    }

    private PaginationLayoutDelegate delegate;
    private int pageCount;
    private int currentPage;

    public LaunchAreaPaginationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
    }

    public void setDelegate(PaginationLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setStartPage(int page) {
        currentPage = page;
        // Before the first layout the width is 0, so this scrolls to 0. onLayout scrolls to the
        // page again once the width is known.
        scrollTo(page * getWidth(), 0);
        if (delegate != null) {
            delegate.onPageSelected(page);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View area = getChildCount() > 0 ? getChildAt(0) : null;
        // A child that is not a ViewGroup, or no child at all, counts as one page.
        int count = area instanceof ViewGroup ? pagesFor(((ViewGroup) area).getChildCount()) : 1;
        if (count != pageCount) {
            pageCount = count;
            if (delegate != null) {
                delegate.onPageCountChanged(count);
            }
            // Example: on page 2 of 3, when the buttons drop to 10 the count becomes 2, and page 1
            // is shown and reported.
            setStartPage(Math.min(currentPage, count - 1));
        } else {
            // The count is unchanged, but the scroll is set again so the page stays aligned after
            // a change of width.
            scrollTo(currentPage * getWidth(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
            // Rounds to the nearest page: with a width of 1000, scrollX 1600 gives (1600 + 500) /
            // 1000 = 2 and scrollX 1400 gives 1. The result is clamped to 0 .. pageCount - 1.
            int page = Math.max(0, Math.min(pageCount - 1, (getScrollX() + getWidth() / 2) / getWidth()));
            currentPage = page;
            smoothScrollTo(page * getWidth(), 0);
            if (delegate != null) {
                delegate.onPageSelected(page);
            }
        }
        return handled;
    }

    static int pagesFor(int buttons) {
        // Ceiling division with at least one page: 0 buttons give 1, 9 give 1 and 10 give 2.
        return Math.max(1, (buttons + COLUMNS * ROWS - 1) / (COLUMNS * ROWS));
    }

    /** Lays its children out page by page, row by row; each page is as wide as the pagination view. */
    public static class ButtonArea extends ViewGroup {

        public ButtonArea(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * The parent is the pagination view. Its width is 0 until it has been laid out.
         */
        private int pageWidth() {
            return getParent() instanceof View ? ((View) getParent()).getWidth() : 0;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Falls back to the width offered by the spec while the parent has no width yet.
            int page = pageWidth() > 0 ? pageWidth() : MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int cellWidth = page / COLUMNS;
            int cellHeight = height / ROWS;
            for (int i = 0; i < getChildCount(); i++) {
                // Cells have an exact width, and their height may be at most a third of the area's
                // height.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.AT_MOST));
            }
            // Example: 10 buttons with pages 1080 wide give a measured width of 2 * 1080 = 2160.
            setMeasuredDimension(page * pagesFor(getChildCount()), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The page width is recovered from the measured width, so layout matches the pages
            // measured.
            int page = getMeasuredWidth() / pagesFor(getChildCount());
            int cellWidth = page / COLUMNS;
            int cellHeight = getMeasuredHeight() / ROWS;
            for (int i = 0; i < getChildCount(); i++) {
                int onPage = i % (COLUMNS * ROWS);
                // Example: child 10 has onPage 1 on page 1, so left = page + cellWidth and top =
                // 0.
                int left = (i / (COLUMNS * ROWS)) * page + (onPage % COLUMNS) * cellWidth;
                int top = (onPage / COLUMNS) * cellHeight;
                View child = getChildAt(i);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

    /** A dot per page; the dot of the page shown is opaque. */
    public static class PageIndicators extends View implements PaginationLayoutDelegate {

        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private int count;
        private int selected;

        public PageIndicators(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(androidx.core.content.ContextCompat.getColor(context, com.pelnenix.bearing.R.color.nav_bar_background));
        }

        @Override
        public void onPageCountChanged(int pageCount) {
            count = pageCount;
            invalidate();
        }

        @Override
        public void onPageSelected(int page) {
            selected = page;
            invalidate();
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            float radius = 4 * getResources().getDisplayMetrics().density;
            // Dots are 3 radii apart, and left is the centre of the first dot, which keeps the row
            // centred.
            float left = getWidth() / 2f - (count - 1) * 3 * radius / 2f;
            // With a single page, no dot is drawn.
            for (int i = 0; count > 1 && i < count; i++) {
                // Dots of pages not shown are drawn at alpha 77 of 255.
                paint.setAlpha(i == selected ? 255 : 77);
                canvas.drawCircle(left + i * 3 * radius, getHeight() / 2f, radius, paint);
            }
        }
    }
}
