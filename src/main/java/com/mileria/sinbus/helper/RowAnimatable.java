/*
 * SwipeDragCallback calls dim when a drag or swipe starts and undim when the row is let go.
 */
package com.mileria.sinbus.helper;

/**
 * A view holder that SwipeDragCallback dims while its row is dragged or swiped.
 */
public interface RowAnimatable {
    void dim();

    void undim();
}
