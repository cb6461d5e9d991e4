package fi.dy.masa.litematica.config;

import fi.dy.masa.malilib.config.options.ConfigBoolean;

/** Stand-in for Litematica's Configs: the one option the mod reads. */
public final class Configs {
	public static final class Generic {
		public static final ConfigBoolean MATERIAL_LIST_IGNORE_STATE = new ConfigBoolean(false);
	}
}
