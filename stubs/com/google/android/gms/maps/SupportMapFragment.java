// Stand-in for Google Maps' SupportMapFragment (needs Google Play services on a device): see
// README. It shows a plain area where the map would be, and hands its GoogleMap to each
// getMapAsync callback once the main looper runs, as the real map arrives later than the call.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View area = new FrameLayout(inflater.getContext());
        area.setBackgroundColor(Color.rgb(0xAA, 0xD3, 0xDF));
        return area;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
