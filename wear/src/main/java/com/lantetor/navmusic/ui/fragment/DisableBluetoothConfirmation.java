/*
 * Shows a yes/no confirmation that can also be swiped away; accepting turns Bluetooth off if it is
 * on and, when a ConnectivityManager is available, hands it to the SettingsFragment to ask about
 * Wi-Fi. The swipe, the deny button and the accept button each end by removing this fragment
 * through the activity's fragment manager. setConnectFragment has to be called before the user can
 * accept while Bluetooth is on, because the accept handler calls askForWifi on the stored
 * SettingsFragment.
 */
package com.lantetor.navmusic.ui.fragment;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wear.widget.SwipeDismissFrameLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lantetor.navmusic.R;

import net.vrallev.android.cat.Cat;

public class DisableBluetoothConfirmation extends Fragment {

    /**
     * Holds this same instance, set in onCreateView, so dismissThis can name the fragment to
     * remove from inside the listeners.
     */
    private DisableBluetoothConfirmation disableBluetoothConfirmation;
    /**
     * Receives the Wi-Fi prompt after Bluetooth is disabled; stays null until setConnectFragment
     * is called.
     */
    private SettingsFragment settingsFragment;

    public DisableBluetoothConfirmation() {

    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View mView = paramLayoutInflater.inflate(R.layout.fragment_disable_bluetooth_confirmation,
                container, false);

        this.disableBluetoothConfirmation = this;

        final SwipeDismissFrameLayout swipeDismissLayout = mView.findViewById(R.id.swipe_dismiss);
        ImageButton denyButton = mView.findViewById(R.id.deny_button);
        ImageButton acceptButton = mView.findViewById(R.id.accept_button);
        swipeDismissLayout.addCallback(new SwipeDismissFrameLayout.Callback() {
            @Override
            public void onDismissed(SwipeDismissFrameLayout layout) {
                super.onDismissed(layout);
                // Hides the swiped layout right away, because the removal in dismissThis is only
                // committed, not run immediately.
                swipeDismissLayout.setVisibility(View.GONE);
                dismissThis();
            }
        });


        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissThis();
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothAdapter mBluetoothAdapter;
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // getDefaultAdapter returns null on a device without Bluetooth; this case is
                // logged and the dialog still closes.
                if (mBluetoothAdapter == null) {
                    Cat.e("Not able to get Bluetooth adapter");
                }
                else {
                    // When Bluetooth is already off, nothing is changed and no Wi-Fi prompt is
                    // shown.
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.disable();
                        ConnectivityManager conMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if(conMgr != null)
                            settingsFragment.askForWifi(conMgr);
                    }
                }

                dismissThis();
            }
        });

        return mView;
    }

    public void setConnectFragment(SettingsFragment cf) {
        this.settingsFragment = cf;
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state, at the cost that the removal may not survive a restore.
     */
    private void dismissThis() {
        getActivity().getFragmentManager().beginTransaction().remove(disableBluetoothConfirmation).commitAllowingStateLoss();
    }
}
