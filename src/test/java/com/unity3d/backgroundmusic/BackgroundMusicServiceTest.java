/*
 * Tests BackgroundMusicService under Robolectric. A local HTTP server counts each request by
 * method and path, and chooses its answer from the song's name. The shadow media player gives
 * every source a length of 1000 ms and records the newest player in the player field. setUp only
 * creates and binds the service. Each test calls the service as the game would, or fires the
 * notification's buttons through press. It then advances the shadow main looper to run posted work
 * and delayed retries, and checks what is shown, played, cached and sent to the game.
 * UnityPlayer.messages is static, so setUp clears it for every test.
 */
package com.unity3d.backgroundmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Requests seen by the server, as "GET /a.mp3" -> count
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * Main-looper work posted by the service runs only when a test calls idle or idleFor, which
     * lets the tests step through retries and the ends of songs.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private HttpServer server;
    private ServiceController<BackgroundMusicService> controller;
    private BackgroundMusicService service;
    /**
     * Set by the create listener in setUp, so it always holds the MediaPlayer created most
     * recently.
     */
    private MediaPlayer player;
    private String song;

    @Before
    public void setUp() throws Exception {
        // Songs named "missing" answer 404; "nodownload" ones answer HEAD but refuse the download;
        // "cut" ones break off their download partway.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            // The handler runs on the server's thread while the tests read the map, hence the
            // ConcurrentHashMap; two HEADs of /a.mp3 leave "HEAD /a.mp3" -> 2.
            requests.merge(method + " " + path, 1, Integer::sum);
            if (path.contains("missing") || (path.contains("nodownload") && method.equals("GET"))) {
                // A length of -1 means the answer has no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else if (path.contains("cut")) {
                // A length of 0 announces a body of unknown length. Throwing after four bytes
                // means the client never sees that body end.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("half".getBytes());
                exchange.getResponseBody().flush();
                throw new IllegalStateException("connection dropped");
            } else {
                byte[] body = ("audio of " + path).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        UnityPlayer.messages.clear();
        // A preparation delay of 0 makes every source ready at once, and 1000 ms is the length the
        // end-of-song and seek tests rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        song = "file://" + folder.newFile("intro.mp3").getAbsolutePath();

        // Only create is called, with no start command, so the first test shows what creation
        // alone sets up.
        controller = Robolectric.buildService(BackgroundMusicService.class).create();
        service = ((BackgroundMusicService.MusicBinder) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private int requests(String request) {
        return requests.getOrDefault(request, 0);
    }

    /** Runs the main looper until the AsyncTasks' work has come back to it. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Sleeps before each idle so that work on other threads can finish and post its result,
        // which idle then runs; the limit is 500 rounds, about 5 s.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            looper.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Notification notification() {
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1001);
    }

    /** Title and text of the posted notification. */
    private String shown() {
        Notification notification = notification();
        // "Music Player: Intro" is the shape that awaitPlaying expects; when nothing is posted,
        // the result is null rather than an exception.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Sends the intent behind one of the notification's buttons, as the system does. */
    private void press(String button) {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(button)) {
                // Only the first matching button is sent; fail runs only when no title matches.
                controller.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 1);
                return;
            }
        }
        fail("no button " + button);
    }

    private void awaitPlaying(String name) throws InterruptedException {
        // "Music Player" is the title the notification has when no app name has been set.
        await(() -> service.isPlaying() && ("Music Player: " + name).equals(shown()));
    }

    private void told(String... messages) {
        // Compares the whole list in order, so a missing, extra or reordered message fails the
        // test.
        assertEquals(Arrays.asList(messages), UnityPlayer.messages);
    }

    @Test
    public void startAndBindPrepareTheService() {
        assertTrue(new File(service.getFilesDir(), "MusicCache").isDirectory());
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel("BackgroundMusicChannel").getImportance());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
        assertSame(controller.get(), service);
    }

    @Test
    public void playsALocalFileUnderTheAppName() throws Exception {
        service.playMusic(song, "Intro");
        awaitPlaying("Intro");
        // Playing must have put the service in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());

        service.setAppName("Space Game");
        // The app name set just before becomes the title, and an empty url is reported in place of
        // a song name.
        service.playMusic("", "Outro");
        assertEquals("Space Game: Invalid URL", shown());
    }

    @Test
    public void playsAUrlAfterItsHeadCheck() throws Exception {
        service.playMusic(url("one.mp3"), "One");
        // The song's name is shown at once, before the HEAD check has answered.
        assertEquals("Music Player: One", shown());
        awaitPlaying("One");
        assertEquals(1, requests("HEAD /one.mp3"));
        // After its HEAD check, the url itself is given to the player rather than a downloaded
        // copy.
        assertEquals(DataSource.toDataSource(url("one.mp3")), shadowOf(player).getDataSource());
    }

    @Test
    public void aFailingUrlIsRetriedThreeTimesTwoSecondsApartThenGivenUp() throws Exception {
        service.playMusic(url("missing.mp3"), "Gone");
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Waits until the failed check has left a delayed task on the looper, which is the
            // next retry; a zero time would mean nothing is scheduled.
            await(() -> looper.isIdle() && !looper.getNextScheduledTaskTime().isZero());
            assertEquals(attempt, requests("HEAD /missing.mp3"));
            // The retry is due 2000 ms from now: with uptime at 5000, it is scheduled for 7000.
            assertEquals(SystemClock.uptimeMillis() + 2000, looper.getNextScheduledTaskTime().toMillis());
            looper.idleFor(Duration.ofSeconds(2));
        }
        await(() -> "Music Player: Failed to play music".equals(shown()));
        // One first check plus three retries makes 4 HEADs before the failure is shown.
        assertEquals(4, requests("HEAD /missing.mp3"));
        assertFalse(service.isPlaying());
    }

    @Test
    public void gameControlsThePlayer() throws Exception {
        service.playMusic(song, "Intro");
        awaitPlaying("Intro");
        service.pauseMusic();
        assertFalse(service.isPlaying());
        // actions[1] is the button whose title changes between Pause and Play with the state.
        assertEquals("Play", notification().actions[1].title.toString());
        service.resumeMusic();
        assertTrue(service.isPlaying());
        assertEquals("Pause", notification().actions[1].title.toString());

        service.seekTo(400);
        looper.idle();
        assertEquals(400, service.getCurrentPosition());
        // 1000 is the length given by the media info provider in setUp.
        assertEquals(1000, service.getDuration());
        service.setVolume(0.25f);
        assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0.25f, shadowOf(player).getRightVolume(), 0f);
        assertEquals("Intro", service.getCurrentSongName());

        service.stopMusic();
        assertFalse(service.isPlaying());
        assertEquals("Stopped: Intro", shown());
        assertEquals(0, service.getDuration());
    }

    @Test
    public void notificationButtonsPauseAndPlayAndTellTheGame() throws Exception {
        service.playMusic(song, "Intro");
        awaitPlaying("Intro");
        press("Pause");
        assertFalse(service.isPlaying());
        press("Play");
        assertTrue(service.isPlaying());
        // Only presses on the notification are sent to the game; pauseMusic and resumeMusic called
        // directly tell it nothing.
        told("MusicPlayerScreen.OnMediaActionFromService(pause)",
                "MusicPlayerScreen.OnMediaActionFromService(play)");
    }

    @Test
    public void withoutAPlaylistNextAndPreviousGoToTheGame() throws Exception {
        service.playMusic(song, "Intro");
        awaitPlaying("Intro");
        press("Next");
        press("Previous");
        // With no playlist, Next and Previous are only passed on to the game, and the current song
        // keeps playing.
        told("MusicPlayerScreen.OnMediaActionFromService(next)",
                "MusicPlayerScreen.OnMediaActionFromService(previous)");
        assertTrue(service.isPlaying());
    }

    @Test
    public void playlistWrapsAroundAndDownloadsEachSongOnce() throws Exception {
        File cache = new File(service.getFilesDir(), "MusicCache");
        service.setPlaylist(new String[] {url("a.mp3"), url("b.mp3"), url("c.ogg")},
                new String[] {"A", "B", "C"}, 2, false);
        service.playMusic(song, "Intro");
        awaitPlaying("Intro");

        press("Next");
        awaitPlaying("A");
        File[] cached = cache.listFiles();
        // Only A has been fetched so far, and the player is given the cached file rather than the
        // url.
        assertEquals(1, cached.length);
        assertEquals(DataSource.toDataSource(cached[0].getAbsolutePath()), shadowOf(player).getDataSource());

        press("Previous");
        awaitPlaying("C");
        // A cached file is named from the String hashCode of the full url plus that url's
        // extension.
        assertTrue(new File(cache, url("c.ogg").hashCode() + ".ogg").isFile());
        press("Next");
        awaitPlaying("A");
        assertEquals(DataSource.toDataSource(cached[0].getAbsolutePath()), shadowOf(player).getDataSource());
        assertEquals(1, requests("GET /a.mp3"));
        // A, played a second time, comes from its cached file: one GET in all and no HEAD check,
        // since playlist songs are downloaded rather than checked.
        assertEquals(0, requests("HEAD /a.mp3"));
        // The first playMusic by the game is not reported back to it; only the steps through the
        // playlist are.
        told("MusicPlayerScreen.OnSongChangedFromService(A)",
                "MusicPlayerScreen.OnSongChangedFromService(C)",
                "MusicPlayerScreen.OnSongChangedFromService(A)");
    }

    @Test
    public void randomPlaylistStepsToAnotherSong() throws Exception {
        List<String> names = Arrays.asList("A", "B", "C");
        service.setPlaylist(new String[] {url("a.mp3"), url("b.mp3"), url("c.mp3")},
                names.toArray(new String[0]), 1, true);
        service.playMusic(url("b.mp3"), "B");
        awaitPlaying("B");
        for (String button : new String[] {"Next", "Previous"}) {
            String before = service.getCurrentSongName();
            press(button);
            // The new song's name is set as soon as press returns, before it plays.
            String after = service.getCurrentSongName();
            // A random step never lands on the song that is already current.
            assertNotEquals(before, after);
            assertTrue(names.contains(after));
            awaitPlaying(after);
        }
    }

    @Test
    public void aSongThatFailsToDownloadIsStreamed() throws Exception {
        // Start index 1 makes Cut current, so the first Next wraps to Live.
        service.setPlaylist(new String[] {url("nodownload.mp3"), url("cut.mp3")},
                new String[] {"Live", "Cut"}, 1, false);
        service.playMusic(song, "Intro");
        awaitPlaying("Intro");
        press("Next");
        await(() -> service.isPlaying()
                && DataSource.toDataSource(url("nodownload.mp3")).equals(shadowOf(player).getDataSource()));
        // The HEAD check passed but the GET was refused, so Live is streamed from its url, and the
        // cache stays empty.
        assertEquals(1, requests("GET /nodownload.mp3"));
        assertEquals(1, requests("HEAD /nodownload.mp3"));
        assertEquals("Music Player: Live", shown());
        assertEquals(0, new File(service.getFilesDir(), "MusicCache").listFiles().length);

        // A download that breaks off leaves no partial file to be played as the cached song.
        press("Next");
        await(() -> service.isPlaying()
                && DataSource.toDataSource(url("cut.mp3")).equals(shadowOf(player).getDataSource()));
        // Cut's download breaks off, so it is also streamed, and the cache is still empty.
        assertEquals(0, new File(service.getFilesDir(), "MusicCache").listFiles().length);
    }

    @Test
    public void endOfSongFollowsTheRepeatMode() throws Exception {
        service.playMusic(song, "Intro");
        awaitPlaying("Intro");
        // 1000 ms is the song's full length, so this reaches its end; in the default repeat mode,
        // playback stops and the game is told.
        looper.idleFor(Duration.ofMillis(1000));
        assertFalse(service.isPlaying());
        told("MusicPlayerScreen.OnSongFinishedFromService()");

        service.setRepeatMode(1);
        service.resumeMusic();
        looper.idleFor(Duration.ofMillis(1000));
        assertTrue(service.isPlaying());
        // Repeat mode 1 replays the same song from position 0.
        assertEquals(0, service.getCurrentPosition());

        service.setPlaylist(new String[] {url("a.mp3")}, new String[] {"A"}, 0, false);
        service.setRepeatMode(2);
        // Repeat mode 2 with a playlist moves on at the end of the song; the one-song list wraps
        // back to A, and the game is told of the change.
        looper.idleFor(Duration.ofMillis(1000));
        awaitPlaying("A");
        told("MusicPlayerScreen.OnSongFinishedFromService()", "MusicPlayerScreen.OnSongChangedFromService(A)");
    }

    @Test
    public void aPlayerErrorIsShown() throws Exception {
        String broken = folder.newFile("broken.mp3").getAbsolutePath();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The shadow player raises an error 500 ms into this file.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        // Repeat all with no playlist of the service's own hands the step to the game.
        service.setRepeatMode(2);
        service.playMusic("file://" + broken, "Broken");
        awaitPlaying("Broken");
        looper.idleFor(Duration.ofMillis(500));
        assertEquals("Music Player: Playback error", shown());
        told("MusicPlayerScreen.OnMediaActionFromService(next)");
    }

    @Test
    public void notificationComesAndGoesWithTheServiceLifetime() throws Exception {
        service.playMusic(song, "Intro");
        awaitPlaying("Intro");
        // Hiding the notification does not stop the music.
        service.hideNotification();
        assertNull(notification());
        assertTrue(service.isPlaying());
        service.pauseMusic();
        // Pausing posts the notification again and keeps the service in the foreground.
        assertEquals("Music Player: Intro", shown());
        assertFalse(shadowOf(service).isForegroundStopped());

        // Still bound, so the service outlives stopService and goes back to the foreground.
        service.stopService();
        assertNull(notification());
        // stopSelf has run and the notification is gone, but the bound service lives on, and
        // resumeMusic returns it to the foreground with Intro shown.
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.resumeMusic();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Intro", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());

        // Removing the task removes the notification too, until the next pause brings the service
        // back to the foreground.
        service.onTaskRemoved(new Intent());
        assertNull(notification());
        service.pauseMusic();
        assertFalse(shadowOf(service).isForegroundStopped());

        MediaPlayer released = player;
        // Destroying the service releases the last player, which reaches END, drops the wake lock
        // and removes the notification.
        controller.destroy();
        assertNull(notification());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(released).getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
