package fi.dy.masa.malilib.gui;

/** Stand-in for malilib's Message: only its message types. */
public final class Message {
	public enum MessageType {
		INFO, SUCCESS, WARNING
	}
}
