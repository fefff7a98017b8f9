/*
 * Shows the current song title in a small peek view. fadeOut and fadeIn switch visibility
 * instantly rather than animating. update can only run after onCreateView has found the text view.
 */
package com.lantetor.navmusic.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantetor.navmusic.R;

public class PeekFragment extends Fragment {

    private TextView peekTextView;
    private View view;

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup container, Bundle savedInstanceState) {
        view = paramLayoutInflater.inflate(R.layout.fragment_peek,
                container, false);

        peekTextView = view.findViewById(R.id.peekSongTitleView);

        return view;
    }

    public void fadeOut() {
        if (view != null) {
            // INVISIBLE rather than GONE, so the view keeps its space in the layout.
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void fadeIn() {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void update(String title) {
        peekTextView.setText(title);
    }
}
