/*
 * Drives the bookmark screens end to end under Robolectric. It covers adding a bookmark from the
 * map callout with a camera photo, and the list with thumbnails, drag reordering and two-step
 * delete. It also covers folder creation, renaming, ordering and choosing, and file import either
 * through the file chooser or straight into `BookmarkFoldersActivity.onActivityResult`. Helpers
 * save bookmarks in the shared store, start activities, simulate touches, row clicks and prompt
 * answers. Nearly every UI step ends by idling the main looper so that posted work has run before
 * the next assertion. The local server is started once for the class because the map activity
 * loads from it.
 */
package mo.gov.dscc.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.core.geometry.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.thinkti.android.filechooser.FileChooser;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.TestSupport;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.screens.MapActivity;
import mo.gov.dscc.util.ImageUtil;
import mo.gov.dscc.util.UIUtil;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    static GGBookmarkStore store() {
        return GeoGuide.getBookmarkStore();
    }

    /**
     * Every helper bookmark sits at 21000,17000. The helper returns what `saveBookmark` returns,
     * and callers read the bookmark id from it.
     */
    static GGBookmark add(long folderId, String name) {
        GGBookmark bm = new GGBookmark(folderId);
        bm.setName(name);
        bm.setLocation(new Point(21000, 17000));
        return store().saveBookmark(bm);
    }

    /**
     * Names come back in the store's order for the folder, which the reorder checks compare
     * against.
     */
    static List<String> names(long folderId) {
        List<String> ret = new ArrayList<String>();
        for (GGBookmark bm : store().getBookmarks(folderId, false, false, false)) {
            ret.add(bm.getName());
        }
        return ret;
    }

    static List<String> folderNames() {
        List<String> ret = new ArrayList<String>();
        for (GGBookmarkFolder f : store().getFolders()) {
            ret.add(f.getName());
        }
        return ret;
    }

    /**
     * Idling after `setup` lets work posted while the activity started finish before the test
     * reads its views.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Writes a solid-colour JPEG of the given size; the width and height are what the thumbnail
     * checks depend on.
     */
    static File photo(File file, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF4CAF50);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static void touch(View v, int action, float x, float y) {
        // Event coordinates are relative to the receiving view, so callers pass positions in the
        // list's own frame.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags row `from` by its grabber and lets it go over row `to`. */
    static void drag(ListView lv, int from, int to) {
        // The child index is the adapter position minus the first visible position, because a
        // ListView only holds views for visible rows.
        View grabber = lv.getChildAt(from - lv.getFirstVisiblePosition()).findViewById(R.id.grabber);
        int[] list = new int[2], g = new int[2];
        lv.getLocationInWindow(list);
        grabber.getLocationInWindow(g);
        // Subtracting the list's window position from the grabber's gives the grabber's offset
        // inside the list. For example, a list at y=100 and a 40-pixel grabber at y=340 put the
        // press at y=260.
        float x = g[0] - list[0] + grabber.getWidth() / 2f;
        View target = lv.getChildAt(to - lv.getFirstVisiblePosition());
        // The release height is the target row's centre, already in list coordinates through
        // `getTop`.
        float y = target.getTop() + target.getHeight() / 2f;
        touch(lv, MotionEvent.ACTION_DOWN, x, g[1] - list[1] + grabber.getHeight() / 2f);
        touch(lv, MotionEvent.ACTION_MOVE, x, y);
        // The gesture is down on the grabber, one move, then up, so the drop happens over the
        // target row.
        touch(lv, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(Activity a, int position) {
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    static void click(Activity a, int position) {
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        // `performItemClick` is given the row view, its position and id 0.
        lv.performItemClick(row(a, position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickIn(Activity a, int position, int id) {
        row(a, position).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answerPrompt(String text) {
        // The prompt is the latest alert dialog, whose custom view is an EditText; the positive
        // button submits the text.
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MapActivity startMap(ActivityController<MapActivity> c) throws InterruptedException {
        // Set before `setup`, so the map activity starts with the disclaimer already accepted.
        Settings.setDisclaimerAccepted(true);
        MapActivity map = c.setup().get();
        // A non-zero map width means layout has run; the tests wait for it before using the map.
        TestSupport.waitFor("map ready", () -> map.findViewById(R.id.map).getWidth() > 0);
        return map;
    }

    // Job 1: callout -> editor, photo from the camera, saved in the active folder.
    @Test
    public void addBookmarkFromCalloutWithCameraPhoto() throws Exception {
        // The `center` extra is x,y in map units, and `sharedLocationName` becomes the name the
        // editor starts with.
        Intent link = new Intent().putExtra("center", "23000,18000").putExtra("sharedLocationName", "Here");
        MapActivity map = startMap(Robolectric.buildActivity(MapActivity.class, link));
        // The tests wait until the add-bookmark button appears on the shown callout.
        TestSupport.waitFor("callout", () -> map.findViewById(R.id.add_bookmark_button) != null);
        map.findViewById(R.id.add_bookmark_button).performClick();

        BookmarkEditActivity edit = start(BookmarkEditActivity.class, shadowOf(map).getNextStartedActivity());
        assertEquals("Here", edit.nameField.getText().toString());
        edit.descField.setText("Front door");
        // With a camera feature declared, the picture button offers a choice; item 0 leads to an
        // image capture, as the next assertion checks.
        shadowOf(edit.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        edit.pictureButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture target comes from EXTRA_OUTPUT and must be in the app's picture directory.
        // The test writes the photo there itself before delivering the result.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(GeoGuide.getDir("picture", true, false), shot.getParentFile());
        photo(shot, 400, 300);
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // After a successful result, the editor has read the capture file and deleted it.
        assertFalse("capture removed", shot.exists());
        edit.saveButton.performClick();

        // Exactly one bookmark in the active folder shows that the save went there and nowhere
        // else twice.
        List<GGBookmark> saved = store().getBookmarks(store().getActiveFolderId(), true, true, false);
        assertEquals(1, saved.size());
        GGBookmark bm = saved.get(0);
        assertEquals("Here", bm.getName());
        assertEquals("Front door", bm.getDesc());
        assertEquals(23000, bm.getLocation().getX(), 1e-6);
        assertTrue(bm.getThumb44() != null && bm.getThumb72() != null);
        // The saved bookmark also becomes the callout's bookmark, matched by id.
        assertEquals(bm.getBookmarkId(), GeoGuide.getInstance().getCalloutInfo().getBookmark().getBookmarkId());
    }

    // Job 2: list with thumbnails, drag to reorder, delete with confirm, row and map button open the map.
    @Test
    public void listReordersDeletesAndShowsOnMap() throws Exception {
        // The controller is kept so that intents started from the list can be delivered to this
        // same map activity with `newIntent`.
        ActivityController<MapActivity> mc = Robolectric.buildActivity(MapActivity.class, new Intent());
        startMap(mc);
        long folder = store().getActiveFolderId();
        GGBookmark a = new GGBookmark(folder);
        a.setName("A");
        a.setLocation(new Point(21000, 17000));
        // Only A gets a 44-pixel thumbnail, so its row can be checked for that width.
        Bitmap thumb = Bitmap.createBitmap(44, 44, Bitmap.Config.ARGB_8888);
        a.setThumb44Data(ImageUtil.encodePng(thumb));
        store().saveBookmark(a);
        add(folder, "B");
        add(folder, "C");

        BookmarksActivity list = start(BookmarksActivity.class, new Intent());
        // Three bookmarks give four rows. Row 0 is the header that shows and opens the folder, so
        // bookmark rows start at 1 and A is row 1.
        assertEquals(4, list.getListView().getCount());
        ImageView icon = (ImageView) row(list, 1).findViewById(R.id.iconView);
        assertEquals(44, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        list.findViewById(R.id.editButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With A, B and C in rows 1 to 3, dragging C onto row 1 puts it first, giving C, A, B.
        drag(list.getListView(), 3, 1);
        assertEquals(List.of("C", "A", "B"), names(folder));

        // Deleting takes two clicks on the row: the delete button, then its confirm button. Row 2
        // holds A after the reorder.
        clickIn(list, 2, R.id.delete_button);
        clickIn(list, 2, R.id.delete_confirm_button);
        assertEquals(List.of("C", "B"), names(folder));
        clickIn(list, 1, R.id.edit_button);
        Intent toEdit = shadowOf(list).getNextStartedActivity();
        // The editor intent carries a key to shared data, not the bookmark. Popping the key yields
        // the bookmark and removes it.
        assertEquals("C", ((GGBookmark) GeoGuide.popSharedData(toEdit.getStringExtra("infoKey"))).getName());
        list.findViewById(R.id.doneButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With C and B left, row 2 is B. Clicking it starts the map, and that intent is handed to
        // the existing map activity.
        click(list, 2);
        mc.newIntent(shadowOf(list).getNextStartedActivity());
        assertEquals("B", GeoGuide.getInstance().getCalloutInfo().getBookmark().getName());

        list.findViewById(R.id.mapButton).performClick();
        mc.newIntent(shadowOf(list).getNextStartedActivity());
        // The map button shows all the folder's bookmarks as pins, two here. The wait ends once
        // both pins have a graphic id of zero or above.
        List<? extends GGPin> pins = GeoGuide.getInstance().getShowingFeatures();
        assertEquals(2, pins.size());
        TestSupport.waitFor("pins on the map", () -> pins.get(0).getGraphicId() >= 0 && pins.get(1).getGraphicId() >= 0);
    }

    // Job 3: folders from the list's header row: create, rename, reorder, choose the active one.
    @Test
    public void foldersCreateRenameReorderAndChoose() {
        BookmarksActivity list = start(BookmarksActivity.class, new Intent());
        // Row 0 of the bookmark list is the folder header, and clicking it starts the folders
        // screen for a result.
        click(list, 0);
        Intent toFolders = shadowOf(list).getNextStartedActivityForResult().intent;
        BookmarkFoldersActivity folders = start(BookmarkFoldersActivity.class, toFolders);
        // The existing folder's name is kept to check the final order.
        String first = folderNames().get(0);

        // With one folder, row 1 is the create row, second to last above the import row; its
        // prompt names the new folder.
        click(folders, 1);
        answerPrompt("Trips");
        folders.findViewById(R.id.editButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In edit mode, row 1 is the new folder, and its edit button prompts for a new name.
        clickIn(folders, 1, R.id.edit_button);
        answerPrompt("Travel");
        // Dropping Travel on row 0 moves it ahead of the first folder.
        drag(folders.getListView(), 1, 0);
        assertEquals(List.of("Travel", first), folderNames());

        folders.findViewById(R.id.doneButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Outside edit mode, clicking a folder chooses it and finishes with a result. The test
        // passes that result back to the list by hand.
        click(folders, 0);
        shadowOf(list).receiveResult(toFolders, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Travel", store().getActiveFolder().getName());
        // Once the list has handled the result, the header title ends with the active folder's
        // name.
        assertTrue(((TextView) row(list, 0).findViewById(android.R.id.title)).getText().toString().endsWith(": Travel"));
    }

    // Job 4: import a file picked in the file chooser into a new folder named after it.
    @Test
    public void importCsvThroughFileChooser() throws Exception {
        // The chooser lists this directory, where it finds trip.csv, so the CSV is written there.
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        // The first row has x, y, name and description; the second has a decimal x and no
        // description.
        Files.write(new File(dir, "trip.csv").toPath(),
                "21000,17000,Ruins,Old church\n22000.5,18000,Tower\n".getBytes(StandardCharsets.UTF_8));
        BookmarkFoldersActivity folders = start(BookmarkFoldersActivity.class, new Intent());
        int rows = folders.getListView().getCount();
        // The last row of the folders list is the import row.
        click(folders, rows - 1);
        Intent toChooser = shadowOf(folders).getNextStartedActivityForResult().intent;

        FileChooser chooser = start(FileChooser.class, toChooser);
        // The chooser's list is the first child of its content view, and its items are file names.
        ListView files = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        int pos = -1;
        for (int i = 0; i < files.getCount(); i++) {
            if ("trip.csv".equals(files.getItemAtPosition(i))) pos = i;
        }
        // The click goes by position only. The chooser's result is then delivered to the folders
        // screen by hand.
        files.performItemClick(null, pos, 0);
        shadowOf(folders).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // The import creates the last folder, named after the file without its extension.
        GGBookmarkFolder trip = store().getFolders().get(store().getFolders().size() - 1);
        assertEquals("trip", trip.getName());
        List<GGBookmark> bms = store().getBookmarks(trip.getFolderId(), false, false, false);
        assertEquals(2, bms.size());
        assertEquals("Old church", bms.get(0).getDesc());
        assertEquals(22000.5, bms.get(1).getLocation().getX(), 1e-9);
        // A row with only three fields leaves the description null.
        assertNull(bms.get(1).getDesc());
        // The folders list gains exactly one row, for the new folder.
        assertEquals(rows + 1, folders.getListView().getCount());
    }

    /**
     * Skips the chooser and passes the file path straight to `onActivityResult` under the
     * `fileSelected` extra. It then returns the bookmarks of the newest folder, the one the import
     * created.
     */
    static List<GGBookmark> importFile(String name, String text) throws Exception {
        File file = new File(GeoGuide.getContext().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        BookmarkFoldersActivity folders = start(BookmarkFoldersActivity.class, new Intent());
        folders.onActivityResult(BookmarkFoldersActivity.REQUEST_FILE, Activity.RESULT_OK,
                new Intent().putExtra("fileSelected", file.getPath()));
        List<GGBookmarkFolder> all = store().getFolders();
        return store().getBookmarks(all.get(all.size() - 1).getFolderId(), false, false, false);
    }

    @Test
    public void csvImportSkipsShortAndZeroRows() throws Exception {
        List<GGBookmark> bms = importFile("a.txt",
                "21000,17000\n0,0,Nowhere\nx,y,Bad\n21000,17000,One\n\"21500\",\"17500\",\"Two, quoted\",d\n");
        assertEquals(2, bms.size());
        assertEquals("One", bms.get(0).getName());
        assertEquals("Two, quoted", bms.get(1).getName());
        assertEquals(17500, bms.get(1).getLocation().getY(), 1e-9);
    }

    @Test
    public void jsonImportReadsTheBookmarksArrayOnly() throws Exception {
        // Only the top-level "bookmarks" array counts. The number 7 is skipped, the "extra" field
        // is ignored, and the nested array under "other" is not read.
        List<GGBookmark> bms = importFile("b.json", "{\"version\":2,\"bookmarks\":[7,"
                + "{\"x\":21000,\"y\":17000,\"name\":\"One\",\"desc\":\"d1\",\"extra\":true},"
                + "{\"name\":\"No place\"}],\"other\":{\"bookmarks\":[]}}");
        assertEquals(2, bms.size());
        assertEquals("d1", bms.get(0).getDesc());
        assertEquals(21000, bms.get(0).getLocation().getX(), 1e-9);
        // an entry without coordinates is kept, stored at 0,0
        assertEquals(0, bms.get(1).getLocation().getX(), 0);
    }

    @Test
    public void reorderKeepsHeaderAndFooterRowsAndNewBookmarksGoLast() {
        long folder = store().getActiveFolderId();
        add(folder, "A");
        add(folder, "B");
        add(folder, "C");
        BookmarksActivity list = start(BookmarksActivity.class, new Intent());
        // `onDrop` takes list positions, header included, and A, B, C start in rows 1 to 3. The
        // drops onto and from row 0 leave the order alone, then A moving from row 1 to row 3 gives
        // B, C, A. D is saved later and goes last.
        list.onDrop(2, 0);
        list.onDrop(0, 2);
        list.onDrop(1, 3);
        add(folder, "D");
        assertEquals(List.of("B", "C", "A", "D"), names(folder));

        BookmarkFoldersActivity folders = start(BookmarkFoldersActivity.class, new Intent());
        GGBookmarkFolder second = new GGBookmarkFolder();
        second.setName("Second");
        store().saveFolder(second);
        folders.loadFolders();
        // Folder rows come first, then the create row (second to last) and the import row.
        int createRow = folders.getListView().getCount() - 2;
        // Drops from or onto the create row leave the folders alone, so only moving row 1 to row 0
        // puts Second first.
        folders.onDrop(createRow, 0);
        folders.onDrop(1, createRow);
        folders.onDrop(1, 0);
        assertEquals("Second", folderNames().get(0));
    }

    @Test
    public void deletingAFolderDeletesItsBookmarksButNeverTheLastFolder() {
        long first = store().getActiveFolderId();
        add(first, "Keep");
        GGBookmarkFolder other = new GGBookmarkFolder();
        other.setName("Other");
        store().saveFolder(other);
        add(other.getFolderId(), "Gone");
        // Making Other active checks that deleting it moves the choice back to the remaining
        // folder.
        store().setActiveFolderId(other.getFolderId());

        BookmarkFoldersActivity folders = start(BookmarkFoldersActivity.class, new Intent());
        folders.findViewById(R.id.editButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is Other. Deleting it removes its bookmark as well, while Keep in the first folder
        // stays.
        clickIn(folders, 1, R.id.delete_button);
        clickIn(folders, 1, R.id.delete_confirm_button);
        assertEquals(0, store().getBookmarks(other.getFolderId(), false, false, false).size());
        assertEquals(List.of("Keep"), names(first));
        assertEquals(first, store().getActiveFolderId());

        // With one folder left, deleting row 0 does not remove it. The store keeps one folder, and
        // the list keeps its folder, create and import rows.
        clickIn(folders, 0, R.id.delete_button);
        clickIn(folders, 0, R.id.delete_confirm_button);
        assertEquals(1, store().getFolders().size());
        assertEquals(3, folders.getListView().getCount());
    }

    // Thumbnails are square crops (the "44" one is made at 64 dp, the other at 72 dp); here from a
    // gallery pick, saved under an empty name.
    @Test
    public void galleryPhotoGivesThumbnailsOf64And72Dp() throws Exception {
        // The editor opens in edit mode, with the bookmark passed through shared data under
        // `infoKey`.
        GGBookmark bm = add(store().getActiveFolderId(), "Old");
        Intent intent = new Intent(GeoGuide.getContext(), BookmarkEditActivity.class)
                .putExtra("infoKey", GeoGuide.putSharedData(bm)).putExtra("editMode", true);
        BookmarkEditActivity edit = start(BookmarkEditActivity.class, intent);
        // Here the picture button starts a pick activity directly, with no choice dialog.
        edit.pictureButton.performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // A 600 by 200 photo is far wider than tall, so the square thumbnails must crop it.
        File file = photo(new File(GeoGuide.getContext().getCacheDir(), "wide.jpg"), 600, 200);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // a gallery whose rows have no file-path column: the photo is read from the URI's own path
        Robolectric.setupContentProvider(PathlessGallery.class, "pathless");
        edit.pictureButton.performClick();
        Intent pathless = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The URI's path after the "pathless" authority is the file's own path, so reading the
        // URI's path finds the same file.
        shadowOf(edit).receiveResult(pathless, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pathless" + file.getPath())));
        // An empty name is saved as it is, as the last assertion checks.
        edit.nameField.setText("");
        edit.saveButton.performClick();

        GGBookmark got = store().getBookmark(bm.getBookmarkId(), true, true, false);
        // Sizes are dp times the display scale, truncated to int; at a scale of 1.5 they are 96
        // and 108 pixels.
        int s44 = (int) (64 * UIUtil.getDisplayScale()), s72 = (int) (72 * UIUtil.getDisplayScale());
        assertEquals(List.of(s44, s44, s72, s72), List.of(got.getThumb44().getWidth(), got.getThumb44().getHeight(),
                got.getThumb72().getWidth(), got.getThumb72().getHeight()));
        assertEquals("", got.getName());
    }

    /** A gallery whose rows have no file-path column. */
    public static class PathlessGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Every query returns a cursor with only an _id column and no rows, so no file path
            // can be read from it.
            return new MatrixCursor(new String[] {"_id"});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
