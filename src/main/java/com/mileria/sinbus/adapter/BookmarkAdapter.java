/*
 * Shows bookmarked bus stops as expandable RecyclerView rows with live arrival times for each
 * stop. Opening a row can recentre the map and posts the stop code to the server; the JSON array
 * it returns is parsed with Gson and drawn as one child view per service that is in operation.
 * Every bound holder is kept in a shared list. While the timer from startUpdates runs, every 30
 * seconds it posts a task through the adapter's Handler that re-fetches each expanded row. Drag
 * and swipe callbacks reorder or remove stops, and the order is saved as comma-joined stop codes
 * under PREF_FAV.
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
import com.mileria.sinbus.helper.BusMarker;
import com.mileria.sinbus.helper.BusUtils;
import com.mileria.sinbus.helper.ItemTouchAdapter;
import com.mileria.sinbus.helper.JsonArrayRequest;
import com.mileria.sinbus.helper.RowAnimatable;
import com.mileria.sinbus.helper.VolleyQueue;
import com.mileria.sinbus.model.SinBusSvcSourceModel;
import com.mileria.sinbus.model.TrafficBusStopModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
	List<TrafficBusStopModel> stops;
	/**
	 * Holds every holder bound so far, each listed once; bindRow adds to it and the timer's
	 * refresh task walks it, both inside synchronized blocks on this list.
	 */
	ArrayList<BookmarkViewHolder> holders;
	private SharedPreferences prefs;
	private final BusMarker dragListener;
	private Activity activity;
    /**
     * Bound to the looper of the thread that builds the adapter; the Timer thread posts
     * refreshTask through it, so view changes run on that thread and not on the timer thread.
     */
    private Handler handler = new Handler();

	public BookmarkAdapter(List<TrafficBusStopModel> stops,
						   BusMarker dragListener, Activity activity) {
		this.stops = stops;
		this.dragListener = dragListener;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		this.activity = activity;
		holders = new ArrayList<>();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createBookmarkHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindRow((BookmarkViewHolder) holder, position);
	}

	public BookmarkViewHolder createBookmarkHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.bookmark_list_row, parent, false);
		BookmarkViewHolder holder = new BookmarkViewHolder(view);
		return holder;
	}

	/**
	 * Holders are recycled, so the row is first reset to collapsed with no service views;
	 * otherwise it could still show the list from a stop it held before.
	 */
	public void bindRow(final BookmarkViewHolder holder, int position) {
		holder.setExpanded(false);
		final TrafficBusStopModel stop = stops.get(position);
		holder.refreshImage.setVisibility(View.GONE);
		holder.busLayout.removeAllViews();
		holder.busLayout.setVisibility(View.GONE);
		holder.titleText.setText(stop.getDescription());
		holder.roadText.setText(stop.getRoadName() + " ("
				+ stop.getBusStopCode() + ")");
		// The refresh icon reloads a row that is already open; passing true skips the expand
		// animation that a first open runs.
		holder.refreshImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.refreshImage.startAnimation(AnimationUtils.loadAnimation(activity,
						R.anim.rotate));
				fetchBusServices(holder, stop, true);
			}
		});
		holder.mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.busLayout.getVisibility() == View.GONE) {
					holder.setExpanded(true);
					// With the map enabled, tapping a row also clears the MainActivity markers and
					// stops the map following, then centres on the stop and records it as selected
					// before the markers are redrawn.
					if (prefs.getBoolean("PREF_MAP_ENABLED", false)) {
						((MainActivity) activity).sinNexMarkers.clear();
						((MainActivity) activity).followMap = false;
						((MainActivity) activity).moveCamera(
								Double.parseDouble(stop.getLatitude()),
								Double.parseDouble(stop.getLongitude()),
								false,
								MainActivity.DEFAULT_ZOOM);
						((MainActivity) activity).selectedBusStopCode = stop
								.getBusStopCode();
						((MainActivity) activity).refreshMarkers();
					}
					holder.refreshImage.setVisibility(View.VISIBLE);
					holder.refreshImage.startAnimation(AnimationUtils.loadAnimation(activity,
							R.anim.rotate));
					fetchBusServices(holder, stop, false);
				} else {
					holder.setExpanded(false);
					Animation animation = AnimationUtils.loadAnimation(activity,
							R.anim.reverse_rotate);
					animation.setFillAfter(true);
					animation
							.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(
										Animation animation) {
								}

								@Override
								public void onAnimationEnd(
										Animation animation) {
									holder.refreshImage
											.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}
							});
					holder.refreshImage.startAnimation(animation);
					BusUtils.collapse(
							holder.busLayout,
							holder.refreshImage);
				}
			}
		});
        // Recording the stop on the holder lets a late network reply see that the holder was
        // rebound, and lets refresh() know which stop to fetch.
        synchronized (holders) {
            holder.setStop(stop);
            // A rebound holder is already listed; it is removed first so it is listed once.
            holders.remove(holder);
            holders.add(holder);
        }
	}

	@Override
	public int getItemCount() {
		return stops.size();
	}

	/**
	 * The flag only decides whether a reply also expands busLayout: false means the row is
	 * opening, so expansion waits for the next layout pass, when the new service views have been
	 * measured. A missing network shows a snackbar and sends nothing.
	 */
	public void fetchBusServices(final BookmarkViewHolder holder,
			final TrafficBusStopModel stop, final boolean expand) {
		if (BusUtils.isNetworkConnected(activity)) {
			BusUtils.trackEvent(activity, "BookmarkFragment", stop.getBusStopCode());
			String url = activity.getResources().getString(
					R.string.server_url, "/rest/sinbus/bussvc");
			JSONObject json = new JSONObject();
			try {
				// The request body is a single object, for example {"BusStopCode":"01012"}.
				json.put("BusStopCode", stop.getBusStopCode());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			JsonArrayRequest jsonArrReq = new JsonArrayRequest(
					Request.Method.POST, url, json,
					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {
							// The holder was rebound to another stop while this reply was on its
							// way.
							if (holder.stop != stop) {
								return;
							}
							Log.d("JsonObjectRequest", response.toString());
							Gson gson = new Gson();
							Type listType = new TypeToken<List<SinBusSvcSourceModel>>() {
							}.getType();
							ArrayList<SinBusSvcSourceModel> busServices = gson
									.fromJson(response.toString(),
											listType);
							showBusServices(busServices, stop, holder);
							// The layout listener removes itself after its first call; left in
							// place, it would run expand again on every later layout of the row.
							if (!expand) {
								holder.busLayout
										.getViewTreeObserver()
										.addOnGlobalLayoutListener(
												new ViewTreeObserver.OnGlobalLayoutListener() {
													@Override
													public void onGlobalLayout() {
														BusUtils
																.expand(holder.busLayout);
														// Before API 16 the removal method had the older
														// removeGlobalOnLayoutListener name.
														if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
															holder.busLayout
																	.getViewTreeObserver()
																	.removeGlobalOnLayoutListener(
																			this);
														} else {
															holder.busLayout
																	.getViewTreeObserver()
																	.removeOnGlobalLayoutListener(
																			this);
														}
													}
												});
							}
							// Stops the spinning refresh icon, which was started when the request
							// was sent; the icon stays visible so the row can be reloaded.
							holder.refreshImage.clearAnimation();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("onErrorResponse",
									"Error: " + error.getMessage());
							holder.refreshImage.clearAnimation();
							// On failure the icon is hidden as well as stopped.
							holder.refreshImage.setVisibility(View.GONE);
							BusUtils.showSnackbarText(
                                    ((MainActivity) activity).coordinatorLayout,
									"Please try again");
						}
					}) {
				@Override
				public Map<String, String> getHeaders() {
					HashMap<String, String> headers = new HashMap<>();
					headers.put("Content-Type",
							"application/json; charset=utf8");
					return headers;
				}
			};

			VolleyQueue.getInstance(activity).addToRequestQueue(jsonArrReq);
		} else {
			BusUtils.showSnackbarRes(
                    ((MainActivity) activity).coordinatorLayout,
					R.string.no_internet);
		}
	}

	/**
	 * Rebuilds busLayout from scratch for each call, skipping services whose status is "Not In
	 * Operation" in any letter case. A click handler calls it again with the same list, so the
	 * reminder icons change without a new request.
	 */
	public void showBusServices(
			final List<SinBusSvcSourceModel> busServices,
			final TrafficBusStopModel stop, final BookmarkViewHolder holder) {
		holder.busLayout.removeAllViews();
		for (final SinBusSvcSourceModel busSvc : busServices) {
			if (!"Not In Operation".equalsIgnoreCase(busSvc.getStatus())) {
				View bussvc = LayoutInflater.from(activity).inflate(
						R.layout.bussvc, null);
				bussvc.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only one reminder is kept, under the single PREF_BUS_NOTI key as
						// stopCode|serviceNo: stop 01012 with service 12 stores "01012|12".
						// Tapping a different service replaces it, and tapping the same service
						// clears it.
						if (!BusUtils.isBusNotificationSet(activity,
								stop.getBusStopCode(), busSvc.getServiceNo())) {
							prefs.edit()
									.putString(
											"PREF_BUS_NOTI",
											stop.getBusStopCode()
													+ "|"
													+ busSvc.getServiceNo())
									.apply();
						} else {
							prefs.edit().remove("PREF_BUS_NOTI").apply();
						}

						showBusServices(busServices, stop, holder);
						// An empty latitude or the literal "0" means the feed gave no position for
						// the next bus, so a message is shown instead of moving the map.
						if (TextUtils.isEmpty(busSvc.getNextBus().getLatitude())
								|| "0".equals(busSvc.getNextBus().getLatitude())) {
                            BusUtils.showSnackbarText(
                                    ((MainActivity) activity).coordinatorLayout,
                                    "Bus location not available");
						} else {
							showBusOnMap(busSvc, stop);
							Double lat = Double.parseDouble(busSvc
									.getNextBus().getLatitude());
							Double lng = Double.parseDouble(busSvc
									.getNextBus().getLongitude());
							((MainActivity) activity).moveCamera(
									lat.doubleValue(), lng.doubleValue(), false,
									MainActivity.ZOOM_RADIUS_FACTOR);
						}
					}
				});
				TextView busSvcNo = (TextView) bussvc
						.findViewById(R.id.busSvcNo);
				busSvcNo.setText(busSvc.getServiceNo());
				TextView firstTimingText = (TextView) bussvc
						.findViewById(R.id.firstTimingText);
				// Each of the three arrival slots (next, subsequent, third) follows the same
				// pattern: formatted arrival time, text colour from the load value, and a
				// wheelchair icon shown only when the feature is "wab".
				firstTimingText.setText(BusUtils.formatArrival(
						busSvc.getNextBus().getEstimatedArrival(), activity));
				BusUtils.setLoadColor(busSvc.getNextBus().getLoad(),
						firstTimingText);
				ImageView wab1 = (ImageView) bussvc.findViewById(R.id.wabImg1);
				if ("wab".equalsIgnoreCase(busSvc.getNextBus().getFeature())) {
					wab1.setVisibility(View.VISIBLE);
				} else {
					wab1.setVisibility(View.GONE);
				}
				TextView secondTimingText = (TextView) bussvc
						.findViewById(R.id.secondTimingText);
				secondTimingText.setText(BusUtils.formatArrival(busSvc
						.getSubsequentBus().getEstimatedArrival(), activity));
				BusUtils.setLoadColor(busSvc.getSubsequentBus().getLoad(),
						secondTimingText);
				ImageView wab2 = (ImageView) bussvc.findViewById(R.id.wabImg2);
				if ("wab".equalsIgnoreCase(busSvc.getSubsequentBus()
						.getFeature())) {
					wab2.setVisibility(View.VISIBLE);
				} else {
					wab2.setVisibility(View.GONE);
				}
				TextView thirdTimingText = (TextView) bussvc
						.findViewById(R.id.thirdTimingText);
				thirdTimingText.setText(BusUtils.formatArrival(busSvc
						.getSubsequentBus3().getEstimatedArrival(), activity));
				BusUtils.setLoadColor(busSvc.getSubsequentBus3().getLoad(),
						thirdTimingText);
				ImageView wab3 = (ImageView) bussvc.findViewById(R.id.wabImg3);
				if ("wab".equalsIgnoreCase(busSvc.getSubsequentBus3()
						.getFeature())) {
					wab3.setVisibility(View.VISIBLE);
				} else {
					wab3.setVisibility(View.GONE);
				}
				holder.busLayout.addView(bussvc);

				ImageView reminderImg = (ImageView) bussvc
						.findViewById(R.id.reminderImg);
				// While this service has the reminder, each redraw also puts the bus on the map.
				// Once the first arrival text reads "arr", the preference is removed, but the icon
				// made visible here stays until the next redraw.
				if (BusUtils.isBusNotificationSet(activity,
						stop.getBusStopCode(), busSvc.getServiceNo())) {
					showBusOnMap(busSvc, stop);
					reminderImg.setVisibility(View.VISIBLE);
					if ("arr".equalsIgnoreCase(firstTimingText.getText()
							.toString())) {
						// reached
						prefs.edit().remove("PREF_BUS_NOTI").apply();
					}
				} else {
					reminderImg.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Clears the whole map, then draws only this stop and the next bus of the service; it does
	 * nothing when the map preference is off.
	 */
	public void showBusOnMap(SinBusSvcSourceModel busSvc,
                                    TrafficBusStopModel stop) {
        if (prefs.getBoolean("PREF_MAP_ENABLED", false)) {
            ((MainActivity) activity).map.clear();
            List<TrafficBusStopModel> stops = new ArrayList<>();
            stops.add(stop);
            ((MainActivity) activity).addBusStopMarkers(stops);
            ((MainActivity) activity).addSinNexMarker(busSvc.getNextBus(),
                    busSvc.getServiceNo());
        }
    }

    /**
     * Static, so it is shared by every adapter instance; the null check in startUpdates keeps at
     * most one schedule. Its task points at the adapter that started it, so a later adapter's rows
     * refresh only after stopUpdates and startUpdates run again.
     */
    private static Timer refreshTimer = null;
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            synchronized (holders) {
                for (BookmarkViewHolder holder : holders) {
                    holder.refresh();
                }
            }
        }
    };

    /**
     * First run after 30 s, then every 30 s; calling it again while the timer exists does nothing.
     */
    public void startUpdates() {
        // start 30s timer to refresh bus arrival timings
        if (refreshTimer == null) {
        refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BookmarkAdapter.this.handler.post(BookmarkAdapter.this.refreshTask);
            }
        }, 30000, 30000);
        }
    }

    /**
     * Cancelling, purging and nulling the field is what lets a later startUpdates schedule a new
     * timer.
     */
    public void stopUpdates() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    /**
     * Unlike bindRow and the refresh task, this clears the list without locking it.
     */
    public void clearUpdates() {
        holders.clear();
    }

    /**
     * Every code is followed by a comma, so stops 01012 and 01013 give "01012,01013," and an empty
     * list gives "".
     */
    public void saveFavorites() {
        Log.i("te", prefs.getString("PREF_FAV", ""));
        String favourites = "";
        for (TrafficBusStopModel stop : stops) {
            favourites += stop.getBusStopCode() + ",";
        }
        prefs.edit().putString("PREF_FAV", favourites).apply();
    }

    /**
     * Only swaps the two positions in memory; the new order is saved when the dragged row is
     * released (undim).
     */
    @Override
    public boolean onItemMove(int from, int to) {
        Collections.swap(stops, from, to);
        notifyItemMoved(from, to);
        return true;
    }

    /**
     * Removal is saved at once, so the dismissed stop is dropped from PREF_FAV.
     */
    @Override
    public void onItemDismiss(int position) {
        stops.remove(position);
        notifyItemRemoved(position);
        saveFavorites();
    }

	/**
	 * Row view for one bookmarked stop; the stop and expanded fields tie it to the timer refresh
	 * and to the check against stale replies.
	 */
	public class BookmarkViewHolder extends RecyclerView.ViewHolder implements RowAnimatable {
		public TextView titleText, roadText;
		public LinearLayout busLayout, mainLayout;
		public ImageView refreshImage;
		public TrafficBusStopModel stop;
		public boolean expanded;

		public BookmarkViewHolder(View itemView) {
			super(itemView);
			this.stop = null;
			this.expanded = false;
			titleText = (TextView) itemView.findViewById(R.id.titleText);
			roadText = (TextView) itemView.findViewById(R.id.roadText);
			busLayout = (LinearLayout) itemView.findViewById(R.id.busLayout);
			mainLayout = (LinearLayout) itemView
					.findViewById(R.id.mainLayout);
			refreshImage = (ImageView) itemView
					.findViewById(R.id.refreshImg);
		}

		public void setStop(TrafficBusStopModel stop) {
			this.stop = stop;
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

        /**
         * Only rows that are bound and open are reloaded; passing true redraws the services
         * without running the expand animation again.
         */
        public void refresh() {
            if (this.stop != null && expanded) {
                refreshImage.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.rotate));
                fetchBusServices(this, stop, true);
            }
        }

		/**
		 * Half transparency marks the row while it is dragged.
		 */
		@Override
		public void dim() {
			mainLayout.setAlpha(0.5f);
		}

		@Override
		public void undim() {
			// Releasing a dragged row is where the reordered list is written to preferences.
			mainLayout.setAlpha(1.0f);
            saveFavorites();
		}
	}
}
