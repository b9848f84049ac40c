package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import aix.any.SecPasswdV3;

import com.ibm.jac.Message;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

public class ParameterParserTest {

	private SecPasswdV3 collector = new SecPasswdV3();

	private Hashtable given = new Hashtable();

	/** A parameter of the given type, with the values the host gives for it. */
	private CollectorParameter parameter(String name, int type, Object defaultValue, String[] values) {
		if (values != null) {
			given.put(name, new Vector(Arrays.asList(values)));
		}
		collector.setParameterValues(given);
		return new CollectorParameter(name, collector, 0, 1, type, defaultValue);
	}

	private static Vector values(Object[] values) {
		return new Vector(Arrays.asList(values));
	}

	@Test
	public void convertsEachTypeWithItsSignRule() throws Exception {
		CollectorParameter[] parameters = {
				parameter("INT", 1, null, new String[] { "-0x10" }),
				parameter("INT_POSITIVE", 2, null, new String[] { "0" }),
				parameter("INT_NEGATIVE", 3, null, new String[] { "-3" }),
				parameter("LONG", 4, null, new String[] { "12345678901" }),
				parameter("LONG_NEGATIVE", 6, null, new String[] { "-1" }),
				parameter("DOUBLE_POSITIVE", 8, null, new String[] { "2.5" }),
				parameter("STRING", 10, "fallback", null),
				parameter("INT_DEFAULT", 1, new Integer(7), null),
				parameter("YES", 11, null, new String[] { " Tak " }),
				parameter("NO", 11, null, new String[] { "nie" }),
				parameter("DATE", 12, null, new String[] { "11.12.2026 10:30" }), };
		ParameterParser parser = new ParameterParser(collector);
		parser.setTimestampFormat("dd.MM.yyyy HH:mm");
		Hashtable parsed = parser.parseParameters(parameters);
		assertEquals(values(new Object[] { new Integer(-16) }), parsed.get("INT"));
		assertEquals(values(new Object[] { new Integer(0) }), parsed.get("INT_POSITIVE"));
		assertEquals(values(new Object[] { new Integer(-3) }), parsed.get("INT_NEGATIVE"));
		assertEquals(values(new Object[] { new Long(12345678901L) }), parsed.get("LONG"));
		assertEquals(values(new Object[] { new Long(-1) }), parsed.get("LONG_NEGATIVE"));
		assertEquals(values(new Object[] { new Double(2.5) }), parsed.get("DOUBLE_POSITIVE"));
		assertEquals(values(new Object[] { "fallback" }), parsed.get("STRING"));
		assertEquals(values(new Object[] { new Integer(7) }), parsed.get("INT_DEFAULT"));
		assertEquals(values(new Object[] { Boolean.TRUE }), parsed.get("YES"));
		assertEquals(values(new Object[] { Boolean.FALSE }), parsed.get("NO"));
		assertEquals(values(new Object[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-11 10:30:00") }),
				parsed.get("DATE"));
	}

	@Test
	public void reportsEveryWrongParameter() {
		CollectorParameter required = new CollectorParameter("REQUIRED", collector, 1, 1, 10, null);
		CollectorParameter[] parameters = {
				required,
				parameter("SINGLE", 10, null, new String[] { "a", "b" }),
				parameter("INT_POSITIVE", 2, null, new String[] { "-1" }),
				parameter("INT_NEGATIVE", 3, null, new String[] { "0" }),
				parameter("LONG_POSITIVE", 5, null, new String[] { "-1" }),
				parameter("DOUBLE_NEGATIVE", 9, null, new String[] { "1.5" }),
				parameter("NOT_A_NUMBER", 7, null, new String[] { "one" }),
				parameter("BOOLEAN", 11, null, new String[] { "maybe" }),
				parameter("DATE", 12, null, new String[] { "11.12.2026" }), };
		try {
			new ParameterParser(collector).parseParameters(parameters);
			fail("wrong parameters accepted");
		} catch (CollectorException e) {
			Message[] messages = e.getErrorMessages(collector);
			String[] ids = { "HCVHC0008E", "HCVHC0010E", "HCVHC0009E", "HCVHC0009E", "HCVHC0009E", "HCVHC0009E",
					"HCVHC0009E", "HCVHC0030E", "HCVHC0030E" };
			assertEquals(ids.length, messages.length);
			for (int i = 0; i < ids.length; i++) {
				assertEquals(ids[i], messages[i].getText().substring(0, ids[i].length()));
			}
		}
	}

	@Test
	public void expandsEnvironmentVariablesWhenAsked() throws Exception {
		CollectorParameter expandable = parameter("PATH_EXPANDED", 10, null, new String[] { "${HOME}/x" });
		expandable.setEnvExpandable(true);
		CollectorParameter plain = parameter("PATH_PLAIN", 10, null, new String[] { "${HOME}/x" });
		Hashtable parsed = new ParameterParser(collector).parseParameters(new CollectorParameter[] { expandable, plain });
		assertEquals(values(new Object[] { System.getenv("HOME") + "/x" }), parsed.get("PATH_EXPANDED"));
		assertEquals(values(new Object[] { "${HOME}/x" }), parsed.get("PATH_PLAIN"));
	}

	@Test
	public void replacesEnvironmentVariablesWithTheirEscapes() {
		Properties env = new Properties();
		env.setProperty("A", "1");
		assertEquals("x1y", ParameterParser.replaceEnvVars("x${A}y", env));
		assertEquals("xy", ParameterParser.replaceEnvVars("x${UNKNOWN}y", env));
		assertEquals("x${A}y", ParameterParser.replaceEnvVars("x\\${A}y", env));
		assertEquals("a\\b${A", ParameterParser.replaceEnvVars("a\\b${A", env));
		assertEquals(System.getenv("HOME"), ParameterParser.getEnvVariables().getProperty("HOME"));
	}
}
