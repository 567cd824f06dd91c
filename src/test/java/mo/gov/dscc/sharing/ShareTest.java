/*
 * Robolectric tests for location sharing: the share screen opened from a map callout, its QR code,
 * saving that image to the gallery, the send intent, the message template that builds links and
 * texts, and the content provider with authority mo.gov.dscc.sharing. The provider's first path
 * segment is Base64 URL-safe JSON holding x, y and name, and the last segment is the file name.
 * qrText reads any bitmap back through ZXing, so each check compares decoded text with the
 * expected link. The template lives in GeoGuide's store; tests clear it with setSmt(null) to cover
 * the missing case and use template() to fetch it again. The @Before method sets English and an
 * accepted disclaimer so the message texts can be compared literally.
 */
package mo.gov.dscc.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import com.esri.core.geometry.Point;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.TestSupport;
import mo.gov.dscc.screens.DisclaimerAcceptanceActivity;
import mo.gov.dscc.screens.MapActivity;
import mo.gov.dscc.util.JSONUtil;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The link as the template rebuilds it: the incoming "x=23000" comes back formatted as the
     * double "23000.0".
     */
    static final String LINK = "mo.gov.dscc://location?x=23000.0&y=18000.0&name=Here";

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void english() {
        Settings.setDisclaimerAccepted(true);
        Settings.setLanguage(Config.LanguageEnglish);
    }

    /**
     * Copies the ARGB pixels into an array for RGBLuminanceSource, binarises them and decodes;
     * ZXing throws a checked NotFoundException when it finds no code, which is why the method
     * declares Exception.
     */
    static String qrText(Bitmap bmp) throws Exception {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    /** The share screen opened from the callout of a shared link's point, with the template loaded. */
    static ShareActivity openFromCallout() throws InterruptedException {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mo.gov.dscc://location?x=23000&y=18000&name=Here"));
        Intent toMap = shadowOf(Robolectric.buildActivity(DisclaimerAcceptanceActivity.class, link).setup().get()).getNextStartedActivity();
        final MapActivity map = Robolectric.buildActivity(MapActivity.class, toMap).setup().get();
        // Both conditions are needed: the share button lives in the callout, and without a
        // template the share screen closes at once, as the first test shows.
        TestSupport.waitFor("callout and template", () -> map.findViewById(R.id.share_button) != null && GeoGuide.getSmtStore().getSmt() != null);
        map.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(map).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return Robolectric.buildActivity(ShareActivity.class, share).setup().get();
    }

    @Test
    public void withoutTemplateScreenClosesAndDownloadsItThenCalloutShareShowsQrOfTheLink() throws Exception {
        // With no template the screen finishes during setup, and the test then expects the
        // template to be present again after a wait.
        GeoGuide.getSmtStore().setSmt(null);
        Intent intent = new Intent(GeoGuide.getContext(), ShareActivity.class).putExtra("x", 23000.0).putExtra("y", 18000.0).putExtra("name", "Here");
        assertTrue(Robolectric.buildActivity(ShareActivity.class, intent).setup().get().isFinishing());
        TestSupport.waitFor("template downloaded", () -> GeoGuide.getSmtStore().getSmt() != null);

        ShareActivity screen = openFromCallout();
        String text = qrText(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrCode)).getDrawable()).getBitmap());
        assertEquals(LINK, text);

        // the code's link opens the map at the point again
        Intent back = shadowOf(Robolectric.buildActivity(DisclaimerAcceptanceActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(text))).setup().get()).getNextStartedActivity();
        assertEquals("23000.0,18000.0", back.getStringExtra("center"));
        assertEquals("Here", back.getStringExtra("sharedLocationName"));
    }

    @Test
    public void saveWritesTheQrImageToTheGalleryAsJpeg() throws Exception {
        ShareActivity screen = openFromCallout();
        ShadowContentResolver resolver = shadowOf(screen.getContentResolver());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The shadow resolver gives inserted rows ids starting at 1, so registering this uri
        // captures the bytes the screen writes for its first insert.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), jpeg);

        screen.findViewById(R.id.saveButton).performClick();
        assertEquals("Saved to the photo gallery", ShadowToast.getTextOfLatestToast());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Here", values.getAsString(MediaStore.Images.Media.TITLE));
        assertEquals("Here", values.getAsString(MediaStore.Images.Media.DESCRIPTION));
        // Even after lossy JPEG compression, the stored image must still decode to the exact link.
        assertEquals(LINK, qrText(BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())));
    }

    @Test
    public void shareSendsSubjectBodyAndTheProvidersPng() throws Exception {
        ShareActivity screen = openFromCallout();
        screen.findViewById(R.id.shareButton).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("Shared location: Here", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is "name (x, y)", a newline, then the link.
        assertEquals("Here (23000.0, 18000.0)\n" + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("mo.gov.dscc.sharing", stream.getAuthority());
        assertEquals("Here.png", stream.getLastPathSegment());
        // The payload segment is decoded with URL_SAFE to match contentUri's encoding; the test
        // expects the coordinates and name the callout started with.
        Map<String, Object> payload = JSONUtil.toMap(Base64.decode(stream.getPathSegments().get(0), Base64.URL_SAFE));
        assertEquals("Here", payload.get("name"));
        assertEquals(23000.0, ((Number) payload.get("x")).doubleValue(), 0);
        assertEquals(18000.0, ((Number) payload.get("y")).doubleValue(), 0);
        assertEquals(LINK, qrText(open(stream)));
    }

    static Bitmap open(Uri uri) throws Exception {
        try (InputStream in = GeoGuide.getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    static Uri contentUri(String json, String file) {
        // NO_WRAP keeps newlines out of the Base64 text, and URL_SAFE replaces '+' and '/' so the
        // payload stays one path segment.
        return Uri.parse("content://mo.gov.dscc.sharing/" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE) + "/" + file);
    }

    static GGSharingMessageTemplate template() throws InterruptedException {
        // Starts a download only when the store is empty, then polls in either case until a
        // template is there.
        if (GeoGuide.getSmtStore().getSmt() == null)
            GeoGuide.getSmtStore().checkForUpdates();
        TestSupport.waitFor("template", () -> GeoGuide.getSmtStore().getSmt() != null);
        return GeoGuide.getSmtStore().getSmt();
    }

    @Test
    public void linkUrlEncodesTheNameWhileMessagesKeepIt() throws Exception {
        GGSharingMessageTemplate smt = template();
        Point pt = new Point(21000.5, 19000);
        // The name mixes spaces, '&', '/', a non-ASCII character, '%' and '?'. In the link, spaces
        // become '+' and the rest are percent-encoded as UTF-8 bytes; getQueryParameter decodes it
        // back exactly, while the subject and body keep it raw. Note that 19000 prints as
        // "19000.0".
        String name = "Rua A & B/東 100%?";
        Uri url = smt.getUrl(pt, name);
        assertEquals("mo.gov.dscc://location?x=21000.5&y=19000.0&name=Rua+A+%26+B%2F%E6%9D%B1+100%25%3F", url.toString());
        assertEquals(name, url.getQueryParameter("name"));
        assertEquals("21000.5", url.getQueryParameter("x"));
        assertEquals("Shared location: " + name, smt.getSubject(pt, url, name));
        assertEquals(name + " (21000.5, 19000.0)\n" + url, smt.getBody(pt, url, name));

        String tooLong = "n".repeat(300);
        // A 300-character name is cut to its first 256 characters plus "...", 259 in all.
        assertEquals("n".repeat(256) + "...", smt.getUrl(pt, tooLong).getQueryParameter("name"));
    }

    @Test
    public void providerTakesPointAndNameFromThePayloadNotTheFileName() throws Exception {
        GGSharingMessageTemplate smt = template();
        // The file name "other.png" plays no part; the QR text must equal the template's link for
        // the payload's point and name.
        Uri uri = contentUri("{\"x\":21000.5,\"y\":19000,\"name\":\"A & B/C\"}", "other.png");
        assertEquals(smt.getUrl(new Point(21000.5, 19000), "A & B/C").toString(), qrText(open(uri)));
    }

    @Test
    public void providerAnswersBadUrisAndMissingTemplateWithFileNotFound() throws Exception {
        template();
        // A JSON array, an object without coordinates and a point at 0, 0 must each be refused
        // with FileNotFoundException, as must a valid payload once the template is cleared.
        for (Uri bad : new Uri[] {contentUri("[21000, 19000]", "a.png"), contentUri("{\"name\":\"no point\"}", "a.png"), contentUri("{\"x\":0,\"y\":0}", "a.png")})
            assertOpenFails(bad);

        GeoGuide.getSmtStore().setSmt(null);
        assertOpenFails(contentUri("{\"x\":21000,\"y\":19000}", "a.png"));
    }

    /**
     * Passes only on FileNotFoundException; any other exception propagates and fails the test, and
     * a successful open fails with the uri as the message.
     */
    static void assertOpenFails(Uri uri) throws Exception {
        try {
            open(uri);
            fail(uri.toString());
        } catch (FileNotFoundException expected) {
        }
    }
}
