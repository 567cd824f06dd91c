/*
 * Shows the news item announced by the news store. onCreate subscribes to GotNewsNotification
 * before asking the store to load, and each notification stores its item as pending. The pending
 * item opens NewsActivity at once if the map activity is not paused, or otherwise on the next
 * onResume. It is then cleared so it opens only once.
 */
package mo.gov.dscc.screens.map;

import android.content.Intent;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.model.GGNews;
import mo.gov.dscc.model.GGNewsStore;
import mo.gov.dscc.screens.NewsActivity;
import mo.gov.dscc.util.NotificationCenter;

public class GGNewsModule implements NotificationCenter.NotificationObserver {

    /**
     * Latest announced item not yet shown; a newer notification replaces it.
     */
    GGNews   pendingToShow;
    private MapActivity activity;

    GGNewsModule(MapActivity _activity) {
        activity = _activity;
    }

    public void loadNews() {
        GeoGuide.getNewsStore().loadNews();
    }

    @Override
    public boolean observeNotification(String key, Object sender, Object data) {
        pendingToShow = (GGNews) data;

        if (!activity.isPaused) {
            showNews();
        }

        return true;
    }

    public void onCreate() {
        NotificationCenter.getDefaultNotificationCenter().addObserver(GGNewsStore.GotNewsNotification, this);
        loadNews();
    }

    public void onResume() {
        showNews();
    }

    public void showNews() {
        if (pendingToShow == null) {
            return;
        }

        Intent intent = new Intent(activity, NewsActivity.class);
        // Only the item's id is passed, under the "newsId" extra.
        intent.putExtra("newsId", pendingToShow.getNewsId());
        activity.startActivity(intent);
        pendingToShow = null;
    }

}
