/*
 * Runs a script or executable as an operating system process and waits for it within an optional
 * time limit. The constructor fixes the path and picks, from its suffix, whether cscript is
 * needed. Callers add arguments, environment and timeout before start, which builds the command
 * through getCommandLine, runs it and passes this object to a ScriptRuntimeClosure thread. join
 * must come after start: it waits on that thread and, if cleanlyFinished is still false, destroys
 * the process and throws.
 */
package any.common;

import com.ibm.jac.CollectorV2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class ScriptRuntime {
	/** The exe type static final int */
	public static final int TYPE_EXE = 1;

	/** The vbs type static final int */
	public static final int TYPE_VBS = 2;

	/** WOW64 directory static final String */
	public static final String WOW64_DIRECTORY = "SysWOW64";

	/** The cscript executable static final String */
	public static final String CSCRIPT_EXECUTABLE = "cscript.exe";

	/** The cscript nologo parameter static final String */
	public static final String CSCRIPT_NOLOGO_PARAMETER = "/nologo";

	Process process = null;

	File runtimeFile = null;

	private int runtimeType = 0;

	private boolean shouldRunAs32bit = false;

	private ArrayList arguments = new ArrayList();

	private String[] environment = null;

	private String[] processExecString = null;

	/**
	 * Seconds; 0 means join waits without limit, because Thread.join(0) never times out.
	 */
	private int timeout = 0;

	/**
	 * Starts at -1 and is never changed in this class; getExitValue reports whatever other code in
	 * the package stores here.
	 */
	int exitValue = -1;

	/**
	 * Only read here: join treats it still being false after the wait as a timeout.
	 */
	boolean cleanlyFinished = false;

	private Thread subProcess = null;

	Logger log = null;

	public int getExitValue() {
		return exitValue;
	}

	public boolean isCleanlyFinished() {
		return cleanlyFinished;
	}

	public ScriptRuntime(String scriptPath, CollectorV2 collector) {
		log = Logger.getInstance();
		scriptPath = RuntimeHelper.getFilteredRuntimePath(scriptPath, collector,
				new String[] { ".vbs", ".bat", ".sh" });
		// A filtered path that is null or blank is logged and rejected before any File is built.
		if (scriptPath == null || scriptPath.trim().length() == 0) {
			IllegalArgumentException exception = new IllegalArgumentException("Empty runtime path");
			log.warn(exception);
			throw exception;
		}
		this.runtimeFile = new File(scriptPath);
		// The suffix match ignores case and surrounding blanks, so "Test.VBS " runs through
		// cscript, while .bat, .sh and other names are executed directly.
		if (scriptPath.trim().toLowerCase().endsWith(".vbs")) {
			runtimeType = TYPE_VBS;
		} else {
			runtimeType = TYPE_EXE;
		}
	}

	public ScriptRuntime(String scriptPath, CollectorV2 collector, boolean shouldRunAs32bit) {
		this(scriptPath, collector);
		// Set after delegating because this() must be the first statement; getCommandLine reads it
		// only when start runs.
		this.shouldRunAs32bit = shouldRunAs32bit;
	}

	public void addArgument(String s) {
		arguments.add(s);
	}

	public void addArgument(String[] s) {
		addArgument(Arrays.asList(s));
	}

	public void addArgument(Collection c) {
		arguments.addAll(c);
	}

	/**
	 * A null array makes Runtime.exec inherit this JVM's environment.
	 */
	public void setEnvironment(String[] env) {
		environment = env;
	}

	public void setTimeout(int timeout) {
		// Zero or negative values are ignored, so the earlier timeout stays in place.
		if (timeout > 0) {
			this.timeout = timeout;
		}
	}

	public void start() throws CollectorException {
		String realScriptPath = runtimeFile.getAbsolutePath();
		if (!runtimeFile.exists()) {
			CollectorException e = new CollectorException("HCVHC0003E",
					"The {0} does not exist.", new String[] { runtimeFile.getAbsolutePath() });
			log.error(e);
			throw e;
		}
		try {
			String[] basereal = getCommandLine(realScriptPath);
			// Base command first, then the added arguments in order: a Windows .vbs with arguments
			// a and b gives cscript.exe, /nologo, the quoted path, a, b, so index ends at 5.
			processExecString = new String[basereal.length + arguments.size()];
			System.arraycopy(basereal, 0, processExecString, 0, basereal.length);
			int index = basereal.length;
			for (Iterator iter = arguments.iterator(); iter.hasNext();) {
				// Elements are cast to String here, so a non-String added through
				// addArgument(Collection) fails with ClassCastException, which the catch turns
				// into a CollectorException.
				processExecString[index++] = (String) iter.next();
			}
			log.debug("Full command line (total of " + index + " entries in array)");
			for (int i = 0; i < processExecString.length; i++) {
				log.debug(i + "|" + processExecString[i] + "|");
			}
			if (environment != null) {
				log.debug("Program environment: " + environment);
				for (int i = 0; i < environment.length; i++) {
					log.debug(i + "|" + environment[i] + "|");
				}
			}
			process = Runtime.getRuntime().exec(processExecString, environment);
			// join later waits on this thread, not on the process itself.
			subProcess = new ScriptRuntimeClosure(this);
			subProcess.start();

		} catch (Exception e) {
			CollectorException ce = new CollectorException("HCVHC0012E",
					"An error occured attempting to run the {0} command",
					new String[] { array2String(processExecString) }, e);
			log.error(e);
			log.error(ce);
			throw ce;
		}

	}

	private String array2String(String[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]).append(" ");
		}
		return sb.toString();
	}

	public void join() throws CollectorException {
		try {
			// With setTimeout(30) this waits at most 30000 ms.
			subProcess.join(timeout * 1000);

			if (!cleanlyFinished) {
				log.info("A timeout (" + timeout + " s) occured during running the program "
						+ array2String(processExecString));
				process.destroy();
				throw new CollectorException("HCVHC0012E",
						"An error occured during running the {0} command",
						new String[] { array2String(processExecString) });
			}
		} catch (CollectorException e) {
			// Rethrown unchanged so the timeout error is not wrapped again by the generic handler.
			throw e;
		} catch (Exception e) {
			log.error(e);
			throw new CollectorException("HCVHC0012E",
					"An error occured attempting to run the {0} command",
					new String[] { array2String(processExecString) }, e);
		}
	}

	String[] getCommandLine(String realScriptPath) {
		// Outside Windows the path is the only element, so the file itself must be executable.
		if (!System.getProperty("os.name").startsWith("Win")) {
			log.info("Script configure to be run on Unix like machine");
			return new String[] { realScriptPath };
		} else {
			if (runtimeType == TYPE_VBS) {
				// Only on a 64-bit system with the flag set is the 32-bit host used: a SYSTEMROOT
				// of C:\Windows gives C:\Windows\SysWOW64\cscript.exe.
				if (RuntimeHelper.is64BitArchitecture() && shouldRunAs32bit) {
					log.info("Script configure to be run on 64 bit architecture but with 32 bit version of cscript");
					String windowsDirectory = ParameterParser.getEnvVariables().getProperty(
							"SYSTEMROOT");

					return new String[] {
							windowsDirectory + File.separator + WOW64_DIRECTORY + File.separator
									+ CSCRIPT_EXECUTABLE, CSCRIPT_NOLOGO_PARAMETER,
							"\"" + realScriptPath + "\"" };

				} else {
					log.info("Script configure to be run with the default version of cscript");
					return new String[] { "cscript.exe", CSCRIPT_NOLOGO_PARAMETER,
							"\"" + realScriptPath + "\"" };
				}

			}
			log.info("Command configure to be executed on Windows");
			// The quotes keep a path with spaces as one token when Windows rebuilds the command
			// string.
			return new String[] { "\"" +
					realScriptPath + "\"" };
		}

	}

	public Process getProcess() {
		return process;
	}

}
