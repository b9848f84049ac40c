package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Vector;

/**
 * A parameter a collector accepts: its name, how many values it takes, its type
 * (the codes of ParameterParser: 1-3 integer any/>=0/<0, 4-6 long, 7-9 double,
 * 10 string, 11 boolean, 12 date) and its default value. Its values are those
 * the host gave the collector under its name.
 */
public class CollectorParameter {

	private String parameterName = null;

	private CollectorV2 collector = null;

	private int minValues = 0;

	private int maxValues = 0;

	private int type = 0;

	private Object defaultValue = null;

	private boolean envExpandable = false;

	public CollectorParameter(String parameterName, CollectorV2 collector, int minValues,
			int maxValues, int type, Object defaultValue) {
		this.parameterName = parameterName;
		this.collector = collector;
		this.minValues = minValues;
		this.maxValues = maxValues;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public Vector getValues() {
		return collector.getParameterValues(parameterName);
	}

	public boolean isRequired() {
		return minValues > 0;
	}

	public boolean singleValue() {
		return maxValues == 1;
	}

	public int getType() {
		return type;
	}

	public String getParameterName() {
		return parameterName;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public boolean isEnvExpandable() {
		return envExpandable;
	}

	public void setEnvExpandable(boolean envExpandable) {
		this.envExpandable = envExpandable;
	}
}
