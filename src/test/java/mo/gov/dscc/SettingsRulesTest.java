/*
 * Checks the rules behind the settings choices. Every distance and area unit id listed in the
 * preference arrays must round-trip through Settings. Trimming the tile cache must keep the most
 * recently used tiles under a byte limit. Each language choice must map to its code, back to its
 * id, and to its locale.
 */
package mo.gov.dscc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mo.gov.dscc.model.GGTileStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void everyUnitChoiceIsALinearUnit() {
        Resources res = GeoGuide.getContext().getResources();
        for (String id : res.getStringArray(R.array.pref_distanceUnit_values)) {
            Settings.setDistanceUnitId(Integer.parseInt(id));
            assertEquals(Integer.parseInt(id), Settings.getDistanceUnit().getID());
        }
        for (String id : res.getStringArray(R.array.pref_areaUnit_values)) {
            Settings.setAreaUnitId(Integer.parseInt(id));
            assertEquals(Integer.parseInt(id), Settings.getAreaUnit().getID());
        }
    }

    @Test
    public void cacheTrimmingDropsLeastRecentlyUsedTilesUntilUnderTheMaximum() {
        GGTileStore store = GeoGuide.getTileStore();
        // Four 100-byte tiles make 400 bytes, and trimming to 250 drops the least recently
        // accessed first. Dropping t1 (10) leaves 300, still over the limit; dropping t3 (20) then
        // leaves 200, so t0 and t2 remain.
        long[] lastAccessed = {30, 10, 40, 20};
        for (int i = 0; i < lastAccessed.length; i++) {
            store.saveTile("t" + i, new byte[100]);
            ContentValues values = new ContentValues();
            values.put("lastAccessed", lastAccessed[i]);
            store.getWritableDatabase().update(GGTileStore.TilesTable, values, "tileKey = ?", new String[] {"t" + i});
        }
        store.houseKeep(250);

        List<String> kept = new ArrayList<String>();
        for (int i = 0; i < lastAccessed.length; i++) {
            if (store.getTile("t" + i, false, false) != null) {
                kept.add("t" + i);
            }
        }
        assertEquals(List.of("t0", "t2"), kept);
        assertEquals(200, store.getTotalTileSize());
    }

    @Test
    public void languageChoicesMapToTheirCodesAndLocales() {
        String[] values = GeoGuide.getContext().getResources().getStringArray(R.array.pref_language_values);
        // Codes and locales are listed in the same order as the values of the language preference
        // array.
        String[] codes = {"tc", "sc", "en", "pt"};
        Locale[] locales = {Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH, new Locale("pt")};
        String[] got = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            Settings.setLanguage(Integer.parseInt(values[i]));
            got[i] = Settings.getLanguageCode();
            // `Config.getLanguage` must turn each code back into the id that was set.
            assertEquals(Settings.getLanguage(), Config.getLanguage(got[i]));
            // The locale is applied to the app context's configuration, which is then read back.
            Settings.updateLocale(GeoGuide.getContext());
            assertEquals(locales[i], GeoGuide.getContext().getResources().getConfiguration().locale);
        }
        assertArrayEquals(codes, got);
        // Id 9 also maps to "tc", the code of the first choice.
        assertEquals("tc", Config.getLanguageCode(9));
    }
}
