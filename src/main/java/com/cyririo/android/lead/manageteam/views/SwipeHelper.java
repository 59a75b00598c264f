package com.cyririo.android.lead.manageteam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Swiping a row to the left uncovers the buttons that instantiateUnderlayButton gives for it; the
 * row stays open until one of them is tapped or the user touches elsewhere. Attaches itself to the
 * list it is built for.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    private static final int BUTTON_WIDTH_DP = 90;

    private final RecyclerView recyclerView;
    private final Context context;
    private final int buttonWidth;
    private final GestureDetector gestureDetector;

    /** Adapter position of the open row, or -1. */
    private int swipedPos = -1;
    private List<UnderlayButton> buttons = new ArrayList<>();

    public SwipeHelper(Context context, RecyclerView recyclerView) {
        super(0, ItemTouchHelper.LEFT);
        this.context = context;
        this.recyclerView = recyclerView;
        this.buttonWidth = (int) (BUTTON_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (UnderlayButton button : buttons) {
                    if (button.onClick(e.getX(), e.getY(), swipedPos)) {
                        closeSwipedRow();
                        return true;
                    }
                }
                return false;
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                if (swipedPos < 0) {
                    return false;
                }
                RecyclerView.ViewHolder holder = SwipeHelper.this.recyclerView.findViewHolderForAdapterPosition(swipedPos);
                if (holder == null) {
                    closeSwipedRow();
                    return false;
                }
                Rect rowRect = new Rect();
                holder.itemView.getGlobalVisibleRect(rowRect);
                if (e.getRawY() > rowRect.top && e.getRawY() < rowRect.bottom) {
                    gestureDetector.onTouchEvent(e);
                } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    closeSwipedRow();
                }
                return false;
            }
        });
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    /**
     * Adds the buttons shown under the given row, right to left in the order added.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        if (swipedPos != pos) {
            closeSwipedRow();
        }
        swipedPos = pos;
        buttons = new ArrayList<>();
        instantiateUnderlayButton(viewHolder, buttons);
    }

    /**
     * A row counts as swiped once it is dragged past half the width of its buttons.
     */
    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return 0.5f * buttonWidth / Math.max(1, viewHolder.itemView.getWidth());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        float translationX = dX;
        if (viewHolder.getAdapterPosition() >= 0 && actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> rowButtons;
            if (viewHolder.getAdapterPosition() == swipedPos) {
                rowButtons = buttons;
            } else {
                rowButtons = new ArrayList<>();
                instantiateUnderlayButton(viewHolder, rowButtons);
            }
            View itemView = viewHolder.itemView;
            // The row slides no further than the width of its buttons.
            translationX = Math.max(dX, -rowButtons.size() * buttonWidth);
            float right = itemView.getRight();
            float buttonSpan = -translationX / Math.max(1, rowButtons.size());
            for (UnderlayButton button : rowButtons) {
                float left = right - buttonSpan;
                button.draw(context, c, new RectF(left, itemView.getTop(), right, itemView.getBottom()));
                right = left;
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Slides the open row back into place.
     */
    private void closeSwipedRow() {
        int pos = swipedPos;
        swipedPos = -1;
        buttons = new ArrayList<>();
        if (pos >= 0 && recyclerView.getAdapter() != null && pos < recyclerView.getAdapter().getItemCount()) {
            recyclerView.getAdapter().notifyItemChanged(pos);
        }
    }

    public interface UnderlayButtonClickListener {
        void onClick(int buttonPosition);
    }

    /**
     * A coloured button with a text label, or an image when imageResId is not 0.
     */
    public static class UnderlayButton {
        private final String text;
        private final int imageResId;
        private final int color;
        private final UnderlayButtonClickListener clickListener;
        private RectF clickRegion;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.clickListener = clickListener;
        }

        boolean onClick(float x, float y, int position) {
            if (clickRegion != null && clickRegion.contains(x, y)) {
                clickListener.onClick(position);
                return true;
            }
            return false;
        }

        void draw(Context context, Canvas c, RectF rect) {
            Paint paint = new Paint();
            paint.setColor(color);
            c.drawRect(rect, paint);

            if (imageResId != 0) {
                Drawable image = ContextCompat.getDrawable(context, imageResId);
                int left = (int) (rect.centerX() - image.getIntrinsicWidth() / 2);
                int top = (int) (rect.centerY() - image.getIntrinsicHeight() / 2);
                image.setBounds(left, top, left + image.getIntrinsicWidth(), top + image.getIntrinsicHeight());
                image.draw(c);
            } else {
                paint.setColor(0xFFFFFFFF);
                paint.setAntiAlias(true);
                paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
                paint.setTextAlign(Paint.Align.CENTER);
                Rect bounds = new Rect();
                paint.getTextBounds(text, 0, text.length(), bounds);
                c.drawText(text, rect.centerX(), rect.centerY() + bounds.height() / 2f, paint);
            }
            clickRegion = rect;
        }
    }
}
