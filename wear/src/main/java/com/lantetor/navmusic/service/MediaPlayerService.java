/*
 * Plays a list of songs with MediaPlayer in a started service. It is driven by intents sent to
 * onStartCommand, by media session callbacks and media buttons, and by player and audio-focus
 * callbacks that all land on this one instance. ACTION_START reads the playlist, albums and index,
 * requests audio focus, creates the media session once, and then creates a fresh player for each
 * song. The player prepares asynchronously, and onPrepared starts playback, posts the
 * notification, sets the session metadata and broadcasts the state. Skipping releases the player
 * and builds a new one for the new index, while pause and resume keep the player and use
 * resumePosition. A null mediaPlayer means no player exists yet or focus was permanently lost;
 * then the pause, skip and seek commands of onStartCommand do nothing, and stop tears down player,
 * session, focus, receiver and notification before broadcasting ACTION_STOPPED and stopping the
 * service.
 */
package com.lantetor.navmusic.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lantetor.navmusic.App;
import com.lantetor.navmusic.R;
import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusic.model.Song;
import com.lantetor.navmusiclibrary.util.ComplicationHelper;
import com.lantetor.navmusic.util.PendingIntentHelper;
import com.lantetor.navmusic.util.SettingsUtil;

import java.io.IOException;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

/**
 * The service passes itself as the listener to each MediaPlayer it creates and to AudioManager, so
 * every player and focus event for the current player arrives at the methods below.
 */
public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        Thread.UncaughtExceptionHandler {
    /**
     * Action used by notifyChange after each metadata update. It goes out twice: once as a bare
     * intent and once with the playlist, index and playing extras.
     */
    public static final String META_CHANGED = "com.lantetor.navmusic.metachanged";

    /**
     * ACTION_START must carry EXTRA_PLAYLIST, EXTRA_ALBUMS and EXTRA_INDEX. A missing index reads
     * as -1, which stops the service instead of playing.
     */
    public static final String ACTION_START = "com.lantetor.navmusic.ACTION_START";
    public static final String ACTION_PAUSE_PLAY = "com.lantetor.navmusic.ACTION_PAUSE_PLAY";
    public static final String ACTION_FAST_FORWARD = "com.lantetor.navmusic.ACTION_FAST_FORWARD";
    public static final String ACTION_REWIND = "com.lantetor.navmusic.ACTION_REWIND";
    public static final String ACTION_NEXT = "com.lantetor.navmusic.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "com.lantetor.navmusic.ACTION_PREVIOUS";
    public static final String ACTION_STOP = "com.lantetor.navmusic.ACTION_STOP";
    public static final String ACTION_SEEK_TO = "com.lantetor.navmusic.ACTION_SEEK_TO";
    public static final String ACTION_SET_PLAYBACK_SPEED = "com.lantetor.navmusic.ACTION_SET_PLAYBACK_SPEED";
    public static final String ACTION_SET_SLEEP_TIMER = "com.lantetor.navmusic.ACTION_SET_SLEEP_TIMER";

    /**
     * Answered with sendUpdate when a player exists; otherwise the service stops itself.
     */
    public static final String ACTION_REQUEST_UPDATE = "com.lantetor.navmusic.ACTION_REQUEST_UPDATE";

    /**
     * Actions set on outgoing broadcasts: ACTION_PLAYED and ACTION_PAUSED by sendPlayPauseUpdate,
     * ACTION_STOPPED by sendStop, and ACTION_SONG_CHANGED by sendUpdate.
     */
    public static final String ACTION_PLAYED = "com.lantetor.navmusic.ACTION_PLAYED";
    public static final String ACTION_PAUSED = "com.lantetor.navmusic.ACTION_PAUSED";
    public static final String ACTION_STOPPED = "com.lantetor.navmusic.ACTION_STOPPED";
    public static final String ACTION_SONG_CHANGED = "com.lantetor.navmusic.ACTION_SONG_CHANGED";

    /**
     * These keys are read from ACTION_START and written back on the sendUpdate broadcast, so a
     * receiver can read that broadcast with the same constants. EXTRA_PLAYING is only written.
     */
    public static final String EXTRA_PLAYLIST = "com.lantetor.navmusic.EXTRA_PLAYLIST";
    public static final String EXTRA_ALBUMS = "com.lantetor.navmusic.EXTRA_ALBUMS";
    public static final String EXTRA_INDEX = "com.lantetor.navmusic.EXTRA_INDEX";
    public static final String EXTRA_PLAYING = "com.lantetor.navmusic.EXTRA_PLAYING";
    /**
     * Each send method builds its Intent with this string and then calls setAction, which replaces
     * it. Receivers therefore match on the ACTION_ constants, not on this value.
     */
    public static final String BROADCAST_UPDATE = "com.lantetor.navmusic.BROADCAST_UPDATE";

    private static final String NOTIFICATION_CHANNEL_ID = "navmusic_media";
    /**
     * Bitmask put into every playback state that startNotification sets. It tells session
     * controllers which transport calls the session callback accepts.
     */
    private static final long MEDIA_SESSION_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_FAST_FORWARD
            | PlaybackStateCompat.ACTION_REWIND
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SEEK_TO;

    /**
     * MediaPlayer positions are in milliseconds, so fastForward and rewind move by 15 seconds.
     */
    private static final int SKIP_LENGTH = 15000;
    /**
     * One id is shared by startForeground, notify and cancel, so each post replaces the single
     * media notification instead of adding another.
     */
    private final int NOTIFICATION_ID = 7853154;
    /**
     * Created once in initMediaSession and released only in stop.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Assigned only in initMediaSession; onStartCommand and initMediaSession test it for null to
     * tell whether the session has been created.
     */
    private MediaSessionManager mediaSessionManager;
    private MediaPlayer mediaPlayer;
    /**
     * Built on the first buildNotification call and then reused; later calls change only its
     * title, text, ongoing flag and large icon.
     */
    private NotificationCompat.Builder builder;

    // Album art
    private Bitmap cover;
    /**
     * Together with cover, lets buildNotification skip reloading art when the album URL is
     * unchanged and a bitmap is already held. cover is written by the Glide callback, so it may
     * arrive after the notification was first posted.
     */
    private String lastImageUrl;

    // AudioFocus
    private AudioManager audioManager;

    // Media/Notification control
    private Song activeSong;
    /**
     * Index into songs of activeSong. It is -1 until ACTION_START supplies one, and the skip
     * methods wrap it within 0..songs.size()-1.
     */
    private int songIndex = -1;
    /**
     * Set only when a transient focus loss pauses a playing player. A later focus gain restarts
     * playback only if this is set, so it does not start audio the user had paused.
     */
    private boolean wasPlaying = false;
    /**
     * Saved on pause and after each seek, and sought to on resume.
     */
    private int resumePosition = 0;             //Used to pause/resume MediaPlayer
    /**
     * Registered on ACTION_START and unregistered in stop, which catches the exception thrown when
     * it is not registered.
     */
    private BecomingNoisyReceiver becomingNoisyReceiver = new BecomingNoisyReceiver();

    // Required information
    private ArrayList<Song> songs;
    /**
     * Passed to Song.getSongAlbum to find the current song's album for art, and sent back out in
     * broadcasts.
     */
    private ArrayList<Album> albums;

    public MediaPlayerService() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent arg0) {
        // Binding is not offered; clients control the service through start intents, the media
        // session and broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        // On API 26 and later, a notification posted with NOTIFICATION_CHANNEL_ID is shown only if
        // this channel exists. Low importance keeps the media notification silent.
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NavMusic",
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager =
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which this check
        // skips.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_START:
                    songs = intent.getParcelableArrayListExtra(EXTRA_PLAYLIST);
                    albums = intent.getParcelableArrayListExtra(EXTRA_ALBUMS);
                    // The index selects the song within the playlist just received, for example 2
                    // gives songs.get(2).
                    songIndex = intent.getIntExtra(EXTRA_INDEX, -1);

                    if (songIndex != -1) {
                        activeSong = songs.get(songIndex);
                        // Focus is requested before any session or player exists. If it is not
                        // granted, the service stops without creating either.
                        if (!requestAudioFocus()) {
                            //Could not gain focus
                            stopSelf();
                            break;
                        }

                        // mediaSessionManager is set only in initMediaSession, so it marks whether
                        // the session and first player exist. On a later ACTION_START the current
                        // player, unless a permanent focus loss already released it, is released
                        // before a new one replaces it.
                        if (mediaSessionManager == null) {
                            initMediaSession();
                            initMediaPlayer();
                        } else {
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            initMediaPlayer();
                        }

                        // Pauses playback when audio output becomes noisy, for example when
                        // headphones are unplugged.
                        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                        registerReceiver(becomingNoisyReceiver, intentFilter);
                    } else {
                        // No usable index was sent, so there is nothing to play.
                        stopSelf();
                    }

                    break;
                case ACTION_PAUSE_PLAY:
                    // Without a player (none started, or released on a permanent focus loss)
                    // resumeMedia does nothing.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        pauseMedia();
                    } else {
                        resumeMedia();
                    }
                    break;
                case ACTION_FAST_FORWARD:
                    fastForward();
                    break;
                case ACTION_REWIND:
                    rewind();
                    break;
                case ACTION_NEXT:
                    skipToNext();
                    break;
                case ACTION_PREVIOUS:
                    skipToPrevious();
                    break;
                case ACTION_STOP:
                    stop();
                    break;
                case ACTION_REQUEST_UPDATE:
                    Cat.d("Got request to update");

                    if (mediaPlayer != null) {
                        sendUpdate();
                    } else {
                        // Nothing has played, so the service does not stay running.
                        stopSelf();
                    }
                    break;
            }
        }
        // Every command, including unknown ones, keeps the service sticky.
        return START_STICKY;
    }

    /**
     * Creates the player for activeSong. It routes all callbacks to this service, sets the song
     * URI as the data source and starts asynchronous preparation; playback begins only in
     * onPrepared. With a null activeSong the player stays idle. If the data source fails, the
     * service asks to stop, and any IllegalStateException from prepareAsync is logged.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);

        mediaPlayer.reset();

        if (activeSong != null) {
            try {
                Cat.d("Setting data source");
                mediaPlayer.setDataSource(this, Uri.parse(activeSong.getUri()));
                Cat.d("Set data source");
            } catch (IOException e) {
                e.printStackTrace();
                stopSelf();
            }

            try {
                Cat.d("preparing data source");
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean getPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Creates the session only on the first call. It activates the session, claims media buttons
     * and transport controls, and maps each callback onto the service's own play, pause, skip,
     * seek and stop methods.
     */
    private void initMediaSession() {
        if (mediaSessionManager == null) {
            mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);

            // Create a new media session
            mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");

            // Get MediaSessions transport controls
            mediaSession.getController().getTransportControls();

            // Set mediasession to be active
            mediaSession.setActive(true);
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);


            // Callbacks for MediaSession actions
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    resumeMedia();
                }

                @Override
                public void onPause() {
                    super.onPause();
                    pauseMedia();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    skipToNext();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    skipToPrevious();
                }

                @Override
                public void onStop() {
                    super.onStop();
                    stop();
                }

                // The session position is a long and MediaPlayer takes int milliseconds;
                // onSeekComplete then stores the reached position in resumePosition.
                @Override
                public void onSeekTo(long position) {
                    super.onSeekTo(position);
                    mediaPlayer.seekTo((int) position);
                }

                @Override
                public void onFastForward() {
                    super.onFastForward();
                    fastForward();
                }

                @Override
                public void onRewind() {
                    super.onRewind();
                    rewind();
                }

                //Handle Intent from MediaButton
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

                    KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    Cat.e("onMediaButtonEvent called: " + keyEvent);
                    // Only key-up is handled here, so one press and release acts once. Other events
                    // are still passed to the default handling, but not next and previous, which
                    // it would skip again on key-down.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        switch (keyEvent.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                // playMedia starts from the player's current position and does not
                                // seek to resumePosition, unlike onPlay, which calls resumeMedia.
                                playMedia();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                pauseMedia();

                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                skipToNext();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                skipToPrevious();
                                break;
                        }
                    }
                    // Returning true marks next and previous as consumed, so the default handling
                    // below never sees them.
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        return true;
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            });
        }
    }


    /**
     * On API 26 and later, builds a focus request with music attributes that accepts delayed gain
     * and handles ducking itself; older versions use the stream-based call. Only
     * AUDIOFOCUS_REQUEST_GRANTED returns true, so a delayed grant also counts as a refusal and
     * makes ACTION_START stop the service.
     */
    private boolean requestAudioFocus() {
        // Request audio focus for playback, with this service as the focus change listener
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();

            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Sets the session metadata for activeSong. Without a cover it first uses the fallback
     * drawable and, when the album has an image URL and image downloads are enabled, starts a
     * 150x150 Glide load. That load calls this method again with the bitmap, so the metadata is
     * set twice: fallback first, real art after. Each call also updates the complication title and
     * broadcasts META_CHANGED.
     */
    private void updateMetaData(final Bitmap cover) {
        Bitmap image = null;
        // A null album leads only to the fallback image; no download is attempted.
        Album album = activeSong.getSongAlbum(albums);

        if (cover == null) {
            if (album == null) {
                image = BitmapFactory.decodeResource(App.getAppContext().getResources(),
                        R.drawable.fallback);
            } else {
                image = BitmapFactory.decodeResource(App.getAppContext().getResources(),
                        R.drawable.fallback);

                if (album.getImageUrl() != null && SettingsUtil.getDownloadImages()) {
                    Glide.with(App.getAppContext())
                            .asBitmap()
                            .load(album.getImageUrl())
                            .into(new SimpleTarget<Bitmap>(150, 150) {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        // The recursive call passes a non-null cover, so it takes
                                        // the else branch and does not start another load.
                                        updateMetaData(resource);
                                    }
                                }
                            });
                }
            }
        } else {
            image = cover;
        }

        //Update the current metadata
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, image)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, activeSong.getArtist())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, activeSong.getAlbum())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, activeSong.getTitle())
                .build());

        // Receives the title and artist each time the metadata is set.
        ComplicationHelper.updateTitle(this, activeSong.getTitle(), activeSong.getArtist());
        notifyChange(META_CHANGED);
    }

    /**
     * Notify the change-receivers that something has changed.
     *
     * @param what The intent to broadcast.
     */
    private void notifyChange(@NonNull final String what) {
        handleAndSendChangeInternal(what);
        sendPublicIntent(what);
    }

    private void handleAndSendChangeInternal(@NonNull final String what) {
        sendChangeInternal(what);
    }

    /**
     * No cover is passed, so the fallback image is shown until any download finishes.
     */
    private void updateMetaData() {
        updateMetaData(null);
    }

    /**
     * Starts the player if it is not already running, without seeking, and marks the complication
     * as playing in either case. It sends no play/pause broadcast and does not rebuild the
     * notification; onPrepared does that itself afterwards.
     */
    public void playMedia() {
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            ComplicationHelper.updatePlayPause(this, true);
        }
    }

    /**
     * Stops only a playing player, and swallows IllegalStateException so that callers can release
     * the player right after. The complication is marked paused only when no exception occurred.
     */
    private void stopMedia() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                ComplicationHelper.updatePlayPause(this, false);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * After pausing, the position is saved for resumeMedia. The broadcast is sent after pause() so
     * sendPlayPauseUpdate sees isPlaying false and sends ACTION_PAUSED. The notification is
     * rebuilt as not ongoing. The complication is marked paused even when the player was already
     * paused.
     */
    public void pauseMedia() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    resumePosition = mediaPlayer.getCurrentPosition();
                    sendPlayPauseUpdate();
                    buildNotification(false);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            ComplicationHelper.updatePlayPause(this, false);
        }
    }

    /**
     * Seeks back to resumePosition and starts, then broadcasts ACTION_PLAYED, because the player
     * is now playing, and rebuilds the notification as ongoing. An already playing player is left
     * as it is, but the complication is still marked playing.
     */
    public void resumeMedia() {
        if (mediaPlayer != null) {
            try {
                if (!mediaPlayer.isPlaying()) {
                    // Starts from the position saved by pauseMedia or the last seek, initially 0.
                    mediaPlayer.seekTo(resumePosition);
                    mediaPlayer.start();
                    sendPlayPauseUpdate();
                    buildNotification(true);
                }
                ComplicationHelper.updatePlayPause(this, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void skipToNext() {
        if (mediaPlayer != null) {
            // Wraps around: with 5 songs, index 4 goes to 0. The player is released and rebuilt,
            // and playback resumes from onPrepared.
            if (songIndex == (songs.size() - 1)) {
                //index is at end of list, restart
                songIndex = 0;
                activeSong = songs.get(songIndex);
            } else {
                //get next in playlist
                activeSong = songs.get(++songIndex);
            }

            // stopMedia marks the complication paused; it turns back to playing when onPrepared
            // calls playMedia on the new player.
            try {
                stopMedia();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            //release mediaPlayer before a new one replaces it
            try {
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            initMediaPlayer();
            // The new player is still preparing, so startNotification sees isPlaying false: it
            // posts with notify and leaves the foreground state. onPrepared posts again once
            // playback has started.
            buildNotification(true);
            // Sent before preparation finishes, so EXTRA_PLAYING is false here; onPrepared sends
            // another update with true.
            sendUpdate();
        }
    }

    /**
     * Mirror of skipToNext that wraps backward: with 5 songs, index 0 goes to 4. Playback restarts
     * from onPrepared of the rebuilt player.
     */
    public void skipToPrevious() {
        if (mediaPlayer != null) {
            if (songIndex == 0) {
                //index is at start of list, change to end
                songIndex = songs.size() - 1;
                activeSong = songs.get(songIndex);
            } else {
                activeSong = songs.get(--songIndex);
            }

            stopMedia();
            //release mediaPlayer before a new one replaces it
            try {
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            initMediaPlayer();
            buildNotification(true);
            sendUpdate();
        }
    }


    /**
     * A jump that would reach or pass the end moves to the next song instead. Example: at 170000
     * ms of a 180000 ms song, 185000 >= 180000, so skipToNext runs; at 100000 ms the player seeks
     * to 115000.
     */
    public void fastForward() {
        if (mediaPlayer != null) {
            int position = mediaPlayer.getCurrentPosition();
            position = position + SKIP_LENGTH;
            if (position >= mediaPlayer.getDuration()) {
                skipToNext();
            } else {
                mediaPlayer.seekTo(position);
            }
        }
    }

    /**
     * A target before the start is clamped. Example: at 9000 ms, 9000 - 15000 = -6000 becomes 0.
     */
    public void rewind() {
        if (mediaPlayer != null) {
            int position = mediaPlayer.getCurrentPosition();
            position = position - SKIP_LENGTH;
            if (position < 0) {
                position = 0;
            }
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Uses the plain keys "songIndex", "Songs", "Albums" and "playing", not the EXTRA_ constants.
     * A null player throws NullPointerException on isPlaying, which is caught and reported as not
     * playing.
     */
    private void sendPublicIntent(@NonNull final String what) {
        final Intent intent = new Intent(what);
        intent.putExtra("songIndex", songIndex);
        intent.putParcelableArrayListExtra("Songs", songs);
        intent.putParcelableArrayListExtra("Albums", albums);
        try {
            intent.putExtra("playing", mediaPlayer.isPlaying());
        } catch (NullPointerException ex) {
            intent.putExtra("playing", false);
        }

        sendBroadcast(intent);
    }

    private void sendChangeInternal(final String what) {
        final Intent intent = new Intent(what);

        sendBroadcast(intent);
    }

    /**
     * Posts the media notification for activeSong. Art is loaded only when the album has a URL,
     * downloads are enabled, and the URL differs from lastImageUrl or no cover is held yet. The
     * Glide callback stores the bitmap in cover and, if the builder already exists, sets it as the
     * large icon and reposts with the playing flag captured here. If the builder is still null at
     * that point, only cover is kept, and the else branch applies it on a later call.
     */
    private void buildNotification(final boolean playing) {
        Album album = activeSong.getSongAlbum(albums);

        if (album.getImageUrl() != null && SettingsUtil.getDownloadImages() && (!album.getImageUrl().equals(lastImageUrl)
                || cover == null)) {
            // Recorded when the load starts, so a repeat call for the same album does not start a
            // second load once cover is set.
            lastImageUrl = album.getImageUrl();
            Glide.with(App.getAppContext())
                    .asBitmap()
                    .load(album.getImageUrl())
                    .into(new SimpleTarget<Bitmap>(100, 100) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                cover = resource;
                                if (builder != null) {
                                    builder.setLargeIcon(resource);
                                    startNotification(playing);
                                }
                            }
                        }
                    });
        }

        if (builder == null) {
            // The delete intent sends a media-button stop built by MediaButtonReceiver when the
            // user dismisses the notification. setOngoing(playing) keeps the notification from
            // being swiped away only while playing.
            builder = new NotificationCompat.Builder(this,
                    NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(activeSong.getTitle())
                    .setContentText(activeSong.getArtist())
                    .setContentIntent(PendingIntentHelper.getOpenMainActivityIntent(this))
                    .setOngoing(playing)
                    .setOnlyAlertOnce(true)
                    .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_STOP))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Media style bound to the session token
            builder.setStyle(new MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken()));
        } else {
            builder.setContentTitle(activeSong.getTitle())
                    .setContentText(activeSong.getArtist())
                    .setOngoing(playing);
            if (cover != null) {
                builder.setLargeIcon(cover);
            }
        }

        // startNotification writes the session's playback state, so the notification is posted
        // only once a session exists.
        if (mediaSession != null) {
            startNotification(playing);
        }
    }

    /**
     * The playback state uses the given flag, the player's current position and speed 1. The
     * foreground choice instead follows the player's actual state. A playing player keeps the
     * service in the foreground; otherwise the notification is posted normally and
     * stopForeground(false) leaves it visible while letting the service leave the foreground.
     */
    private void startNotification(boolean playing) {
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(MEDIA_SESSION_ACTIONS)
                .setState(
                        playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        mediaPlayer.getCurrentPosition(),
                        1)
                .build());

        if (mediaPlayer.isPlaying()) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            NotificationManager manager =
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

            if (manager != null) {
                manager.notify(NOTIFICATION_ID, builder.build());
            }
            stopForeground(false);
        }
    }

    private void removeNotification() {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    //region OnPrepared
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Begin playing
        playMedia();
        // The parameter is the player that finished preparing. playMedia runs first, so isPlaying
        // is true here and the notification is posted as ongoing in the foreground. sendUpdate
        // then reports playing as true.
        buildNotification(mediaPlayer.isPlaying());
        updateMetaData();
        sendUpdate();
    }

    //endregion

    //region Audio Focus
    @Override
    public void onAudioFocusChange(int focusChange) {
        //Invoked when audio focus of the system is updated.

        if (mediaPlayer != null) {
            // A null player, for example after a permanent loss, makes every focus change a no-op.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    // We lost focus for a short time, but we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        // Saved so that a later resumeMedia seeks back to where the transient loss
                        // paused playback.
                        resumePosition = mediaPlayer.getCurrentPosition();
                        wasPlaying = true;
                    }
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS: {
                    // We lost focus for a long time, release and stop playback.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    // Setting the field to null marks the player as gone, so ACTION_START skips
                    // releasing it, and playback needs a new ACTION_START.
                    mediaPlayer = null;
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    // We just have to be quiet and can keep going.
                    if (mediaPlayer.isPlaying()) {
                        // Ducking lowers the volume to a tenth; the gain case restores full
                        // volume.
                        mediaPlayer.setVolume(.1f, .1f);
                    }
                    break;
                }
                case AudioManager.AUDIOFOCUS_GAIN: {
                    // We have gained focus, resume playback
                    if (!mediaPlayer.isPlaying() && wasPlaying) {
                        mediaPlayer.start();
                        wasPlaying = false;
                    }
                    // Runs on every gain, so it also undoes ducking when playback was never
                    // paused.
                    mediaPlayer.setVolume(1f, 1f);
                    break;
                }
            }
        }
    }

    /**
     * Abandons focus with the legacy listener call. A NullPointerException, as when focus was
     * never requested and audioManager is still null, is treated as success.
     */
    private boolean removeAudioFocus() {

        boolean didRemoveFocus;

        try {
            didRemoveFocus = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this));
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            didRemoveFocus = true;
        }
        return didRemoveFocus;
    }
    //endregion

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs the full teardown, so the player, session, focus, receiver and notification are all
        // released when the system destroys the service.
        stop();
    }


    //Broadcast receiver that pauses playback when the audio output becomes noisy
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //pause audio on ACTION_AUDIO_BECOMING_NOISY
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // pauseMedia saves the position, so playback can resume at the same place.
                pauseMedia();
            }
        }
    }

    /**
     * The player is stopped before release. Then session, focus, receiver, complication,
     * notification and broadcast are cleared before the service stops itself.
     */
    private void stop() {
        if (mediaPlayer != null) {
            stopMedia();
            mediaPlayer.release();
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
        removeAudioFocus();
        //unregister BroadcastReceivers
        try {
            // Throws IllegalArgumentException if the receiver was never registered, for example
            // when stop runs before any ACTION_START or a second time.
            unregisterReceiver(becomingNoisyReceiver);
        } catch (IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        ComplicationHelper.updatePlayPause(this, false);
        dismissNotification();
        // Sent before stopSelf so that listeners learn of the stop while the service still exists.
        sendStop();
        stopSelf();
    }

    //region MediaPlayer callbacks
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advancing with wrap-around makes the playlist loop until stopped.
        skipToNext();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        // Any player error tears down the whole service.
        stop();
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        // Returning false reports that no info event was handled.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Runs after every seek, including those from resumeMedia, fastForward, rewind and the
        // session's onSeekTo, so resumePosition always holds the last position reached.
        resumePosition = mediaPlayer.getCurrentPosition();
    }
    //endregion

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // Only the notification is dismissed here; the player and session are left untouched.
        dismissNotification();
    }

    /**
     * Invoked when the whole app has stopped and the notification needs to be dismissed too.
     */
    private void dismissNotification() {
        // stopForeground(true) also removes the foreground notification; the explicit cancel
        // covers a notification that was posted with notify while not in the foreground.
        stopForeground(true);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Broadcasts the current playlist, song index and playing state.
     */
    private void sendUpdate() {
        Intent i = new Intent(BROADCAST_UPDATE);
        i.setAction(ACTION_SONG_CHANGED);
        i.putExtra(EXTRA_INDEX, songIndex);
        i.putExtra(EXTRA_PLAYLIST, songs);
        i.putExtra(EXTRA_ALBUMS, albums);
        // Each caller reaches this with a player present: ACTION_REQUEST_UPDATE checks it, the
        // skip methods build a new one first, and onPrepared runs on one.
        i.putExtra(EXTRA_PLAYING, mediaPlayer.isPlaying());
        sendBroadcast(i);

        Cat.d("Sent update");
    }

    /**
     * Invoked when the user hits "play" when music is paused, or "pause" when music is playing.
     */
    private void sendPlayPauseUpdate() {
        Intent i = new Intent(BROADCAST_UPDATE);

        // The action reflects the player's state at call time, so pauseMedia and resumeMedia call
        // this after changing it.
        if (mediaPlayer.isPlaying()) {
            i.setAction(ACTION_PLAYED);
        } else {
            i.setAction(ACTION_PAUSED);
        }

        sendBroadcast(i);
    }

    private void sendStop() {
        Intent i = new Intent(BROADCAST_UPDATE);
        // Carries no extras; receivers learn only that playback stopped.
        i.setAction(ACTION_STOPPED);
        sendBroadcast(i);
    }
}
