/*
 * Runs playback of a queue of songs as a started Android service: intents sent to onStartCommand,
 * media session callbacks, media button keys, audio focus changes and the noisy-audio receiver all
 * lead into the same play, pause, skip, seek and stop methods. Each song gets a new MediaPlayer
 * that prepares asynchronously, and onPrepared starts it and then refreshes the notification,
 * session metadata and broadcasts. The queue fields (songs, albums, songIndex, activeSong) and
 * resumePosition are shared state that the control methods read and move. saveState and
 * restoreState keep that state in SettingsUtil so playback can be rebuilt after the service ends.
 * Playback controls other than stop do nothing until startMediaPlayer has created a player.
 */
package com.lantetor.navmusiclibrary.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lantetor.navmusiclibrary.R;
import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusiclibrary.model.Song;
import com.lantetor.navmusiclibrary.model.SongLibrary;
import com.lantetor.navmusiclibrary.rest.LastFMRestClient;
import com.lantetor.navmusiclibrary.rest.model.LastFmAlbum;
import com.lantetor.navmusiclibrary.util.ComplicationHelper;
import com.lantetor.navmusiclibrary.util.DimenHelper;
import com.lantetor.navmusiclibrary.util.LastFMUtil;
import com.lantetor.navmusiclibrary.util.PendingIntentHelper;
import com.lantetor.navmusiclibrary.util.SettingsUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

import retrofit2.Response;

/**
 * Plays the song queue and keeps the media session, notification and complications up to date.
 */
public class MediaPlayerService
        extends Service
        implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        Thread.UncaughtExceptionHandler,
        AudioManager.OnAudioFocusChangeListener {

    private static final String NOTIFICATION_CHANNEL_ID = "navmusic_media";
    /**
     * The same id is passed to startForeground, notify and cancel, so each call replaces or
     * removes the one playback notification instead of adding another.
     */
    private final int NOTIFICATION_ID = 7853154;

    /**
     * Passed to the Intent constructors in sendUpdate, sendPlayPauseUpdate and sendStop, but each
     * of those then calls setAction, so the action that goes out is the later one.
     */
    public static final String BROADCAST_UPDATE = "com.lantetor.navmusic.BROADCAST_UPDATE";

    public static final String ACTION_START = "com.lantetor.navmusic.ACTION_START";
    /**
     * ACTION_PAUSED, ACTION_PLAYED and ACTION_STOPPED are used as broadcast actions sent out by
     * this service; onStartCommand has no case for them.
     */
    public static final String ACTION_PAUSED = "com.lantetor.navmusic.ACTION_PAUSED";
    public static final String ACTION_PAUSE_PLAY = "com.lantetor.navmusic.ACTION_PAUSE_PLAY";
    public static final String ACTION_PLAYED = "com.lantetor.navmusic.ACTION_PLAYED";
    public static final String ACTION_NEXT = "com.lantetor.navmusic.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "com.lantetor.navmusic.ACTION_PREVIOUS";
    public static final String ACTION_STOP = "com.lantetor.navmusic.ACTION_STOP";
    public static final String ACTION_STOPPED = "com.lantetor.navmusic.ACTION_STOPPED";
    public static final String ACTION_SET_SLEEP_TIMER = "com.lantetor.navmusic.ACTION_SET_SLEEP_TIMER";
    public static final String ACTION_SET_PLAYBACK_SPEED = "com.lantetor.navmusic.ACTION_SET_PLAYBACK_SPEED";

    /**
     * Bit mask of the transport controls offered to media controllers; startNotification puts it
     * in every playback state it publishes.
     */
    private static final long MEDIA_SESSION_ACTIONS =
            PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_FAST_FORWARD
                    | PlaybackStateCompat.ACTION_REWIND
                    | PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_SEEK_TO
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    //MediaPlayer object
    private MediaPlayer mediaPlayer;

    //MediaSession
    private MediaSessionManager mediaSessionManager;
    /**
     * Created in initMediaSession and released there, or in onDestroy, when it is replaced; stop()
     * keeps it so a controller can still call onPlay.
     */
    private MediaSessionCompat mediaSession;

    /**
     * Set by requestAudioFocus and later used by removeAudioFocus to abandon focus; it stays null
     * until focus has been requested once.
     */
    private AudioManager audioManager;

    private ArrayList<Song> songs;
    private ArrayList<Album> albums;

    /**
     * Index into songs of the song to play; -1 means no song was chosen, and startMediaPlayer then
     * stops the service.
     */
    private int songIndex = -1;

    //Used to pause/resume MediaPlayer
    private boolean wasPlaying = false;
    /**
     * Playback position in milliseconds; pause, seek, fast forward, rewind and the transient focus
     * loss write it, resumeMedia seeks back to it, and startNotification publishes it in the
     * playback state.
     */
    private int resumePosition = 0;

    /**
     * Last album art loaded by Glide, reused for later notifications while the album image URL
     * stays the same.
     */
    private Bitmap cover;

    //The system calls this method when an activity, requests the service be started
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is possible because START_STICKY lets the system recreate the service
        // without redelivering the last intent; such a start does nothing here. ACTION_START is
        // the only case that fills the queue from extras (playlist, albums, index) before starting
        // playback.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_START:
                    songs = intent.getParcelableArrayListExtra(EXTRA_PLAYLIST);
                    albums = intent.getParcelableArrayListExtra(EXTRA_ALBUMS);
                    songIndex = intent.getIntExtra(EXTRA_INDEX, -1);
                    startMediaPlayer();
                    break;

                case ACTION_PAUSE_PLAY:
                    // Toggles on the player's real state, not on a stored flag, so a stale flag
                    // cannot make it pause twice.
                    if (getPlaying()) {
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
                    // Without a player there is no position or duration to report, so no update is
                    // sent.
                    if (mediaPlayer != null) {
                        sendUpdate();
                    }
                    break;

                case ACTION_SEEK_TO:
                    // A missing position extra seeks to the start, 0 ms.
                    seekTo(intent.getIntExtra(EXTRA_POSITION, 0));
                    break;
            }
        }

        // START_STICKY asks the system to restart the service after killing it, with a null
        // intent, which the check at the top accepts.
        return START_STICKY;
    }

    /**
     * Creates the notification channel needed on API 26 and later before any notification can be
     * posted under NOTIFICATION_CHANNEL_ID; low importance keeps updates silent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Create a NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "NavMusic", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Starts playback of songs[songIndex]: it takes audio focus, builds a new session if needed
     * and a new player, which starts itself once prepared. Any focus result other than granted,
     * including a delayed grant, stops the service. A RemoteException from building the session
     * skips building the player.
     */
    private void startMediaPlayer() {
        if (songIndex != -1) {
            activeSong = songs.get(songIndex);
            if (!requestAudioFocus()) {
                stopSelf();
                return;
            }

            // A null session manager means a new session is needed: first start, or after stop().
            if (mediaSessionManager == null) {
                try {
                    initMediaSession();
                    initMediaPlayer();
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            } else {
                // The player may have been released after a permanent loss of audio focus; an old
                // one is released before initMediaPlayer replaces it
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                initMediaPlayer();
            }
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // Registers the noisy-audio receiver each time playback starts here; onDestroy
            // unregisters it.
            registerReceiver(becomingNoisyReceiver, intentFilter);
        } else {
            stopSelf();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Init MediaPlayer
     */
    private void initMediaPlayer() {
        // Creates a player with this service as every listener and hands it the active song's URI.
        // prepareAsync returns at once, and onPrepared starts playback later, so callers must not
        // expect the song to be playing when this returns. If setDataSource fails the service is
        // asked to stop, and prepareAsync on that unset player then throws IllegalStateException,
        // which the second catch absorbs.
        mediaPlayer = new MediaPlayer();

        //Set up MediaPlayer event listeners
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
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns false both when no player exists and when isPlaying throws IllegalStateException, so
     * callers can use it in any player state.
     */
    public boolean getPlaying() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException ignored) {
            }
        }
        return false;
    }

    /**
     * Does its work only while mediaSessionManager is null, so the manager field is the marker for
     * whether a new session is needed. The new session is made active and set to handle media
     * buttons and transport controls, and its callback sends every command into the same methods
     * that onStartCommand uses.
     */
    private void initMediaSession() throws RemoteException {
        if (mediaSessionManager == null) {
            mediaSessionManager =
                    (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            // The session kept by stop() is released before a new one replaces it.
            if (mediaSession != null) {
                mediaSession.release();
            }
            // Create a new MediaSession
            mediaSession =
                    new MediaSessionCompat(getApplicationContext(), "AudioPlayer");

            mediaSession.getController().getTransportControls();
            mediaSession.setActive(true);

            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Attach Callback to receive MediaSession updates
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();

                    // A null player means playback was stopped or focus was lost for good; the
                    // queue and position are read back from storage, playback is rebuilt, and the
                    // notification is shown as playing before the new player is prepared.
                    if (mediaPlayer == null) {
                        restoreState();
                        startMediaPlayer();
                        buildNotification(true);
                    } else {
                        resumeMedia();
                    }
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

                @Override
                public void onSeekTo(long position) {
                    super.onSeekTo(position);

                    // Through seekTo(int), so resumePosition follows and a null player is skipped.
                    seekTo((int) position);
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

                @Override
                public boolean onMediaButtonEvent(@NonNull Intent mediaButtonEvent) {
                    // Key events arrive twice, once as ACTION_DOWN and once as ACTION_UP; for play
                    // and pause the default handling also runs and calls onPlay or onPause.
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    Cat.e("onMediaButtonEvent called: " + event);
                    // Only key release is handled, so one press is not acted on twice; next and
                    // previous are kept from the default handling, which acts on key press.
                    if (event.getAction() == android.view.KeyEvent.ACTION_UP)
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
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
                            default:
                                break;
                        }
                    // Returning true marks next and previous as consumed, so the default handler
                    // cannot skip a second time.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT
                            || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        return true;
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            });
        }
    }

    /**
     * Asks for permanent media focus with this service as the listener. On API 26 and later,
     * setWillPauseWhenDucked(true) means the system does not lower the volume itself but sends
     * AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK to onAudioFocusChange, which lowers it.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFocusRequest
                    focusRequest =
                    new AudioFocusRequest
                            .Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(mPlaybackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(this)
                            .build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            //noinspection deprecation
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Publishes title, artist, album and art to the session, where a null bitmap gives metadata
     * without art, and updates the complication text. notifyChange then sends META_CHANGED both as
     * a bare broadcast and as one carrying the queue. activeSong and mediaSession must already be
     * set.
     */
    private void updateMetaData(Bitmap bitmap) {

        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                        bitmap)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        activeSong.getArtist())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                        activeSong.getAlbum())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        activeSong.getTitle())
                .build());

        ComplicationHelper.updateTitle(this, activeSong.getTitle(), activeSong.getArtist());

        notifyChange(META_CHANGED);
    }

    /**
     * Sends two broadcasts with the same action: a bare one first, then one with the index, queue,
     * albums and playing state.
     */
    private void notifyChange(@NonNull String what) {
        handleAndSendChangeInternal(what);
        sendPublicIntent(what);
    }

    private void handleAndSendChangeInternal(@NonNull String what) {
        sendChangeInternal(what);
    }

    /**
     * Called from onPrepared before any cover is ready; the Glide callback in buildNotification
     * later calls the bitmap overload with the art.
     */
    private void updateMetaData() {
        updateMetaData(null);
    }

    /**
     * Starts only a player that is not already playing, and marks the complication as playing in
     * both cases; it sends no broadcast and leaves the notification as it is.
     */
    public void playMedia() {
        if (mediaPlayer != null) {
            if (!getPlaying()) {
                mediaPlayer.start();
            }
            ComplicationHelper.updatePlayPause(this, true);
        }
    }

    /**
     * Calls stop only on a playing player; the complication is set to paused whether or not the
     * player was playing.
     */
    private void stopMedia() {
        if (mediaPlayer != null) {
            try {
                if (getPlaying()) {
                    mediaPlayer.stop();
                }
                ComplicationHelper.updatePlayPause(this, false);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * The position is read right after pausing so resumeMedia can continue from there. Broadcasts
     * and the notification change only when the player was playing, while the complication is
     * always set to paused.
     */
    public void pauseMedia() {
        if (mediaPlayer != null) {
            try {
                if (getPlaying()) {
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
     * Seeks to resumePosition before starting, because an AUDIOFOCUS_LOSS_TRANSIENT pause or a
     * pauseMedia call stored it there. If the player is in a state where it cannot start, playback
     * is rebuilt through startMediaPlayer.
     */
    public void resumeMedia() {
        if (mediaPlayer != null) {
            try {
                if (!getPlaying()) {
                    mediaPlayer.seekTo(resumePosition);
                    mediaPlayer.start();

                    sendPlayPauseUpdate();
                    buildNotification(true);
                }
                ComplicationHelper.updatePlayPause(this, true);
            } catch (IllegalStateException e) {
                e.printStackTrace(); // media player could not be started, reinitialize
                startMediaPlayer();
            }
        }
    }

    /**
     * Moves to the next song, wrapping after the last: with 3 songs, index 2 becomes 0 and index 0
     * becomes 1. The old player is stopped and released and a new one prepared, and onPrepared
     * starts it. Needs a non-null songs list whenever a player exists; with no player nothing
     * moves except resumePosition.
     */
    public void skipToNext() {
        resumePosition = 0;
        if (mediaPlayer != null) {
            if (songIndex == songs.size() - 1) {
                //Last Song
                songIndex = 0;
                activeSong = songs.get(songIndex);
            } else {
                //Get next in the playlist
                activeSong = songs.get(++songIndex);
            }

            try {
                stopMedia();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            //Release the old mediaPlayer before initMediaPlayer replaces it
            try {
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            initMediaPlayer();
            buildNotification(true);
        }
    }

    /**
     * Mirror of skipToNext: with 3 songs, index 0 wraps to 2 and index 2 becomes 1.
     */
    public void skipToPrevious() {
        resumePosition = 0;
        if (mediaPlayer != null) {
            if (songIndex == 0) {
                //First Song
                songIndex = songs.size() - 1;
                activeSong = songs.get(songIndex);
            } else {
                //Get previous in playlist
                activeSong = songs.get(--songIndex);
            }

            stopMedia();
            //release the old mediaPlayer before initMediaPlayer replaces it
            try {
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            initMediaPlayer();
            // Published as playing even though the new player is still preparing; onPrepared
            // rebuilds the notification from the player's real state.
            buildNotification(true);
        }
    }

    /**
     * Jumps SKIP_LENGTH ms ahead, or to the next song when that would pass the end: at 170000 ms
     * in a 180000 ms song, 185000 is not less than 180000, so the queue advances instead of
     * seeking.
     */
    public void fastForward() {
        if (mediaPlayer != null) {
            int newPosition = mediaPlayer.getCurrentPosition() + SKIP_LENGTH;
            if (newPosition >= mediaPlayer.getDuration()) {
                skipToNext();
            } else {
                mediaPlayer.seekTo(newPosition);
                resumePosition = newPosition;

                sendUpdate();
            }
        }
    }

    /**
     * Jumps SKIP_LENGTH ms back, clamped at the start: 10000 - 15000 = -5000 becomes 0.
     */
    public void rewind() {
        if (mediaPlayer != null) {
            int newPosition = mediaPlayer.getCurrentPosition() - SKIP_LENGTH;
            if (newPosition < 0) {
                newPosition = 0;
            }
            mediaPlayer.seekTo(newPosition);
            resumePosition = newPosition;
            sendUpdate();
        }
    }

    /**
     * Only records the position and seeks; no broadcast or notification update follows.
     */
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            resumePosition = position;
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Send a message to anyone listening to this app (no permission required)
     */
    private void sendPublicIntent(@NonNull String what) {
        // The extras are keyed "songIndex", "Songs", "Albums" and "playing", unlike the EXTRA_
        // keys that sendUpdate uses.
        Intent intent = new Intent(what);
        intent.putExtra("songIndex", songIndex);
        intent.putParcelableArrayListExtra("Songs", songs);
        intent.putParcelableArrayListExtra("Albums", albums);
        try {
            intent.putExtra("playing", getPlaying());
        } catch (NullPointerException nullPointer) {
            intent.putExtra("playing", true);
        }
        sendBroadcast(intent);
    }

    /**
     * Send a message to just our app
     */
    private void sendChangeInternal(String what) {
        // Carries no extras; receivers learn only which change happened.
        sendBroadcast(new Intent(what));
    }

    /**
     * Rebuilds the playback notification for activeSong and posts it through startNotification.
     * Album art follows one of two paths: an album without an image URL starts AlbumLoaderTask,
     * whose result calls back here; an album with a new URL, or no cached cover, loads it with
     * Glide. The Glide callback arrives later and adds the art to whichever builder is current.
     * isPlaying controls the ongoing flag and foreground state, while the play or pause button
     * follows the player's actual state.
     */
    private void buildNotification(final boolean isPlaying) {

        Album album = activeSong.getSongAlbum(albums);
        if (album.getImageUrl() == null) {
            // The previous album's cover is not this song's.
            cover = null;
            new AlbumLoaderTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, album);
        }

        if (album.getImageUrl() != null &&
                (!album.getImageUrl().equals(lastImageUrl) || cover == null)) {
            // Recorded before the load finishes, so later calls for the same album do not start a
            // second Glide load once cover is set.
            lastImageUrl = album.getImageUrl();

            Cat.d("loading a new image");
            final int size = DimenHelper.GetScreenSize(this);
            Glide.with(this)
                    .asBitmap()
                    .load(album.getImageUrl())
                    .into(new SimpleTarget<Bitmap>(size, size) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap largeIcon,
                                                    Transition<? super Bitmap> transition) {
                            cover = largeIcon;
                            // The builder is the one built below, or a newer one, so the art lands
                            // on the latest notification, which is then posted again with the art
                            // in the session metadata.
                            if (builder != null) {
                                builder.setLargeIcon(largeIcon);
                                updateMetaData(largeIcon);
                                startNotification(isPlaying);
                            }
                        }
                    });
        }

        NotificationCompat.Action pausePlayAction;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pausePlayAction = generateAction(R.drawable.ic_pause_black_32dp, "Pause");
        } else {
            pausePlayAction = generateAction(R.drawable.ic_play_arrow_black_32dp, "Play");
        }

        builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.navmusic_icon)
                .setContentTitle(activeSong.getTitle())
                .setContentText(activeSong.getArtist())
                .setContentIntent(PendingIntentHelper.getOpenMainActivityIntent(this))
                .setOngoing(isPlaying)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_skip_previous_black_24dp, "Skip Back",
                        PendingIntentHelper.getSeekBackwardIntent(this))
                .addAction(pausePlayAction)
                .addAction(R.drawable.ic_skip_next_black_24dp, "Skip Forward",
                        PendingIntentHelper.getSeekForwardIntent(this))
                .setDeleteIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                                this,
                                PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .setContentTitle(activeSong.getTitle())
                .setContentText(activeSong.getArtist());
        if (cover != null) {
            builder.setLargeIcon(cover);
        }

        if (mediaSession != null) {
            startNotification(isPlaying);
        }

    }

    /**
     * Every generated action fires the same play or pause intent; only the icon and title change.
     */
    @NonNull
    private NotificationCompat.Action
    generateAction(int icon, @NonNull String title) {
        return
                new NotificationCompat.
                        Action.Builder(
                        icon,
                        title, PendingIntentHelper.getPlayPauseIntent(this)).build();

    }

    private Song activeSong;
    /**
     * Kept so the asynchronous Glide callback can add the cover to the notification built most
     * recently.
     */
    private NotificationCompat.Builder builder;
    /**
     * URL of the last art requested from Glide; a matching URL with a cached cover skips another
     * load.
     */
    private String lastImageUrl;

    /**
     * Publishes the playback state, with the advertised actions, resumePosition and speed 1.0, and
     * then shows the notification. While playing it becomes the foreground notification, which
     * keeps the service running; when paused, the service leaves the foreground but the
     * notification is kept and posted again under the same id.
     */
    private void startNotification(boolean isPlaying) {
        mediaSession.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setActions(MEDIA_SESSION_ACTIONS)
                        .setState(isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                                resumePosition,
                                1.0f)
                        .build());
        if (isPlaying) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            // STOP_FOREGROUND_DETACH needs API 24; older versions use stopForeground(false), which
            // also keeps the notification.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_DETACH);
            } else {
                stopForeground(false);
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
    }

    @SuppressWarnings("unused")
    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }


    //Noisy headphones broadcast receiver
    private BecomingNoisyReceiver becomingNoisyReceiver = new BecomingNoisyReceiver();

    //Used to load the album image for the notification
    private static class AlbumLoaderTask extends AsyncTask<Album, Void, String> {
        /**
         * Sentinel returned on any lookup failure; onPostExecute ignores it.
         */
        private final String UNDEFINED_STATUS = "undefined";
        private Album album;
        /**
         * Holds the service weakly, so a running request does not keep a finished service from
         * being collected; each use checks for null.
         */
        private WeakReference<MediaPlayerService> mediaPlayerServiceWeakReference;

        public AlbumLoaderTask(MediaPlayerService mediaPlayerService) {
            mediaPlayerServiceWeakReference = new WeakReference<>(mediaPlayerService);
        }

        //Run on background thread
        @Override
        protected String doInBackground(Album... albums) {
            // Runs a synchronous last.fm album lookup by title and artist and returns the largest
            // image URL found. A null response body or album, a missing image or a network error
            // all end in UNDEFINED_STATUS.
            album = albums[0];

            //Try to load last.fm album image
            MediaPlayerService mediaPlayerService = mediaPlayerServiceWeakReference.get();
            if (mediaPlayerService != null) {
                LastFMRestClient lastFMRestClient = new LastFMRestClient(
                        LastFMRestClient.createDefaultOkHttpClientBuilder(mediaPlayerService).build()
                );
                try {
                    Response<LastFmAlbum> response = lastFMRestClient
                            .getApiService()
                            .getAlbumInfo(album.getTitle(), album.getArtist(), null)
                            .execute();
                    LastFmAlbum lastFmAlbum = response.body();
                    LastFmAlbum.Album lastAlbum = lastFmAlbum.getAlbum();

                    if (lastAlbum != null) {
                        try {
                            return new GlideUrl(LastFMUtil.getLargestAlbumImageUrl(lastAlbum.getImage())).toString();
                        } catch (IllegalArgumentException | NullPointerException ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (IOException | NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
            return UNDEFINED_STATUS;
        }

        //Runs on the UI thread
        @Override
        protected void onPostExecute(String url) {
            // On success the URL is stored on the album, so the next buildNotification finds a URL
            // and loads it with Glide, and the notification is rebuilt at once with the current
            // playing state.
            if (!url.equals(UNDEFINED_STATUS)) {
                //Store the new album image url
                album.setImageUrl(url);
                MediaPlayerService mediaPlayerService = mediaPlayerServiceWeakReference.get();
                if (mediaPlayerService != null) {
                    mediaPlayerService.buildNotification(mediaPlayerService.getPlaying());
                }
            }
        }
    }

    /**
     * Runs once the player made by initMediaPlayer has prepared; this is where each new song
     * actually starts. It refreshes the notification first, then the metadata without art, then
     * sends the broadcast that carries position and duration.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        playMedia();

        buildNotification(mp.isPlaying());
        updateMetaData();
        sendUpdate();
    }

    /**
     * Handle the audio focus call backs
     */
    @Override
    public void onAudioFocusChange(int focusState) {
        //Invoked when the audio focus of the system is updated.
        if (mediaPlayer != null) {
            // With no player, focus changes are ignored.
            switch (focusState) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    if (!getPlaying() && wasPlaying) {
                        mediaPlayer.start();
                        wasPlaying = false;
                    }
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: stop playback and release
                    // media player
                    if (getPlaying()) {
                        mediaPlayer.stop();
                    }
                    // With the player released and null, the playback controls do nothing until
                    // the session's onPlay rebuilds it from saved state.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    if (getPlaying()) {
                        mediaPlayer.pause();
                        // Kept so a later resumeMedia continues from here.
                        resumePosition = mediaPlayer.getCurrentPosition();
                        wasPlaying = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing
                    // at an attenuated level
                    if (getPlaying()) {
                        // Lowers both channels to a tenth of full volume; AUDIOFOCUS_GAIN sets
                        // them back to 1.0.
                        mediaPlayer.setVolume(0.1f, 0.1f);
                    }
                    break;
            }
        }

    }

    /**
     * Receives the system broadcast that audio is about to come out of the speaker, for example
     * when headphones are unplugged, and pauses.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //pause audio on ACTION_AUDIO_BECOMING_NOISY
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pauseMedia();
            }
        }
    }

    /**
     * A null audioManager means focus was never requested, and that counts as released.
     */
    @SuppressWarnings("deprecation")
    private boolean removeAudioFocus() {
        boolean isReleased;

        try {
            isReleased = audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (NullPointerException ex) {
            isReleased = true;
            ex.printStackTrace();
        }
        return isReleased;
    }

    /**
     * Saves state first, while the player still exists, so the live position is stored.
     * Unregistering throws when startMediaPlayer never registered the receiver, which is caught.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Cat.d("Destroying self");
        saveState();
        // A player still held here (a start without an index, a system stop) is released with its
        // session and audio focus; after stop() the session stays, so a controller can play again.
        if (mediaPlayer != null) {
            stopMedia();
            mediaPlayer.release();
            mediaPlayer = null;
            mediaSession.release();
            removeAudioFocus();
        }
        try {
            unregisterReceiver(becomingNoisyReceiver);
        } catch (IllegalStateException | IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends playback and the service. The player is released and mediaSessionManager cleared, focus
     * is given up, the complication is set to paused and ACTION_STOPPED is broadcast. stopSelf
     * then leads to onDestroy, which saves the queue with resumePosition because the player is now
     * null.
     */
    private void stop() {
        if (mediaPlayer != null) {
            stopMedia();
            mediaPlayer.release();
            mediaPlayer = null;
            // Clearing this makes the next startMediaPlayer call initMediaSession again, which
            // releases this MediaSessionCompat and creates a new one.
            mediaSessionManager = null;
        }
        removeAudioFocus();

        ComplicationHelper.updatePlayPause(this, false);

        sendStop();

        //Stop the service
        stopSelf();
    }

    /**
     * Step in milliseconds for fastForward and rewind.
     */
    private final static int SKIP_LENGTH = 15 * 1000; // 15 seconds

    /**
     * We save the state of the mediaplayer to a preference so that it can populate even
     * after the playlist activity is destroyed
     */
    private void saveState() {
        // A queue given without an index has no active song and is not saved.
        if (songs != null && songIndex != -1) {
            // Snapshot of the queue and position that restoreState reads back when the session's
            // onPlay finds no player.
            SongLibrary songLibrary = new SongLibrary();
            songLibrary.setAlbums(albums);
            songLibrary.setPlaylist(songs);
            songLibrary.setIndex(songIndex);
            if (mediaPlayer != null) {
                resumePosition = mediaPlayer.getCurrentPosition();
            }
            songLibrary.setLastPosition(resumePosition);
            SettingsUtil.SetLastSongState(this, songLibrary);
            // activeSong is set whenever songIndex is.
            Cat.d("Active song was saved " + activeSong.getTitle()
                    + " with uri " + activeSong.getUri());
        } else {
            Cat.d("No songs need to be saved");
        }
    }

    private void restoreState() {
        // Reads back what saveState stored and picks activeSong from the restored index;
        // resumePosition is set, but the new player starts from the beginning.
        SongLibrary songLibrary = SettingsUtil.GetLastSongState(this);
        albums = songLibrary.getAlbums();
        songs = songLibrary.getPlaylist();
        songIndex = songLibrary.getIndex();
        resumePosition = songLibrary.getLastPosition();
        activeSong = songs.get(songIndex);
        Cat.d("Active song was loaded " + activeSong.getTitle()
                + " with uri " + activeSong.getUri());
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {

    }

    /**
     * Advancing at the end of each song, with the wrap in skipToNext, makes the queue loop.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        skipToNext();
    }

    /**
     * Any player error ends the service. Returning false means the player also calls onCompletion,
     * whose skipToNext then finds the field null and only resets resumePosition.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        stop();
        return false;
    }

    /**
     * Info events are not handled; returning false reports that.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {

    }

    /**
     * Removes the notification when an uncaught exception reaches this handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        dismissNotification();
    }

    /**
     * Leaves the foreground and removes the notification, then cancels it by id as well.
     */
    private void dismissNotification() {
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Full state broadcast with action ACTION_SONG_CHANGED, carrying index, queue, albums, playing
     * flag, position and duration under the EXTRA_ keys.
     */
    private void sendUpdate() {
        Intent broadcastIntent = new Intent(BROADCAST_UPDATE);
        broadcastIntent.setAction(ACTION_SONG_CHANGED);
        broadcastIntent.putExtra(EXTRA_INDEX, songIndex);
        broadcastIntent.putExtra(EXTRA_PLAYLIST, songs);
        broadcastIntent.putExtra(EXTRA_ALBUMS, albums);
        broadcastIntent.putExtra(EXTRA_PLAYING, getPlaying());
        broadcastIntent.putExtra(EXTRA_POSITION, getPosition());
        broadcastIntent.putExtra(EXTRA_DURATION, getDuration());
        sendBroadcast(broadcastIntent);
        Cat.d("Sent update");
    }

    /**
     * Returns 0 when there is no player or the player cannot report a position.
     */
    private int getPosition() {
        int position;
        try {
            position = mediaPlayer.getCurrentPosition();
        } catch (NullPointerException | IllegalStateException ex) {
            position = 0;
        }
        return position;
    }

    /**
     * Same fallback as getPosition: 0 without a usable player.
     */
    private int getDuration() {
        int duration;
        try {
            duration = mediaPlayer.getDuration();
        } catch (NullPointerException | IllegalStateException ex) {
            duration = 0;
        }
        return duration;
    }

    /**
     * Reads the state after the pause or start has happened, so the action reports the outcome.
     */
    private void sendPlayPauseUpdate() {
        Intent broadcastIntent = new Intent(BROADCAST_UPDATE);
        if (getPlaying()) {
            broadcastIntent.setAction(ACTION_PLAYED);
        } else {
            broadcastIntent.setAction(ACTION_PAUSED);
        }
        sendBroadcast(broadcastIntent);
    }

    private void sendStop() {
        Intent broadcastIntent = new Intent(BROADCAST_UPDATE);
        broadcastIntent.setAction(ACTION_STOPPED);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Intent actions that onStartCommand handles, apart from ACTION_SONG_CHANGED, which is sent by
     * sendUpdate.
     */
    public static final String ACTION_REQUEST_UPDATE = "com.lantetor.navmusic.ACTION_REQUEST_UPDATE";
    public static final String ACTION_SONG_CHANGED = "com.lantetor.navmusic.ACTION_SONG_CHANGED";
    public static final String ACTION_SEEK_TO = "com.lantetor.navmusic.ACTION_SEEK_TO";
    public static final String ACTION_FAST_FORWARD = "com.lantetor.navmusic.ACTION_FAST_FORWARD";
    public static final String ACTION_REWIND = "com.lantetor.navmusic.ACTION_REWIND";

    /**
     * Extra keys shared by the ACTION_START intent and the sendUpdate broadcast.
     */
    public static final String EXTRA_POSITION = "com.lantetor.navmusic.EXTRA_POSITION";
    public static final String EXTRA_INDEX = "com.lantetor.navmusic.EXTRA_INDEX";
    public static final String EXTRA_PLAYLIST = "com.lantetor.navmusic.EXTRA_PLAYLIST";
    public static final String EXTRA_ALBUMS = "com.lantetor.navmusic.EXTRA_ALBUMS";
    public static final String EXTRA_PLAYING = "com.lantetor.navmusic.EXTRA_PLAYING";
    public static final String EXTRA_DURATION = "com.lantetor.navmusic.EXTRA_DURATION";

    /**
     * Action of the two broadcasts that updateMetaData sends through notifyChange.
     */
    public static final String META_CHANGED = "com.lantetor.navmusic.metachanged";
}
