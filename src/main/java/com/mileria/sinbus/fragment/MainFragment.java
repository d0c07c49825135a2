/*
 * Fills a RecyclerView of bus stops from one of three sources: a background lookup of stops near
 * the host's last location, a list passed to loadStops, or one stop passed to showStop. Each path
 * ends on the main thread. It replaces the contents of the list shared with BusStopAdapter,
 * optionally sends the stops to the host's map, and restarts the adapter's updates. The static
 * visible flag is set by reload() and onActivityCreated and cleared by pause(). It decides whether
 * onResume reloads the nearby stops and whether onPause stops updates. onCreateView must run
 * before onActivityCreated, which builds the adapter that every other method uses.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.mileria.sinbus.MainActivity;
import com.mileria.sinbus.R;
import com.mileria.sinbus.adapter.BusStopAdapter;
import com.mileria.sinbus.helper.BookmarkParser;
import com.mileria.sinbus.helper.LinearLayoutManagerWithSmoothScroller;
import com.mileria.sinbus.helper.TooltipPopup;
import com.mileria.sinbus.model.TrafficBusStopModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stops near the last location, a given list, or a single chosen stop. The host must
 * implement StopsCallback, or onAttach(Context) throws.
 */
public class MainFragment extends Fragment implements FragmentController {

    private BusStopAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * This is the list given to the BusStopAdapter constructor. The load paths clear and refill it
     * and never reassign it.
     */
    List<TrafficBusStopModel> stops = new ArrayList<TrafficBusStopModel>();
    /**
     * Stays null until onActivityCreated(Bundle). The nearby lookup in loadStops(null)
     * dereferences it on the background thread.
     */
    private BookmarkParser stopParser = null;
    /**
     * Static and shared by all instances. onActivityCreated(Bundle) also sets it to true, so a later onResume() call
     * reloads even if reload() was never called.
     */
    static boolean visible = false;
    private SharedPreferences prefs;
    /**
     * Assigned in onAttach(Context); called only when PREF_MAP_ENABLED is true.
     */
    private StopsCallback callback;

    /*
     * Fragment Callback, must be implemented within Activity
     */
    public interface StopsCallback {
        void showOnMap(List<TrafficBusStopModel> stops);
    }

    @Override
    public void pause() {
        visible = false;
        if (adapter != null) {
            adapter.stopUpdates();
            adapter.clearUpdates();
        }
    }

    @Override
    public void reload() {
        visible = true;
        if (adapter != null) {
            // reload() always passes null, so it always fetches nearby stops. That replaces any
            // list shown by loadStops(list) or showStop once the task finishes with a non-empty
            // result.
            loadStops(null);
            // Updates restart at once on the current rows. showStops restarts them again when the
            // new list arrives.
            adapter.startUpdates();
        }
    }

    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        return fragment;
    }

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onActivityCreated sets visible, the first resume after creation reloads the
        // nearby stops.
        if (visible) {
            reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped after pause() cleared the flag, since pause() has already stopped and cleared
        // the updates.
        if (visible) {
            adapter.stopUpdates();
            adapter.clearUpdates();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both are created here because they need the activity, and the background lookup and
        // showStops read them.
        stopParser = new BookmarkParser(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter shares the stops list, so later changes only need a notify call.
        adapter = new BusStopAdapter(stops, getActivity());
        recyclerView.setAdapter(adapter);

        // Shows the host's fab when scrolling stops and hides it while the user drags; the host
        // must be MainActivity.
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
        // Set last, after the adapter exists, so a reload() triggered by onResume() finds a
        // non-null adapter.
        visible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Saved for onActivityCreated(Bundle), which configures it.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        return rootView;
    }

    /**
     * A null routes argument means looking up stops near the last location; a non-null list is
     * shown as given. The lookup runs off the main thread and the display runs on it.
     */
    public void loadStops(final List<TrafficBusStopModel> routes) {
        new AsyncTask<Void, Void, List<TrafficBusStopModel>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected List<TrafficBusStopModel> doInBackground(Void... params) {
                return resolveStops();
            }

            @Override
            protected void onPostExecute(List<TrafficBusStopModel> list) {
                showStops(list);
            }

            protected List<TrafficBusStopModel> resolveStops(Void... params) {
                if (routes == null) {
                    List<TrafficBusStopModel> nearbyStops = new ArrayList<TrafficBusStopModel>();
                    // getActivity() can be null here if the fragment detached while the task
                    // waited; that case, or a missing last location, returns an empty list, and
                    // showStops then leaves the screen unchanged.
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null && null != activity.getLastLocation()) {
                        // Passes the last latitude and longitude with 250.0F as the third
                        // argument.
                        nearbyStops = stopParser.findNearbyBusStops(
                                activity.getLastLocation().getLatitude(),
                                activity.getLastLocation().getLongitude(),
                                250.0F);
                    }
                    return nearbyStops;
                }
                // A caller's list is passed through unchanged; an empty one is ignored by
                // showStops.
                return routes;
            }

            protected void showStops(List<TrafficBusStopModel> list) {
                // An empty result leaves the current rows, the map and the updates untouched.
                if (list.size() > 0) {
                    if (prefs.getBoolean("PREF_MAP_ENABLED", false)) {
                        callback.showOnMap(list);
                    }
                    stops.clear();
                    stops.addAll(list);
                    // Updates are stopped before the list is replaced, and started again once it
                    // is.
                    adapter.stopUpdates();
                    adapter.notifyDataSetChanged();
                    adapter.startUpdates();
                    // The tooltip preference is separate from the bookmark screen's, so each
                    // screen shows its own tooltip once.
                    if (!prefs.getBoolean("PREF_MAIN_TOOLTIP", false)) {
                        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // The listener waits for a layout pass so that row 0
                                        // exists; if it is still null, no tooltip appears and the
                                        // preference stays false for a later load.
                                        BusStopAdapter.ViewHolder viewHolderForAdapterPosition =
                                                (BusStopAdapter.ViewHolder) recyclerView
                                                        .findViewHolderForAdapterPosition(0);
                                        if (viewHolderForAdapterPosition != null) {
                                            TooltipPopup tooltipPopup = new TooltipPopup(getActivity());
                                            if (!tooltipPopup.isShowing()) {
                                                tooltipPopup.setText(getString(R.string.main_tooltip));
                                                tooltipPopup.show(viewHolderForAdapterPosition.mainLayout);
                                                // Set only after showing, so a load that never lays
                                                // out a row keeps retrying on later loads.
                                                prefs.edit().putBoolean("PREF_MAIN_TOOLTIP", true).apply();
                                            }
                                        }
                                        // 用于删除Listener
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            // removeOnGlobalLayoutListener exists only from API
                                            // 16; older devices use the older method. The listener
                                            // runs once either way.
                                            recyclerView.getViewTreeObserver()
                                                    .removeGlobalOnLayoutListener
                                                            (this);
                                        } else {
                                            recyclerView.getViewTreeObserver()
                                                    .removeOnGlobalLayoutListener
                                                            (this);
                                        }
                                    }
                                });
                    }
                }
            }
        }.execute();
    }

    /**
     * There is no background work; load() returns null, so the task only defers apply() to the
     * main thread after the task completes. The list argument is not read.
     */
    public void showStop(final TrafficBusStopModel stop, List<TrafficBusStopModel> list) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                return load();
            }

            @Override
            protected void onPostExecute(Void v) {
                apply(v);
            }

            protected Void load(Void... params) {
                return null;
            }

            protected void apply(Void v) {
                // The chosen stop is wrapped in a one-item list, so the map and the rows show just
                // that stop.
                List<TrafficBusStopModel> selectedStop = new ArrayList<TrafficBusStopModel>();
                selectedStop.add(stop);
                if (prefs.getBoolean("PREF_MAP_ENABLED", false)) {
                    callback.showOnMap(selectedStop);
                }
                stops.clear();
                stops.addAll(selectedStop);
                // The same order as showStops: stop updates, refresh the rows, then start updates
                // on the single row.
                adapter.stopUpdates();
                adapter.notifyDataSetChanged();
                adapter.startUpdates();
                // After the next layout pass, the listener clicks row 0, the chosen stop,
                // triggering that row's own click handling.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                BusStopAdapter.ViewHolder viewHolderForAdapterPosition =
                                        (BusStopAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
                                // If row 0 is not laid out yet, no click happens, and the listener
                                // still removes itself below.
                                if (viewHolderForAdapterPosition != null) {
                                    viewHolderForAdapterPosition.mainLayout.performClick();
                                }
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    recyclerView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener
                                                    (this);
                                } else {
                                    recyclerView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener
                                                    (this);
                                }
                            }
                        });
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
            // Fails at attach time if the host does not implement StopsCallback.
            callback = (StopsCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement Fragment callback");
        }
    }
}
