package any.common;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Class 'ParameterParser' is responsible for parsing command line arguments. 
 * Additionally it logs errors with return codes for parameter values. 
 */

public class ParameterParser  {
	// The way environment variables are listed and referenced depends on the platform
	private static final String UNIX_ENV_COMMAND = "/bin/sh -c set";
	private static final String WIN_ENV_COMMAND = "cmd /C set";
	private static final String WIN_ENV_MARKER_START = "%";
	private static final char WIN_ENV_MARKER_END = '%';
	private static final char WIN_ENV_ESCAPE_CHAR = '^';
	private static final String UNIX_ENV_MARKER_START = "${";
	private static final char UNIX_ENV_MARKER_END = '}';
	private static final char UNIX_ENV_ESCAPE_CHAR = '\\';
	private static String envCommand;
	private static String envMarkerStart;
	private static char envMarkerEnd;
	private static char envEscapeChar;
	private static boolean envWindows;

	private Properties envVariables = null;

	/** Collector used for logging messages.
	 */
	private CollectorV2 collector = null;

    /** 
     * The format of timestamps. The format is the same as one supported by java.text.SimpleDateFormat class.
     */
	private String dateFormat = null;
	
	private Logger log = null;

	/**
	 * Name of message bundle to be used with collector
	 */
	private String COLLECTOR_MESSAGE_CATALOG=null;

	/** 
	 * List keeping all occurred errors - see CollectorException class
	 */
	private ArrayList exceptionTable = new ArrayList();

	 static{
	 	// Any os.name containing "windows", in any case, selects the cmd syntax; everything else
	 	// is treated as UNIX.
	 	if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1 ) {			
			envCommand = WIN_ENV_COMMAND;
			envMarkerStart = WIN_ENV_MARKER_START;
			envMarkerEnd = WIN_ENV_MARKER_END;
			envEscapeChar = WIN_ENV_ESCAPE_CHAR;
			envWindows = true;
		}else{
			envCommand = UNIX_ENV_COMMAND;
			envMarkerStart = UNIX_ENV_MARKER_START;
			envMarkerEnd = UNIX_ENV_MARKER_END;
			envEscapeChar = UNIX_ENV_ESCAPE_CHAR;
			envWindows = false;
		}
	 }
	
    /**
	 * The parameter parser allows to parse the command line arguments.
	 * The constructor of the parameter parser creates a logger instance, saves the collector reference
	 * and sets a default timestamp format.
	 *
	 * @param 		collect  A CollectorV2 object.
	 */
	public ParameterParser(CollectorV2 collect) {
		collector = collect;
		log = Logger.getInstance();

		// The catalog name is the collector's class name plus "Messages"; for example, "a.b.X"
		// gives "a.b.XMessages".
		COLLECTOR_MESSAGE_CATALOG=(collector.getClass().getName()) + "Messages";
		dateFormat = "yyyy-MM-dd HH:mm:ss";
	}

	/**
	 * This method iterates through the registered parameters and verifies if all
	 * required parameters are present. All parameter values are converted to object specific to parameter type.
	 *
	 * @param 		parameters  An array of <CODE>CollectorParameter</CODE> objects
	 * @return  	Hashtable  	A hastable contain the parameter value
	 * @exception 	CollectorException Will be thrown if catched CollectorException's list isn't empty
	 */
	public Hashtable parseParameters (CollectorParameter[] parameters) throws CollectorException {
		Hashtable values = new Hashtable();
		boolean envExpandable = false;

		// The environment is listed at most once per call, and only if some parameter is
		// expandable. The loop stops at the first such parameter.
		for (int i = 0; i < parameters.length && !envExpandable; i++) {
			envExpandable = parameters[i].isEnvExpandable();
		}

		if (envExpandable) {
			envVariables = getEnvVariables(collector, COLLECTOR_MESSAGE_CATALOG, exceptionTable);
		}
		
        CollectorParameter parameter;

        for (int i = 0; i < parameters.length; i++) {
        	parameter = parameters[i];

            if (parameter.isRequired() && parameter.getValues().size() == 0) {
            	collector.logMessage("HCVHC0008E", COLLECTOR_MESSAGE_CATALOG, "Required parameter {0} is missing.",new Object[]{parameter.getParameterName()});
            	exceptionTable.add(new CollectorException("HCVHC0008E",COLLECTOR_MESSAGE_CATALOG,"Required parameter {0} is missing." ,new Object[]{parameter.getParameterName()}));
				log.error("Required parameter " + parameter.getParameterName() + " is missing.");
            } else {
				// The single-value check is only reached when the required check passed.
				if (parameter.singleValue() && parameter.getValues().size() > 1) {
					collector.logMessage("HCVHC0010E", COLLECTOR_MESSAGE_CATALOG, "Parameter {0} cannot have more than one value.",new Object[]{parameter.getParameterName()});
					log.error("Parameter " + parameter.getParameterName() + " cannot have more than one value.");
            		exceptionTable.add(new CollectorException("HCVHC0010E",COLLECTOR_MESSAGE_CATALOG,"Parameter {0} cannot have more than one value." ,new Object[]{parameter.getParameterName()}));
				} else {
					// Types 1-3 become Integer, 4-6 Long, 7-9 Double, 10 String, 11 Boolean and 12
					// Date. Any other type code puts no entry in the table.
					switch (parameter.getType()) {
						case 1:
						case 2:
						case 3:
							values.put(parameter.getParameterName(), parameterToInteger(parameter));
							break;

						case 4:
						case 5:
						case 6:
							values.put(parameter.getParameterName(), parameterToLong(parameter));
							break;

						case 7:
						case 8:
						case 9:
							values.put(parameter.getParameterName(), parameterToDouble(parameter));
							break;

						case 10:
							values.put(parameter.getParameterName(), parameterToString(parameter));
							break;

						case 11:
							values.put(parameter.getParameterName(), parameterToBoolean(parameter));
							break;

						case 12:
							values.put(parameter.getParameterName(), parameterToDate(parameter));
							break;
					}
				}
			}
		}
		// Errors are gathered rather than thrown one by one, so a single exception reports every
		// bad parameter. No values are returned if any error was recorded.
		if(exceptionTable.size()!=0){
			throw new CollectorException(exceptionTable);
		}
		return values;
	}

	/**
	 * Unlike the other converters, a String default is passed through toString and expanded like a
	 * supplied value.
	 */
	private Vector parameterToString(CollectorParameter parameter) {
		Vector output = new Vector();

		if (parameter.getValues().size() != 0) {
			for (Iterator i = parameter.getValues().iterator(); i.hasNext();) {
				String val = (String) i.next();

				if (parameter.isEnvExpandable()) {
					val = replaceEnvVars(val, envVariables);
				}
				output.add(val);
			}
		} else if (parameter.getDefaultValue() != null) {
			String val = parameter.getDefaultValue().toString();

			if (parameter.isEnvExpandable()) {
				val = replaceEnvVars(val, envVariables);
			}
			output.add(val);
		}
		return output;
	}

	/**
	 * Set the the timestamp format.
	 * The format is the same as one supported by java.text.SimpleDateFormat class.
	 * For date parameter should be provided a string conforming with the format.
	 *
	 *  @param  format The format.
	 *
	 */
	public void setTimestampFormat( String format ){
		// The new format takes effect for date values parsed afterwards. An invalid pattern only
		// fails when a date parameter with a value is converted.
		dateFormat = format;
	}

    private Vector parameterToInteger(CollectorParameter parameter) {
        Vector output = new Vector();

        // Defaults are stored as given, without environment expansion or range checks.
        if (parameter.getValues().size() == 0) {
        	if ( parameter.getDefaultValue() != null ) {
            	output.add(parameter.getDefaultValue());
            }
            return output;
        }

        for (Iterator i = parameter.getValues().iterator(); i.hasNext();) {
            String val = (String) i.next();

            if (parameter.isEnvExpandable()) {
            	val = replaceEnvVars(val, envVariables);
            }

            Integer integer = null;

            try {
                // decode accepts decimal, hex and octal forms: "0x1F" and "#1F" give 31, and "010"
                // gives 8.
                integer = Integer.decode(val);
			} catch (NumberFormatException e) {
				collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.",new Object[]{val, parameter.getParameterName()});
				// A bad value is logged and skipped, not recorded as an error. HCVHC0009E is added
				// only when no value survives, so "5" and "abc" together yield [5] with no
				// exception.
				continue;
            }
            switch (parameter.getType()) {
                // Type 2 rejects negatives and allows zero; type 3 accepts only negatives. The
                // long and double groups follow the same pattern.
                case 2:
                	if (integer.intValue() < 0) {
                		collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.",new Object[]{val, parameter.getParameterName()});
                		continue;
                	}
					break;
				case 3:
					if (integer.intValue() >= 0) {
						collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.",new Object[]{val, parameter.getParameterName()});
						continue;
					}
					break;
            }
			output.add( integer);
        }
		// Report an error if no valid value has been specified.

		if (output.size() == 0) {
			this.exceptionTable.add(new CollectorException( "HCVHC0009E", COLLECTOR_MESSAGE_CATALOG, "Incorrect values for parameter {0} were specified." ,new Object[]{parameter.getParameterName()} ) );
        }
        return output;
    }

    private Vector parameterToLong(CollectorParameter parameter) {
        Vector output = new Vector();

        if (parameter.getValues().size() == 0) {
            if ( parameter.getDefaultValue() != null ) {
            	output.add(parameter.getDefaultValue());
            }
            return output;
        }

        for (Iterator i = parameter.getValues().iterator(); i.hasNext();) {
            String val = (String) i.next();

            if (parameter.isEnvExpandable()) {
            	val = replaceEnvVars(val, envVariables);
            }

            Long longint = null;

            try {
            	longint = Long.decode(val);
            } catch (NumberFormatException e) {
				collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.",new Object[]{val, parameter.getParameterName()});
				continue;
            }
            switch (parameter.getType()) {
				case 5:
					if (longint.longValue() < 0) {
						collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.",new Object[]{val, parameter.getParameterName()});
						continue;
					}
					break;
				case 6:
					if (longint.longValue() >= 0) {
						collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.",new Object[]{val, parameter.getParameterName()});
						continue;
					}
					break;
            }
            output.add(longint);
        }
        // Report an error if no valid value has been specified.

        if (output.size() == 0) {
			this.exceptionTable.add(new CollectorException( "HCVHC0009E", COLLECTOR_MESSAGE_CATALOG, "Incorrect values for parameter {0} were specified." ,new Object[]{parameter.getParameterName()} ) );
        }
        return output;
    }

    private Vector parameterToDouble(CollectorParameter parameter) {
        Vector output = new Vector();

        if (parameter.getValues().size() == 0) {
            if ( parameter.getDefaultValue() != null ) {
            	output.add(parameter.getDefaultValue());
            }
            return output;
        }

        for (Iterator i = parameter.getValues().iterator(); i.hasNext();) {
            String val = (String) i.next();

            if (parameter.isEnvExpandable()) {
            	val = replaceEnvVars(val, envVariables);
            }

            Double double_int = null;

            try {
            	double_int = Double.valueOf(val);
            } catch (NumberFormatException e) {
				collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.",new Object[]{val, parameter.getParameterName()});
				continue;
            }
            switch (parameter.getType()) {
				case 8:
					if (double_int.doubleValue() < 0) {
						collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.",new Object[]{val, parameter.getParameterName()});
						continue;
					}
					break;
				case 9:
					if (double_int.doubleValue() >= 0) {
						collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.",new Object[]{val, parameter.getParameterName()});
						continue;
					}
					break;
            }
            output.add(double_int);
        }
        // Report an error if no valid value has been specified.

        if (output.size() == 0) {
			this.exceptionTable.add(new CollectorException( "HCVHC0009E", COLLECTOR_MESSAGE_CATALOG, "Incorrect values for parameter {0} were specified." ,new Object[]{parameter.getParameterName()} ) );
        }
        return output;
    }


    private Vector parameterToBoolean(CollectorParameter parameter) {
        Vector output = new Vector();

        if (parameter.getValues().size() == 0) {
            if ( parameter.getDefaultValue() != null ) {
            	output.add(parameter.getDefaultValue());
            }
            return output;
        }

        // Only the first value is used. The accepted words, compared trimmed and
        // case-insensitively, are yes/1/true/tak and no/0/false/nie.
        String val = (String) parameter.getValues().get(0);

        if (parameter.isEnvExpandable()) {
        	val = replaceEnvVars(val, envVariables);
        }

        Boolean bool = null;

		if (val.toLowerCase().trim().equals("yes") || val.toLowerCase().trim().equals("1") || val.toLowerCase().trim().equals("true") || val.toLowerCase().trim().equals("tak")) {
        	bool = new Boolean(true);
        } else if (val.toLowerCase().trim().equals("no") || val.toLowerCase().trim().equals("0") || val.toLowerCase().trim().equals("false") || val.toLowerCase().trim().equals("nie")) {
				bool = new Boolean(false);
		} else {
			// The message and the error show the raw value as given, before expansion.
			collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{parameter.getValues().get(0), parameter.getParameterName()});
			this.exceptionTable.add(new CollectorException("HCVHC0030E",COLLECTOR_MESSAGE_CATALOG,"An incorrect value {0} for parameter {1} was specified." ,new Object[]{parameter.getValues().get(0),parameter.getParameterName()}));
		}
        // For an unrecognized word, null is still added alongside the recorded error.
        output.add(bool);
        return output;
    }

    private Vector parameterToDate(CollectorParameter parameter) {
        Vector output = new Vector();

        if (parameter.getValues().size() == 0) {
            if ( parameter.getDefaultValue() != null ) {
            	output.add(parameter.getDefaultValue());
            }
            return output;
        }

        String val = (String) parameter.getValues().get(0);

        if (parameter.isEnvExpandable()) {
        	val = replaceEnvVars(val, envVariables);
        }

        Date date = null;
        // A new format is built on every call, so the latest setTimestampFormat applies.
        // SimpleDateFormat is lenient by default and parse ignores trailing text, so out-of-range
        // fields roll over instead of failing.
        DateFormat df = new SimpleDateFormat(dateFormat);

        try {
 	    	date = df.parse(val);
        } catch (java.text.ParseException te) {
        	collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{parameter.getValues().get(0), parameter.getParameterName()});
        	this.exceptionTable.add(new CollectorException("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG,"An incorrect value {0} for parameter {1} was specified." ,new Object[]{parameter.getValues().get(0),parameter.getParameterName()}));
        }
        output.add(date);

        return output;
    }

	
	/** Returns a properties table (name=value) of environment variables.
	 *	<BR>
	 *	The UNIX environment variables are retrieved based on "/bin/sh -c set".
	 *	<BR>
	 *	The Windows environment variables are retrieved based on "cmd /C set".
	 */
	public static Properties getEnvVariables() {
		return getEnvVariables(null, null, null);
	}

	private static Properties getEnvVariables(CollectorV2 collector, String COLLECTOR_MESSAGE_CATALOG, ArrayList exceptionTable) {
		java.util.Properties envProperties = new java.util.Properties();
		BufferedReader reader = null;
		Process process = null;
		try {
			try {
				process = Runtime.getRuntime().exec(envCommand);
				reader = new BufferedReader (new InputStreamReader (process.getInputStream()));
			} catch (IOException e) {
				// Messages and errors are recorded only when a collector and a catalog are given.
				// The public no-argument form passes nulls and just returns whatever was read,
				// possibly an empty table.
				if(collector != null && COLLECTOR_MESSAGE_CATALOG != null) {
					collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "Error occured during environment variables listing: {0}.", new Object[] { envCommand});
				}
				if(exceptionTable != null && COLLECTOR_MESSAGE_CATALOG != null) {
	            	exceptionTable.add(new CollectorException("HCVHC0030E",COLLECTOR_MESSAGE_CATALOG,"Error occured during environment variables listing: {0}." ,new Object[]{envCommand}));
				}
			}
			try {
				String previousLine = null;
				int i;
				String key, value, line;
				while ((line = reader.readLine()) != null) {
					// The line is split at the first '=', so a value may itself contain '='. Lines
					// without '=' are skipped.
					i = line.indexOf("=");
					if (i != -1) {
						value = line.substring(i + 1);
						// "set" of some shells quotes values: HOME='/root'
						if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
							value = value.substring(1, value.length() - 1);
						}
						key = line.substring(0, i);
						// Key on Windows is not case sensitive
						if (envWindows) {
							key = key.toUpperCase();
						}
						envProperties.put(key, value);
					}
				}
			} catch (java.io.IOException e) {
				if(collector != null && COLLECTOR_MESSAGE_CATALOG != null) {
					collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "Error occured during environment variables listing: {0}.", new Object[] { envCommand});
				}
				if(exceptionTable != null && COLLECTOR_MESSAGE_CATALOG != null) {
            		exceptionTable.add(new CollectorException("HCVHC0030E",COLLECTOR_MESSAGE_CATALOG,"Error occured during environment variables listing: {0}." ,new Object[]{envCommand}));
				}
			}
		} catch (Exception e) {
			if(collector != null && COLLECTOR_MESSAGE_CATALOG != null) {
				collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "Error occured during environment variables listing: {0}. The following exception was not handled: {1}", new Object[] { envCommand, e.getClass().getName() });
			}
			if(exceptionTable != null && COLLECTOR_MESSAGE_CATALOG != null) {
            	exceptionTable.add(new CollectorException("HCVHC0030E",COLLECTOR_MESSAGE_CATALOG,"Error occured during environment variables listing: {0}. The following exception was not handled: {1}" ,new Object[]{envCommand, e.getClass().getName()}));
			}
		}finally{
			try {
				if (reader != null ) reader.close();
			} catch (Exception e ) {
			}
			// The child process is destroyed after its output is read or on failure, so it does
			// not outlive this call.
			if (process != null) {
				process.destroy();
			}
		}
		return envProperties;
	}

	/** Replaces all environment variables present in the string with their values.
	 * The environment variables are in format ${ENV_VARIABLE} on UNIX platform
	 * and %ENV_VARIABLE% on Windows platform. <BR>
	 * Variables can also appear as a part of a value. (e.g "abv${HOME}def/${USER}x)
	 * <BR>
	 * Moreover, variables can be escaped when preceded by escape character,
	 * i.e:
	 * <BR>
	 * "abv${HOME}def is not treated as variable when string is created as
	 * "abv\${HOME}def" on UNIX and "abv^%HOME%def" on Windows.
	 */
	public static String replaceEnvVars(String value, Properties envProperties) {
		StringBuffer buffer = new StringBuffer();
		if (value == null) {
			return null;
		}
		boolean isEscaped = false;
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			// An escape character is never copied when it is read; the next character decides what
			// happens. Before the first marker character or the end marker, the escape is dropped
			// and the marker is kept literally, so on UNIX "\${HOME}" yields "${HOME}". Before any
			// other character both are kept, so "a\xb" stays "a\xb".
			if (ch == envEscapeChar) {
				isEscaped = true;
				continue;
			}
			if (isEscaped) {
				isEscaped = false;
				// Variable is escaped
				if (ch != envMarkerStart.charAt(0) && ch != envMarkerEnd) {
					// The escape character stops being an escape character
					// (don't treat it as a part of the pattern)
					buffer.append(envEscapeChar);
					buffer.append(ch);
				} else {
					// The escape character is placed in front of the env marker
					// with intention not to treat env marker as such
					// Remove escape char, leave env marker
					buffer.append(ch);
				}
				continue;
			}

			// Only the start marker triggers a lookup. The remaining text is tested rather than a
			// single character because the UNIX marker is two characters long.
			if (!value.substring(i).startsWith(envMarkerStart)) {
				buffer.append(ch);
				continue;
			}

			int matchIndex = i;
			i = i + envMarkerStart.length();
			boolean isEscapedEndMarker = false;
			boolean isComplete = false;
			// This loop scans for the end marker. The character right after an escape character is
			// skipped, so an escaped end marker does not close the name. On UNIX "${A\}B}" names
			// the variable "A}B" once the escapes are removed.
			for (; i < value.length(); i++) {
				if (isEscapedEndMarker) {
					// Don't check for new end marker if previous is escaped
					isEscapedEndMarker = false;
					continue;
				}
				if (value.charAt(i) == envEscapeChar) {
					isEscapedEndMarker = true;
				}
				if (value.charAt(i) == envMarkerEnd) {
					isComplete = true;
					break;
				}
			}
			if (isComplete) {
				String envVariable = value.substring(matchIndex + envMarkerStart.length(), i);
				// Remove escape chars from the variable
				envVariable = removeEscapeChars(envVariable);
				// Key on Windows is not case sensitive
				String origEnvVariable = envVariable;
				// On Windows the lookup uses the upper-cased name, matching how getEnvVariables
				// stores keys there. On UNIX, names are case-sensitive.
				if (envWindows) {
					envVariable = envVariable.toUpperCase();
				}
				String envValue = envProperties.getProperty(envVariable);
				// An unknown variable is removed on UNIX, so "a${NOPE}b" becomes "ab". On Windows
				// it is written back as %NAME% with its original case.
				if (envValue != null) {
					buffer.append(envValue);
				} else if (envWindows) {
					buffer.append(envMarkerStart + origEnvVariable + envMarkerEnd);
				}
			} else {
				// The end marker couldn't be found, continue after the current character
				i = matchIndex;
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	private static String removeEscapeChars(String envVariable) {
		StringBuffer result = new StringBuffer(envVariable);
		for (int i = 0; i < result.length(); i++) {
			if (result.charAt(i) == envEscapeChar) {
				result.replace(i, i+1, "");
				// Step back so that the character shifted into position i is checked too. This way
				// adjacent escape characters are all removed.
				i--;
			}
		}
		return result.toString();
	}

}
