/*
 * Shows a fixed gateway guide screen by inflating its layout without attaching it to the
 * container, which the fragment manager does. It has no state or listeners.
 */
package com.garmevik.smartlock.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmevik.smartlock.R;

public class GatewayGuide2Fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gateway_guide2, container, false);
    }
}
