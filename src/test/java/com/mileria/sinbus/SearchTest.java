/*
 * Checks the search box: typed text brings suggestions from three letters on, and choosing one
 * selects that stop, lists it alone and moves the camera to it, while submitting lists all
 * matches.
 */
package com.mileria.sinbus;

import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Suggestions, choosing one, and submitting a search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

    @Test
    public void threeLettersSuggestStopsAndAChoiceShowsItAlone() {
        launch(true);
        SearchView search = (SearchView) activity.findViewById(R.id.searchView);
        search.setQuery("Vi", false);
        idle();
        // Two letters give no suggestions adapter at all.
        assertNull(search.getSuggestionsAdapter());

        search.setQuery("Victoria", false);
        idle();
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        assertEquals(3, suggestions.getCount());
        TextView first = (TextView) suggestions.getView(0, null, search).findViewById(R.id.searchDescText);
        // Each suggestion shows the stop code in brackets before its description.
        assertEquals("(01019) Bras Basah Cplx", first.getText().toString());

        AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // Position 1 is the second suggestion, 01012, chosen by calling the box's click listener
        // directly.
        box.getOnItemClickListener().onItemClick(null, null, 1, 1);
        idleUntil(() -> rows(0).equals(Arrays.asList("Hotel Grand Pacific")));
        assertEquals("01012", activity.selectedBusStopCode);
        CameraPosition camera = activity.map.getCameraPosition();
        assertEquals(1.29684, camera.target.latitude, 1e-9);
        assertEquals(103.85253, camera.target.longitude, 1e-9);
        // The camera goes to the stop's position at zoom 17.
        assertEquals(17f, camera.zoom, 0f);
    }

    @Test
    public void submittingListsEveryMatchingStop() {
        launch(false);
        SearchView search = (SearchView) activity.findViewById(R.id.searchView);
        search.setQuery("Bridge", true);
        // The one match, Cosmic Insurance Bldg, does not hold the word in its name, so fields
        // other than the description are searched too.
        idleUntil(() -> rows(0).size() == 1);
        assertEquals(Arrays.asList("Cosmic Insurance Bldg"), rows(0));
        search.setQuery("Victoria", true);
        // A submit lists as many stops as the suggestions offered for the same text.
        idleUntil(() -> rows(0).size() == 3);
    }
}
