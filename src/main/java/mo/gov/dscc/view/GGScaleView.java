/*
 * Draws a map scale bar: a label and a bar image that are found once the layout is inflated.
 * update takes how many map units span a given pixel width and picks a round length that is
 * smaller than that span. For the upper bands that length is a fifth to half of the span. It then
 * sizes the bar in proportion to that length and writes the length, followed by the unit symbol,
 * into the label.
 */
package mo.gov.dscc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.core.geometry.LinearUnit;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import mo.gov.dscc.Config;
import mo.gov.dscc.R;
import mo.gov.dscc.util.UIUtil;

//! The scale bar view
public class GGScaleView extends RelativeLayout {

  /**
   * Bar image looked up by R.id.scaleBar; update sets its width in pixels to the chosen scale
   * length.
   */
  ImageView scaleBar;
  /**
   * Label looked up by android.R.id.title; update leaves the text unchanged while it is null.
   */
  TextView descView;
  
  public GGScaleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public GGScaleView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GGScaleView(Context context) {
    super(context);
  }
  
  /**
   * Both child views exist only after inflation, so calling update earlier finds both fields null.
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    descView = (TextView)findViewById(android.R.id.title);
    scaleBar = (ImageView)findViewById(R.id.scaleBar);
  }
  
  /**
   * mapPixelWidth pixels of map cover units map units of the given unit. Example: 400 px covering
   * 1200 units picks 250, so the bar is (int)(400 / 1200 * 250) + 8 = 91 px and the label reads
   * "250" plus the symbol.
   */
  public void update(int mapPixelWidth, double units, LinearUnit unit) {
    // If the unit has no config entry or no "symbol" key, the symbol is empty and the label ends
    // in a trailing space.
    final Map<String, Object> unitInfo = 
        Config.getDistanceUnitInfo(unit.getID());
    final Object obj = unitInfo == null ? 
        null : unitInfo.get("symbol");
    final String symbol = obj == null ? "" : obj.toString();
    double unitsToShow = 0;
    // Added to every computed bar width, so even a zero length still draws 8 px.
    final int px = 8;
    // pick a round scale length below the given number of units
    if (units < 100)
    {
      // Zero or negative units give 0, so the bar is 8 px and labelled "0.00".
      if (units <= 0)
        unitsToShow = 0;
      else if (units < 0.05)
        unitsToShow = 0.01;
      else if (units < 0.1)
        unitsToShow = 0.02;
      else if (units < 0.15)
        unitsToShow = 0.03;
      else if (units < 0.2)
        unitsToShow = 0.04;
      else if (units < 0.25)
        unitsToShow = 0.05;
      else if (units < 0.3)
        unitsToShow = 0.06;
      else if (units < 0.35)
        unitsToShow = 0.07;
      else if (units < 0.4)
        unitsToShow = 0.08;
      else if (units < 0.45)
        unitsToShow = 0.09;
      else if (units < 0.5)
        unitsToShow = 0.1;
      else if (units < 1)
        unitsToShow = 0.2;
      else if (units < 1.5)
        unitsToShow = 0.3;
      else if (units < 2)
        unitsToShow = 0.4;
      else if (units < 2.5)
        unitsToShow = 0.5;
      else if (units < 3)
        unitsToShow = 0.6;
      else if (units < 3.5)
        unitsToShow = 0.7;
      else if (units < 4)
        unitsToShow = 0.8;
      else if (units < 4.5)
        unitsToShow = 0.9;
      else if (units < 5)
        unitsToShow = 1;
      else if (units < 10)
        unitsToShow = 2;
      else if (units < 15)
        unitsToShow = 3;
      else if (units < 20)
        unitsToShow = 4;
      else if (units < 25)
        unitsToShow = 5;
      else if (units < 30)
        unitsToShow = 6;
      else if (units < 35)
        unitsToShow = 7;
      else if (units < 40)
        unitsToShow = 8;
      else if (units < 45)
        unitsToShow = 9;
      else if (units < 50)
        unitsToShow = 10;
      else if (units < 75)
        unitsToShow = 15;
      else if (units < 100)
        unitsToShow = 20;
    }
    else if (units < 200)
      unitsToShow = 40;
    else if (units < 300)
      unitsToShow = 60;
    else if (units < 400)
      unitsToShow = 80;
    else if (units < 500)
      unitsToShow = 100;
    else if (units < 750)
      unitsToShow = 150;
    else if (units < 1000)
      unitsToShow = 200;
    else if (units < 1250)
      unitsToShow = 250;
    else if (units < 1500)
      unitsToShow = 300;
    else if (units < 1750)
      unitsToShow = 350;
    else if (units < 2000)
      unitsToShow = 400;
    else if (units < 3000)
      unitsToShow = 600;
    else if (units < 4000)
      unitsToShow = 800;
    else if (units < 5000)
      unitsToShow = 1000;
    else if (units < 6250)
      unitsToShow = 1250;
    else if (units < 7500)
      unitsToShow = 1500;
    else if (units < 10000)
      unitsToShow = 2000;
    else if (units < 15000)
      unitsToShow = 3000;
    else if (units < 20000)
      unitsToShow = 4000;
    else if (units < 25000)
      unitsToShow = 5000;
    else if (units < 30000)
      unitsToShow = 6000;
    else if (units < 35000)
      unitsToShow = 7000;
    else if (units < 40000)
      unitsToShow = 8000;
    else if (units < 45000)
      unitsToShow = 9000;
    else if (units < 50000)
      unitsToShow = 10000;
    else if (units < 55000)
      unitsToShow = 11000;
    else if (units < 60000)
      unitsToShow = 12000;
    else if (units < 65000)
      unitsToShow = 13000;
    else if (units < 70000)
      unitsToShow = 14000;
    else if (units < 75000)
      unitsToShow = 15000;
    else if (units < 80000)
      unitsToShow = 16000;
    else if (units < 85000)
      unitsToShow = 17000;
    else if (units < 90000)
      unitsToShow = 18000;
    else if (units < 95000)
      unitsToShow = 19000;
    else if (units < 100000)
      unitsToShow = 20000;
    else if (units >= 100000)
    {
      // Past the fixed table, the length is derived from a fifth of the span and rounded up to the
      // next step of its leading power of ten.
      final double fifth = units / 5;
      // mag is the largest power of ten not above fifth; for fifth 48000 it is 10000.
      final double mag = Math.pow(10, Math.floor(Math.log10(fifth)));
      // Takes the leading digit of fifth and adds one, so 48000 gives (4 + 1) * 10000 = 50000,
      // which is always above fifth.
      unitsToShow = (Math.floor(fifth / mag) + 1) * mag;
    }
    // When units is 0, the division gives infinity, and infinity times 0 is NaN; the int cast
    // turns NaN into 0.
    final int w = (int)(mapPixelWidth / units * unitsToShow) + px; 
    // Locale.US fixes the decimal point and comma grouping whatever the device locale, so 20000
    // prints as "20,000".
    final NumberFormat fmt = NumberFormat.getInstance(Locale.US);
    fmt.setGroupingUsed(true);
    // Lengths of 1 or more print as whole numbers.
    if(unitsToShow >= 1){
      fmt.setMinimumFractionDigits(0);
      fmt.setMaximumFractionDigits(0);
    }else if(unitsToShow >= 0.1 && 
        (int)(10*unitsToShow)/10.0 == unitsToShow){
      fmt.setMinimumFractionDigits(1);
      fmt.setMaximumFractionDigits(1);      
    }else{
      fmt.setMinimumFractionDigits(2);
      fmt.setMaximumFractionDigits(2);      
    }
    final String desc = fmt.format(unitsToShow) + " " + symbol;
    if(descView != null)
      descView.setText(desc);
    UIUtil.setWidth(scaleBar, w, false);
  }

}
