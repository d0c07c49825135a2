/*
 * SwipeDragCallback calls these with adapter positions taken from its view holders.
 */
package com.mileria.sinbus.helper;

/**
 * Receives the row moves and swipes of a SwipeDragCallback.
 */
public interface ItemTouchAdapter {
    /**
     * The return value tells ItemTouchHelper whether the move happened.
     */
    boolean onItemMove(int from, int to);

    void onItemDismiss(int position);
}
