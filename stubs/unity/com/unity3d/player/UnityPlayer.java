// Stand-in for Unity's UnityPlayer: Unity is the host that loads this plug-in and is not rebuilt.
// It has only the member the plug-in calls, and records each message in order, as
// "object.method(message)", so that the example and the tests see what Unity would receive.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        messages.add(line);
        System.out.println("Unity <- " + line);
    }
}
