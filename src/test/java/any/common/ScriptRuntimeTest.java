package any.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aix.any.SecPasswdV3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptRuntimeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SecPasswdV3 collector = new SecPasswdV3();

	private String script(String name, String body) throws IOException {
		File file = folder.newFile(name);
		Files.write(file.toPath(), ("#!/bin/sh\n" + body).getBytes("UTF-8"));
		file.setExecutable(true);
		return file.getAbsolutePath();
	}

	@Test
	public void runsAProgramWithArgumentsEnvironmentAndTimeout() throws Exception {
		String path = script("exits.sh", "exit $(($1 + $ADD))\n");
		// the path without its .sh finds the script
		ScriptRuntime runtime = new ScriptRuntime(path.substring(0, path.length() - 3), collector);
		runtime.addArgument("3");
		runtime.setEnvironment(new String[] { "ADD=2" });
		runtime.start();
		runtime.join();
		assertTrue(runtime.isCleanlyFinished());
		assertEquals(5, runtime.getExitValue());

		ScriptRuntime sleeper = new ScriptRuntime(script("sleeps.sh", "exec sleep 30\n"), collector);
		sleeper.setTimeout(1);
		sleeper.start();
		try {
			sleeper.join();
			fail("no timeout");
		} catch (CollectorException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("HCVHC0012E"));
			assertTrue(!sleeper.isCleanlyFinished());
		}

		try {
			new ScriptRuntime(folder.getRoot() + "/missing", collector).start();
			fail("a missing file ran");
		} catch (CollectorException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("HCVHC0003E"));
		}
	}

	/** Keeps the key=value lines of standard output. */
	static class KeyValueParser extends AbstractRuntimeParser {
		Map values = new LinkedHashMap();

		KeyValueParser(ScriptRuntime runtime) {
			super(runtime);
		}

		protected void parseStdOut(InternalBufferedReader reader) throws IOException {
			String line;
			while ((line = reader.readLine()) != null) {
				values.put(getKey(line, "="), getValue(line, "="));
			}
		}
	}

	@Test(timeout = 60000)
	public void parsesTheOutputOfAScript() throws Exception {
		KeyValueParser parser = new KeyValueParser(new ScriptRuntime(
				script("prints.sh", "echo 'name = value'\necho 'url=a=b'\necho 'bad things' >&2\n"), collector));
		parser.runAndParse();
		assertEquals("{name=value, url=a=b}", parser.values.toString());
		assertEquals("bad things", parser.getErrorMessage());

		// more on standard error than a pipe holds, before standard output ends
		KeyValueParser noisy = new KeyValueParser(new ScriptRuntime(
				script("noisy.sh", "seq 20000 >&2\necho 'k=v'\n"), collector));
		noisy.runAndParse();
		noisy.runAndParse("UTF-8");
		assertEquals("{k=v}", noisy.values.toString());
		assertTrue(noisy.getErrorMessage().endsWith("1999920000"));

		assertArrayEquals(new String[] { "a", null, "b" }, AbstractRuntimeParser.getRow("a;;b", ";"));
		assertArrayEquals(new String[] { null, "a" }, AbstractRuntimeParser.getRow(";a", ";"));
		assertNull(AbstractRuntimeParser.getValue("novalue", "="));
		assertNull(AbstractRuntimeParser.getKey("=nokey", "="));
	}

	@Test
	public void holdsTheOutputOfAProcess() throws Exception {
		ScriptRuntime runtime = new ScriptRuntime(script("lines.sh", "echo one\necho two\n"), collector);
		runtime.start();
		StreamSucker output = StreamSucker.eatAndHold(runtime.getProcess().getInputStream());
		runtime.join();
		String newline = System.getProperty("line.separator");
		assertEquals("one" + newline + "two" + newline, output.regurgitate());
	}
}
