/*
 * Adds left-swipe actions to RecyclerView rows by drawing buttons beneath the sliding row. The
 * subclass fills a row's buttons in `instantiateUnderlayButton`, which `onChildDraw` calls the
 * first time that row is drawn mid-swipe; the result is cached by adapter position. `onSwiped`
 * records the open row in `swipedPos`, takes that row's cached buttons as the active set, clears
 * the cache and sets the swipe threshold. A touch listener on the list passes taps within the open
 * row to a gesture detector, which asks each active button whether it was hit. Touches elsewhere
 * close the row by queuing its position for a rebind. The constructor attaches the helper itself,
 * so it is created once per list.
 */
package com.vallenor.library.features.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.LibApplication;
import com.vallenor.library.util.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class ItemListSwipeHelper extends ItemTouchHelper.SimpleCallback {
    private static final boolean DEBUG = false;

    private static final String TAG = "ItemListSwipeHelper";

    /**
     * Pixel width of one button; it scales both the swipe distance and the threshold.
     */
    private final int buttonWidth;
    private final RecyclerView recyclerView;
    /**
     * Buttons of the open row, the only ones that tap handling checks.
     */
    private List<UnderlayButton> buttons;
    private final GestureDetector gestureDetector;
    /**
     * Adapter position of the row left open, or -1 when none is open.
     */
    private int swipedPos = -1;
    private float swipeThreshold = 0.5f;
    /**
     * Button lists keyed by adapter position, filled while rows are drawn and emptied on every
     * completed swipe.
     */
    private final Map<Integer, List<UnderlayButton>> buttonsBuffer;
    /**
     * Positions waiting to be rebound; the overridden `add` drops a position already queued, so
     * each is rebound once per drain.
     */
    private final Queue<Integer> recoverQueue;

    public static class UnderlayButton {
        private final String text;
        private final int imageResId;
        private final int color;
        private final UnderlayButtonClickListener clickListener;
        private RectF clickRegion;
        private int pos;

        public UnderlayButton(String text, @DrawableRes int imageRes, @ColorInt int color, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.imageResId = imageRes;
            this.color = color;
            this.clickListener = clickListener;
        }

        /**
         * Hit test against the rectangle stored by the last `onDraw`; a button not yet drawn has
         * no region and ignores taps.
         */
        public boolean onClick(float x, float y) {
            if (clickRegion != null && clickRegion.contains(x, y)) {
                clickListener.onClick(pos);
                return true;
            }

            return false;
        }

        /**
         * Fills the rectangle with the button color and centers a white icon, text, or both. It
         * then keeps the rectangle and position for `onClick`.
         */
        public void onDraw(Canvas c, RectF rect, int pos) {
            Rect bounds = new Rect();
            float height = rect.height();
            float width = rect.width();
            Paint p = new Paint();
            p.setColor(color);
            // draw color
            c.drawRect(rect, p);
            p.setColor(Color.WHITE);
            int contentHeight=0;
            if (imageResId != 0) {
                //noinspection ConstantConditions
                Drawable drawable = LibApplication.getInstance().getDrawable(imageResId);
                int width1 = drawable.getIntrinsicWidth();
                int height1 = drawable.getIntrinsicHeight();
                drawable.setTintList(ColorStateList.valueOf(Color.WHITE));
                int spacing = 0;
                // When there is text, the icon moves up by half of 8 dp and the content height
                // grows, making room for the text beneath it.
                if (text != null){
                    spacing = (int) ThemeHelper.dipToPixels(8);
                }
                float left = rect.left + (width - width1) / 2;
                float top   = rect.top  + (height - height1) / 2 - spacing / 2f;
                drawable.setBounds((int)left, (int)top, (int)(left + width1), (int)(top + height1));
                drawable.draw(c);
                contentHeight = height1 + spacing;
            }

            if (text != null) {
                p.setColor(Color.WHITE);
                p.setTextSize(ThemeHelper.dipToPixels(12));
                p.setTextAlign(Paint.Align.LEFT);
                p.getTextBounds(text, 0, text.length(), bounds);
                // calculate new center point
                float centerX = width / 2f-(bounds.width() / 2f) - bounds.left;
                float centerY = height / 2f+(bounds.height() / 2f) - bounds.bottom + contentHeight / 2f;
                c.drawText(text, rect.left + centerX, rect.top + centerY, p);
            }

            clickRegion = rect;
            this.pos = pos;
        }
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    /**
     * Allows only left swipes and no drags. It installs the touch listener and attaches an
     * ItemTouchHelper before returning.
     */
    public ItemListSwipeHelper(Context context, RecyclerView recyclerView, int buttonWidth) {
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        this.buttonWidth = buttonWidth;
        this.buttons = new ArrayList<>();
        this.gestureDetector = new GestureDetector(context, gestureListener);
        this.recyclerView.setOnTouchListener(onTouchListener);
        this.buttonsBuffer = new HashMap<>();
        this.recoverQueue = new LinkedList<Integer>(){
            @Override
            public boolean add(Integer item) {
                if (contains(item)){
                    return false;
                }
                return super.add(item);
            }
        };
        attachSwipe();
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (UnderlayButton button : buttons) {
                if (button.onClick(e.getX(), e.getY()))
                    break;
            }
            return true;
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // With no open row, touches go on to the list untouched.
            if (swipedPos < 0) return false;
            // Raw screen coordinates are used because `getGlobalVisibleRect` also returns screen
            // coordinates.
            Point point = new Point((int) e.getRawX(), (int) e.getRawY());
            RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
            Rect swipedRect = new Rect();
            // A row scrolled off screen or removed has no holder: its rect stays empty, so the
            // touch closes it.
            if (swipedViewHolder != null) {
                swipedViewHolder.itemView.getGlobalVisibleRect(swipedRect);
            }
            // Only down, up and move are examined; other actions neither reach buttons nor close
            // the row.
            if (e.getAction() == MotionEvent.ACTION_DOWN
                    || e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_MOVE) {
                // Only the row's vertical span is checked, so any touch at the open row's height
                // goes to the gesture detector.
                if (swipedRect.top < point.y && swipedRect.bottom > point.y) {
                    gestureDetector.onTouchEvent(e);
                } else {
                    // Closing path: the open row is queued, marked closed and rebound at once.
                    recoverQueue.add(swipedPos);
                    swipedPos = -1;
                    recoverSwipedItem();
                }
            }
                // Returning false lets the list go on scrolling and handling the touch as usual.
                return false;
        }
    };

    /**
     * Empties the queue, asking the adapter to rebind each valid position; -1 entries are dropped.
     */
    private synchronized void recoverSwipedItem() {
        while (!recoverQueue.isEmpty()) {
            int swipeViewHolderPosition = recoverQueue.poll();
            if (swipeViewHolderPosition > -1) {
                recyclerView.getAdapter().notifyItemChanged(swipeViewHolderPosition);
            }
        }
    }

    public void attachSwipe() {
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(this);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // If a different row was open, it is queued for a rebind; a -1 from "none open" is skipped
        // when the queue is drained.
        int swipeViewHolderPosition = viewHolder.getBindingAdapterPosition();
        if (swipedPos != swipeViewHolderPosition){
            recoverQueue.add(swipedPos);
        }
        swipedPos = swipeViewHolderPosition;
        // This row's cached buttons become active; without a cache entry the current active list
        // is emptied instead.
        if (buttonsBuffer.containsKey(swipedPos)){
            buttons = buttonsBuffer.get(swipedPos);
        } else {
            buttons.clear();
        }
        buttonsBuffer.clear();
        // Half the buttons' width, as the fraction of the list's width that ItemTouchHelper reads.
        // For example, 2 buttons of 150 on a 1080 wide list give 150 / 1080; no buttons give 0.
        swipeThreshold = 0.5f * buttons.size() * buttonWidth / recyclerView.getWidth();
        // Closes the previously open row, if any, now that the new one is recorded.
        recoverSwipedItem();
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return swipeThreshold;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // A tenth of the default escape velocity, so a slower fling still completes the swipe.
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        // Raises the cap that ItemTouchHelper puts on the fling speed it measures fivefold.
        return 5.0f * defaultValue;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // A negative position marks a row with no adapter position. It is stored as closed and
        // neither drawn nor moved.
        int pos = viewHolder.getBindingAdapterPosition();
        View itemView = viewHolder.itemView;

        if (pos < 0) {
            swipedPos = pos;
            return;
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Buttons are drawn only for leftward movement; other movement passes to the default
            // drawing unchanged.
            if (dX < 0) {
                List<UnderlayButton> buffer = new ArrayList<>();

                if (!buttonsBuffer.containsKey(pos)) {
                    instantiateUnderlayButton(viewHolder, buffer);
                    buttonsBuffer.put(pos, buffer);
                } else {
                    buffer = buttonsBuffer.get(pos);
                }

                // Rescales the offset so that a full swipe of the row's width reveals exactly the
                // buttons' width. For example, on a 1080 px row with two 150 px buttons, a dX of
                // -540 becomes -150. A row with no buttons gets 0 and does not move.
                dX = dX * buffer.size() * buttonWidth / itemView.getWidth();

                drawButtons(c, itemView, buffer, pos, dX);
            }
        }

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * The subclass adds the buttons for the given row to the list; the first one added is drawn at
     * the far right.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<ItemListSwipeHelper.UnderlayButton> underlayButtons);

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float dX) {
        float right = itemView.getRight();
        // Each button gets an equal share of the revealed width; for example, -150 over 2 buttons
        // gives 75 px each.
        float dButtonWidth = (-1) * dX / buffer.size();

        // Buttons are laid out right to left, each ending where the previous one began.
        for (UnderlayButton button : buffer) {
            float left = right - dButtonWidth;
            button.onDraw(
                    c,
                    new RectF(
                            left,
                            itemView.getTop(),
                            right,
                            itemView.getBottom()
                    ),
                    pos
            );

            right = left;
        }
    }
}
