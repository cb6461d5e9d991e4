package fi.dy.masa.litematica.scheduler;

/** Stand-in for Litematica's scheduled task type. */
public interface ITask {
	void execute();
}
