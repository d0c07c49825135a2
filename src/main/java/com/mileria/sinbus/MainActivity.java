/*
 * Shows bus stops near the user or the map centre, both on a map and on the first page of a
 * two-page pager, using a local bus stop database (dbHelper) that is refreshed from a server when
 * the app's version code changes. Location comes from Google Play services: onStart connects the
 * client, onConnected runs checkLocationSettings, and once permission and settings pass, updates
 * arrive in onLocationChanged, where the first fix either centres the map or lists stops within a
 * radius of 250. While the map is shown and followMap is set, each camera stop queries stops
 * around the camera target and redraws every marker. Search, suggestions, marker taps and the
 * location button all pass the chosen stops to the MainFragment at page 0. PREF_MAP_ENABLED
 * chooses between map mode and list mode, and PREF_BUS_NOTI drives a timer that polls arrivals for
 * a notification while the activity is paused.
 */
package com.mileria.sinbus;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.ui.IconGenerator;
import com.mileria.sinbus.adapter.SearchResultAdapter;
import com.mileria.sinbus.fragment.BookmarkFragment;
import com.mileria.sinbus.fragment.FragmentController;
import com.mileria.sinbus.fragment.MainFragment;
import com.mileria.sinbus.helper.ActivityHelper;
import com.mileria.sinbus.helper.BookmarkParser;
import com.mileria.sinbus.helper.BusUtils;
import com.mileria.sinbus.helper.CustomTab;
import com.mileria.sinbus.helper.CustomTabHost;
import com.mileria.sinbus.helper.JsonArrayRequest;
import com.mileria.sinbus.helper.TabSelectionListener;
import com.mileria.sinbus.helper.VolleyQueue;
import com.mileria.sinbus.model.AppPropertiesModel;
import com.mileria.sinbus.model.PagerFragmentModel;
import com.mileria.sinbus.model.SinBusSvcSourceModel;
import com.mileria.sinbus.model.SinNexBusSourceModel;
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
 * The activity is the callback target for the location client, the map, both fragment callback
 * interfaces and the tab host, so the fields below are state that these callbacks share.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback,
        BookmarkFragment.MapCallback, MainFragment.StopsCallback, TabSelectionListener {
    /**
     * Stops found by the latest camera-idle query. Marker taps and refreshMarkers use this list,
     * and onCameraIdle replaces it.
     */
    public List<TrafficBusStopModel> busStops = new ArrayList<>();
    private LocationRequest locationRequest;
    /**
     * While true, each camera stop reloads stops around the new camera target. moveCamera with
     * false, as a suggestion click does, leaves it false so the chosen stop and its red marker are
     * not replaced by a fresh nearby list.
     */
    public boolean followMap = true;
    /**
     * Keyed by bus stop code, so a later marker for the same code replaces the earlier entry.
     * onCameraIdle clears it together with the map.
     */
    public HashMap<String, Marker> busStopMarkers = new HashMap<>();
    /**
     * Vehicle positions keyed by registration number. They are kept here so the markers can be
     * drawn again after map.clear() wipes them.
     */
    public Map<String, SinNexBusSourceModel> sinNexMarkers = new HashMap<>();

    /**
     * Zoom used when centring on the user and when moving to a chosen stop.
     */
    public static float DEFAULT_ZOOM = 17;
    /**
     * Multiplied by the camera zoom to get the nearby-stop search radius in onCameraIdle.
     */
    public static float ZOOM_RADIUS_FACTOR = 15;

    /**
     * Code of the stop drawn in the red style by addBusStopMarkers. An empty string matches no
     * stop, and onCameraIdle resets it.
     */
    public String selectedBusStopCode = "";
    public CoordinatorLayout coordinatorLayout;
    public FloatingActionButton fab;

    ViewPager viewPager;
    CustomTabHost tabHost;
    MainPagerAdapter pagerAdapter;
    List<PagerFragmentModel> pagerFragments;
    private SearchView searchView;
    private FrameLayout hiddenLayout;
    private SharedPreferences prefs;
    /**
     * Null until onMapReady runs, so each method that draws or moves the camera checks it first.
     */
    public GoogleMap map = null;
    private MapFragment mapFragment;
    private RelativeLayout mapLayout;
    /**
     * Null until the first fix, and the location button, centring and pin drawing all check for
     * that.
     */
    private Location lastLocation = null;
    /**
     * Makes only the first fix centre the map or load stops. Later fixes only update lastLocation.
     */
    private boolean locationReceived = false;
    private GoogleApiClient googleApiClient;
    private BookmarkParser dbHelper = null;
    /**
     * Shown by the bus stop update paths before checkBusStopVersion runs, and dismissed when the
     * update finishes, fails or finds no network.
     */
    ProgressDialog progressDialog = null;

    private static PendingIntent pendingIntent = null;
    /**
     * Static, so it is shared across activity instances. startNotificationTimer only creates one
     * when it is null, which keeps a single poller running.
     */
    private static Timer timer = null;
    /**
     * Created on the thread that builds the activity, so runnables posted from the timer thread
     * run notificationRunnable on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Runs on each timer tick. While a notification preference exists it polls arrivals for it;
     * once the preference is removed, it stops the timer.
     */
    private Runnable notificationRunnable = new Runnable() {
        @Override
        public void run() {
            if(prefs.contains("PREF_BUS_NOTI")) {
                // The preference holds "stopCode|serviceNo". The pipe is escaped because split
                // takes a regex, so a value such as "12345|10" gives the stop "12345" and the
                // service "10".
                String meta = prefs.getString("PREF_BUS_NOTI", "|");
                String[] metaArr = meta.split("\\|");
                fetchBusArrivals(MainActivity.this, metaArr[0], metaArr[1]);
            } else {
                // No notification is requested any more, so polling ends here rather than on the
                // next resume.
                stopNotificationTimer();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActivityHelper.init(this);

        // The activity is passed as both the connection callback and the failure listener.
        // connect() is called in onStart, not here.
        googleApiClient = new GoogleApiClient.Builder(this, this, this)
                .addApi(LocationServices.API)
                .build();

        // A full-screen overlay that is visible only while the search box has focus.
        hiddenLayout = (FrameLayout) findViewById(R.id.hiddenLayout);
        // Tapping the overlay clears focus, and the focus listener then hides the overlay again.
        hiddenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.clearFocus();
            }
        });
        // Local bus stop store, used for search, suggestions, nearby queries and the bulk update.
        dbHelper = new BookmarkParser(this);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        //setup search view
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus gained shows the overlay, and focus lost hides it.
                if(hasFocus) {
                    hiddenLayout.setVisibility(View.VISIBLE);
                } else {
                    hiddenLayout.setVisibility(View.GONE);
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Queries of two characters or fewer are ignored. "ab" does nothing, while "abc"
                // runs both the marker search and the suggestion query.
                if(newText.length() > 2) {
                    searchBusStops(newText);

                    // This cursor backs the new suggestions adapter, and a later query closes it
                    // as described below.
                    Cursor cursor = dbHelper.querySuggestions(newText);
                    // The adapter being replaced closes its cursor first.
                    if (searchView.getSuggestionsAdapter() != null) {
                        searchView.getSuggestionsAdapter().changeCursor(null);
                    }
                    searchView.setSuggestionsAdapter(new SearchResultAdapter(MainActivity.this, cursor));
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting lists every database match on page 0, switching to that page first so
                // the list is visible.
                BusUtils.hideKeyboard(MainActivity.this);

                viewPager.setCurrentItem(0);
                List<TrafficBusStopModel> models = dbHelper.findBusStops(query);
                ((MainFragment) pagerFragments.get(0).getFragment()).loadStops(models);

                // Returning false leaves the SearchView free to carry out its default submit
                // action.
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The position indexes rows of the cursor behind the current suggestions adapter.
                // That is the same cursor set by the latest query change.
                Cursor cur = searchView.getSuggestionsAdapter().getCursor();
                cur.moveToPosition(position);
                searchView.clearFocus();

                TrafficBusStopModel model = new TrafficBusStopModel();
                model.setBusStopCode(cur.getString(cur.getColumnIndex("bus_stop_code")));
                model.setRoadName(cur.getString(cur.getColumnIndex("road_name")));
                model.setDescription(cur.getString(cur.getColumnIndex("description")));
                // Coordinates are read as doubles and stored as strings, since the model keeps
                // them as text and moveCamera parses them back.
                model.setLatitude(Double.toString(cur.getDouble(cur.getColumnIndex("latitude"))));
                model.setLongitude(Double.toString(cur.getDouble(cur.getColumnIndex("longitude"))));

                viewPager.setCurrentItem(0);
                List<TrafficBusStopModel> models = new ArrayList<>();
                models.add(model);
                ((MainFragment) pagerFragments.get(0).getFragment()).showStop(model, models);

                // Passing false turns followMap off, so the camera stop after this animation does
                // not reload nearby stops and wipe out the selection.
                moveCamera(Double.parseDouble(model.getLatitude()), Double.parseDouble(model.getLongitude()), false, MainActivity.DEFAULT_ZOOM);
                // The selected code is set before redrawing so the chosen stop draws red. Only the
                // current nearby stops are redrawn, so the red marker appears only if the chosen
                // stop is among them.
                selectedBusStopCode = model.getBusStopCode();
                addBusStopMarkers(busStops);

                // Returning true marks the click as handled, so the SearchView does not also apply
                // its own suggestion behaviour.
                return true;
            }
        });

        //setup location button
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a fix the button only shows a message. In map mode it recentres with
                // followMap on, so the camera stop reloads stops; in list mode it lists stops
                // within a radius of 250 of the user.
                if (lastLocation != null) {
                    if (prefs.getBoolean("PREF_MAP_ENABLED", false)) {
                        followMap = true;
                        centerOnUserLocation();
                    } else {
                        ((MainFragment) pagerFragments.get(0).getFragment()).loadStops(
                                dbHelper.findNearbyBusStops(lastLocation.getLatitude(), lastLocation.getLongitude(), 250.0F));
                    }

                    // Switches to page 0 so the refreshed stop list is visible.
                    viewPager.setCurrentItem(0);
                } else {
                    BusUtils.showSnackbarText(coordinatorLayout, "Cannot find your location. Please check device settings");
                }
            }
        });

        //preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //setup layout transition
        RelativeLayout activity_main = (RelativeLayout) findViewById(R.id.activity_main);
        LayoutTransition layoutTransition = activity_main.getLayoutTransition();
        // CHANGING makes size changes of the main layout animate, such as the map panel being
        // shown or hidden.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

        //setup map show/hide controller
        mapLayout = (RelativeLayout) findViewById(R.id.mapFragmentLayout);
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        // onMapReady fills in map later, and until then every map method returns early.
        mapFragment.getMapAsync(this);

        final ImageView mapImage = (ImageView) findViewById(R.id.mapImg);
        // Toggles map mode and saves it to PREF_MAP_ENABLED so the choice survives restarts,
        // switching the icon and the search plate background with it.
        mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before centring so the camera stop that follows reloads stops around the
                // user.
                followMap = true;
                if(!(prefs.getBoolean("PREF_MAP_ENABLED", false))) {
                    mapLayout.setVisibility(View.VISIBLE);
                    prefs.edit().putBoolean("PREF_MAP_ENABLED", true).apply();
                    mapImage.setImageDrawable(ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), R.drawable.ic_map_enabled));
                    // The search plate is transparent over the map and white over the plain list.
                    searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
                    centerOnUserLocation();
                } else {
                    mapLayout.setVisibility(View.GONE);
                    prefs.edit().putBoolean("PREF_MAP_ENABLED", false).apply();
                    mapImage.setImageDrawable(ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), R.drawable.ic_map));
                    searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.WHITE);
                }
            }
        });

        //setup tabs and pager
        pagerFragments = new ArrayList<>();
        // Page 0 must stay the MainFragment and page 1 the BookmarkFragment, because the code
        // casts pagerFragments.get(0) to MainFragment in many places.
        pagerFragments.add(new PagerFragmentModel(ContextCompat.getDrawable(this, R.drawable.ic_bus),
                ContextCompat.getDrawable(this, R.drawable.ic_bus), MainFragment.newInstance()));
        pagerFragments.add(new PagerFragmentModel(ContextCompat.getDrawable(this, R.drawable.ic_tab_bookmark),
                ContextCompat.getDrawable(this, R.drawable.ic_tab_bookmark), BookmarkFragment.newInstance()));

        tabHost = (CustomTabHost) findViewById(R.id.materialTabHost);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // On each page change the new page reloads, the page being left pauses, and the tab host
        // is kept in step with swipes.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            // Starts at 0 to match the pager's first page, so the first change pauses page 0.
            int lastPosition = 0;

            @Override
            public void onPageSelected(int position) {
                ((FragmentController) pagerFragments.get(position).getFragment()).reload();
                ((FragmentController) pagerFragments.get(lastPosition).getFragment()).pause();

                lastPosition = position;
                tabHost.setSelectedNavigationItem(position);
            }
        });

        // One tab per page. pagerAdapter.getCount() returns pagerFragments.size().
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Each tab reports back through onTabSelected, which moves the pager to that tab's
            // position.
            CustomTab tab = tabHost.newTab()
                    .setIcon(pagerFragments.get(i).getIcon())
                    .setDeactivateIcon(pagerFragments.get(i).getDeactivateIcon())
                    .setTabListener(this);
            tabHost.addTab(tab);
        }

        //setup map
        if(!prefs.getBoolean("PREF_MAP_ENABLED", false) && prefs.contains("PREF_MAP_ENABLED")) {
            mapLayout.setVisibility(View.GONE);
            mapImage.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_map));
            searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.WHITE);
        } else {
            if(!prefs.contains("PREF_MAP_ENABLED")) {
                prefs.edit().putBoolean("PREF_MAP_ENABLED", true).apply();
            }
            mapLayout.setVisibility(View.VISIBLE);
            mapImage.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_map_enabled));
            searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
        }

        //User Location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }

        //admob
        MobileAds.initialize(getApplicationContext(), getString(R.string.ads_id));
        // Loads a banner ad into the layout's AdView after the ads SDK has been initialised.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Clearing the map removes every marker. The animation then ends in onCameraIdle, which
     * redraws the pin, stops and vehicles if followMap is set.
     */
    public void centerOnUserLocation() {
        if (map == null || lastLocation == null) {
            return;
        }
        map.clear();

        LatLng coordinate = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, DEFAULT_ZOOM));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The built-in location button and map toolbar are turned off; the floating button handles
        // recentring instead.
        this.map = googleMap;
        this.map.getUiSettings().setMyLocationButtonEnabled(false);
        this.map.getUiSettings().setMapToolbarEnabled(false);

        // A fixed starting view at zoom 10, shown until something moves the camera.
        LatLng coordinate = new LatLng(1.3552787, 103.8087936);
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 10.0F));

        // Only bus stop markers carry a TrafficBusStopModel tag, so taps on the user pin or
        // vehicle markers do nothing. Returning true also stops the default camera move and info
        // window.
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker.getTag() != null && marker.getTag() instanceof TrafficBusStopModel) {
                    TrafficBusStopModel model = (TrafficBusStopModel) marker.getTag();
                    viewPager.setCurrentItem(0);
                    ((MainFragment) pagerFragments.get(0).getFragment()).showStop(model, busStops);
                }
                return true;
            }
        });

        // Fires after each camera move ends, whether from the user or from animateCamera.
        this.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (followMap) {
                    // All markers are cleared and the selection is dropped before the new query,
                    // so no stop from the old area stays highlighted.
                    map.clear();
                    busStopMarkers.clear();
                    viewPager.setCurrentItem(0);
                    selectedBusStopCode = "";

                    LatLng latlng = map.getCameraPosition().target;
                    // The search radius grows with zoom, e.g. zoom 17 gives 17 * 15 = 255 and zoom
                    // 10 gives 150.
                    float distance = map.getCameraPosition().zoom * ZOOM_RADIUS_FACTOR;
                    // At zoom 17 the radius is 255. At zoom 10 it is 150.
                    busStops = dbHelper.findNearbyBusStops(latlng.latitude, latlng.longitude, distance);
                    ((MainFragment) pagerFragments.get(0).getFragment()).loadStops(busStops);

                    // The user pin is added again because map.clear() removed it.
                    if (lastLocation != null) {
                        LatLng userPosition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        map.addMarker(
                                new MarkerOptions().position(userPosition)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin))
                        );
                    }

                    // Vehicle markers come back from the saved positions. busStopMarkers is filled
                    // again only when a MainFragment callback draws stops.
                    addSinNexMarkers(sinNexMarkers);
                }
            }
        });
    }

    @Override
    public void onTabSelected(CustomTab tab) {
        // Tab taps drive the pager, and the page listener then reloads the page and syncs the tab
        // host.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(CustomTab tab) {
    }

    @Override
    public void onTabReselected(CustomTab tab) {
    }

    //location stuff
    @Override
    public void onConnected(Bundle bundle) {
        // Each new connection checks permission and location settings again before asking for
        // updates.
        checkLocationSettings();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Returns null until the first fix arrives.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix is stored, so the location button and pin drawing use the latest one.
        lastLocation = location;

        // Only the first fix after launch centres the map, or in list mode loads stops within a
        // radius of 250 of the user.
        if (!locationReceived) {
            if(prefs.getBoolean("PREF_MAP_ENABLED", false)) {
                centerOnUserLocation();
            } else {
                ((MainFragment) pagerFragments.get(0).getFragment()).loadStops(
                        dbHelper.findNearbyBusStops(lastLocation.getLatitude(), lastLocation.getLongitude(), 250.0F));
            }
            locationReceived = true;
        }
    }

    /**
     * Only a connected client can have its updates removed, so the call is skipped otherwise.
     */
    protected void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();

        if(prefs.contains("PREF_BUS_NOTI")) {
            startNotificationTimer();
        }
    }

    /**
     * The first tick comes 5000 ms after scheduling and later ticks come every 30000 ms. Each tick
     * posts to handler, so the network request starts on the handler's thread, not the timer's.
     */
    public void startNotificationTimer() {
        if(timer == null){
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(notificationRunnable);
                }
            }, 5000, 30000);
        }
    }

    @Override
    public void showOnMap(List<TrafficBusStopModel> busStops) {
        if(map != null && busStops.size() > 0) {
            addBusStopMarkers(busStops);
        }
    }

    /**
     * The background step is empty, so the loop runs in onPostExecute after the current
     * main-thread work. When called with sinNexMarkers itself, addSinNexMarker puts each entry
     * back under its own key, which replaces a value without changing the map's structure.
     */
    public void addSinNexMarkers(final Map<String, SinNexBusSourceModel> markers) {
        if(markers.size() != 0) {
            new AsyncTask<Void, Void, Void>() {
                protected void onPreExecute() {
                }

                protected Void doInBackground(Void... unused) {
                    return null;
                }

                protected void onPostExecute(Void unused) {
                    for (Map.Entry<String, SinNexBusSourceModel> entry : markers.entrySet()) {
                        addSinNexMarker(entry.getValue(), entry.getKey());
                    }
                }
            }.execute();
        }
    }

    /**
     * Defers the drawing in the same way as addSinNexMarkers. Each stop gets a generated bubble
     * icon showing its description: red for selectedBusStopCode, and the default style otherwise.
     */
    public void addBusStopMarkers(final List<TrafficBusStopModel> stops) {
        new AsyncTask<Void, Void, Void>() {
            protected void onPreExecute() {
            }

            protected Void doInBackground(Void... unused) {
                return null;
            }

            protected void onPostExecute(Void unused) {
                for (TrafficBusStopModel stop : stops){
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View markerView = inflater.inflate(R.layout.marker, null);

                    TextView descText = (TextView) markerView.findViewById(R.id.descText);
                    descText.setText(stop.getDescription());

                    IconGenerator iconGenerator = new IconGenerator(MainActivity.this);
                    if (stop.getBusStopCode().equals(selectedBusStopCode)) {
                        iconGenerator.setStyle(IconGenerator.STYLE_RED);
                        iconGenerator.setTextAppearance(R.style.iconGenText);
                    } else {
                        iconGenerator.setStyle(IconGenerator.STYLE_DEFAULT);
                        iconGenerator.setTextAppearance(R.style.iconGenDefaultText);
                    }

                    // A padding of 7 on every side around the bubble text.
                    iconGenerator.setContentPadding(7, 7, 7, 7);
                    // Full opacity.
                    addBusStopMarker(iconGenerator, stop, 1f);
                }
            }
        }.execute();
    }

    /**
     * Redraws the user pin and the current nearby stops on a cleared map. Vehicle markers are not
     * added back here.
     */
    public void refreshMarkers() {
        if(map != null) {
            map.clear();
            //add user marker
            if (lastLocation != null) {
                LatLng userPosition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                map.addMarker(
                        new MarkerOptions().position(userPosition)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin))
                );
            }
            addBusStopMarkers(busStops);
        }
    }

    /**
     * The database search runs in the background and the rows are built in onPostExecute.
     */
    public void searchBusStops(final String query) {
        new AsyncTask<Void, Void, List<TrafficBusStopModel>>() {
            protected void onPreExecute() {
            }

            protected List<TrafficBusStopModel> doInBackground(Void... unused) {
                return dbHelper.findBusStops(query);
            }

            protected void onPostExecute(final List<TrafficBusStopModel> result) {
                if(result.size() > 0) {
                    for(int i = 0; i < result.size(); i++) {
                        TrafficBusStopModel busStop = result.get(i);
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        View row = inflater.inflate(R.layout.search_result, null);
                        // The row's tag stores its index in result, so the click listener can find
                        // the matching stop.
                        row.setTag(i);

                        TextView descText = (TextView) row.findViewById(R.id.searchDescText);
                        descText.setText("(" + busStop.getBusStopCode() + ") " + busStop.getDescription());

                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                BusUtils.hideKeyboard(MainActivity.this);
                                TrafficBusStopModel selectedBusStop = result.get((int) view.getTag());
                                // Passing true keeps followMap on, so the camera stop after the
                                // move reloads stops around the chosen one.
                                moveCamera(Double.parseDouble(selectedBusStop.getLatitude()),
                                        Double.parseDouble(selectedBusStop.getLongitude()), true, MainActivity.DEFAULT_ZOOM);
                            }
                        });
                    }
                }
            }
        }.execute();
    }

    /**
     * Cancelling ends future ticks, and purge drops cancelled tasks. Setting timer to null lets
     * startNotificationTimer create a new one.
     */
    public void stopNotificationTimer() {
        if(timer!=null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * The anchor from the icon generator puts the bubble's tip on the stop's coordinate. The tag
     * is what the marker click listener reads, and the map entry records the marker under the
     * stop's code.
     */
    private void addBusStopMarker(IconGenerator iconGenerator, TrafficBusStopModel stop, float alpha) {
        if(map != null) {
            LatLng position = new LatLng(Double.parseDouble(stop.getLatitude()), Double.parseDouble(stop.getLongitude()));
            MarkerOptions markerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(stop.getDescription())))
                    .position(position)
                    .anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV());
            Marker marker = map.addMarker(markerOptions);
            marker.setAlpha(alpha);
            marker.setTag(stop);
            busStopMarkers.put(stop.getBusStopCode(), marker);
        }
    }

    /**
     * The load text picks the icon. "Standing Available" and "Limited Standing" have their own
     * icons, and any other value, including null, gets the seat-available icon. The comparison
     * ignores case.
     */
    public void addSinNexMarker(SinNexBusSourceModel source, String registrationNo) {
        if(map != null) {
            LatLng position = new LatLng(Double.parseDouble(source.getLatitude()), Double.parseDouble(source.getLongitude()));
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_seat_avail);
            if ("Standing Available".equalsIgnoreCase(source.getLoad())) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_stand_avail);
            } else if ("Limited Standing".equalsIgnoreCase(source.getLoad())) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_stand_limited);
            }

            MarkerOptions markerOptions = new MarkerOptions()
                    .icon(icon)
                    .position(position)
                    .title(registrationNo);
            Marker marker = map.addMarker(markerOptions);
            // The title holds the registration number, and the info window is opened right away so
            // it shows.
            marker.showInfoWindow();
            marker.setAlpha(100f);
            // The source is recorded so onCameraIdle can draw this vehicle again after clearing
            // the map.
            sinNexMarkers.put(registrationNo, source);
        }
    }

    /**
     * Does nothing when the map is not ready or map mode is off, and followMap stays unchanged in
     * that case too.
     */
    public void moveCamera(double latitude, double longitude, boolean followMap, float zoom) {
        if(map != null && prefs.getBoolean("PREF_MAP_ENABLED", false)) {
            this.followMap = followMap;
            LatLng coordinate = new LatLng(latitude, longitude);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, zoom));
        }
    }

    @Override
    public void updateMap(List<TrafficBusStopModel> stops) {
        if(map != null && stops.size() > 0) {
            addBusStopMarkers(stops);
        }
    }

    /**
     * Serves the prebuilt fragments from pagerFragments, which also holds the icons for the tabs.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        Context context;

        public MainPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment created in onCreate, not a new one.
            return pagerFragments.get(position).getFragment();
        }

        // After a rotation the pager shows the fragments the system restored, not getItem's, so
        // pagerFragments is pointed at the ones it shows.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pagerFragments.get(position).setFragment(fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // This is what sets the number of pages and, through the tab loop in onCreate, the
            // number of tabs.
            return pagerFragments.size();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, is handled as a denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    checkLocationSettings();
                } else {
                    // permission denied, ask again
                    BusUtils.showSnackbarText(coordinatorLayout, "We need your location for nearby feature :(");

                    // Denial asks again right away with the same request code, unless the user
                    // chose never to be asked again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                }
                // A granted permission goes on to the settings check, which starts location
                // updates once it succeeds.
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // 10001 matches the request code passed to status.startResolutionForResult in checkLocationSettings. The data
            // check below runs when the user declined that dialog; with RESULT_OK, checkLocationSettings runs it.
            case 10001:
                switch (resultCode) {
                    case RESULT_OK:
                        checkLocationSettings();
                        break;
                    default:
                        break;
                }

                if (resultCode != RESULT_OK && prefs.getInt("PREF_APP_VERSION", 0)
                        != BusUtils.getVersionCode(this)) {
                    // Reuses a dialog that is already open instead of stacking a second one.
                    if(progressDialog == null) {
                        progressDialog = ProgressDialog.show(MainActivity.this, "", "Updating bus stops...", true);
                    }
                    checkBusStopVersion();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        // Connecting here leads to onConnected and then the permission and settings check.
        super.onStart();

        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records a view of this screen through the helper.
        BusUtils.trackScreen(this, "SIN Bus Main Screen");

        if(prefs.contains("PREF_BUS_NOTI")) {
            // Removing the preference and stopping the timer end notification polling while the
            // activity is visible.
            prefs.edit().remove("PREF_BUS_NOTI").apply();
        }
        stopNotificationTimer();

        // Updates stopped in onPause start again; before the client connects, onConnected starts them.
        if (googleApiClient.isConnected() && locationRequest != null
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    protected void onStop() {
        // Disconnecting also ends any location updates still registered with the client.
        googleApiClient.disconnect();
        super.onStop();
    }

    protected void checkLocationSettings() {
        // Returns without permission. onRequestPermissionsResult calls this again once permission
        // is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Rebuilds locationRequest on each call. onResume reuses it once it is set.
        createLocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // The settings result arrives later, through this callback.
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    // Settings are satisfied, so updates start, and the bus stop data is checked
                    // if the stored app version code differs.
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, MainActivity.this);

                            // The stored app version code is 0 when missing, so a first run always
                            // differs and starts the update.
                            if (prefs.getInt("PREF_APP_VERSION", 0)
                                    != BusUtils.getVersionCode(MainActivity.this)) {
                                if (progressDialog == null) {
                                    progressDialog = ProgressDialog.show(MainActivity.this, "", "Updating bus stops...", true);
                                }
                                checkBusStopVersion();
                            }
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog and check the result in onActivityResult().
                            status.startResolutionForResult(MainActivity.this, 10001);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Asks for high-accuracy fixes about every 10000 ms, and accepts them as often as every 5000
     * ms.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Downloads the full stop list. checkBusStopVersion calls it when the server's version differs
     * from the stored one.
     */
    public void fetchBusStops(final AppPropertiesModel properties) {
        if (!BusUtils.isNetworkConnected(this)) {
            BusUtils.showSnackbarRes(coordinatorLayout, R.string.no_internet);
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        // server_url is a format string, and the endpoint path is put into it.
        String url = getResources().getString(R.string.server_url, "/rest/sinbus/busstop/download");

        JSONObject params = new JSONObject();
        try {
            // Sends the bus_stop_update_pw value from the version response with the download
            // request.
            params.put("bus_stop_update_pw", properties.getBus_stop_update_pw());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonArrayRequest jsonArrReq = new JsonArrayRequest(
                Request.Method.POST, url, params, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("JsonObjectRequest", response.toString());

                Gson gson = new Gson();
                Type type = new TypeToken<List<TrafficBusStopModel>>() {
                }.getType();
                // Gson maps each JSON object to a TrafficBusStopModel.
                ArrayList<TrafficBusStopModel> stops = gson.fromJson(response.toString(), type);
                Log.i("url", stops.size() + ":");
                // An empty response keeps the old stops. A non-empty one deletes every stored
                // stop, then inserts the new ones.
                if (stops.size() > 0) {
                    dbHelper.deleteAllBusStops();
                    saveBusStops(stops, properties.getBus_stop_version());
                } else if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("onErrorResponse", "Error: " + error.getMessage());
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Marks the body as JSON. The same header is set on every request in this class.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf8");
                return headers;
            }

        };
        VolleyQueue.getInstance(this).addToRequestQueue(jsonArrReq);
    }

    /**
     * Compares the stored stop version (0 if missing) with the server's. If they differ, it
     * downloads the stops; if they match, it saves the current app version code so the check is
     * skipped until that code changes.
     */
    public void checkBusStopVersion() {
        if (!BusUtils.isNetworkConnected(this)) {
            BusUtils.showSnackbarRes(coordinatorLayout, R.string.no_internet);
            // Both callers show progressDialog before calling this method.
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        String url = getResources().getString(R.string.server_url, "/rest/sinbus/busstop/version");

        // The POST is sent with no body.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Gson gson = new Gson();
                AppPropertiesModel properties = gson.fromJson(response.toString(), AppPropertiesModel.class);
                if (prefs.getInt("PREF_BUSSTOP_VERSION", 0) !=
                        properties.getBus_stop_version()) {
                    fetchBusStops(properties);
                } else {
                    // The data is already current, so only the app version code is stored.
                    prefs.edit()
                            .putInt("PREF_APP_VERSION", BusUtils.getVersionCode(MainActivity.this))
                            .apply();
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("onErrorResponse", "Error: " + error.getMessage());
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf8");
                return headers;
            }
        };

        // Adding request to volley request queue
        VolleyQueue.getInstance(this).addToRequestQueue(jsonObjReq);
    }

    /**
     * Inserts run in the background. The new versions are saved only if the stored count equals
     * the downloaded count. For example, 5000 downloaded with 4990 stored saves nothing, so the
     * update runs again the next time the settings check succeeds.
     */
    private void saveBusStops(final List<TrafficBusStopModel> stops, final int version) {
        new AsyncTask<Void, Void, Void>() {
            protected void onPreExecute() {
            }

            protected Void doInBackground(Void... unused) {
                for (TrafficBusStopModel stop : stops) {
                    ContentValues values = new ContentValues();
                    values.put("bus_stop_code", stop.getBusStopCode());
                    values.put("description", stop.getDescription());
                    values.put("road_name", stop.getRoadName());
                    values.put("latitude", stop.getLatitude());
                    values.put("longitude", stop.getLongitude());

                    dbHelper.insertBusStop(values);
                }
                return null;
            }

            protected void onPostExecute(Void unused) {
                // Both conditions must hold: at least one stop stored, and the stored count equal
                // to the downloaded count.
                if(dbHelper.countBusStops() > 0 && dbHelper.countBusStops() == stops.size()) {
                    prefs.edit()
                            .putInt("PREF_APP_VERSION", BusUtils.getVersionCode(MainActivity.this))
                            .apply();
                    prefs.edit()
                            .putInt("PREF_BUSSTOP_VERSION", version)
                            .apply();
                }

                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Shows the new data: map mode centres on the user, which triggers a camera-idle
                // reload, and list mode lists stops within a radius of 250, but only once there is
                // a fix.
                if(prefs.getBoolean("PREF_MAP_ENABLED", false)) {
                    centerOnUserLocation();
                } else if (lastLocation != null) {
                    ((MainFragment) pagerFragments.get(0).getFragment()).loadStops(
                            dbHelper.findNearbyBusStops(lastLocation.getLatitude(), lastLocation.getLongitude(), 250.0F));
                }
            }
        }.execute();
    }

    /**
     * Returns without doing anything when there is no network. Otherwise it posts the stop code
     * and shows a notification for each returned entry of the requested service that is in
     * operation.
     */
    public void fetchBusArrivals(final Context context, String stopCode, final String serviceNo) {
        if (!BusUtils.isNetworkConnected(context)) {
            return;
        }

        String url = context.getResources().getString(R.string.server_url, "/rest/sinbus/bussvc");

        JSONObject params = new JSONObject();
        try {
            params.put("BusStopCode", stopCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonArrayRequest jsonArrReq = new JsonArrayRequest(
                Request.Method.POST, url, params, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("url", response.toString());

                Gson gson = new Gson();
                Type type = new TypeToken<List<SinBusSvcSourceModel>>() {
                }.getType();
                ArrayList<SinBusSvcSourceModel> sourceBuses = gson.fromJson(response.toString(), type);

                for (SinBusSvcSourceModel sourceBus : sourceBuses) {
                    // "Not In Operation" is compared ignoring case, while the service number must
                    // match exactly.
                    if (!"Not In Operation".equalsIgnoreCase(sourceBus.getStatus())
                            && serviceNo.equals(sourceBus.getServiceNo())) {
                        BusUtils.showBusNotification(context, serviceNo, sourceBus);
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Errors are ignored, and the next timer tick simply tries again.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf8");
                return headers;
            }
        };

        VolleyQueue.getInstance(context).addToRequestQueue(jsonArrReq);
    }
}
