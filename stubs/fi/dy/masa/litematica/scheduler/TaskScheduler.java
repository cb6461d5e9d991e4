package fi.dy.masa.litematica.scheduler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Litematica's TaskScheduler: keeps tasks and runs each once it is due. */
public final class TaskScheduler {
	private static TaskScheduler instance;

	/** Each task and the tick it is due at. */
	private final Map<ITask, Long> tasks = new LinkedHashMap<>();
	private long tick;

	public TaskScheduler() {
		instance = this;
	}

	public static TaskScheduler getInstanceClient() {
		return instance;
	}

	public boolean hasTask(Class<?> type) {
		return this.tasks.keySet().stream().anyMatch(type::isInstance);
	}

	public void scheduleTask(ITask task, int interval) {
		this.tasks.put(task, this.tick + interval);
	}

	/** The game calls this each tick. */
	public void runTasks() {
		this.tick++;
		for (Iterator<Map.Entry<ITask, Long>> it = this.tasks.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<ITask, Long> task = it.next();
			if (task.getValue() <= this.tick) {
				it.remove();
				task.getKey().execute();
			}
		}
	}
}
