/*
 * Turns a color string into an Android color int, expanding three-digit hex, and falls back to a
 * default on null, empty or unparseable input.
 */
package mo.gov.dscc.util;

import android.graphics.Color;

public class ColorUtil {
  public static int parse(String colorStr) {
    return parse(colorStr, 0);
  }

  public static int parse(String colorStr, int defaultColor) {
    if (colorStr == null || colorStr.length() == 0) {
      return defaultColor;
    }

    int color;

    // Expand short "#rgb" form to "#rrggbb"
    if (colorStr.charAt(0) == '#' && colorStr.length() == 4) {
      String r = colorStr.substring(1, 2);
      String g = colorStr.substring(2, 3);
      String b = colorStr.substring(3, 4);

      // For example, "#0af" becomes "#00aaff".
      colorStr = "#" + r + r + g + g + b + b;
    }

    try {
      color = Color.parseColor(colorStr);
    } catch (Exception err) {
      // Parse failures are logged and swallowed, so callers always get an int.
      Log.w("ColorUtil", "Error parsing color " + colorStr, err);
      color = defaultColor;
    }

    return color;
  }
}
