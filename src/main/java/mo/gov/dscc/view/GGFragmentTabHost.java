package mo.gov.dscc.view;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

//! The fragment tab host for GeoGuide UI
public class GGFragmentTabHost extends FragmentTabHost {

  public GGFragmentTabHost(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GGFragmentTabHost(Context context) {
    super(context);
  }

  /**
   * An empty body skips TabHost's refocusing of the current tab when touch mode changes.
   */
  @Override
  public void onTouchModeChanged(boolean isInTouchMode) {
    // ignore touch mode changes
  }

}
