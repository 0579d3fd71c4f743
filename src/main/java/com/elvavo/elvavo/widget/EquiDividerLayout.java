/*
 * Lays children out in a grid of equal cells in row-major order, with fixed-size dividers between
 * cells and, optionally, along each outer edge. Each measure pass first calls layoutCells, which
 * turns the children into LayoutHelper records that give each child a row, a column and a span.
 * onMeasure then derives one cell width and one cell height from the measured size minus divider
 * space. It spreads the leftover pixels one at a time and measures each child against its cell.
 * onLayout walks the same helpers to place each child by its gravity and to record divider
 * rectangles, and onDraw paints them. Only horizontal orientation with automatic placement
 * produces a layout.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvavo.Log;
import com.elvavo.elvavo.core.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class EquiDividerLayout extends FrameLayout {

    /**
     * Read from XML, 3 by default; the number of cells per row.
     */
    private int columnCount;
    /**
     * Overwritten by each layoutCells call with the number of rows the children fill.
     */
    private int rowCount;

    private LayoutOrientation orientation;
    private int dividerSize;
    private boolean leftEdgeDivider;
    private boolean rightEdgeDivider;
    private boolean topEdgeDivider;
    private boolean bottomEdgeDivider;
    private boolean squareCells;

    /**
     * Base cell size from the last measure; single cells are this size, plus one pixel when a
     * remainder is handed to them.
     */
    private int cellWidth;
    private int cellHeight;

    /**
     * Leftover pixels still to hand out while onMeasure walks the helpers; the saved copies below
     * restore the budget at row ends.
     */
    private int remainderWidth;
    private int remainderHeight;

    private int measuredRowCount;
    private int measuredColumnCount;
    private int verticalDividersSpace;
    private int horizontalDividersSpace;
    /**
     * True only while onLayout runs, so that requestLayout calls made by children during that time
     * are dropped.
     */
    private boolean inLayout;
    /**
     * Row-major cell records built by layoutCells and shared by onMeasure and onLayout; rebuilt on
     * every measure pass.
     */
    private LinkedList<LayoutHelper> layoutHelpers;
    private int savedRemainderHeight;
    private int savedRemainderWidth;

    Paint dividerPaint = new Paint();
    /**
     * Rectangles painted by onDraw, rebuilt from scratch on every layout pass.
     */
    private List<Rect> dividerRects = new ArrayList<Rect>();
    private Rect leftDividerRect = new Rect();
    private Rect topDividerRect = new Rect();
    private Rect columnDividerRect = new Rect();
    private Rect rowDividerRect = new Rect();

    private enum LayoutOrientation {horizontal, vertical}


    public EquiDividerLayout(Context context) {
        this(context, null);
    }

    public EquiDividerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EquiDividerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init view properties from xml
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EquiDividerLayout);
            columnCount = a.getInt(2, 3);
            rowCount = a.getInt(1, -1);
            // The attribute value indexes the enum: 0 is horizontal, 1 is vertical, and any other
            // value throws from the array lookup.
            orientation = LayoutOrientation.values()[a.getInt(0, 0)];
            // Defaults to 10 px when attributes are given; without attributes dividerSize stays 0,
            // the edge flags stay false and the paint keeps its default color.
            dividerSize = a.getDimensionPixelSize(3, 10);
            leftEdgeDivider = a.getBoolean(5, false);
            rightEdgeDivider = a.getBoolean(6, false);
            topEdgeDivider = a.getBoolean(4, false);
            bottomEdgeDivider = a.getBoolean(7, false);
            squareCells = a.getBoolean(8, false);
            int dividerColor = a.getColor(9, Integer.parseInt("fe00000", 16));
            dividerPaint.setColor(dividerColor);
            a.recycle();
        } else {
            columnCount = 3;
            rowCount = -1;
            orientation = LayoutOrientation.horizontal;
            squareCells = false;

        }
        // A ViewGroup skips onDraw by default, so drawing is enabled only when there are dividers
        // to paint.
        if (dividerSize == 0) {
            setWillNotDraw(true);
        } else {
            setWillNotDraw(false);
        }
    }

    /**
     * Per-child placement: spans default to 1, and an index of -1 means the child is placed
     * automatically. Every child must carry this type, because layoutCells casts to it.
     */
    public static class EquiDividerLayoutParams extends FrameLayout.LayoutParams {
        private final int columnSpan;
        private final int rowSpan;
        private final int columnIndex;
        private final int rowIndex;

        public EquiDividerLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.EquiDividerLayout_Layout);
            columnSpan = a.getInteger(5, 1);
            rowSpan = a.getInteger(3, 1);
            columnIndex = a.getInteger(4, -1);
            rowIndex = a.getInteger(2, -1);
            a.recycle();
        }

        public EquiDividerLayoutParams(int width, int height) {
            super(width, height);
            columnSpan = 1;
            rowSpan = 1;
            columnIndex = -1;
            rowIndex = -1;
        }

        /**
         * Only width and height come from source; the grid fields fall back to their defaults.
         */
        public EquiDividerLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            columnSpan = 1;
            rowSpan = 1;
            columnIndex = -1;
            rowIndex = -1;
        }

        public int getColumnSpan() {
            return columnSpan;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        public int getRowIndex() {
            return rowIndex;
        }

    }

    /**
     * Assigns cells left to right and wraps to a new row when the next span would not fit. For
     * example, with 3 columns and spans 1, 2, 1, 1, the children land at (0,0), (0,1), (1,0) and
     * (1,1); the second child is marked endOfRow and rowCount becomes 2. The last child of the
     * final row is not marked.
     */
    private void layoutCells() {
        Log.debug("EquiDividerLayout", "init");
        if (layoutHelpers == null) {
            layoutHelpers = new LinkedList<>();
        } else {
            layoutHelpers.clear();
        }

        // Holds the column count in spite of its name.
        final int useRowCount = getColumnCount();
        int currentRowIndex = 0;
        int currentColumnIndex = 0;

        if (orientation == LayoutOrientation.horizontal) {
            final int columnCount = useRowCount;
            for (int i = 0; i < getChildCount(); i++) {
                final View childView = getChildAt(i);
                EquiDividerLayoutParams lp = (EquiDividerLayoutParams) childView.getLayoutParams();
                final int columnIndex = lp.getColumnIndex();
                final int rowIndex = lp.getRowIndex();
                if (columnIndex != -1) {
                    if (columnIndex > columnCount - 1) {
                        throw new RuntimeException("ColumnIndex must be less the columnCount");
                    }

                }
                final int colspan = lp.getColumnSpan();
                // A span equal to columnCount is allowed and fills a whole row.
                if (colspan > columnCount) {
                    throw new RuntimeException("ColumnSpan must be less the columnCount");
                }
                if (columnIndex != -1 || rowIndex != -1) {
                    Log.debug("EquiDividerLayout", "Specified Cell!");
                    //TODO implement specified cell
                    throw new RuntimeException("Unsupported Operation. Not yet implemented");
                } else {
                    //automatic column positioning
                    if (currentColumnIndex + colspan > columnCount) {
                        //the next element will exceed the columnCount we have to form a new row
                        //set flag to indicate last child on a row
                        LayoutHelper last = layoutHelpers.getLast();
                        // getLast cannot hit an empty list: a wrap needs currentColumnIndex above
                        // 0, because a span never exceeds columnCount, so some helper was already
                        // added.
                        last.endOfRow = true;
                        currentRowIndex++;
                        currentColumnIndex = 0;
                    }

                    LayoutHelper info = new LayoutHelper(childView, currentRowIndex, currentColumnIndex, colspan, 1);
                    layoutHelpers.add(info);

                    currentColumnIndex += colspan;
                }

            }
            // With no children this still sets rowCount to 1.
            rowCount = currentRowIndex + 1;
        } else {
            //TODO implement vertical orientation
            throw new RuntimeException("Unsopported Operation. Not yet implemented");
        }
    }

    /**
     * One child's grid position and span, plus the pixel size onMeasure assigns it; endOfRow marks
     * the last child of a row that wrapped.
     */
    class LayoutHelper {
        public final View view;
        public final int row;
        public final int column;
        public final int rowSpan;
        public final int columnSpan;
        public int height;
        public int width;
        public boolean endOfRow;

        public LayoutHelper(View view, int row, int column, int colspan, int rowspan) {
            this.view = view;
            this.row = row;
            this.column = column;
            this.rowSpan = rowspan;
            this.columnSpan = colspan;
        }
    }

    @Override
    public void requestLayout() {
        // Stops the child.layout calls inside onLayout from scheduling yet another layout pass.
        if (!inLayout) {
            super.requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //measurement pass also builds the cell helpers for the children
        Log.debug("EquiDividerLayout", "onMeasure ");
        layoutCells();
        // The FrameLayout pass sets this view's own measured size, which the cell sizes below are
        // carved from; children are measured again afterward.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredColumnCount = getColumnCount();
        measuredRowCount = getRowCount();

        //measure horizontal and vertical spaces for dividers
        horizontalDividersSpace = (measuredColumnCount - 1 + (leftEdgeDivider ? 1 : 0) + (rightEdgeDivider ? 1 : 0)) * dividerSize;
        verticalDividersSpace = (measuredRowCount - 1 + (topEdgeDivider ? 1 : 0) + (bottomEdgeDivider ? 1 : 0)) * dividerSize;

        int availablePixelHeight = getMeasuredHeight();
        // A single row takes the full measured height with no divider space removed.
        if (measuredRowCount == 1) {
            cellHeight = availablePixelHeight;
        } else {
            cellHeight = Math.round((availablePixelHeight - verticalDividersSpace) / measuredRowCount);
        }

        int availablePixelWidth = getMeasuredWidth();
        if (measuredColumnCount == 1) {
            cellWidth = availablePixelWidth;
        } else {
            // Integer division truncates: with width 320 and 30 px of dividers, (320 - 30) / 3
            // gives 96.
            cellWidth = Math.round((availablePixelWidth - horizontalDividersSpace) / measuredColumnCount);
        }

        //modify the remainder so we have something to evenly distribute later
        remainderHeight = availablePixelHeight - (verticalDividersSpace + (cellHeight * measuredRowCount));
        savedRemainderHeight = remainderHeight;
        // Continuing the example, 320 - (30 + 3 * 96) leaves 2 px, so the first two cells of each
        // row become 97 px wide.
        remainderWidth = availablePixelWidth - (horizontalDividersSpace + (cellWidth * measuredColumnCount));
        savedRemainderWidth = remainderWidth;

        Log.debug("EquiDividerLayout", String.format(Locale.US, "%d vertical pixels to reconcile\n%d horizontal pixels to reconcile", remainderHeight, remainderWidth));

        Log.debug("EquiDividerLayout", "onMeasure - > single cell dimensions v = " + cellHeight + ". h = " + cellWidth);
        LayoutHelper lastHelper = null;


        //iterate through the real childspec count
        for (LayoutHelper helper : layoutHelpers) {
            final int calculatedSpan;
            // A lone child spans every measured column, whatever its own column span is.
            if (lastHelper == null) {
                if (layoutHelpers.size() == 1) {
                    calculatedSpan = measuredColumnCount;
                } else {
                    calculatedSpan = helper.columnSpan;
                }
            } else {
                calculatedSpan = helper.columnSpan;
            }
            ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) helper.view.getLayoutParams();
            int cellsWidth;
            if (remainderWidth == 0) {
                // A span covers the dividers inside it: a span of 2 with 96 px cells and 10 px
                // dividers is 96 * 2 + 10 = 202 px.
                cellsWidth = (cellWidth * calculatedSpan) + (dividerSize * (calculatedSpan - 1));
            } else {
                //distribute by adding one to the width of this track
                cellsWidth = (cellWidth * calculatedSpan) + (dividerSize * (calculatedSpan - 1)) + 1;
                remainderWidth--;
            }

            int cellsHeight;
            // Square cells never take extra height; otherwise each cell takes one pixel while the
            // height budget lasts.
            if (remainderHeight == 0 || squareCells) {
                cellsHeight = cellHeight;
            } else {
                //distribute by adding one to height of this track
                cellsHeight = cellHeight + 1;
                remainderHeight--;
            }
            helper.width = cellsWidth;
            helper.height = cellsHeight;


            int widthSpec;
            // MATCH_PARENT children must fill the cell exactly; any other size is only capped at
            // the cell size.
            if (lp.width == MarginLayoutParams.MATCH_PARENT) {
                widthSpec = MeasureSpec.makeMeasureSpec(cellsWidth, MeasureSpec.EXACTLY);
            } else {
                widthSpec = MeasureSpec.makeMeasureSpec(cellsWidth, MeasureSpec.AT_MOST);
            }

            int heightSpec;
            if (lp.height == MarginLayoutParams.MATCH_PARENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(cellsHeight, MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(cellsHeight, MeasureSpec.AT_MOST);
            }

            if (squareCells) {
                // The comparison is on the packed specs; when both share a mode, the smaller size
                // is applied to both, giving a square limit.
                if (widthSpec < heightSpec) {
                    heightSpec = widthSpec;
                } else {
                    widthSpec = heightSpec;
                }
            }

            helper.view.measure(widthSpec, heightSpec);


            if (helper.endOfRow) {
                //clear out since we are decrementing remainder distribution while using helper
                remainderWidth = savedRemainderWidth;
                // Width extras restart for each row. The height budget drops by one per finished
                // row: with a remainder of 2, row 0's first two cells get +1, row 1's first cell
                // gets +1, and later rows get none.
                remainderHeight = Math.max(savedRemainderHeight - (helper.row + 1), 0);
            }
            lastHelper = helper;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.debug("EquiDividerLayout", "onLayout");
        Log.debug("EquiDividerLayout", "ViewGroup layout area " + String.format(Locale.US, "L%1$d, R%2$d, T%3$d, B%4$d", left, right, top, bottom));
        int totalColumnDividerSpace = 0;
        int totalRowDividerSpace = 0;

        // From here until the end of the pass, requestLayout is ignored.
        inLayout = true;

        dividerRects.clear();
        if (leftEdgeDivider) {
            totalColumnDividerSpace = dividerSize;
            // Coordinates are relative to this view, as child.layout expects, so the edge strips
            // start at 0.
            leftDividerRect.set(0, 0, dividerSize, getMeasuredHeight());
            dividerRects.add(leftDividerRect);
        }
        int cellLeft = 0;
        cellLeft += totalColumnDividerSpace;


        int cellTop = 0;
        if (topEdgeDivider) {
            totalRowDividerSpace = dividerSize;
            topDividerRect.set(0, 0, getMeasuredWidth(), dividerSize);
            dividerRects.add(topDividerRect);
        }

        cellTop += totalRowDividerSpace;

        // Walks the helpers in the row-major order layoutCells built. cellLeft advances after each
        // cell, and cellTop advances after each cell that ends a row.
        for (LayoutHelper helper : layoutHelpers) {
            //hold default cell layout x,y
            int cellX = cellLeft;
            int cellY = cellTop;
            final View view = helper.view;
            final int cellWidth = helper.width;
            final int cellHeight = helper.height;
            final int measuredWidth = view.getMeasuredWidth();
            final int measuredHeight = view.getMeasuredHeight();
            final int gravity;
            final LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            // A FrameLayout gravity of -1 means none was set; such children are centered in their
            // cell.
            if (layoutParams.gravity == -1) {
                gravity = Gravity.CENTER;
            } else {
                gravity = layoutParams.gravity;
            }

            // apply horizontal gravity
            switch (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
                default:
                case Gravity.START:
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    if (measuredWidth <= cellWidth) {
                        // Example: a 41 px child in a 97 px cell shifts right by 28.
                        cellX = cellX + (cellWidth - measuredWidth) / 2;
                    }
                    break;
                case Gravity.END:
                    cellX = cellX + (helper.width) - measuredWidth;
                    break;
            }
            final int childRight = cellX + measuredWidth;


            // apply vertical gravity
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                default:
                case Gravity.TOP:
                    break;
                case Gravity.CENTER_VERTICAL:
                    if (measuredHeight <= cellHeight) {
                        cellY = cellY + (helper.height - measuredHeight) / 2;
                    }
                    break;
                case Gravity.BOTTOM:
                    if (measuredHeight <= cellHeight) {
                        cellY = cellY + (helper.height) - measuredHeight;
                    }
                    break;
            }

            final int childBottom = cellY + measuredHeight;
            view.layout(cellX, cellY, childRight, childBottom);
            boolean rightEdge = false;
            // True when the cell reaches the last column or ends its row.
            if (helper.endOfRow || helper.column + helper.columnSpan >= getColumnCount()) {
                rightEdge = true;
            }

            boolean bottomEdge = false;
            if (helper.row + helper.rowSpan >= getRowCount()) {
                bottomEdge = true;
            }

            // A cell gets a divider after it unless it ends its row without a right-edge divider;
            // the cursor moves past the cell and that divider. With widths 97, 97, 96 and a left
            // edge, cells start at 10, 117 and 224.
            if (!rightEdge || rightEdgeDivider) {
                int newCellX = cellLeft + helper.width;
                cellLeft = newCellX + dividerSize;
                //add a column divider if this column is not on the right edge of the view layout
                //we only want dividers between the use columns and one at the edges if specified
                columnDividerRect.set(newCellX, cellTop, cellLeft, cellTop + cellHeight);
                dividerRects.add(new Rect(columnDividerRect));
            }

            if (rightEdge) {
                // The next row starts again just after the left edge divider, if there is one.
                cellLeft = totalColumnDividerSpace;
            }


            //add a row divider after the last cell of a row, unless it is the bottom row without a bottom divider
            if (rightEdge && (!bottomEdge || bottomEdgeDivider)) {
                // Row height is taken from the cell that ends the row, and the row divider spans
                // the full view width.
                int newcellTop = cellTop + cellHeight;
                cellTop = newcellTop + dividerSize;
                rowDividerRect.set(0, newcellTop, (int) (getMeasuredWidth()), cellTop);
                dividerRects.add(new Rect(rowDividerRect));
            }
        }


        inLayout = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Painted before the children are drawn, so dividers lie beneath any child that overlaps
        // them.
        for (Rect rect : dividerRects) {
            canvas.drawRect(rect, dividerPaint);
        }

    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill their cell with EXACTLY specs.
        return new EquiDividerLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new EquiDividerLayoutParams(p);
    }


    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new EquiDividerLayoutParams(getContext(), attrs);
    }


    private int getRowCount() {
        return rowCount;
    }

    private int getColumnCount() {
        return columnCount;
    }
}
