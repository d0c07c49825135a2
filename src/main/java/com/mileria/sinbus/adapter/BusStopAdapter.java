/*
 * Shows bus stops in a RecyclerView list; tapping a row opens it to show live bus arrivals, and
 * long-pressing a row adds or removes it as a favourite. Tapping a row calls fetchBusServices,
 * which POSTs the stop code through Volley. On a reply, showBusServices builds one row per service
 * inside the holder's busLayout. A static Timer and a Handler re-fetch every open holder every 30
 * seconds. onBindViewHolder records each bound holder in viewHolders, and that refresh loop walks
 * this list. Favourites and the single bus notification are kept as strings in the default
 * SharedPreferences.
 */
package com.mileria.sinbus.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mileria.sinbus.MainActivity;
import com.mileria.sinbus.R;
import com.mileria.sinbus.helper.BusUtils;
import com.mileria.sinbus.helper.JsonArrayRequest;
import com.mileria.sinbus.helper.TooltipPopup;
import com.mileria.sinbus.helper.VolleyQueue;
import com.mileria.sinbus.model.SinBusSvcSourceModel;
import com.mileria.sinbus.model.TrafficBusStopModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom adapter for bus stop of bus services.
 */
public class BusStopAdapter extends RecyclerView.Adapter<BusStopAdapter.ViewHolder> {
    List<TrafficBusStopModel> busStops = new ArrayList<>();
    private Activity activity;
    private SharedPreferences prefs;
    /**
     * Because this field is static, one timer serves every adapter instance until stopUpdates
     * clears it, and its task posts the runnable of the adapter that created it.
     */
    private static Timer refreshTimer = null;
    /**
     * Holders that have been bound at least once, walked by refreshRunnable; access is
     * synchronized on the list because binding and refreshing both touch it.
     */
    ArrayList<ViewHolder> viewHolders;
    /**
     * Bound to the looper of the thread that constructed the adapter, so timer ticks reach the
     * views on that thread rather than on the Timer's background thread.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (viewHolders) {
                for (ViewHolder holder : viewHolders) {
                    holder.refreshIfExpanded();
                }
            }
        }
    };

    /**
     * Construction starts the periodic refresh right away, so the first re-fetch happens 30
     * seconds after the first adapter is built.
     */
    public BusStopAdapter(List<TrafficBusStopModel> busStops, Activity activity) {
        this.busStops = busStops;
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.viewHolders = new ArrayList<>();
        startUpdates();
    }

    public void startUpdates() {
        // A second adapter or a repeated call finds the timer already set and schedules nothing;
        // after 30000 ms of initial delay it fires every 30000 ms.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(refreshRunnable);
                }
            }, 30000, 30000);
        }
    }

    /**
     * Clearing the static field lets a later startUpdates call schedule a new timer.
     */
    public void stopUpdates() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    /**
     * Emptying the list leaves nothing for refreshRunnable to re-fetch until rows are bound again,
     * while the timer itself keeps running.
     */
    public void clearUpdates() {
        this.viewHolders.clear();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView descriptionText;
        public TextView roadText;
        public LinearLayout busLayout;
        public LinearLayout mainLayout;
        public ImageView bookmarkImg;
        public ImageView refreshImg;
        public TrafficBusStopModel busStop = null;
        /**
         * Set true when the row is opened and false when it is closed or rebound;
         * refreshIfExpanded only re-fetches while this is true.
         */
        public boolean expanded = false;

        public ViewHolder(View v) {
            super(v);
            descriptionText = (TextView) v.findViewById(R.id.titleText);
            roadText = (TextView) v.findViewById(R.id.roadText);
            busLayout = (LinearLayout) v.findViewById(R.id.busLayout);
            mainLayout = (LinearLayout) v.findViewById(R.id.mainLayout);
            bookmarkImg = (ImageView) v.findViewById(R.id.bookmarkImg);
            refreshImg = (ImageView) v.findViewById(R.id.refreshImg);
        }

        public void setBusStop(TrafficBusStopModel busStop) {
            this.busStop = busStop;
        }

        public void setExpanded(boolean isExpanded) {
            this.expanded = isExpanded;
        }

        public void refreshIfExpanded() {
            if (this.busStop != null && this.expanded) {
                refreshImg.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
                // Passes true so that the reply replaces the rows in place without replaying the
                // expand animation.
                fetchBusServices(this, this.busStop, true);
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BusStopAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.busstop_list_row, parent, false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Holders are recycled, so every piece of per-row state left over from a previous stop is
        // reset before the new stop is shown.
        holder.setExpanded(false);

        final TrafficBusStopModel busStop = this.busStops.get(position);

        holder.refreshImg.setVisibility(View.GONE);
        holder.busLayout.removeAllViews();
        holder.busLayout.setVisibility(View.GONE);
        holder.descriptionText.setText(busStop.getDescription());
        holder.roadText.setText(busStop.getRoadName() + " (" + busStop.getBusStopCode() + ")");
        holder.refreshImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.refreshImg.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
                fetchBusServices(holder, busStop, true);
            }
        });
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether busLayout is GONE decides between opening and closing the row, so the
                // onBindViewHolder reset above is what makes a recycled row start closed.
                if (holder.busLayout.getVisibility() == View.GONE) {
                    holder.setExpanded(true);
                    // With the map enabled, the activity is cast to MainActivity, so this adapter
                    // only works when it is hosted there.
                    if (prefs.getBoolean("PREF_MAP_ENABLED", false)) {
                        ((MainActivity) activity).sinNexMarkers.clear();
                        ((MainActivity) activity).followMap = false;
                        ((MainActivity) activity).moveCamera(Double.parseDouble(busStop.getLatitude()), Double.parseDouble(busStop.getLongitude()), false, MainActivity.DEFAULT_ZOOM);
                        ((MainActivity) activity).selectedBusStopCode = busStop.getBusStopCode();
                        ((MainActivity) activity).refreshMarkers();
                    }
                    holder.refreshImg.setVisibility(View.VISIBLE);
                    holder.refreshImg.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
                    // Passes false, which tells the reply handler to run the expand animation once
                    // the new rows are laid out.
                    fetchBusServices(holder, busStop, false);
                } else {
                    holder.setExpanded(false);
                    Animation rotate = AnimationUtils.loadAnimation(activity, R.anim.reverse_rotate);
                    // Fill-after keeps the icon at the end pose of the reverse rotation until the
                    // listener hides it.
                    rotate.setFillAfter(true);
                    rotate.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            holder.refreshImg.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    holder.refreshImg.startAnimation(rotate);

                    BusUtils.collapse(holder.busLayout, holder.refreshImg);
                }
            }
        });

        // Favourites are stored as bus stop codes, each followed by a comma, for example
        // "10009,20011,".
        String busStopFav = prefs.getString("PREF_FAV", "");

        // The bookmark uses INVISIBLE rather than GONE, so it keeps its space and the row layout
        // does not shift.
        if (busStopFav.length() > 0 && busStopFav.indexOf(busStop.getBusStopCode()) > -1) {
            holder.bookmarkImg.setVisibility(View.VISIBLE);
        } else {
            holder.bookmarkImg.setVisibility(View.INVISIBLE);
        }

        holder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String busStopFav = prefs.getString("PREF_FAV", "");

                // A long press toggles the code: "10009," plus a press on 20011 gives
                // "10009,20011,", and a second press removes "20011," again.
                if (busStopFav.indexOf(busStop.getBusStopCode()) < 0) {
                    holder.bookmarkImg.setVisibility(View.VISIBLE);
                    busStopFav += busStop.getBusStopCode() + ",";
                    prefs.edit().putString("PREF_FAV", busStopFav).apply();
                } else {
                    holder.bookmarkImg.setVisibility(View.INVISIBLE);
                    // replaceAll treats its first argument as a regular expression built from the
                    // code followed by a comma.
                    busStopFav = busStopFav.replaceAll(busStop.getBusStopCode() + ",", "");
                    prefs.edit().putString("PREF_FAV", busStopFav).apply();
                }
                return true;
            }
        });

        synchronized (viewHolders) {
            holder.setBusStop(busStop);
            // A rebound holder is already listed; it is removed first so it is listed once.
            viewHolders.remove(holder);
            viewHolders.add(holder);
        }
    }

    @Override
    public int getItemCount() {
        return busStops.size();
    }

    /**
     * The expanded flag means the row is already open: false asks for the expand animation after
     * the reply, and true only redraws the rows.
     */
    public void fetchBusServices(final BusStopAdapter.ViewHolder holder, final TrafficBusStopModel busStop, final boolean expanded) {
        // When offline, a snackbar is shown and the refresh icon is left as it is, because no
        // request is sent.
        if (!BusUtils.isNetworkConnected(activity)) {
            BusUtils.showSnackbarRes(((MainActivity) activity).coordinatorLayout, R.string.no_internet);
        } else {
            BusUtils.trackEvent(activity, "MainFragment", busStop.getBusStopCode());
            String url = activity.getResources().getString(R.string.server_url, "/rest/sinbus/bussvc");
            // The request body is a JSON object with one BusStopCode field, and the server replies
            // with a JSON array of services.
            JSONObject params = new JSONObject();
            try {
                params.put("BusStopCode", busStop.getBusStopCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, params, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray json) {
                    // The holder was rebound to another stop while this reply was on its way.
                    if (holder.busStop != busStop) {
                        return;
                    }
                    Log.i("url", json.toString());
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<SinBusSvcSourceModel>>() {
                    }.getType();
                    // Gson maps the array onto SinBusSvcSourceModel objects through the TypeToken,
                    // because a generic List type cannot be passed as a plain class.
                    ArrayList<SinBusSvcSourceModel> busServices = gson.fromJson(json.toString(), type);
                    showBusServices(busServices, busStop, holder);
                    if (!expanded) {
                        // Expanding has to wait until the new rows have been laid out so their
                        // height can be measured, so it runs on the next global layout pass.
                        holder.busLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                BusUtils.expand(holder.busLayout);

                                // The tooltip appears once; the preference flag is set right after
                                // it is shown, so later openings skip it.
                                if (!prefs.getBoolean("PREF_MAIN_BUSSVC_TOOLTIP", false)) {
                                    final TooltipPopup tp = new TooltipPopup(activity);

                                    if (!tp.isShowing()) {
                                        tp.setText(activity.getString(R.string.main_bussvc_tooltip));
                                        tp.show(holder.busLayout);
                                        prefs.edit().putBoolean("PREF_MAIN_BUSSVC_TOOLTIP", true).apply();
                                    }
                                }

                                // The listener removes itself so that expand runs only once;
                                // Android versions before Jelly Bean only have the older method
                                // name.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    holder.busLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    holder.busLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        });
                    }
                    // Stops the spinning refresh icon once the rows are shown, whether this reply
                    // came from a tap, the refresh button or the timer.
                    holder.refreshImg.clearAnimation();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("onErrorResponse", "Error: " + error.getMessage());
                    // On error the icon is also hidden, so the row shows no refresh control until
                    // it is closed and opened again.
                    holder.refreshImg.clearAnimation();
                    holder.refreshImg.setVisibility(View.GONE);
                    BusUtils.showSnackbarText(((MainActivity) activity).coordinatorLayout, "Please try again");
                }
            }) {

                // Replaces the request's headers with a single JSON Content-Type header.
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf8");
                    return headers;
                }

            };

            // The request runs asynchronously, so the holder may be rebound before the reply
            // arrives, which the identity check in onResponse allows for.
            VolleyQueue.getInstance(activity).addToRequestQueue(request);
        }
    }

    public void showBusServices(final List<SinBusSvcSourceModel> busServices, final TrafficBusStopModel busStop, final BusStopAdapter.ViewHolder holder) {
        // Rebuilds every row from scratch, which lets a click handler call this method again to
        // update the reminder icons.
        holder.busLayout.removeAllViews();

        for (final SinBusSvcSourceModel busService : busServices) {
            // Services whose status matches this text in any letter case get no row at all.
            if ("Not In Operation".equalsIgnoreCase(busService.getStatus())) {
                continue;
            }

            View view = LayoutInflater.from(activity).inflate(R.layout.bussvc, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one notification is stored, as "stopCode|serviceNo" under
                    // PREF_BUS_NOTI, so choosing a new service replaces the old one and tapping
                    // the same service clears it.
                    if (!BusUtils.isBusNotificationSet(activity, busStop.getBusStopCode(), busService.getServiceNo())) {
                        prefs.edit().putString("PREF_BUS_NOTI", busStop.getBusStopCode() + "|" + busService.getServiceNo()).apply();
                    } else {
                        prefs.edit().remove("PREF_BUS_NOTI").apply();
                    }

                    // Re-renders from the cached list, with no network call, so that the reminder
                    // icon follows the new preference value.
                    showBusServices(busServices, busStop, holder);

                    // An empty latitude or the text "0" is treated as having no position, and the
                    // map is not moved.
                    if (!TextUtils.isEmpty(busService.getNextBus().getLatitude()) && !"0".equals(busService.getNextBus().getLatitude())) {
                        showBusOnMap(busService, busStop);
                        Double latitude = Double.parseDouble(busService.getNextBus().getLatitude());
                        Double longitude = Double.parseDouble(busService.getNextBus().getLongitude());
                        ((MainActivity) activity).moveCamera(latitude, longitude, false, MainActivity.ZOOM_RADIUS_FACTOR);
                    } else {
                        BusUtils.showSnackbarText(((MainActivity) activity).coordinatorLayout, "Bus location not available");
                    }
                }
            });

            TextView busSvcNoText = (TextView) view.findViewById(R.id.busSvcNo);
            busSvcNoText.setText(busService.getServiceNo());

            TextView firstTimingText = (TextView) view.findViewById(R.id.firstTimingText);
            // Each service row shows three arrivals: the next bus, the following one and the
            // third, each coloured by its load.
            firstTimingText.setText(BusUtils.formatArrival(busService.getNextBus().getEstimatedArrival(), activity));
            BusUtils.setLoadColor(busService.getNextBus().getLoad(), firstTimingText);

            ImageView firstWabImg = (ImageView) view.findViewById(R.id.wabImg1);

            // The wheelchair icon is shown only when the feature text equals "wab" in any letter
            // case.
            if ("wab".equalsIgnoreCase(busService.getNextBus().getFeature())) {
                firstWabImg.setVisibility(View.VISIBLE);
            } else {
                firstWabImg.setVisibility(View.GONE);
            }

            TextView secondTimingText = (TextView) view.findViewById(R.id.secondTimingText);
            secondTimingText.setText(BusUtils.formatArrival(busService.getSubsequentBus().getEstimatedArrival(), activity));
            BusUtils.setLoadColor(busService.getSubsequentBus().getLoad(), secondTimingText);

            ImageView secondWabImg = (ImageView) view.findViewById(R.id.wabImg2);

            if ("wab".equalsIgnoreCase(busService.getSubsequentBus().getFeature())) {
                secondWabImg.setVisibility(View.VISIBLE);
            } else {
                secondWabImg.setVisibility(View.GONE);
            }

            TextView thirdTimingText = (TextView) view.findViewById(R.id.thirdTimingText);
            thirdTimingText.setText(BusUtils.formatArrival(busService.getSubsequentBus3().getEstimatedArrival(), activity));
            BusUtils.setLoadColor(busService.getSubsequentBus3().getLoad(), thirdTimingText);

            ImageView thirdWabImg = (ImageView) view.findViewById(R.id.wabImg3);
            if ("wab".equalsIgnoreCase(busService.getSubsequentBus3().getFeature())) {
                thirdWabImg.setVisibility(View.VISIBLE);
            } else {
                thirdWabImg.setVisibility(View.GONE);
            }

            holder.busLayout.addView(view);

            ImageView reminderImg = (ImageView) view.findViewById(R.id.reminderImg);

            // A service with a notification is redrawn on the map every time rows are rebuilt,
            // including on each 30 second refresh.
            if (BusUtils.isBusNotificationSet(activity, busStop.getBusStopCode(), busService.getServiceNo())) {
                showBusOnMap(busService, busStop);
                reminderImg.setVisibility(View.VISIBLE);

                // When the first arrival text reads "arr" in any letter case, the stored
                // notification is removed, but the reminder icon stays until the next rebuild.
                if ("arr".equalsIgnoreCase(firstTimingText.getText().toString())) {
                    prefs.edit().remove("PREF_BUS_NOTI").apply();
                }
            } else {
                reminderImg.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * With the map enabled, clears the whole map and then draws just this stop and the next bus's
     * marker; with the map off, it does nothing.
     */
    public void showBusOnMap(SinBusSvcSourceModel busService, TrafficBusStopModel busStop) {
        if (prefs.getBoolean("PREF_MAP_ENABLED", false)) {
            ((MainActivity) activity).map.clear();
            List<TrafficBusStopModel> busStops = new ArrayList<>();
            busStops.add(busStop);
            ((MainActivity) activity).addBusStopMarkers(busStops);
            ((MainActivity) activity).addSinNexMarker(busService.getNextBus(), busService.getServiceNo());
        }
    }
}
