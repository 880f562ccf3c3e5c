// Stand-in for the Unity engine's player: prints each message sent to the game and keeps it for the tests and the example.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String param) {
        String message = object + "." + method + "(" + param + ")";
        System.out.println("UnitySendMessage " + message);
        messages.add(message);
    }
}
