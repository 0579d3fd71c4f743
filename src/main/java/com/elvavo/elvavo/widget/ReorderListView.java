package com.elvavo.elvavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be reordered: a long press picks a row up, it follows the finger, and
 * letting go drops it at the row under the finger. The drag and drop listeners get the row's
 * original position and the position under the finger; the drop listener moves the item in the
 * adapter.
 */
public class ReorderListView extends ListView {

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    private DragListener dragListener;
    private DropListener dropListener;

    private final GestureDetector gestureDetector;
    private final Paint dragPaint = new Paint();

    private Bitmap dragBitmap;
    private int dragFrom = INVALID_POSITION;
    private int dragTo = INVALID_POSITION;
    private int dragY;
    private int dragOffsetY;

    public ReorderListView(Context context) {
        this(context, null);
    }

    public ReorderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(180);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag((int) e.getX(), (int) e.getY());
            }
        });
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    private void startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return;
        }
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragFrom = position;
        dragTo = position;
        dragOffsetY = y - row.getTop();
        dragY = y;
        // The row stays in place, hidden, until the drop.
        row.setVisibility(View.INVISIBLE);
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return dragBitmap != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragBitmap == null) {
            gestureDetector.onTouchEvent(ev);
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                dragY = (int) ev.getY();
                int position = pointToPosition((int) ev.getX(), dragY);
                if (position != INVALID_POSITION && position != dragTo) {
                    dragTo = position;
                    if (dragListener != null) {
                        dragListener.drag(dragFrom, dragTo);
                    }
                }
                // Scrolls when the row is held at the top or bottom edge.
                int edge = getHeight() / 8;
                if (dragY < edge) {
                    smoothScrollBy(-edge / 4, 0);
                } else if (dragY > getHeight() - edge) {
                    smoothScrollBy(edge / 4, 0);
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                break;
        }
        return true;
    }

    private void stopDrag(boolean drop) {
        int from = dragFrom;
        int to = dragTo;
        dragBitmap = null;
        dragFrom = INVALID_POSITION;
        dragTo = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        invalidate();
        if (drop && from != INVALID_POSITION && to != INVALID_POSITION && dropListener != null) {
            dropListener.drop(from, to);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, dragPaint);
        }
    }
}
