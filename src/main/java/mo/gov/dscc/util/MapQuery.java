/*
 * Wraps a map and hands each lookup to MapUtil along with a fixed "." separator, using 0 as the
 * integer default.
 */
package mo.gov.dscc.util;

import java.util.Map;

public class MapQuery {
  private final Map<String, Object> map;
  private String separator;

  public MapQuery(Map<String, Object> map) {
    this.separator = ".";

    this.map = map;
  }

  public int getInt(String key) {
    return MapUtil.getInt(map, key, 0, separator);
  }

  public String getString(String key) {
    return MapUtil.getString(map, key, separator);
  }
}
