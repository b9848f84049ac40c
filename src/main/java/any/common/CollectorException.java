package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * An error of a collector, with its message id, catalog, default text and arguments,
 * or a list of such errors. Each error becomes one error Message for the host.
 */
public class CollectorException extends Exception {

	/** The host's message catalog */
	private static final String COLLECTOR_MESSAGES = "com.ibm.jac.msg.CollectorMessages";

	private String id = null;

	private String bundle = null;

	private String defaultMessage = null;

	private Object[] args = null;

	/** The errors this exception stands for, null for a single error */
	private ArrayList exceptions = null;

	public CollectorException(String id, String defaultMessage, String[] args) {
		this(id, COLLECTOR_MESSAGES, defaultMessage, args);
	}

	public CollectorException(String id, String defaultMessage, String[] args, Exception cause) {
		this(id, COLLECTOR_MESSAGES, defaultMessage, args);
		initCause(cause);
	}

	public CollectorException(String id, String bundle, String defaultMessage, Object[] args) {
		super(id + " " + MessageFormat.format(defaultMessage, args));
		this.id = id;
		this.bundle = bundle;
		this.defaultMessage = defaultMessage;
		this.args = args;
	}

	/** @param exceptions an ArrayList of CollectorException */
	public CollectorException(ArrayList exceptions) {
		super(joinMessages(exceptions));
		this.exceptions = exceptions;
	}

	private static String joinMessages(ArrayList exceptions) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < exceptions.size(); i++) {
			sb.append(i == 0 ? "" : "\n").append(((Exception) exceptions.get(i)).getMessage());
		}
		return sb.toString();
	}

	/** One error Message for each error. */
	public Message[] getErrorMessages(CollectorV2 collector) {
		if (exceptions == null) {
			return new Message[] { new Message(id, bundle, defaultMessage, args) };
		}
		ArrayList messages = new ArrayList();
		for (int i = 0; i < exceptions.size(); i++) {
			Message[] each = ((CollectorException) exceptions.get(i)).getErrorMessages(collector);
			for (int j = 0; j < each.length; j++) {
				messages.add(each[j]);
			}
		}
		return (Message[]) messages.toArray(new Message[messages.size()]);
	}

	/** One error Message for an exception the collector did not expect. */
	public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e) {
		return new Message[] { new Message("HCVHC0001E", COLLECTOR_MESSAGES,
				"An unexpected exception occurred: {0}", new Object[] { e.toString() }) };
	}
}
