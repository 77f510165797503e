/*
 * A serializable name-to-value map; serializing succeeds only when every stored value is
 * serializable too.
 */
package tcc.utils.obj;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A serializable bag of named values.
 */
public class Obj implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A stored null looks the same to get as a missing name.
	 */
	private HashMap _values = new HashMap();

	public Object get(String name) {
		return _values.get(name);
	}

	public void put(String name, Object value) {
		_values.put(name, value);
	}
}
