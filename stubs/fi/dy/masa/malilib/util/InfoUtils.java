package fi.dy.masa.malilib.util;

import fi.dy.masa.malilib.gui.Message.MessageType;

/** Stand-in for malilib's InfoUtils: prints the chat line with its type, formatted as malilib does. */
public final class InfoUtils {
	public static void showGuiAndInGameMessage(MessageType type, String translationKey, Object... args) {
		// The key is formatted as it stands. Malilib translates it first.
		System.out.println("[chat " + type + "] " + String.format(translationKey, args));
	}
}
