package any.common;

/**
 * Waits for the process of a ScriptRuntime, then stores its exit value and
 * marks it cleanly finished.
 */
public class ScriptRuntimeClosure extends Thread {

	private ScriptRuntime runtime = null;

	public ScriptRuntimeClosure(ScriptRuntime runtime) {
		this.runtime = runtime;
	}

	public void run() {
		try {
			runtime.exitValue = runtime.process.waitFor();
			runtime.cleanlyFinished = true;
		} catch (InterruptedException e) {
			runtime.log.warn(e);
		}
	}
}
