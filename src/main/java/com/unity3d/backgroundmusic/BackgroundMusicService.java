/*
 * Plays music in an Android service that a Unity app both starts and binds to, holding a partial
 * wake lock and a foreground media notification while it runs. Remote songs either pass an HTTP
 * HEAD check in CheckUrlTask or are downloaded into a private cache folder by
 * DownloadAndCacheTask. playMusicInternal then resets the single MediaPlayer and prepares it
 * asynchronously, and onPrepared starts playback. Notification buttons send action intents back to
 * onStartCommand, and playlist, repeat and random settings steer onCompletion and next/previous.
 * Results go back to Unity through reflective UnitySendMessage calls, and updateNotification
 * repaints the notification after most state changes.
 */
package com.unity3d.backgroundmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background Music Service
 */
public class BackgroundMusicService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "BackgroundMusicService";
    private static final String CHANNEL_ID = "BackgroundMusicChannel";
    /**
     * Shared by startForeground, notify and cancel, so each update replaces the one posted
     * notification and cancel removes that same one.
     */
    private static final int NOTIFICATION_ID = 1001;

    // Action constants for media controls
    private static final String ACTION_PREVIOUS = "ACTION_PREVIOUS";
    private static final String ACTION_PLAY = "ACTION_PLAY";
    private static final String ACTION_PAUSE = "ACTION_PAUSE";
    private static final String ACTION_NEXT = "ACTION_NEXT";

    /**
     * One instance is made in onCreate and reused for every song through reset. onDestroy releases
     * it and sets it to null, which is why the public methods check for null.
     */
    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;
    /**
     * True only between onPrepared and the next reset. getCurrentPosition, getDuration, seekTo and
     * resumeMusic check it because MediaPlayer rejects those calls in its idle and preparing
     * states.
     */
    private boolean isPrepared = false;
    /**
     * Set after each prepareAsync and cleared once onPrepared has started playback. A prepare that
     * completes with the flag false leaves the player prepared but silent.
     */
    private boolean shouldPlayWhenPrepared = false;
    private String currentUrl;
    /**
     * Counts retries of the current song. playMusic sets it back to 0, and handlePlaybackError
     * stops retrying once it reaches MAX_RETRY.
     */
    private int retryCount = 0;
    private static final int MAX_RETRY = 3;
    /**
     * Shown as the notification text and returned by getCurrentSongName. Each play call overwrites
     * it.
     */
    private String currentSongName = "Unknown Song";
    private String appName = ""; // App name from Unity
    /**
     * Folder under internal app storage where DownloadAndCacheTask writes files named by
     * getCacheFileName.
     */
    private File cacheDir;

    // Playlist support
    private String[] playlistUrls = null;
    /**
     * Parallel to playlistUrls. setPlaylist only accepts arrays of equal length, so one index
     * picks both a URL and its display name.
     */
    private String[] playlistNames = null;
    /**
     * Index into both playlist arrays. playNextSong and playPreviousSong move it, and setPlaylist
     * stores the caller's value as given.
     */
    private int currentPlaylistIndex = 0;
    private boolean isRandomMode = false;
    private static final int PLAY_REPEAT_NONE = 0;
    private static final int PLAY_REPEAT_ONE = 1;
    private static final int PLAY_REPEAT_ALL = 2;
    /**
     * setRepeatMode stores any int, and onCompletion treats every value other than 1 and 2 as no
     * repeat.
     */
    private int repeatMode = PLAY_REPEAT_NONE; // 0=none, 1=repeat one, 2=repeat all

    // Tracks whether the service is running in the foreground
    private boolean isForegroundStarted = false;

    /**
     * Returned by every onBind call, so all clients share this one binder object.
     */
    private final IBinder binder = new MusicBinder();

    /**
     * Gives a client in the same process a direct reference to the running service, so it can call
     * the public methods below without going through intents.
     */
    public class MusicBinder extends Binder {
        public BackgroundMusicService getService() {
            return BackgroundMusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service created");

        // Default title, kept until setAppName supplies a non-empty name.
        appName = "Music Player";

        // Create cache directory
        cacheDir = new File(getFilesDir(), "MusicCache");
        // Creates the cache folder, with any missing parents, the first time the service runs.
        // Later runs find it and skip this step.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // On Android 8.0 and later the channel must exist before updateNotification posts the
        // first notification.
        createNotificationChannel();

        // Setup wake lock to prevent CPU from sleeping
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the screen is off. It is held from
        // here until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackgroundMusic::WakeLock");
        wakeLock.acquire();

        // Initialize MediaPlayer
        initializeMediaPlayer();
    }

    /**
     * Registers this service for prepared, completion and error events. It runs once, and later
     * songs reuse the player through reset instead of creating a new one.
     */
    private void initializeMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service started");

        // Handle media control actions
        if (intent != null && intent.getAction() != null) {
            // Taps on the notification's buttons arrive here, carrying one of the ACTION_ strings
            // as the intent action.
            handleMediaAction(intent.getAction());
        }

        // Don't start foreground immediately - wait for music to start playing
        // Only create notification when actually playing music
        Log.d(TAG, "Service started, waiting for music to play before showing notification");

        // START_STICKY asks the system to recreate the service after killing it. The restart calls
        // onStartCommand with a null intent, which the check above skips.
        return START_STICKY; // Continue running until manually stopped
    }

    /**
     * Unknown actions fall through the switch and do nothing. Play and pause act only when the
     * player state allows them, so a stale button press is ignored and Unity is not told about it.
     */
    private void handleMediaAction(String action) {
        Log.d(TAG, "Handling media action: " + action);

        switch (action) {
            case ACTION_PREVIOUS:
                playPreviousSong();
                break;
            case ACTION_NEXT:
                playNextSong();
                break;
            case ACTION_PLAY:
                // Resume requires isPrepared, so Play pressed while a song is still preparing does
                // nothing here. onPrepared still starts that song if shouldPlayWhenPrepared is
                // set.
                if (mediaPlayer != null && isPrepared && !mediaPlayer.isPlaying()) {
                    resumeMusic();
                    notifyUnityMediaAction("play");
                }
                break;
            case ACTION_PAUSE:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pauseMusic();
                    notifyUnityMediaAction("pause");
                }
                break;
        }
    }

    /**
     * Reaches UnityPlayer.UnitySendMessage by reflection and calls OnMediaActionFromService on the
     * object named MusicPlayerScreen, passing the action text. Any lookup or invoke failure is
     * logged and dropped, so the media controls keep working when Unity cannot be reached.
     */
    private void notifyUnityMediaAction(String action) {
        // Send media control actions back to Unity
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage",
                    String.class, String.class, String.class);
            // UnitySendMessage is static, so the invoke target is null. The three strings are the
            // object name, the method name and the message.
            unitySendMessage.invoke(null, "MusicPlayerScreen", "OnMediaActionFromService", action);
            Log.d(TAG, "Notified Unity about media action: " + action);
        } catch (Exception e) {
            Log.e(TAG, "Failed to notify Unity about media action", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Public methods for Unity to call
    public void playMusic(String url) {
        // Same as the two-argument form, using the placeholder title "Unknown Song".
        playMusic(url, "Unknown Song");
    }

    public void playMusic(String url, String songName) {
        Log.d(TAG, "Play music: " + url + " - " + songName);

        if (url == null || url.isEmpty()) {
            Log.e(TAG, "URL is null or empty");
            // A null or empty URL changes only the notification text; the player state and
            // currentUrl stay as they were.
            updateNotification(appName, "Invalid URL");
            return;
        }

        currentUrl = url;
        this.currentSongName = songName;
        retryCount = 0;

        // Check if it's a local file
        if (url.startsWith("file://")) {
            Log.d(TAG, "Local file detected, playing directly");
            playMusicInternal(url); // Play local file directly
        } else {
            // Posting the notification before the asynchronous check puts the service in the
            // foreground while the check runs.
            updateNotification(appName, currentSongName);
            // Check if URL is valid before playing
            new CheckUrlTask().execute(url);
        }
    }

    /**
     * Stops and resets the shared player, points it at the new source and prepares it
     * asynchronously; playback itself starts in onPrepared. Errors from setDataSource go to
     * handlePlaybackError, while errors during preparation arrive through onError instead.
     */
    private void playMusicInternal(String url) {
        try {
            Log.d(TAG, "playMusicInternal called with URL: " + url);

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    Log.d(TAG, "Stopping current playback");
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                // reset returns the player to the idle state, where setDataSource is allowed.
                // Clearing the flag makes the position, duration and seek calls return defaults
                // until the next onPrepared.
                isPrepared = false;
            }

            // Check if this is a local file URL
            if (url.startsWith("file://")) {
                // Remove "file://" prefix and play from local file
                String filePath = url.substring(7);
                Log.d(TAG, "Playing from local cached file: " + filePath);
                mediaPlayer.setDataSource(filePath);
            } else {
                Log.d(TAG, "Playing from URL: " + url);
                mediaPlayer.setDataSource(url);
            }

            Log.d(TAG, "Starting async prepare, shouldPlayWhenPrepared will be set to true");
            mediaPlayer.prepareAsync();
            shouldPlayWhenPrepared = true;

            // The player was just reset and is not playing yet, so this notification shows the
            // Play button until onPrepared repaints it.
            updateNotification(appName, currentSongName);
        } catch (IOException e) {
            Log.e(TAG, "Error setting data source: " + url, e);
            handlePlaybackError("Failed to load music file");
        }
    }

    /**
     * Retries up to MAX_RETRY times, two seconds apart, by rerunning the HEAD check on currentUrl.
     * The first failure, with retryCount at 0, raises it to 1 and schedules a retry. The failure
     * seen at 3 gives up, so a song gets one attempt plus three retries.
     */
    private void handlePlaybackError(String error) {
        Log.e(TAG, error + " (Retry: " + retryCount + "/" + MAX_RETRY + ")");

        if (retryCount < MAX_RETRY) {
            retryCount++;
            updateNotification(appName, currentSongName);

            // Retry after 2 seconds
            Handler handler = new Handler();
            // A Handler made without arguments binds to the Looper of the calling thread, so the
            // delayed check is started from that thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new CheckUrlTask().execute(currentUrl);
                }
            }, 2000);
        } else {
            updateNotification(appName, "Failed to play music");
            Log.e(TAG, "Max retry attempts reached. Giving up.");
        }
    }

    public void pauseMusic() {
        Log.d(TAG, "Pause music");
        // Pauses only when the player is actually playing. The notification is repainted after the
        // pause, so its button turns to Play.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updateNotification(appName, currentSongName);
        }
    }

    public void resumeMusic() {
        Log.d(TAG, "Resume music");
        // Needs a prepared, paused player. After stopMusic the player has been reset, so resume
        // does nothing until a new song is played.
        if (mediaPlayer != null && isPrepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            updateNotification(appName, currentSongName);
        }
    }

    public void stopMusic() {
        Log.d(TAG, "Stop music");
        // Resets rather than releases, so the same player can take a new source. The notification
        // keeps the song name under the title Stopped and offers Play, which handleMediaAction
        // ignores because isPrepared is now false.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            isPrepared = false;
            updateNotification("Stopped", currentSongName);
        }
    }

    public boolean isPlaying() {
        // Reads the player's own state, so it is false while preparing, while paused and after
        // completion.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        // Returns 0 when the player is not prepared, so callers get 0 between songs instead of an
        // error. MediaPlayer reports the value in milliseconds.
        if (mediaPlayer != null && isPrepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (mediaPlayer != null && isPrepared) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public void seekTo(int position) {
        // Position in milliseconds; the call is ignored while the player is not prepared.
        if (mediaPlayer != null && isPrepared) {
            mediaPlayer.seekTo(position);
        }
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            // Applies the same gain to the left and right channels; MediaPlayer expects values
            // from 0.0 to 1.0.
            mediaPlayer.setVolume(volume, volume);
        }
    }

    // MediaPlayer callbacks
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "Media prepared, shouldPlayWhenPrepared: " + shouldPlayWhenPrepared);
        // Marks the player ready before any start, so the controls guarded by isPrepared work from
        // here on.
        isPrepared = true;
        if (shouldPlayWhenPrepared) {
            Log.d(TAG, "Auto-starting playback after prepare");
            // Starting before updateNotification makes isPlaying true, so the notification shows
            // the Pause button.
            mp.start();
            // Update notification to show playing
            updateNotification(appName, currentSongName);
            shouldPlayWhenPrepared = false; // Reset flag
        } else {
            Log.d(TAG, "Not auto-starting, shouldPlayWhenPrepared is false");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Runs when a song ends. Because onError returns false, it also runs after a playback
        // error.
        Log.d(TAG, "Media completed, repeat mode: " + repeatMode);

        switch (repeatMode) {
            // Any value set through setRepeatMode other than PLAY_REPEAT_ONE and PLAY_REPEAT_ALL
            // acts as no repeat.
            case PLAY_REPEAT_ONE: // Repeat one
                Log.d(TAG, "Repeating current song");
                if (mediaPlayer != null) {
                    try {
                        // Rewinding and starting again replays the prepared source without a new
                        // prepare, so isPrepared stays true.
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                        updateNotification(appName, currentSongName);
                    } catch (Exception e) {
                        Log.e(TAG, "Error repeating song", e);
                        // If the replay throws, Unity is told the song finished, the same as in
                        // no-repeat mode.
                        notifyUnityOnSongFinish();
                    }
                }
                break;

            case PLAY_REPEAT_ALL: // Repeat all - auto play next song
                Log.d(TAG, "Auto playing next song");
                // Repeat-all goes through playNextSong, which honours random mode. With no
                // playlist set, it only passes a "next" action to Unity.
                playNextSong();
                break;

            default: // No repeat - stop and notify Unity
                Log.d(TAG, "Stopping playback (no repeat)");
                // Nothing is playing now, so the repainted notification shows Play, and Unity
                // decides what comes next.
                updateNotification(appName, currentSongName);
                notifyUnityOnSongFinish();
                break;
        }
    }

    /**
     * Notify Unity that song has finished playing
     */
    private void notifyUnityOnSongFinish() {
        // Calls OnSongFinishedFromService on MusicPlayerScreen with an empty message; any failure
        // is only logged.
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage",
                    String.class, String.class, String.class);
            unitySendMessage.invoke(null, "MusicPlayerScreen", "OnSongFinishedFromService", "");
            Log.d(TAG, "Notified Unity about song completion");
        } catch (Exception e) {
            Log.e(TAG, "Failed to notify Unity about song completion", e);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error: " + what + ", " + extra);
        updateNotification(appName, "Playback error");
        // Returning false tells MediaPlayer the error was not handled, which makes it call
        // onCompletion next. isPrepared is not changed here.
        return false; // Let the system handle the error
    }

    // Notification management
    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26); older versions build without
        // a channel. IMPORTANCE_LOW shows the notification without a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Background Music",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Background music playback");

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the notification in three tiers. The first uses the launcher intent, or an explicit
     * UnityPlayerActivity intent if there is none, plus three buttons. If that throws, the second
     * retries with the launcher intent only. If that intent is missing or throws, a plain
     * notification without buttons is returned. The Play/Pause button follows isPlaying at build
     * time, so callers change the player state first.
     */
    private Notification createNotification(String title, String text) {
        int previousIcon = android.R.drawable.ic_media_previous;
        int nextIcon = android.R.drawable.ic_media_next;

        try {
            // Open the app when the notification is tapped
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // getLaunchIntentForPackage returns null when the package declares no launcher
            // activity.
            if (launchIntent == null) {
                launchIntent = new Intent();
                launchIntent.setClassName(getPackageName(), "com.unity3d.player.UnityPlayerActivity");
            }
            // CLEAR_TOP with SINGLE_TOP brings an existing activity instance to the front instead
            // of stacking a new one. NEW_TASK is needed because the intent is started from outside
            // an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Create media control intents
            PendingIntent playPauseIntent = createMediaActionIntent(isPlaying() ? ACTION_PAUSE : ACTION_PLAY);
            PendingIntent nextIntent = createMediaActionIntent(ACTION_NEXT);
            PendingIntent previousIntent = createMediaActionIntent(ACTION_PREVIOUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Compact-view indices follow the order in which the actions are added: 0 is
                // previous, 1 is Play/Pause and 2 is next. All three therefore appear in the
                // collapsed notification.
                return new Notification.Builder(this, CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(getApplicationInfo().icon)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setStyle(new Notification.MediaStyle()
                                .setShowActionsInCompactView(0, 1, 2))
                        .addAction(previousIcon, "Previous", previousIntent)
                        .addAction(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                                isPlaying() ? "Pause" : "Play", playPauseIntent)
                        .addAction(nextIcon, "Next", nextIntent)
                        .build();
            } else {
                // Android 7.x and below
                return new Notification.Builder(this)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .addAction(previousIcon, "Previous", previousIntent)
                        .addAction(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                                isPlaying() ? "Pause" : "Play", playPauseIntent)
                        .addAction(nextIcon, "Next", nextIntent)
                        .build();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating notification with intent", e);
        }

        // Fallback: only use the launch intent from the PackageManager
        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // This tier applies only when the package has a launcher activity; otherwise control
            // falls through to the plain notification at the end.
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                PendingIntent playPauseIntent = createMediaActionIntent(isPlaying() ? ACTION_PAUSE : ACTION_PLAY);
                PendingIntent nextIntent = createMediaActionIntent(ACTION_NEXT);
                PendingIntent previousIntent = createMediaActionIntent(ACTION_PREVIOUS);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return new Notification.Builder(this, CHANNEL_ID)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setSmallIcon(getApplicationInfo().icon)
                            .setContentIntent(contentIntent)
                            .setOngoing(true)
                            .setStyle(new Notification.MediaStyle()
                                    .setShowActionsInCompactView(0, 1, 2))
                            .addAction(previousIcon, "Previous", previousIntent)
                            .addAction(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                                    isPlaying() ? "Pause" : "Play", playPauseIntent)
                            .addAction(nextIcon, "Next", nextIntent)
                            .build();
                }
                // Reached only below Android 8.0. Unlike the first tier, it uses the app icon as
                // the small icon.
                return new Notification.Builder(this)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(getApplicationInfo().icon)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .addAction(previousIcon, "Previous", previousIntent)
                        .addAction(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                                isPlaying() ? "Pause" : "Play", playPauseIntent)
                        .addAction(nextIcon, "Next", nextIntent)
                        .build();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating notification with PackageManager", e);
        }

        // Last resort: simplest possible notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This notification has no content intent and no buttons, so tapping it opens nothing.
            return new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setOngoing(true)
                    .build();
        }
        return new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .build();
    }

    // Create intent for media actions
    private PendingIntent createMediaActionIntent(String action) {
        // Each button's PendingIntent delivers its action back to this service's onStartCommand.
        // The action's hashCode serves as the request code, giving each button its own
        // PendingIntent. FLAG_UPDATE_CURRENT reuses and updates an existing one for the same
        // action.
        Intent intent = new Intent(this, BackgroundMusicService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void updateNotification(String title, String text) {
        // The first notification promotes the service to foreground. Later ones reuse
        // NOTIFICATION_ID, so they replace the posted notification. The flag must track that
        // state, and hideNotification, stopService and onTaskRemoved clear it so the next update
        // promotes again.
        if (!isForegroundStarted) {
            // First time - start as foreground service
            startForeground(NOTIFICATION_ID, createNotification(title, text));
            isForegroundStarted = true;
            Log.d(TAG, "Started foreground service with notification");
        } else {
            // Update existing notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, createNotification(title, text));
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed - cleaning up");
        
        // Removes the notification, then frees the player and the wake lock inside one try block.
        // Any exception is logged, and super.onDestroy still runs.
        try {
            stopForeground(true); // Remove notification when service is stopped
            
            // Manually cancel notification to ensure it's removed
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
                Log.d(TAG, "Notification manually cancelled");
            }

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                // Setting the field to null makes the guarded public methods return defaults if a
                // bound client calls them after destruction.
                mediaPlayer = null;
            }

            // The isHeld check avoids releasing a lock that is not held, which would throw.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onDestroy", e);
        }

        super.onDestroy();
    }

    /**
     * Handle task removal (when app is closed/swiped away)
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "Task removed - app was killed/swiped away");
        
        // Runs when the user removes the app's task from the recent-apps list. Unlike stopService,
        // it also cancels the notification explicitly. stopSelf ends the started state, but a
        // service that still has bound clients stays alive until they unbind.
        try {
            // Clean up notification when app is closed
            stopForeground(true);
            isForegroundStarted = false;
            
            NotificationManager notificationManager = 
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
            
            // Stop the service when app is closed
            stopSelf();
        } catch (Exception e) {
            Log.e(TAG, "Error in onTaskRemoved", e);
        }
        
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stop the service manually
     */
    public void stopService() {
        Log.d(TAG, "Stopping service manually");
        // Ends the foreground state and stops the started service. onDestroy then frees the player
        // and the wake lock once no client remains bound.
        stopForeground(true);
        isForegroundStarted = false;
        stopSelf();
    }

    /**
     * Hide notification but keep service running
     */
    public void hideNotification() {
        Log.d(TAG, "Hiding notification only");
        // The flag check makes a call a no-op when the service is not in the foreground. Playback
        // continues without a notification until the next player action repaints it.
        if (isForegroundStarted) {
            stopForeground(true);
            isForegroundStarted = false;
        }
    }

    /**
     * Set app name from Unity
     */
    public void setAppName(String name) {
        // Null or empty names are ignored, keeping the previous title. A new name shows up on the
        // next notification update.
        if (name != null && !name.isEmpty()) {
            this.appName = name;
            Log.d(TAG, "App name set to: " + appName);
        }
    }

    /**
     * Set playlist for next/previous functionality
     */
    public void setPlaylist(String[] urls, String[] names, int currentIndex, boolean isRandom) {
        // Null or mismatched arrays are ignored without notice, keeping the previous playlist. The
        // fields refer to the caller's arrays, not copies.
        if (urls != null && names != null && urls.length == names.length) {
            this.playlistUrls = urls;
            this.playlistNames = names;
            this.currentPlaylistIndex = currentIndex;
            this.isRandomMode = isRandom;
            Log.d(TAG, "Playlist set with " + urls.length + " songs, current index: " + currentIndex + ", random: " + isRandom);
        }
    }

    /**
     * Set repeat mode
     */
    public void setRepeatMode(int mode) {
        // No range check: 0, 1 and 2 are the meaningful values, and any other value behaves like
        // 0.
        this.repeatMode = mode;
        Log.d(TAG, "Repeat mode set to: " + mode);
    }

    /**
     * Get current song name
     */
    public String getCurrentSongName() {
        return currentSongName;
    }

    /**
     * Auto play next song in playlist - completely autonomous
     */
    private void playNextSong() {
        // Without a playlist, the request goes to Unity as a "next" action. Otherwise this picks
        // the next index, plays that song through the cache and tells Unity the new name.
        // Sequential example with 3 songs: index 2 becomes (2+1)%3 = 0, wrapping to the start.
        if (playlistUrls == null || playlistUrls.length == 0) {
            Log.d(TAG, "No playlist available for next song");
            notifyUnityMediaAction("next");
            return;
        }

        // Calculate next index in random or sequential order
        if (isRandomMode) {
            // With one song there is no other index to draw, so the same song plays again. With
            // more songs, the loop redraws until the index differs from the current one.
            if (playlistUrls.length > 1) {
                // Generate random index different from current
                int newIndex;
                do {
                    newIndex = (int) (Math.random() * playlistUrls.length);
                } while (newIndex == currentPlaylistIndex);
                currentPlaylistIndex = newIndex;
            }
        } else {
            currentPlaylistIndex = (currentPlaylistIndex + 1) % playlistUrls.length;
        }

        Log.d(TAG, "Auto-playing next song: " + playlistNames[currentPlaylistIndex] + " (index: " + currentPlaylistIndex + ")");
        // Playback starts asynchronously, so Unity hears about the change before the song is
        // actually playing.
        playMusicWithCache(playlistUrls[currentPlaylistIndex], playlistNames[currentPlaylistIndex]);
        
        // Notify Unity UI about song change
        notifyUnitySongChanged(playlistNames[currentPlaylistIndex]);
    }

    /**
     * Auto play previous song in playlist - completely autonomous
     */
    private void playPreviousSong() {
        // Mirrors playNextSong. Adding the length before the modulo keeps the index non-negative:
        // with 3 songs, index 0 gives (0-1+3)%3 = 2, the last song, where Java's (0-1)%3 would
        // give -1.
        if (playlistUrls == null || playlistUrls.length == 0) {
            Log.d(TAG, "No playlist available for previous song");
            notifyUnityMediaAction("previous");
            return;
        }

        // Calculate previous index in random or sequential order
        if (isRandomMode) {
            if (playlistUrls.length > 1) {
                // Generate random index different from current
                int newIndex;
                do {
                    // Random mode draws exactly as playNextSong does, so "previous" does not
                    // return to the song played before.
                    newIndex = (int) (Math.random() * playlistUrls.length);
                } while (newIndex == currentPlaylistIndex);
                currentPlaylistIndex = newIndex;
            }
        } else {
            currentPlaylistIndex = (currentPlaylistIndex - 1 + playlistUrls.length) % playlistUrls.length;
        }

        Log.d(TAG, "Auto-playing previous song: " + playlistNames[currentPlaylistIndex] + " (index: " + currentPlaylistIndex + ")");
        playMusicWithCache(playlistUrls[currentPlaylistIndex], playlistNames[currentPlaylistIndex]);
        
        // Notify Unity UI about song change
        notifyUnitySongChanged(playlistNames[currentPlaylistIndex]);
    }

    /**
     * Notify Unity UI that current song has changed
     */
    private void notifyUnitySongChanged(String songName) {
        // Calls OnSongChangedFromService on MusicPlayerScreen with the new display name; any
        // failure is only logged.
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage",
                    String.class, String.class, String.class);
            unitySendMessage.invoke(null, "MusicPlayerScreen", "OnSongChangedFromService", songName);
            Log.d(TAG, "Notified Unity about song change: " + songName);
        } catch (Exception e) {
            Log.e(TAG, "Failed to notify Unity about song change", e);
        }
    }

    // Check if URL is valid
    private boolean isUrlValid(String urlString) {
        // Sends a HEAD request with 5-second connect and read timeouts and accepts only status
        // 200. Any other code, including other 2xx codes, and any exception, such as a timeout or
        // a non-HTTP URL failing the cast, returns false. The network call blocks, so it must run
        // off the main thread, as it does in CheckUrlTask.
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();
            connection.disconnect();

            Log.d(TAG, "URL check response code: " + responseCode);
            return responseCode == HttpURLConnection.HTTP_OK;

        } catch (Exception e) {
            Log.e(TAG, "Error checking URL: " + urlString, e);
            return false;
        }
    }

    // Play music with cache support
    private void playMusicWithCache(String url, String songName) {
        Log.d(TAG, "Playing music with cache: " + url + " - " + songName);

        // Sets both fields up front; playMusic overwrites them again once a cached file or the
        // stream is chosen.
        currentUrl = url;
        this.currentSongName = songName;

        // The same URL always maps to the same file name, so a later call for that URL finds the
        // earlier download.
        String cacheFileName = getCacheFileName(url);
        File cacheFile = new File(cacheDir, cacheFileName);

        // A file that exists counts as cached. A miss shows "(Loading...)" next to the song name
        // until the download finishes and playback begins.
        if (cacheFile.exists()) {
            Log.d(TAG, "Playing from cache: " + cacheFile.getAbsolutePath());
            playMusic("file://" + cacheFile.getAbsolutePath(), songName);
        } else {
            Log.d(TAG, "Not cached, downloading: " + url);
            updateNotification(appName, songName + " (Loading...)");
            new DownloadAndCacheTask(url, songName, cacheFile).execute();
        }
    }

    // AsyncTask to check URL
    private class CheckUrlTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Set in doInBackground and read in onPostExecute, which runs afterwards, so
         * playMusicInternal receives the URL that was checked.
         */
        private String urlToCheck;

        @Override
        protected Boolean doInBackground(String... urls) {
            urlToCheck = urls[0];
            // Runs on a background thread, which keeps the blocking HEAD request off the main
            // thread.
            return isUrlValid(urlToCheck);
        }

        @Override
        protected void onPostExecute(Boolean isValid) {
            // Runs on the main thread. A valid URL goes to playMusicInternal, and an invalid one
            // goes to the retry logic, which reruns this task on currentUrl.
            if (isValid) {
                Log.d(TAG, "URL is valid, starting playback");
                playMusicInternal(urlToCheck);
            } else {
                Log.e(TAG, "URL is not valid or not accessible");
                handlePlaybackError("Music file not accessible");
            }
        }
    }

    // AsyncTask to download and cache
    private class DownloadAndCacheTask extends AsyncTask<Void, Void, Boolean> {
        private String url;
        private String songName;
        private File cacheFile;

        public DownloadAndCacheTask(String url, String songName, File cacheFile) {
            this.url = url;
            this.songName = songName;
            this.cacheFile = cacheFile;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Downloads with the default GET method and 10-second timeouts, copying the body into
            // the cache file in 4096-byte chunks. Only status 200 creates a file; any other code
            // returns false without writing one.
            try {
                Log.d(TAG, "Starting download: " + url);

                URL urlObj = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Download response code: " + responseCode + " for URL: " + url);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Try-with-resources closes both streams before the finally block disconnects,
                    // even when the copy throws. The exception then reaches the outer catch.
                    try (InputStream inputStream = connection.getInputStream();
                         FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        connection.disconnect();
                    }

                    Log.d(TAG, "Download completed: " + cacheFile.getAbsolutePath());
                    return true;
                } else {
                    Log.e(TAG, "Download failed with response code: " + responseCode);
                    connection.disconnect();
                    return false;
                }

            } catch (Exception e) {
                Log.e(TAG, "Download error: " + url, e);
                // A partial file would be taken for a cached song next time.
                cacheFile.delete();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On success, the new file plays as a local source. On failure, playMusic gets the
            // remote URL, which goes through the HEAD check and the retry path.
            if (success) {
                Log.d(TAG, "Playing downloaded file: " + cacheFile.getAbsolutePath());
                playMusic("file://" + cacheFile.getAbsolutePath(), songName);
            } else {
                Log.e(TAG, "Download failed for: " + url + ", trying to stream directly");
                // Fallback to streaming
                playMusic(url, songName);
            }
        }
    }

    // Generate cache file name
    private String getCacheFileName(String url) {
        // Names the file after the URL's hashCode plus an extension. A URL containing .ogg in any
        // letter case, such as one ending in Song.OGG, gets .ogg; every other URL gets .mp3.
        // hashCode can be negative, giving names such as -1234567.mp3.
        String extension = ".mp3"; // Default
        if (url.toLowerCase().contains(".ogg")) {
            extension = ".ogg";
        }
        return String.valueOf(url.hashCode()) + extension;
    }
}
