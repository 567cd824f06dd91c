package com.bethecoder.ascii_table.spec;

import com.bethecoder.ascii_table.ASCIITableHeader;

import java.util.List;

/**
 * Java object notation equivalent friendly ASCII table creation helper interface
 *
 */
public interface IASCIITableAware {


	/**
	 * Additional data formatting if any
	 * if any of new lines are needed as per data
	 *
	 * @param header header data
	 * @param rowIdx row in the data
	 * @param colIdx col in the row
	 * @param data object data
	 */
	public String formatData(ASCIITableHeader header, int rowIdx, int colIdx, Object data);


	/**
	 * Table data
	 */
	public List<List<Object>> getData();


	/**
	 * List of table headers
	 */
	public List<ASCIITableHeader> getHeaders();


}
