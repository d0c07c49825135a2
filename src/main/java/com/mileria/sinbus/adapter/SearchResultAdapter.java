/*
 * Fills search result rows from a cursor that has bus_stop_code and description columns, showing
 * each row as "(code) description". newView inflates the search_result layout, and bindView writes
 * the text. The false argument to super turns off automatic requery.
 */
package com.mileria.sinbus.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mileria.sinbus.R;

public class SearchResultAdapter extends CursorAdapter {
    /**
     * Reassigned for each view, so it only holds the TextView of the view handled most recently.
     */
    private TextView descriptionText;

    public SearchResultAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A row with code 12345 and description "Opp Stadium" is shown as "(12345) Opp Stadium".
        String searchDesc = "(" +
                cursor.getString(cursor.getColumnIndex("bus_stop_code")) +
                ") " +
                cursor.getString(cursor.getColumnIndex("description"));

        // Looks the TextView up again for this view, because the field may still point at a
        // different recycled row.
        descriptionText = (TextView) view.findViewById(R.id.searchDescText);
        descriptionText.setText(searchDesc);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.search_result, parent, false);

        descriptionText = (TextView) view.findViewById(R.id.searchDescText);

        return view;
    }
}
