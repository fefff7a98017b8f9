package com.lantetor.navmusic.ui.fragment;

import android.animation.Animator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lantetor.navmusic.R;

/**
 * Overlay slider for STREAM_MUSIC volume. After 2 s without interaction it fades for 1 s and
 * removes itself.
 */
public class VolumeFragment extends Fragment {
    CountDownTimer hideTimer;
    private View view;
    VolumeFragment self;
    SeekBar volumeSeekBar;
    AudioManager audioManager;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_volume, container, false);
        view.bringToFront();

        self = this;


        resetTimer();

        audioManager= (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        // Get the maximum number of volume steps
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        volumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seek);
        volumeSeekBar.setHorizontalScrollBarEnabled(true);
        // The slider covers 0 to maxVolume in whole steps, e.g. a maximum of 15 gives 16
        // positions.
        volumeSeekBar.setMax(maxVolume);

        updateVolume();

        volumeSeekBar.setOnSeekBarChangeListener(
                new android.widget.SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                        resetTimer();
                    }

                    @Override
                    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                        // The timer and a running fade are stopped while dragging, so the slider
                        // cannot fade under the finger. The timer restarts on release.
                        hideTimer.cancel();
                        view.animate().setListener(null).cancel();
                        view.setAlpha(1);
                    }

                    @Override
                    public void onProgressChanged(android.widget.SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                        // Every progress change writes the volume, including setProgress from
                        // updateVolume. Flags 0 means no system volume UI.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                progress, 0);
                    }
                });

        return view;
    }

    public void startFadeOut(){
        view.animate().alpha(0).setDuration(1000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The fade can end after the fragment is detached, when getActivity() is null.
                if (getActivity() != null) {
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.remove(self);
                    transaction.commitAllowingStateLoss();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
           }

    /**
     * Restores full opacity and cancels any running fade or timer before starting a fresh 2 s
     * countdown. The fade's listener is dropped first, since cancelling also ends the fade and
     * would remove the slider. On the first call there is nothing to cancel.
     */
    public void resetTimer(){
        if (hideTimer != null ) {
            hideTimer.cancel();
            view.animate().setListener(null).cancel();
            view.setAlpha(1);
        }
        hideTimer = new CountDownTimer(2000, 2000) { //fade out if there is no interaction

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                startFadeOut();
            }
        }.start();
    }

    /**
     * Moves the slider to the current stream volume, which writes the same value back through
     * onProgressChanged, and restarts the hide countdown.
     */
    public void updateVolume(){
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        resetTimer();
    }
}
