// Stand-in for Google Play services (a host program on the device that these machines lack):
// a framework fragment showing a plain light-green pane where the map would be, and handing
// out its GoogleMap on the main looper once the pane exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks asked for before the pane exists wait until onViewCreated, and every callback is then
 * posted to the main looper at once, whereas the Maps SDK calls back only once its map has loaded.
 */
public class MapFragment extends Fragment {
    private static final int PANE_COLOR = 0xFFD8EFCF;

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout pane = new FrameLayout(inflater.getContext());
        pane.setBackgroundColor(PANE_COLOR);
        return pane;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
