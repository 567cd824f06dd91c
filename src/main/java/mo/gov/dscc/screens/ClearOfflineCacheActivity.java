/*
 * Posts the OfflineCacheShouldBeCleared notification for whatever listens to it, then finishes at
 * once without ever setting a layout.
 */
package mo.gov.dscc.screens;

import android.os.Bundle;

import mo.gov.dscc.GGActivity;
import mo.gov.dscc.Notification;

public class ClearOfflineCacheActivity extends GGActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Notification.postNotification("OfflineCacheShouldBeCleared", null);
        
        finish();
    }
}
