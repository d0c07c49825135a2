/*
 * Checks bookmarks, which live in the PREF_FAV preference as stop codes, each followed by a comma.
 * Long presses on nearby rows add and remove them, and the second tab lists them in saved order.
 * The drag and swipe test reaches the fragment's ItemTouchHelper callback by reflection and calls
 * it the way the helper would, then reads the preference after each step.
 */
package com.mileria.sinbus;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Bookmarking a stop, the bookmarks tab, tabs and pages, its tooltip. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest extends AppTestBase {

    @Test
    public void aLongPressTogglesTheStopsBookmark() {
        launch(false);
        fix(1.29684, 103.85253);
        idleUntil(() -> rows(0).size() == 3);
        View second = row(0, 1);
        assertTrue(second.findViewById(R.id.mainLayout).performLongClick());
        // A first bookmark is the code plus a trailing comma; later ones are appended after it.
        assertEquals("01019,", prefs.getString("PREF_FAV", ""));
        assertEquals(View.VISIBLE, second.findViewById(R.id.bookmarkImg).getVisibility());
        row(0, 0).findViewById(R.id.mainLayout).performLongClick();
        assertEquals("01019,01012,", prefs.getString("PREF_FAV", ""));

        second.findViewById(R.id.mainLayout).performLongClick();
        assertEquals("01012,", prefs.getString("PREF_FAV", ""));
        // Removing 01019 keeps the rest in order, and the icon turns INVISIBLE.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.bookmarkImg).getVisibility());
    }

    @Test
    public void aReboundBookmarkRowIsListedOnceAndIgnoresTheReplyForItsOldStop() throws Exception {
        answer(ArrivalsTest.BUSSVC, 200, ArrivalsTest.services());
        prefs.edit().putString("PREF_FAV", "01019,01012,").commit();
        launch(false);
        ((ViewGroup) activity.findViewById(R.id.materialTabHost)).getChildAt(1).performClick();
        idleUntil(() -> rows(1).size() == 2);
        // Bookmarks use the holder field named holders, unlike the nearby list's viewHolders.
        reboundRowIgnoresItsOldStopsReply(1, "holders");
    }

    @Test
    public void theBookmarksTabKeepsTheSavedOrderDragsAndSwipes() throws Exception {
        // 99999 matches no stored stop, so three saved codes give only two rows and two markers.
        prefs.edit().putString("PREF_FAV", "01019,99999,01012,").commit();
        launch(true);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.materialTabHost);
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        idleUntil(() -> rows(1).size() == 2);
        assertEquals(Arrays.asList("Bras Basah Cplx", "Hotel Grand Pacific"), rows(1));
        assertEquals(new HashSet<>(Arrays.asList("01019", "01012")), activity.busStopMarkers.keySet());
        assertTrue(prefs.getBoolean("PREF_BOOKMARK_TOOLTIP", false));

        // A drag and a swipe, as ItemTouchHelper calls its callback.
        RecyclerView list = list(1);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field(
                field(activity.pagerFragments.get(1).getFragment(), "itemTouchHelper"), "mCallback");
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(1);
        callback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        assertTrue(callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(0)));
        // A move alone does not save; the preference still holds the old order.
        assertEquals("01019,99999,01012,", prefs.getString("PREF_FAV", ""));
        callback.clearView(list, dragged);
        // Saving on clearView writes the shown order, which also drops the unknown 99999.
        assertEquals("01012,01019,", prefs.getString("PREF_FAV", ""));
        callback.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        // The swipe at position 1, which holds 01019 after the drag, removes that bookmark.
        assertEquals("01012,", prefs.getString("PREF_FAV", ""));

        // A page swipe selects its tab.
        pager.setCurrentItem(0);
        // Only the tab of the current page is selected.
        assertTrue(tabs.getChildAt(0).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());
    }
}
