/*
 * Plays the songs given in the songs system property through BackgroundMusicService, with
 * Robolectric standing in for the device. It starts and binds the service and hands it the
 * playlist. It then drives it as the game would, and then as a user would through the
 * notification's buttons. After each step, show lets the main looper run until the expected state
 * appears, then prints the notification, the playing state and the messages sent to the game.
 * Nothing is asserted, so a step that times out is still printed.
 */
package com.unity3d.backgroundmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: does the game's part, with Robolectric as the Android host, for the songs given as
 * -Dsongs=url,url,... (see README.md). Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicExample {
    private ServiceController<BackgroundMusicService> controller;
    private BackgroundMusicService service;

    @Test
    public void playSongs() throws Exception {
        // With the property unset, split gives one empty url, so the loops below still have a
        // first entry to work on.
        String[] urls = System.getProperty("songs", "").split(",");
        String[] names = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            names[i] = urls[i].substring(urls[i].lastIndexOf('/') + 1);
        }
        // Robolectric's player plays no sound: it only needs to know how long each song lasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));

        // Created and started with flags 0 and start id 1, so the service runs as a started
        // service before it is bound.
        controller = Robolectric.buildService(BackgroundMusicService.class).create().startCommand(0, 1);
        service = ((BackgroundMusicService.MusicBinder) controller.get().onBind(new Intent())).getService();
        service.setAppName("Example Game");
        // Index 0 is the first url, so Next moves from it, and false asks for the playlist's own
        // order rather than a random pick.
        service.setPlaylist(urls, names, 0, false);
        service.playMusic(urls[0], names[0]);
        show("playMusic", names[0], true);
        press("Next");
        // Next wraps within the list: with one song, 1 % 1 is 0 and the same name is expected;
        // with two or more, it is names[1].
        show("Next button", names[1 % names.length], true);
        press("Pause");
        show("Pause button", names[1 % names.length], false);
    }

    private Notification notification() {
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1001);
    }

    /** Hands the intent behind the notification's button to onStartCommand, as Android does. */
    private void press(String button) {
        for (Notification.Action action : notification().actions) {
            if (button.equals(action.title.toString())) {
                // The loop does not stop at a match, so every action carrying that title is sent.
                controller.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 1);
            }
        }
    }

    /** Waits, at most 5 s, for the song to play or pause, then prints what the user and the game see. */
    private void show(String step, String song, boolean playing) throws InterruptedException {
        // 500 rounds of 10 ms make the 5 s limit.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // String.valueOf turns a missing text into "null", so the comparison cannot throw
            // before the notification has any text.
            if (service.isPlaying() == playing && song.equals(String.valueOf(text(Notification.EXTRA_TEXT)))) {
                break;
            }
            Thread.sleep(10);
        }
        System.out.println("After " + step + ": notification \"" + text(Notification.EXTRA_TITLE) + "\" / \""
                + text(Notification.EXTRA_TEXT) + "\", playing " + service.isPlaying() + ", song "
                + service.getCurrentSongName() + ", game told " + UnityPlayer.messages);
    }

    private CharSequence text(String extra) {
        return notification().extras.getCharSequence(extra);
    }
}
