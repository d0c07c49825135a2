/*
 * Stateless helpers that screens call directly. formatArrival turns an arrival time into minutes
 * text, and showBusNotification builds its reminder wording from that result. isBusNotificationSet
 * reads the one saved reminder. expand and collapse animate a view's height over a time computed
 * by duration. The tracking methods send screen and event hits through the AnalyticsApplication's
 * tracker.
 */
package com.mileria.sinbus.helper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mileria.sinbus.AnalyticsApplication;
import com.mileria.sinbus.R;
import com.mileria.sinbus.model.SinBusSvcSourceModel;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/**
 * Static helpers shared by the screens: network state, snackbars, arrival text and colours, row
 * animations, the arrival reminder and tracking.
 */
public class BusUtils {
    /**
     * Used on API 26 and up; changing the id creates a separate channel, and the old one stays in
     * the system settings.
     */
    private static final String CHANNEL_ID = "bus_arrivals";

    private BusUtils() {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is up, hence the null test.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getVersionCode(Context context) {
        try {
            // The installed versionCode; the test base stores this value as PREF_APP_VERSION.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    public static void showSnackbarText(View view, String text) {
        // The view is only used to find a parent to show the bar in.
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    public static void showSnackbarRes(View view, int resId) {
        Snackbar.make(view, resId, Snackbar.LENGTH_LONG).show();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is done.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Whole minutes from now to an ISO-8601 time with offset: "Arr" when under a minute or past,
     * "" when there is no time.
     */
    public static String formatArrival(String estimatedArrival, Context context) {
        if (TextUtils.isEmpty(estimatedArrival)) {
            return "";
        }
        long millis;
        try {
            // Parsing needs an offset; a local time without one throws DateTimeParseException and
            // gives "".
            millis = OffsetDateTime.parse(estimatedArrival).toInstant().toEpochMilli() - System.currentTimeMillis();
        } catch (DateTimeParseException e) {
            return "";
        }
        // Division truncates toward zero: 3 min 30 s gives 3, 59 s gives 0, and 30 s in the past
        // also gives 0.
        long minutes = millis / 60000;
        // Anything under 60000 ms, past included, shows "Arr"; 210000 ms shows "3".
        return minutes < 1 ? "Arr" : Long.toString(minutes);
    }

    /**
     * A text colour per load; other values get the theme's text colour.
     */
    public static void setLoadColor(String load, TextView textView) {
        Context context = textView.getContext();
        // equalsIgnoreCase is false for a null load, so a missing Load takes the theme colour.
        if ("Seats Available".equalsIgnoreCase(load)) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.load_seats));
        } else if ("Standing Available".equalsIgnoreCase(load)) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.load_standing));
        } else if ("Limited Standing".equalsIgnoreCase(load)) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.load_limited));
        } else {
            // Falls back to black when the theme defines no primary text colour; recycle releases
            // the TypedArray.
            TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            textView.setTextColor(attrs.getColor(0, Color.BLACK));
            attrs.recycle();
        }
    }

    /**
     * Opens a row's service list from nothing to its measured height at the parent's width.
     */
    public static void expand(final View view) {
        // Measured at the parent's exact width so that wrapped text gives the right height; a
        // parent not yet laid out reports width 0.
        int width = View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        view.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int target = view.getMeasuredHeight();
        // A height of 1, not 0, so the view is drawn and the animation runs.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float time, Transformation t) {
                // At the end WRAP_CONTENT replaces the fixed pixels, so later content changes
                // resize the view; with a target of 300, half time gives 150.
                view.getLayoutParams().height = time == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (target * time);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that the bounds change, so the parents lay out again on each
                // frame.
                return true;
            }
        };
        animation.setDuration(duration(view, target));
        view.startAnimation(animation);
    }

    /**
     * Shuts a row's service list and ends GONE, with its refresh icon.
     */
    public static void collapse(final View view, final ImageView refreshImg) {
        // Starts from the last measured height; with 300 px, time 0.25 gives 300 - 75 = 225.
        final int initial = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float time, Transformation t) {
                // On the last frame the view is hidden rather than set to 0; expand sets the
                // height afresh, so the height left behind does not matter.
                if (time == 1) {
                    view.setVisibility(View.GONE);
                    refreshImg.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initial - (int) (initial * time);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration(view, initial));
        view.startAnimation(animation);
    }

    // One millisecond per dp of height.
    private static long duration(View view, int height) {
        // For example, 300 px at density 2.0 gives 150 ms, and a zero height gives a zero
        // duration.
        return (long) (height / view.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * PREF_BUS_NOTI holds the one reminder as "stopCode|serviceNo".
     */
    public static boolean isBusNotificationSet(Context context, String stopCode, String serviceNo) {
        String reminder = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_BUS_NOTI", "");
        // Only the exact joined pair matches: stop 01012 with service 190 must be stored as
        // "01012|190".
        return reminder.equals(stopCode + "|" + serviceNo);
    }

    /**
     * Posts when the service's next bus comes. One notification per service, replaced on each
     * tick and alerting only the first time.
     */
    public static void showBusNotification(Context context, String serviceNo, SinBusSvcSourceModel service) {
        // getNextBus must be non-null; its arrival text picks one of the three wordings below.
        String eta = formatArrival(service.getNextBus().getEstimatedArrival(), context);
        String text;
        if ("Arr".equals(eta)) {
            text = "Bus " + serviceNo + " is arriving";
        } else if (eta.isEmpty()) {
            text = "No arrival time for bus " + serviceNo;
        } else {
            text = "Bus " + serviceNo + " arrives in " + eta + " min";
        }
        // setOnlyAlertOnce makes a repost under the same id update silently instead of alerting
        // again.
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_bus)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationCompat 25 knows no channels, so the framework builder adds one.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Bus arrivals",
                    NotificationManager.IMPORTANCE_DEFAULT));
            // recoverBuilder rebuilds a framework builder from the compat notification so that the
            // channel id can be set.
            notification = Notification.Builder.recoverBuilder(context, notification)
                    .setChannelId(CHANNEL_ID).build();
        }
        // The service number's hash is the id, so each service has one notification that later
        // calls replace.
        manager.notify(serviceNo.hashCode(), notification);
    }

    public static void trackScreen(Context context, String screenName) {
        // The application object must be an AnalyticsApplication, otherwise the cast throws.
        Tracker tracker = ((AnalyticsApplication) context.getApplicationContext()).getTracker();
        // The screen name stays set on the shared tracker, so later hits from it carry the name
        // too.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackEvent(Context context, String category, String action) {
        Tracker tracker = ((AnalyticsApplication) context.getApplicationContext()).getTracker();
        // Sends category and action only, with no label or value.
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }
}
