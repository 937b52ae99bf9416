// Stand-in for Unity's UnityPlayer: Unity, the engine, is not rebuilt here; each message meant for a
// game object's method is printed on standard output.
package com.unity3d.player;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
	}
}
