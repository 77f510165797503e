/*
 * Serializable token pairing an int type code with a string value; get and put are hooks for
 * subclasses to carry named data and do nothing here.
 */
package tcc.webfw.page;

import java.io.Serializable;

public class PageToken implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Codes skip 23, 27 and 29.
	 */
	public final static int	HTML = 0,
							PAGE = 1,
							VALUE = 2,
							ACTION = 3,
							HREF = 4,
							CALL = 5,
							SKIP = 6,
							RESUME = 7,
							PAGE_PREFIX = 8,
							REDIRECT = 9,	// redirect url
							PAGE_INIT = 10,
							TAG = 11,
							OPTION = 12,
							RADIO = 13,
							CHECKBOX = 14,
							COMMAND = 15,
							JUMP = 16,
							INSERT = 17,
							ANCHOR = 18,
							IMG = 19,
							FORM = 20,
							SCRIPT = 21,
							AREA = 22,
							PARAM = 24,
							FW_EXTENSION = 25,
							IF = 26,
							VALUE_TEXT = 28,
							SRC = 30
							;
	/**
	 * These defaults are replaced by the only constructor.
	 */
	public int type = HTML;
	public String value = "";

	public PageToken(int type, String value)
	{
		this.type = type;
		this.value = value;
	}
	
	/**
	 * For subclass to override.
	 * @param name
	 * @return
	 */
	public Object get(String name) 
	{
		// The base token holds no named data, so every name gives null.
		return null;
	}

	/**
	 * For subclass to override.
	 * @param name
	 * @param value
	 */
	public void put(String name, Object value) 
	{
		
	}
}
