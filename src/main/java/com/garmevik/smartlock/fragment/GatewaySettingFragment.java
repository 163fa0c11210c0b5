/*
 * Shows the gateway setting screen by inflating its layout without attaching it. No views are
 * looked up, bound or given listeners here.
 */
package com.garmevik.smartlock.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmevik.smartlock.R;

public class GatewaySettingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gateway_setting, container, false);
    }
}
