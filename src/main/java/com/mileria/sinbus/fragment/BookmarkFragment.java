/*
 * Loads the bookmarked stops from shared preferences in a background AsyncTask and parses them
 * with BookmarkParser. Back on the main thread, it refills the list held by the BookmarkAdapter,
 * optionally pushes the stops to the host's map, and starts the adapter's updates. onCreateView
 * must run first to find the RecyclerView; onActivityCreated then builds the adapter, the swipe
 * and drag helper, and the scroll listener that the other methods rely on. The shared static
 * visible flag decides whether onResume reloads and onPause stops updates. A tooltip is shown on
 * the first row after layout until a preference records that it has been shown.
 */
package com.mileria.sinbus.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.mileria.sinbus.MainActivity;
import com.mileria.sinbus.R;
import com.mileria.sinbus.adapter.BookmarkAdapter;
import com.mileria.sinbus.helper.BookmarkParser;
import com.mileria.sinbus.helper.BusMarker;
import com.mileria.sinbus.helper.BusUtils;
import com.mileria.sinbus.helper.LinearLayoutManagerWithSmoothScroller;
import com.mileria.sinbus.helper.SwipeDragCallback;
import com.mileria.sinbus.helper.TooltipPopup;
import com.mileria.sinbus.model.TrafficBusStopModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stops saved under PREF_FAV. The host must implement MapCallback, or onAttach(Context) throws.
 */
public class BookmarkFragment extends Fragment implements FragmentController, BusMarker {

    private BookmarkAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * showBookmarks clears and refills this same instance, the one passed to the BookmarkAdapter
     * constructor; the field is never reassigned.
     */
    List<TrafficBusStopModel> bookmarks = new ArrayList<TrafficBusStopModel>();
    /**
     * Static, so every instance shares one flag. pause() clears it and reload() sets it; onResume() and
     * onPause() read it to decide whether to restart or stop updates.
     */
    static boolean visible = false;
    private BookmarkParser stopParser;
    private SharedPreferences prefs;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Set from the host in onAttach(Context); used only when PREF_MAP_ENABLED is true.
     */
    private MapCallback callback;

    /*
     * Fragment Callback, must be implemented within Activity
     */
    public interface MapCallback {
        void updateMap(List<TrafficBusStopModel> stops);
    }

    @Override
    public void pause() {
        visible = false;
        // adapter stays null until onActivityCreated(Bundle) runs, so an earlier pause() only clears the flag.
        if (adapter != null) {
            adapter.stopUpdates();
            adapter.clearUpdates();
        }
    }

    @Override
    public void reload() {
        visible = true;
        // Runs on every reload, including each onResume() while visible, so the screen is reported
        // again each time.
        BusUtils.trackScreen(getActivity(), "SIN Bus Bookmark");
        // Before the adapter exists this only sets the flag, so the load happens on a later onResume()
        // call.
        if (adapter != null) {
            loadBookmarks();
            adapter.startUpdates();
        }
    }

    public static BookmarkFragment newInstance() {
        BookmarkFragment fragment = new BookmarkFragment();
        return fragment;
    }

    public BookmarkFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here and again in onActivityCreated(Bundle), both times from the default shared
        // preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // visible is only true after an earlier reload(), so a fragment that was never reloaded
        // stays idle on resume.
        if (visible) {
            reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume(): updates are stopped only while the shared flag says this screen is
        // showing.
        if (visible) {
            adapter.stopUpdates();
            adapter.clearUpdates();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here because it needs the activity; the background load in loadBookmarks() reads
        // it.
        stopParser = new BookmarkParser(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // recyclerView is assigned in onCreateView(LayoutInflater, ViewGroup, Bundle), which must have run
        // before this.
        recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // This fragment is passed as the adapter's third-party listener through its BusMarker
        // interface.
        adapter = new BookmarkAdapter(bookmarks, this, getActivity());
        recyclerView.setAdapter(adapter);

        // The helper wraps the adapter, so swipe and drag gestures on the rows are routed to it.
        SwipeDragCallback callback = new SwipeDragCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Shows the host's fab when scrolling stops and hides it when a drag begins; SETTLING
        // leaves it unchanged. The cast requires the host to be MainActivity.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                /*
                 * SCROLL_STATE_IDLE 静止没有滚动 全局
                 *
                 * SCROLL_STATE_DRAGGING 正在被外部拖拽,一般为用户正在用手指滚动，手指还在屏幕上
                 *
                 * SCROLL_STATE_SETTLING 自动滚动
                 */
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ((MainActivity) getActivity()).fab.show();
                }
                else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    ((MainActivity) getActivity()).fab.hide();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Kept for onActivityCreated(Bundle), which configures this view.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        return rootView;
    }

    public void loadBookmarks() {
        // Reading and parsing run in doInBackground, off the main thread; onPostExecute runs on
        // the main thread, where views and the adapter can be touched. Each call starts a new
        // task.
        new AsyncTask<Void, Void, List<TrafficBusStopModel>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected List<TrafficBusStopModel> doInBackground(Void... params) {
                return loadFromPrefs();
            }

            @Override
            protected void onPostExecute(List<TrafficBusStopModel> result) {
                showBookmarks(result);
            }

            protected List<TrafficBusStopModel> loadFromPrefs(Void... params) {
                // A missing key yields "", which returns an empty list without calling the parser,
                // so showBookmarks changes nothing.
                String pref = prefs.getString("PREF_FAV", "");
                List<TrafficBusStopModel> result = new ArrayList<TrafficBusStopModel>();
                if (!"".equals(pref)) {
                    return stopParser.parseStops(pref);
                } else {
                    return result;
                }
            }

            protected void showBookmarks(List<TrafficBusStopModel> list) {
                // An empty result leaves the current list, the map and the updates as they were,
                // and so does a fragment detached while the task ran, having no activity.
                if(list.size() > 0 && isAdded()) {
                    // With the map enabled, the host's busStops and the map get the same list
                    // object that is copied into bookmarks below.
                    if(prefs.getBoolean("PREF_MAP_ENABLED", false)) {
                        ((MainActivity)getActivity()).busStops = list;
                        callback.updateMap(list);
                    }
                    // Replaced in place so that the adapter's list reference stays valid, then the
                    // adapter is told that every row changed.
                    bookmarks.clear();
                    bookmarks.addAll(list);
                    adapter.notifyDataSetChanged();
                    if (adapter != null) {
                        adapter.startUpdates();
                    }
                    // 提示只显示一次
                    if(!prefs.getBoolean("PREF_BOOKMARK_TOOLTIP", false)) {
                        // The listener waits for a layout pass so that row 0 has a view holder to
                        // anchor the tooltip.
                        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        BookmarkAdapter.BookmarkViewHolder viewHolderForAdapterPosition =
                                                (BookmarkAdapter.BookmarkViewHolder)recyclerView.findViewHolderForAdapterPosition(
                                                        0
                                                );

                                        // With no row 0 holder yet, nothing is shown and the
                                        // preference stays false, so the next showBookmarks
                                        // registers the listener again.
                                        if(viewHolderForAdapterPosition != null) {
                                            TooltipPopup tooltipPopup = new TooltipPopup(getActivity());
                                            if(!tooltipPopup.isShowing()) {
                                                tooltipPopup.setText(getString(R.string.bookmark_tooltip));
                                                tooltipPopup.show(viewHolderForAdapterPosition.mainLayout);
                                                // Recorded only after the tooltip is shown, so it
                                                // appears once across launches.
                                                prefs.edit().putBoolean("PREF_BOOKMARK_TOOLTIP", true).apply();
                                            }
                                        }
                                        // 用于删除Listener
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            // removeOnGlobalLayoutListener exists only from API
                                            // 16, so older devices use the older name. Either way
                                            // the listener removes itself after its first layout
                                            // pass.
                                            recyclerView.getViewTreeObserver()
                                                    .removeGlobalOnLayoutListener(this);
                                        } else {
                                            recyclerView.getViewTreeObserver()
                                                    .removeOnGlobalLayoutListener(this);
                                        }
                                    }
                                });
                    }
                }
            }
        }.execute();
    }

    /*
     * Initialize callback
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host does not implement MapCallback, rather than later
            // when the map is updated.
            callback = (MapCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement Fragment callback");
        }
    }
}
