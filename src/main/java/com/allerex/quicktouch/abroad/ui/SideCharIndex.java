/*
 * Draws one equal-height cell per title and maps a touch to a cell index, which is also the
 * section index handed to the list's SectionIndexer, so titles must be in section order. bindList
 * supplies the list and titles; until a list is bound, touches only highlight. updateRange is fed
 * from the list's scroll position and stores the marked span that onDraw reads. The touched index
 * exists only from a down or move until the gesture ends.
 */
package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.ArrayList;

/**
 * The letter bar beside the all-apps list. It shows the used section titles top to bottom;
 * touching or sliding over a title jumps the list to that section (through the list adapter's
 * SectionIndexer), and updateRange marks the titles of the sections now on screen.
 */
public class SideCharIndex extends View {
    private static final int COLOR_NORMAL = Color.parseColor("#8A8A8A");
    private static final int COLOR_MARKED = Color.parseColor("#1E88E5");
    private static final int COLOR_TOUCHED = Color.parseColor("#E53935");
    private static final int COLOR_PRESSED_BG = Color.parseColor("#22000000");

    private ListView listView;
    private ArrayList<String> titles = new ArrayList<String>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * markStart and markEnd are -1 when nothing is marked; isMarked then matches only section -1,
     * which is never drawn.
     */
    private int markStart = -1;
    private int markEnd = -1;
    /**
     * -1 means no finger is on the bar; onDraw paints the pressed background only when this is 0
     * or more.
     */
    private int touched = -1;

    public SideCharIndex(Context context) {
        this(context, null);
    }

    public SideCharIndex(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void bindList(ListView list, ArrayList<String> titles) {
        this.listView = list;
        this.titles = titles;
        // Old marks refer to the previous adapter's sections, so they are cleared.
        markStart = markEnd = -1;
        invalidate();
    }

    /** Marks the sections of the rows from firstVisible up to (not including) end. */
    public void updateRange(int firstVisible, int end) {
        SectionIndexer indexer = indexer();
        // An empty or reversed range, such as when no rows are laid out, leaves the marks
        // unchanged.
        if (indexer == null || end <= firstVisible) {
            return;
        }
        int start = indexer.getSectionForPosition(firstVisible);
        int last = indexer.getSectionForPosition(end - 1);
        // Scrolling calls this often, so it redraws only when the marked span actually changes.
        if (start != markStart || last != markEnd) {
            markStart = start;
            markEnd = last;
            invalidate();
        }
    }

    public boolean isMarked(int section) {
        return section >= markStart && section <= markEnd;
    }

    private SectionIndexer indexer() {
        if (listView == null) {
            return null;
        }
        Adapter adapter = listView.getAdapter();
        // A list with header or footer views wraps its adapter, so it is unwrapped to reach the
        // SectionIndexer.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = titles.size();
        if (count == 0) {
            return;
        }
        if (touched >= 0) {
            canvas.drawColor(COLOR_PRESSED_BG);
        }
        // Example: a height of 520 with 26 titles gives cells of 20, so title 3 is centred at y =
        // 70.
        float cell = (float) getHeight() / count;
        float x = getWidth() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == touched ? COLOR_TOUCHED : isMarked(i) ? COLOR_MARKED : COLOR_NORMAL);
            paint.setFakeBoldText(i == touched || isMarked(i));
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // until the glyphs sit centred on the cell's middle.
            float y = cell * i + cell / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(titles.get(i), x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = titles.size();
        // Returning false here does not claim the down event, so the bar receives no later moves
        // for that gesture.
        if (count == 0 || getHeight() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Example: y = 105 on a 520-high bar with 26 titles gives 105 / 520 * 26 = 5.25,
                // which becomes cell 5.
                int index = (int) (event.getY() / getHeight() * count);
                // A finger dragged above or below the bar gives an index below 0 or past the end,
                // so it is clamped.
                index = Math.max(0, Math.min(index, count - 1));
                // The list is re-selected only when the finger enters a new cell, not on every
                // move.
                if (index != touched) {
                    touched = index;
                    SectionIndexer indexer = indexer();
                    if (indexer != null) {
                        listView.setSelection(indexer.getPositionForSection(index));
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
