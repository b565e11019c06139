// Stand-in for Unity's player, which comes with the game: on the test class path only. The service
// reaches UnitySendMessage by reflection; this one prints each message and keeps them in order, so
// that a test or the example can read what the game was told.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    /**
     * Only prints and records the message; Unity's version calls the named GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("Unity: " + line);
        messages.add(line);
    }
}
