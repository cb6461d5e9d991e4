package fi.dy.masa.malilib.config.options;

/** Stand-in for malilib's boolean config option. */
public final class ConfigBoolean {
	/**
	 * The value is fixed here. Malilib's option also takes a name, and its value can be changed.
	 */
	private final boolean value;

	public ConfigBoolean(boolean value) {
		this.value = value;
	}

	public boolean getBooleanValue() {
		return this.value;
	}
}
