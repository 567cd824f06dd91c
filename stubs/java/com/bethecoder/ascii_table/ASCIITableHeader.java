// Stand-in for the ASCII table library's com.bethecoder.ascii_table.ASCIITableHeader.
package com.bethecoder.ascii_table;

/**
 * Stand-in for com.bethecoder.ascii_table.ASCIITableHeader (ASCII table library): one column
 * heading.
 */
public class ASCIITableHeader {

    private final String headerName;

    public ASCIITableHeader(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }
}
