package mo.gov.dscc.util.qr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import mo.gov.dscc.util.Log;

/**
 * QR code images, drawn with ZXing.
 */
public class QRUtil {

	/**
	 * Makes a size x size black-on-white QR code of the URL. margin is the quiet zone in modules.
	 * Returns null on failure.
	 */
	public static Bitmap encode(Uri url, int size, int margin) {
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.MARGIN, margin);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix matrix = new QRCodeWriter().encode(url.toString(), BarcodeFormat.QR_CODE, size, size, hints);

			int w = matrix.getWidth(), h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (Exception e) {
			Log.e("DSCC", "Failed to make QR code", e);
			return null;
		}
	}
}
