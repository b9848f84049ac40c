package any.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 
 * This class provide implementation of logic for running script and parsing
 * stream of its execution.
 * 
 */
public abstract class AbstractRuntimeParser {

	private String errorMessage = null;
	private ScriptRuntime myScriptRuntime = null;
    private Logger log = null ;

	public AbstractRuntimeParser(ScriptRuntime myScriptRuntime) {
        log = Logger.getInstance();
		this.myScriptRuntime = myScriptRuntime;
	}

	public ScriptRuntime getScriptRuntime() {
		return myScriptRuntime;
	}

	/**
	 * Run script and read output data
	 * 
	 * @throws CollectorException
	 * @throws ParseException
	 */
	public void runAndParse() throws ParseException, CollectorException {
		InternalBufferedReader stdout = null;
		InternalBufferedReader stderr = null;
		try {
			myScriptRuntime.start();
			stdout = new InternalBufferedReader(this, myScriptRuntime
					.getProcess().getInputStream());
			// hold standard error meanwhile, so that a full pipe does not stop the script
			StreamSucker errSucker = StreamSucker.eatAndHold(myScriptRuntime
					.getProcess().getErrorStream());

			parseStdOut(stdout);
			stderr = new InternalBufferedReader(this, errSucker.regurgitateStream());
			parseStdErr(stderr);

			// Joined only after both parsers return, so output is consumed while the script still
			// runs.
			myScriptRuntime.join();

		} catch (IOException ex) {
			ParseException pe = new ParseException(
					"An IOException occured during parsing: " + ex.toString());
            log.error(pe) ;
			throw pe;
		} finally {
			// Runs after success and failure alike. Lines a parser left unread are drained before
			// closing.
			closeAndClean(stdout);
			closeAndClean(stderr);
		}

	}

	/** read all remaining lines, then close the reader */
	private void closeAndClean(InternalBufferedReader reader) {
		if(reader == null) return ;
		try {
			while (reader.readLine() != null) {
			}
			reader.close();
		} catch (IOException e) {
			log.warn(e) ;
		}
		
	}

	/**
	 * Run script and read output data
	 * 
	 * @param charsetName
	 *            name of charset of data produced by script's output
	 * @throws CollectorException
	 * @throws ParseException
	 */
	public void runAndParse(String charsetName) throws ParseException,
			CollectorException {
		InternalBufferedReader stdout = null;
		InternalBufferedReader stderr = null;
		try {
			myScriptRuntime.start();
			stdout = new InternalBufferedReader(this, myScriptRuntime
					.getProcess().getInputStream(), charsetName);
			// hold standard error meanwhile, so that a full pipe does not stop the script
			StreamSucker errSucker = StreamSucker.eatAndHold(new InputFixableStreamReader(
					myScriptRuntime.getProcess().getErrorStream(), charsetName));

			parseStdOut(stdout);
			stderr = new InternalBufferedReader(this, errSucker.regurgitateStream());
			parseStdErr(stderr);

			stdout.close();
			stderr.close();

			myScriptRuntime.join();
		} catch (IOException ex) {
			ParseException pe = new ParseException(
					"An IOException occured during parsing: " + ex.toString());
            log.error(pe) ;
			throw pe;
		}
		finally {
			closeAndClean(stdout);
			closeAndClean(stderr);
		}

	}

	protected abstract void parseStdOut(InternalBufferedReader reader)
			throws IOException, ParseException;

	/**
	 * Lines are joined with no separator, so error lines "a" and "b" become "ab".
	 */
	protected void parseStdErr(InternalBufferedReader reader)
			throws IOException, ParseException {
		String line;
		StringBuffer sb = new StringBuffer(512);

		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		errorMessage = sb.toString();
        log.debug("A " + reader.getLineNumber() + " have been read from standard error stream") ;

	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the text before the first delimiter, trimmed. It is null for an empty line or one
	 * that starts with the delimiter. "a = b" gives "a".
	 */
	public static String getKey(String line, String delimiter) {
		String[] splitted = splitString(line, delimiter, 2);
		if (splitted.length == 0 || splitted[0] == null) {
			// return null if we reach "no-key-string line"
			return null;
		}
		return splitted[0].trim();
	}

	/**
	 * Returns everything after the first delimiter, trimmed, with later delimiters kept. "a = b=c"
	 * gives "b=c", "a=" gives "", and "a" gives null. Index 1 always comes from the rest-of-line
	 * branch, so it is never null.
	 */
	public static String getValue(String line, String delimiter) {
		String[] splitted = splitString(line, delimiter, 2);
		if (splitted.length < 2) {
			// return null if we reach "no-value-string line"
			return null;
		}
		return splitted[1].trim();
	}

	/**
	 * Splits on every delimiter. ",a,,b," gives [null, "a", null, "b"]: a leading or doubled
	 * delimiter adds null, a trailing one adds nothing, and an empty line gives an empty array.
	 */
	public static String[] getRow(String line, String delimiter) {
		return splitString(line, delimiter, 0);
	}

	/**
	 * @param maxTokens
	 *            - maximum number of tokens to be produced. If zero
	 *            -- no limit on number of tokens used
	 */
	private static String[] splitString(String line, String delimiter,
			int maxTokens) {
		// Delimiters come back as tokens, so two in a row can be seen as an empty field.
		StringTokenizer st = new StringTokenizer(line, delimiter, true);
		ArrayList stringArray = new ArrayList();
		int k = 0;
		boolean lastIsDelimiter = true;
		while (st.hasMoreTokens()) {
			String nextToken;
			// k counts fields emitted. Once maxTokens - 1 are out, the rest of the line becomes
			// the final field.
			if (maxTokens == 0 || k < (maxTokens - 1)) {
				nextToken = st.nextToken();
				if (nextToken.equals(delimiter)) {
					if (lastIsDelimiter) {
						stringArray.add(null);
						k++;
					} else {
						lastIsDelimiter = true;
					}
				} else {
					lastIsDelimiter = false;
				}
			} else {
				// the rest of the line becomes the last token
				nextToken = st.nextToken("");
				if (nextToken.indexOf(delimiter) == 0) {
					nextToken = nextToken.substring(delimiter.length());
				}
				stringArray.add(nextToken);
				continue;
			}

			if (!lastIsDelimiter) {
				k++;
				stringArray.add(nextToken);
			}
		}
		String result[] = new String[stringArray.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (String) stringArray.get(i);
		return result;
	}

	/**
	 *  A helper class, just to count lines read from stream
	 */
	public static class InternalBufferedReader extends BufferedReader {
		private int linesCount;
		private final AbstractRuntimeParser parser;

		public int getLineNumber() {
			return linesCount;
		}

		public InternalBufferedReader(AbstractRuntimeParser abstractRuntimeParser, InputStream inputStream) {
			super(new InputStreamReader(inputStream));
			this.parser = abstractRuntimeParser;
			this.linesCount = 0;
		}

		public InternalBufferedReader(AbstractRuntimeParser abstractRuntimeParser,
				InputStream inputStream, String charsetName)
				throws UnsupportedEncodingException {
			super(new InputStreamReader(inputStream, charsetName));
			this.parser = abstractRuntimeParser;
			this.linesCount = 0;
		}

		public String readLine() throws IOException {
			String line = super.readLine();
			if (line != null) {
				linesCount++;
			}
			return line;
		}

	}
}
