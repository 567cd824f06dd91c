/*
 * Shows the driving-direction map settings screen. onCreate builds an untitled layout, fills its
 * labels from Strings, copies the current Settings flag into the checkbox, and sends clicks on all
 * three controls to one shared listener. That listener either writes the checkbox state back to
 * Settings or closes the screen. When the label button is tapped, it posts a notification before
 * closing.
 */
package mo.gov.dscc.trafficdirection;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import mo.gov.dscc.Notification;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;

public class TrafficDirectionMapListActivity extends Activity {

    /**
     * Holds this activity so the anonymous listener below can call finish on it.
     */
    private Activity thisActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView on the next lines, because Android rejects window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        thisActivity = this;

        setContentView(R.layout.trafficdirection_map_setting);
        // Set the title by getting the title view by its ID (from the system package)
        // and changing its content directly.
        ((TextView)findViewById(android.R.id.title)).setText(Strings.getString("common.driving.direction")); //$NON-NLS-1$

        ((Button) findViewById(R.id.dismissButton)).setText(Strings.getString("common.back")); //$NON-NLS-1$
        ((TextView) findViewById(R.id.trafficDirectionMapSwitchButton)).setText(Strings.getString("common.driving.direction")); //$NON-NLS-1$
        ((CheckBox)findViewById(R.id.trafficDirectionMapSwitch)).setChecked(Settings.isTrafficDirectionMapEnabled());

        // All three controls share buttonClick. Its field initializer has already run by this
        // point, so the listener passed here is not null.
        int[] buttonIDs = { R.id.dismissButton, R.id.trafficDirectionMapSwitch, R.id.trafficDirectionMapSwitchButton };
        setButtonClick(buttonIDs, buttonClick);
    }

    private OnClickListener buttonClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // For the checkbox, Android toggles the checked state before onClick runs, so
            // isChecked already reports the value the user just chose.
            switch (v.getId()) {
            case R.id.dismissButton:
                thisActivity.finish();
                break;

            case R.id.trafficDirectionMapSwitchButton:
                // post a force quit notification, then close this screen
                Notification.postNotification("aeroPhotoForceQuitSetting", null);
                thisActivity.finish();
                break;

            case R.id.trafficDirectionMapSwitch:
                CheckBox cb = (CheckBox)v;
                Settings.setTrafficDirectionMapEnabled(cb.isChecked());
                break;
            }
        }
    };

    /**
     * Attaches the same listener to each listed ID and skips any ID the current layout does not
     * contain, instead of failing.
     */
    private void setButtonClick(int[] ids, OnClickListener cb) {
        for (int i=0; i < ids.length; i++) {
            View v = findViewById(ids[i]);
            if (v != null) {
                v.setOnClickListener(cb);
            }
        }
    }

}
