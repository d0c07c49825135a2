package com.mileria.sinbus.helper;

/**
 * Marks the listener a BookmarkFragment hands to its BookmarkAdapter; it has no members.
 */
public interface BusMarker {
}
