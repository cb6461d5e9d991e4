package fi.dy.masa.malilib.event;

import java.util.ArrayList;
import java.util.List;

import fi.dy.masa.malilib.interfaces.IClientTickHandler;

/** Stand-in for malilib's TickHandler: the game stand-in makes it at start and ticks its handlers. */
public final class TickHandler {
	private static TickHandler instance;

	private final List<IClientTickHandler> handlers = new ArrayList<>();

	public TickHandler() {
		instance = this;
	}

	public static TickHandler getInstance() {
		return instance;
	}

	public void registerClientTickHandler(IClientTickHandler handler) {
		this.handlers.add(handler);
	}

	public void onClientTick() {
		for (IClientTickHandler handler : this.handlers) {
			handler.onClientTick();
		}
	}
}
