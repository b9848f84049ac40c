/*
 * Decodes a byte stream into characters and recovers from malformed input instead of failing.
 * Bytes reach the decoder through an inner stream that hands them over one at a time and records
 * each one in a RegenerationBuf, and a successful character read clears that record. When decoding
 * throws, the reader drops the first recorded byte and pushes the rest back into the
 * PushbackInputStream. It then builds a fresh decoder over the same stream and yields the
 * replacement character, so decoding restarts one byte past the bad sequence.
 */
package any.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

public class InputFixableStreamReader extends Reader {

	private static final char DEFAULT_BAD_CHAR_REPLACEMENT = '#';
	/**
	 * Pushback capacity and RegenerationBuf length share this value, so a full record fits into an
	 * empty pushback buffer.
	 */
	private static final int REGENERATE_BUFLEN = 32;
	private char badCharReplecement;
	private InputStreamReader internalReader;
	private PushbackInputStream inStream;
	RegenerationBuf regenerationBuf = new RegenerationBuf();
	private String encoding;
	private static Logger log = Logger.getInstance();
    boolean streamLogger = false ;
    RawStreamLogger rawStreamLogger = new RawStreamLogger() ;
    
	private int numberOfErrors;

	public InputFixableStreamReader(InputStream in) throws IOException {
		this(in, DEFAULT_BAD_CHAR_REPLACEMENT);
	}

	public InputFixableStreamReader(InputStream in, char badCharReplecement) throws IOException {
		this.badCharReplecement = badCharReplecement;
		inStream = new PushbackInputStream(in, REGENERATE_BUFLEN);
		try {
			recreateReader();
		} catch (UnsupportedEncodingException e) {
			// no encoding is set here, so the default one is used
			System.out.println("Unexpected exception: ");
			e.printStackTrace();
		}
	}

	public InputFixableStreamReader(InputStream in, String encoding)
			throws UnsupportedEncodingException, IOException {
		this(in, encoding, DEFAULT_BAD_CHAR_REPLACEMENT);
	}

	public InputFixableStreamReader(InputStream in, String encoding,
			char badCharReplecement) throws UnsupportedEncodingException, IOException {
		this.badCharReplecement = badCharReplecement;
		inStream = new PushbackInputStream(in, REGENERATE_BUFLEN);
		this.encoding = encoding;
		recreateReader();
	}

	/**
	 * Runs at construction and again after each decoding error; the previous reader is only
	 * replaced, not closed, so the underlying stream stays open for the new one.
	 */
	private void recreateReader() throws UnsupportedEncodingException, IOException {
		final PushbackInputStream inStream = this.inStream;
		log.debug("recreateReader: " + regenerationBuf);

		// skip the first byte of the bad sequence and push back the rest
		if (!regenerationBuf.isEmpty()) {
			regenerationBuf.pop();
			regenerationBuf.unread(inStream) ;
		}

		InputStream is = new InputStream() {

			// Giving at most one byte per call makes every byte the decoder fetches pass through
			// read() below and get recorded.
			public int read(byte[] b, int off, int len) throws IOException {
				if (len > 0) {
					int r = read();
					if (r == -1) {
						return -1;
					} else {
						b[off] = (byte) r;
						return 1;
					}
				} else {
					return 0;
				}
			}

			public int read() throws IOException {

				int r = inStream.read();
				regenerationBuf.push(r);
                // Raw bytes are captured only when streamLogger is true, and end-of-stream (-1) is
                // not saved.
                if(streamLogger) {
                    if (r >= 0) {
                       rawStreamLogger.save((byte) r) ;
                    } 
                } 
				return r;
			}
			
		  public void close() throws IOException {
			  inStream.close() ;
			  super.close();
		    }

		};

		// a decoder reports malformed input, where a charset would replace it
		if (encoding != null) {
			internalReader = new InputStreamReader(is, Charset.forName(encoding).newDecoder());
		} else {
			internalReader = new InputStreamReader(is, Charset.defaultCharset().newDecoder());
		}
	}

	public int read(char[] cbuf, int off, int len) throws IOException {

		if (len == 0)
			return 0;
		// Each character comes from read(), so a malformed sequence inside a bulk read also turns
		// into the replacement character. For example, len 4 with end of stream after 2 characters
		// returns 2, and -1 comes back only when the first read finds end of stream.
		int r = read();
		if (r == -1)
			return -1;
		cbuf[off++] = (char) r;
		int i = 1;
		for (; i < len; i++) {
			final int r1 = read();
			if (r1 == -1) {
				break;
			}
			cbuf[off++] = (char) r1;
		}

		return i;
	}

	public int read() throws IOException {
		try {
			int r = internalReader.read(); // possible throw a
			// CharConversionException
			regenerationBuf.reset();
			return r;
		} catch (CharacterCodingException e) {
			log.debug("Fixable stream error: " + e.toString());
			numberOfErrors++;
			// For example, if bytes A B C were recorded before the error, A is dropped and B C are
			// pushed back, so the new decoder starts at B.
			recreateReader();
			return badCharReplecement;
		}
	}

	public String getEncoding() {
		return internalReader.getEncoding();
	}

	public boolean ready() throws IOException {
		return internalReader.ready();
	}

	public void close() throws IOException {
		internalReader.close();
        if(streamLogger) {
            rawStreamLogger.close() ;
        }
	}

   public int getNumberOfErrors(){return numberOfErrors; }
   
   public boolean hasError(){return numberOfErrors != 0; }
   
	/**
	 * Holds the bytes fed to the decoder between start and end indexes; pop takes from the front
	 * and unread returns the rest to the stream.
	 */
	static class RegenerationBuf {
		private int BUFLEN = REGENERATE_BUFLEN;
		private byte[] tempStreamBuf = new byte[BUFLEN];
		private int tempStreamBufEnd = 0;
		private int tempStreamBufStart = 0;

		public void unread(PushbackInputStream stream) throws IOException {

			if (!isEmpty()) {
				stream.unread(tempStreamBuf, tempStreamBufStart,
						tempStreamBufEnd - tempStreamBufStart);
                log.debug("UNREAD " + (tempStreamBufEnd - tempStreamBufStart) + " bytes");
				reset();
			}
		}

		public void push(int r) {
			// For example, with end=32 and start=5 the 27 live bytes move to the front, end
			// becomes 27, start 0, and the new byte lands at index 27; with start 0 there is no
			// space to reclaim, so it throws.
			if (tempStreamBufEnd >= BUFLEN) {
				if (tempStreamBufStart == 0) {
					// we need big buffer
					throw new RuntimeException("Exceed buffer length");
				}
				System.arraycopy(tempStreamBuf, tempStreamBufStart,
						tempStreamBuf, 0, tempStreamBufEnd - tempStreamBufStart);
				tempStreamBufEnd -= tempStreamBufStart;
				tempStreamBufStart = 0;
			}
			tempStreamBuf[tempStreamBufEnd++] = (byte) r;
		}

		public int pop() {
			if (isEmpty()) {
				throw new RuntimeException("Empty buffer");
			}
			byte b = tempStreamBuf[tempStreamBufStart++];
			// Moving both indexes to zero once emptied gives push the whole array again.
			if (isEmpty()) {
				tempStreamBufEnd = 0;
				tempStreamBufStart = 0;
			}
			return b;
		}

		public void reset() {
			tempStreamBufEnd = 0;
			tempStreamBufStart = 0;

		}

		public boolean isEmpty() {
			return tempStreamBufStart >= tempStreamBufEnd;
		}

		public String toString(){
			return "start="+tempStreamBufStart+ "  end=" + tempStreamBufEnd ;
		}
	}

	/**
	 * Collects raw bytes in a 1024-byte block and logs them as a string when the block fills or on
	 * close.
	 */
	static class RawStreamLogger {
        private static final int BUFLEN = 1024;
        private byte[] buf = new byte[BUFLEN];
        private int length;
					
        public void save(byte b){
        	if(length >= BUFLEN){
        		flush();
        	}
        	buf[length++] = b;
        }
        public void flush(){
        	if(length > 0){
        		log.debug("Input stream \n---\n" + new String(buf, 0, length) + "\n---");
        		length = 0;
        	}
        }
		public void close() {
		   flush();
		}
		
	}

}
