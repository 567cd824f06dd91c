// Stand-in for the ASCII table library's com.bethecoder.ascii_table.ASCIITable.
package com.bethecoder.ascii_table;

import com.bethecoder.ascii_table.spec.IASCIITableAware;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.bethecoder.ascii_table.ASCIITable (ASCII table library): prints a table to
 * System.out, one column per header, each column as wide as its widest cell.
 */
public class ASCIITable {

    private static final ASCIITable instance = new ASCIITable();

    public static ASCIITable getInstance() {
        return instance;
    }

    public void printTable(IASCIITableAware table) {
        List<ASCIITableHeader> headers = table.getHeaders();
        List<List<Object>> data = table.getData();
        int cols = headers.size();

        // Cell texts, header row first
        List<String[]> rows = new ArrayList<String[]>();
        String[] head = new String[cols];
        for (int c = 0; c < cols; c++) {
            head[c] = headers.get(c).getHeaderName();
        }
        rows.add(head);
        for (int r = 0; r < data.size(); r++) {
            List<Object> row = data.get(r);
            String[] cells = new String[cols];
            for (int c = 0; c < cols; c++) {
                cells[c] = table.formatData(headers.get(c), r, c, c < row.size() ? row.get(c) : null);
            }
            rows.add(cells);
        }

        int[] widths = new int[cols];
        for (String[] cells : rows) {
            for (int c = 0; c < cols; c++) {
                widths[c] = Math.max(widths[c], cells[c].length());
            }
        }

        StringBuilder line = new StringBuilder("+");
        for (int w : widths) {
            line.append(repeat('-', w + 2)).append('+');
        }

        StringBuilder out = new StringBuilder();
        out.append(line).append('\n');
        for (int r = 0; r < rows.size(); r++) {
            String[] cells = rows.get(r);
            out.append('|');
            for (int c = 0; c < cols; c++) {
                out.append(' ').append(cells[c]).append(repeat(' ', widths[c] - cells[c].length())).append(" |");
            }
            out.append('\n');
            if (r == 0) {
                out.append(line).append('\n');
            }
        }
        out.append(line);
        System.out.println(out);
    }

    private static String repeat(char ch, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(ch);
        }
        return sb.toString();
    }
}
