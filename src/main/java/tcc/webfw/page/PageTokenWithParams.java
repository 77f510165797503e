/*
 * Page token that also carries named parameters, which are read with get and added one at a time
 * or from a whole map.
 */
package tcc.webfw.page;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class PageTokenWithParams extends PageToken implements Serializable {
    private static final long serialVersionUID = 1L;

    protected Hashtable params = new Hashtable();

    public PageTokenWithParams(int type, String value) {
        super(type, value);
    }

    public Object get(String paramName) {
        return params.get(paramName);
    }

    public void put(String paramName, Object paramValue) {
        // Hashtable throws on a null key or value, so such pairs are skipped here; putAll passes
        // its entries straight through.
        if (paramName == null || paramValue == null)
            return;
        params.put(paramName, paramValue);
    }

    public void putAll(Map map) {
        if (map != null) {
            params.putAll(map);
        }
    }
}
