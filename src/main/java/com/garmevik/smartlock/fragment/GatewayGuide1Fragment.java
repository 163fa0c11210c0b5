/*
 * First page of the gateway setup guide, whose own Next button moves the hosting screen on.
 */
package com.garmevik.smartlock.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garmevik.smartlock.R;
import com.garmevik.smartlock.activity.AddGatewayActivity;

/**
 * First guide page. The Next menu item is hidden on it, so its own button moves on.
 */
public class GatewayGuide1Fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_gateway_guide1, container, false);
        ((Button) view.findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
            // The cast means this works only while the fragment is hosted by AddGatewayActivity,
            // whose nextStep runs on each tap.
            @Override
            public void onClick(View v) {
                ((AddGatewayActivity) getActivity()).nextStep();
            }
        });
        return view;
    }
}
