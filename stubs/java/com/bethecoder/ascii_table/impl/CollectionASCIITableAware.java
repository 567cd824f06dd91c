// Stand-in for the ASCII table library's com.bethecoder.ascii_table.impl.CollectionASCIITableAware.
package com.bethecoder.ascii_table.impl;

import com.bethecoder.ascii_table.ASCIITableHeader;
import com.bethecoder.ascii_table.spec.IASCIITableAware;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.bethecoder.ascii_table.impl.CollectionASCIITableAware (ASCII table library): one
 * row per object, one column per named bean property, read through its getter ("getX" or "isX").
 */
public class CollectionASCIITableAware<T> implements IASCIITableAware {

    private final List<ASCIITableHeader> headers = new ArrayList<ASCIITableHeader>();
    private final List<List<Object>> data = new ArrayList<List<Object>>();

    public CollectionASCIITableAware(List<T> objs, String... properties) {
        for (String prop : properties) {
            headers.add(new ASCIITableHeader(prop));
        }
        if (objs != null) {
            for (T obj : objs) {
                List<Object> row = new ArrayList<Object>();
                for (String prop : properties) {
                    row.add(getProperty(obj, prop));
                }
                data.add(row);
            }
        }
    }

    /**
     * A missing or failing getter gives null.
     */
    private static Object getProperty(Object obj, String prop) {
        String name = Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method m = obj.getClass().getMethod(prefix + name);
                return m.invoke(obj);
            } catch (Exception e) {
                // try the next prefix
            }
        }
        return null;
    }

    @Override
    public String formatData(ASCIITableHeader header, int rowIdx, int colIdx, Object data) {
        return data == null ? "" : String.valueOf(data);
    }

    @Override
    public List<List<Object>> getData() {
        return data;
    }

    @Override
    public List<ASCIITableHeader> getHeaders() {
        return headers;
    }
}
