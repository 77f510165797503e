/*
 * A key and a value of any type, fixed at construction; either may be null.
 */
package tcc.utils.collections;

public class KeyValuePair {
	private Object _key;
	private Object _value;

	public KeyValuePair(Object key, Object value) {
		_key = key;
		_value = value;
	}

	public Object getKey() {
		return _key;
	}

	public Object getValue() {
		return _value;
	}
}
