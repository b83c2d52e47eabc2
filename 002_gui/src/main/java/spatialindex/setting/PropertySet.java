/*
 * Holds named values of any type; setting a name again replaces its value, and unset names read
 * null.
 */
package spatialindex.setting;

import java.util.HashMap;

public class PropertySet {
	private final HashMap<String, Object> properties = new HashMap<String, Object>();

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
