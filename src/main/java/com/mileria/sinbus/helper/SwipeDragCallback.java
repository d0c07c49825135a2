/*
 * Connects ItemTouchHelper to an ItemTouchAdapter. Moves and swipes are passed on as adapter
 * positions. Holders that implement RowAnimatable are dimmed when picked up and undimmed when let
 * go.
 */
package com.mileria.sinbus.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Bookmark list gestures: a long press drags a row up or down (onItemMove), a swipe left or right
 * removes it (onItemDismiss). The row is dimmed while held and undimmed when let go.
 */
public class SwipeDragCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;

    public SwipeDragCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A drag starts on a long press anywhere on the row, with no handle.
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every row gets the same flags, so each row can be both dragged and swiped.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // The adapter's boolean tells ItemTouchHelper whether the swap happened; true lets the
        // dragged row keep moving on.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // viewHolder is null when the state turns idle, so only a pick-up reaches dim.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof RowAnimatable) {
            ((RowAnimatable) viewHolder).dim();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    /**
     * Called when the row is let go, after a drag or a swipe; undim is what stores the new order.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The base call resets the row's drag and swipe offsets before undim runs.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof RowAnimatable) {
            ((RowAnimatable) viewHolder).undim();
        }
    }
}
