package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Logger shared by the collectors and their utilities. All instances write through one
 * java.util.logging logger named "any.common" (debug = FINE, info = INFO, warn = WARNING,
 * error = SEVERE), to standard error, or to standard output once appendToStdout is set.
 */
public class Logger {

	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("any.common");

	private static boolean appendToStdout = false;

	private static Logger instance = null;

	static {
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				if (isLoggable(record)) {
					(appendToStdout ? System.out : System.err).print(getFormatter().format(record));
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		handler.setFormatter(new SimpleFormatter());
		LOG.setUseParentHandlers(false);
		LOG.addHandler(handler);
	}

	/** Collector whose entry information and results are logged. */
	private CollectorV2 collector = null;

	public Logger(CollectorV2 collector) {
		this.collector = collector;
	}

	public static synchronized Logger getInstance() {
		if (instance == null) {
			instance = new Logger(null);
		}
		return instance;
	}

	public void setAppendToStdout(boolean append) {
		appendToStdout = append;
	}

	public void debug(String message) {
		LOG.fine(message);
	}

	public void info(String message) {
		LOG.info(message);
	}

	public void warn(Object message) {
		log(Level.WARNING, message);
	}

	public void error(Object message) {
		log(Level.SEVERE, message);
	}

	/** A Throwable is logged with its stack trace. */
	private void log(Level level, Object message) {
		if (message instanceof Throwable) {
			LOG.log(level, message.toString(), (Throwable) message);
		} else {
			LOG.log(level, String.valueOf(message));
		}
	}

	public void logCollectorEntryInformation() {
		info("Collector " + collector.getClass().getName() + " release " + collector.getReleaseNumber()
				+ " running on " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
	}

	/** Logs each table with its row count (the column names not counted), or each error. */
	public void logResultMessages(Message[] messages) {
		for (int i = 0; i < messages.length; i++) {
			if (messages[i].getTableName() != null) {
				info("Table " + messages[i].getTableName() + ": "
						+ (messages[i].getDataVector().size() - 1) + " rows");
			} else {
				error(messages[i].getText());
			}
		}
	}
}
