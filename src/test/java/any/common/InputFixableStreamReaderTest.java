package any.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class InputFixableStreamReaderTest {

	private static String readAll(InputFixableStreamReader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1) {
			sb.append((char) c);
		}
		return sb.toString();
	}

	@Test
	public void replacesBadBytesAndCountsThem() throws Exception {
		InputFixableStreamReader bad = new InputFixableStreamReader(
				new ByteArrayInputStream(new byte[] { 0x61, 0x62, (byte) 0xFF, 0x63 }), "UTF-8");
		assertEquals("ab#c", readAll(bad));
		assertEquals(1, bad.getNumberOfErrors());

		InputFixableStreamReader clean = new InputFixableStreamReader(
				new ByteArrayInputStream("zażółć".getBytes("UTF-8")), "UTF-8");
		assertEquals("zażółć", readAll(clean));
		assertEquals(0, clean.getNumberOfErrors());
	}
}
