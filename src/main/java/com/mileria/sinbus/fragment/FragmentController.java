/*
 * Lets a host pause a fragment's updates or reload its content.
 */
package com.mileria.sinbus.fragment;

public interface FragmentController {
    void pause();
    void reload();
}
