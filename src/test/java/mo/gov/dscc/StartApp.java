/*
 * Walks the app's first two screens under Robolectric with native graphics. It starts the local
 * server, builds the disclaimer activity and clicks accept, then builds the map activity from the
 * intent that click started. It waits until the tile store holds at least one tile, so the
 * captured map has tiles drawn. `show` prints every visible text depth-first and renders the decor
 * view into a PNG under target.
 */
package mo.gov.dscc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import mo.gov.dscc.screens.DisclaimerAcceptanceActivity;
import mo.gov.dscc.screens.MapActivity;

/**
 * The host's part of the start (README): the stand-in server, then the app from its launcher;
 * prints the texts on each screen and writes a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Activity launcher = Robolectric.buildActivity(DisclaimerAcceptanceActivity.class).setup().get();
        show(launcher, "disclaimer");
        launcher.findViewById(R.id.acceptButton).performClick();

        // `getNextStartedActivity` returns the intent the accept click launched, so the map opens
        // as it would after the disclaimer.
        Activity map = Robolectric.buildActivity(MapActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        TestSupport.waitFor("map tiles", () -> GeoGuide.getTileStore().getTotalTileSize() > 0);
        show(map, "map");
    }

    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        printTexts(root);
        // The bitmap matches the laid-out decor view. `setup()` must have run first, because
        // `Bitmap.createBitmap` throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-> " + png.getAbsolutePath());
    }

    static void printTexts(View view) {
        // A view that is invisible or gone skips its whole subtree, so hidden texts are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Recurses into every child of a group, printing the texts in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
