/*
 * Shows six colour swatches for the app theme. Tapping one sets that theme on the activity, stores
 * the choice through SettingsUtil, removes this fragment and shows a toast with the restart
 * message. Swiping the screen away removes the fragment without changing the theme.
 */
package com.lantetor.navmusic.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wear.widget.SwipeDismissFrameLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lantetor.navmusic.R;
import com.lantetor.navmusic.util.SettingsUtil;

public class ThemePickerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_theme_picker, container, false);

        // Its dismiss callback is what lets a swipe close the picker.
        final SwipeDismissFrameLayout swipeDismissLayout =
                (SwipeDismissFrameLayout) view.findViewById(R.id.swipe_dismiss);

        ImageView brown  = (ImageView) view.findViewById(R.id.brown);
        ImageView red    = (ImageView) view.findViewById(R.id.red);
        ImageView purple = (ImageView) view.findViewById(R.id.purple);
        ImageView blue   = (ImageView) view.findViewById(R.id.blue);
        ImageView green  = (ImageView) view.findViewById(R.id.green);
        ImageView gray   = (ImageView) view.findViewById(R.id.gray);

        // Kept so the inner listeners can remove this fragment; inside them, this refers to the
        // listener.
        final Fragment fragment = this;
        swipeDismissLayout.addCallback(new SwipeDismissFrameLayout.Callback() {
            @Override
            public void onDismissed(SwipeDismissFrameLayout layout) {
                super.onDismissed(layout);
                // The layout is hidden at once, so the swiped-away screen does not stay drawn
                // while the removal is pending.
                swipeDismissLayout.setVisibility(View.GONE);
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, at the cost of not recording it in that state.
                getActivity().getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        });

        // All six swatch listeners follow the same steps and differ only in the style resource and
        // the stored theme constant.
        brown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setTheme only affects views inflated afterwards. Screens already shown keep
                // their look, which is why the toast mentions a restart.
                getActivity().setTheme(R.style.Theme_Nav);
                SettingsUtil.SetCurrentTheme(SettingsUtil.THEME_BROWN);
                getActivity().getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                showToast();
            }
        });

        red.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setTheme(R.style.Theme_Nav_Red);
                SettingsUtil.SetCurrentTheme(SettingsUtil.THEME_RED);
                getActivity().getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                showToast();
            }
        });

        purple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setTheme(R.style.Theme_Nav_Purple);
                SettingsUtil.SetCurrentTheme(SettingsUtil.THEME_PURPLE);
                getActivity().getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                showToast();
            }
        });

        blue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setTheme(R.style.Theme_Nav_Blue);
                SettingsUtil.SetCurrentTheme(SettingsUtil.THEME_BLUE);
                getActivity().getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                showToast();
            }
        });

        green.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setTheme(R.style.Theme_Nav_Green);
                SettingsUtil.SetCurrentTheme(SettingsUtil.THEME_GREEN);
                getActivity().getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                showToast();

            }
        });

        gray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setTheme(R.style.Theme_Nav_Gray);
                SettingsUtil.SetCurrentTheme(SettingsUtil.THEME_GRAY);
                getActivity().getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                showToast();
            }
        });

        return view;
    }

    /**
     * Uses the shared restart string that the settings screen also shows for circular scrolling.
     */
    private void showToast(){
        Toast.makeText(getContext(), getContext().getString(R.string.restart),
                Toast.LENGTH_LONG).show();
    }
}
