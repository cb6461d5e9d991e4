package fi.dy.masa.malilib.interfaces;

/** Stand-in for malilib's client tick callback. */
public interface IClientTickHandler {
	void onClientTick();
}
