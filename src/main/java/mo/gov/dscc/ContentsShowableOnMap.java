/*
 * Single-method contract for types that can display their contents on the map.
 */
package mo.gov.dscc;

public interface ContentsShowableOnMap {

    public void showOnMap();

}
