/*
 * Static helpers that move images between Android bitmaps and raw bytes, files, paths, data URIs
 * and cache files. Decoding goes through BitmapFactory, and several methods run a bounds-only pass
 * first so they can read width and height without allocating pixels. The getImageSize overloads
 * back the isImage checks, and the path and file overloads funnel into the File version. Encoding
 * builds on encode, while saveBitmapToTempFile layers on saveBitmap and writes into the cache
 * directory of the context returned by GeoGuide.getContext(). The class has no fields, so calls
 * may come in any order.
 */
package mo.gov.dscc.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mo.gov.dscc.GeoGuide;

public class ImageUtil {

  /**
   * Returns null, not the input, when the bitmap is null, the EXIF data can't be read, or the
   * orientation is not a plain 90, 180 or 270 rotation, so callers must keep using the original in
   * those cases; the input bitmap is never recycled here.
   */
  public static Bitmap fixExifOrientation(String path, Bitmap bitmap) {
    Bitmap out = null;
    if (bitmap != null) {
      ExifInterface ei = null;
      try {
        ei = new ExifInterface(path);
      } catch (IOException ignore) {
        return out;
      }

      int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);

      // Flip orientations and unknown values also leave rotate at 0, so they produce a null
      // result.
      int rotate = 0;
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          rotate = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          rotate = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          rotate = 270;
          break;
      }
      if (rotate != 0) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Setting pre rotate
        Matrix mtx = new Matrix();
        mtx.preRotate(rotate);

        // Rotating Bitmap
        Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
        // Only the mutable ARGB_8888 copy is returned, so the rotated intermediate can be released
        // right away.
        out = tmpBitmap.copy(Config.ARGB_8888, true);
        tmpBitmap.recycle();
      }
    }
    return out;
  }

  /**
   * Yields null for null input, and also when BitmapFactory can't decode the bytes; without
   * hiQuality the decoder picks its default config.
   */
  public static Bitmap decodeData(byte[] data, boolean hiQuality) {
    Bitmap out;

    if (data == null) {
      out = null;
    } else {
      Options options;

      if (hiQuality) {
        options = new Options();
        options.inPreferredConfig = Config.ARGB_8888;
      } else {
        options = null;
      }

      out = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    return out;
  }

  /**
   * Makes two passes over the file, reading only the bounds first and then decoding at a
   * power-of-two sample size. Returns null for an empty path, a missing file or an I/O error.
   */
  public static Bitmap decodeFile(String fileName, int size) {
    Bitmap bitmap = null;
    if (!(fileName == null || fileName.length() == 0)) {
      File f = new File(fileName);
      if (f.isFile()) {
        InputStream stream;
        try {

          // Decode image size
          BitmapFactory.Options o = new BitmapFactory.Options();
          o.inJustDecodeBounds = true;
          // The first stream was consumed and closed, so the pixel pass opens a fresh one.
          stream = new FileInputStream(f);
          try {
            BitmapFactory.decodeStream(stream, null, o);
          } finally {
            stream.close();
          }

          // Find the correct scale value. It should be the power of 2.
          int width_tmp = o.outWidth, height_tmp = o.outHeight;
          int scale = 1;
          // The exponent is rounded, so the result can exceed size. With size 500 and a 2000x1500
          // image, log(0.25)/log(0.5)=2 gives scale 4 and a 500x375 result. With a 1200-pixel
          // edge, 1.26 rounds to 1 and gives scale 2, so the long edge is 600.
          if (height_tmp > size || width_tmp > size) {
            scale = (int) Math.pow(
                2,
                (int) Math.round(Math.log(size / (double) Math.max(height_tmp, width_tmp))
                    / Math.log(0.5)));
          }

          // Decode with inSampleSize
          BitmapFactory.Options o2 = new BitmapFactory.Options();
          o2.inSampleSize = scale;
          stream = new FileInputStream(f);
          try {
            bitmap = BitmapFactory.decodeStream(stream, null, o2);
          } finally {
            stream.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return bitmap;
  }

  /**
   * Returns null for a null bitmap; the boolean from compress is ignored, so a failed compression
   * can yield an empty array.
   */
  public static byte[] encode(Bitmap bitmap, CompressFormat format, int quality) {
    byte[] out;

    if (bitmap == null) {
      out = null;
    } else {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bitmap.compress(format, quality, baos);
      out = baos.toByteArray();
    }

    return out;
  }

  public static byte[] encodeJpeg(Bitmap bitmap, int quality) {
    return encode(bitmap, CompressFormat.JPEG, quality);
  }

  public static byte[] encodePng(Bitmap bitmap) {
    // PNG is lossless, and Android ignores the quality argument for it.
    return encode(bitmap, CompressFormat.PNG, 0);
  }

  public static Uri encodePngToDataUri(Bitmap bitmap) {
    String dataUriString = encodePngToDataUriString(bitmap);
    return Uri.parse(dataUriString);
  }

  public static String encodePngToDataUriString(Bitmap bitmap) {
    byte[] image = encodePng(bitmap);
    // NO_WRAP keeps the Base64 text on one line, which a data URI requires.
    String out = "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP);
    return out;
  }

  /**
   * Any decode exception is logged and gives null, and the stream is closed whether decoding
   * succeeded or not.
   */
  public static Bitmap decodeImage(File file, boolean hiQuality) {
    Bitmap out;
    if (file == null || !file.isFile()) {
      out = null;
    } else {
      Options options = null;
      if (hiQuality) {
        options = new Options();
        options.inPreferredConfig = Config.ARGB_8888;
      }

      out = null;
      FileInputStream stream = null;
      try {
        stream = new FileInputStream(file);
        out = BitmapFactory.decodeStream(stream, null, options);
      } catch (Exception e) {
        Log.e("DSCC", "Failed to decode image", e);
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    return out;
  }

  /**
   * @param data image
   * @return point(width, height) returns null if it's not valid image
   */
  public static Point getImageSize(byte[] data) {
    Point out = null;

    if (!(data == null || data.length == 0)) {
      Options opt = new Options();
      opt.inJustDecodeBounds = true;
      // With inJustDecodeBounds only the header is parsed and no bitmap is returned; on failure
      // the out dimensions stay non-positive, which the next check rejects.
      BitmapFactory.decodeByteArray(data, 0, data.length, opt);

      if (opt.outWidth > 0 && opt.outHeight > 0) {
        out = new Point(opt.outWidth, opt.outHeight);
      }
    }

    return out;
  }

  /**
   * @param file image file
   * @return point(width, height) returns null if it's not valid image
   */
  public static Point getImageSize(final File file) {
    Point out = null;

    // Same bounds-only probe as the byte-array version, reading from the file; exceptions are
    // printed and give null.
    if (file != null && file.isFile()) {
      Options opt = new Options();
      opt.inJustDecodeBounds = true;

      FileInputStream stream = null;
      try {
        stream = new FileInputStream(file);
        BitmapFactory.decodeStream(stream, null, opt);

        if (opt.outWidth > 0 && opt.outHeight > 0) {
          out = new Point(opt.outWidth, opt.outHeight);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
      }
    }

    return out;
  }

  /**
   * @param filePath image file path
   * @return point(width, height) returns null if it's not valid image
   */
  public static Point getImageSize(String filePath) {
    Point out = null;
    if (!(filePath == null || filePath.length() == 0)) {
      File file = new File(filePath);
      // A nonexistent path is handled by the File overload, which checks isFile.
      out = getImageSize(file);
    }
    return out;
  }

  public static boolean isImage(byte[] data) {
    Point size = getImageSize(data);
    // True exactly when a bounds-only decode found positive dimensions, so no pixel memory is
    // allocated.
    return (size != null && size.x > 0 && size.y > 0);
  }

  public static boolean isImage(final File file) {
    Point size = getImageSize(file);
    return (size != null && size.x > 0 && size.y > 0);
  }

  public static boolean isImage(final String filePath) {
    Point size = getImageSize(filePath);
    return (size != null && size.x > 0 && size.y > 0);
  }

  /**
   * @param maxEdgeInPx in pixel
   * @return output bitmap can be the same reference as src if the operation is not success.
   */
  public static Bitmap scaleBitmap(Bitmap src, final int maxEdgeInPx) {
    // Scales so that the longer edge equals maxEdgeInPx, enlarging small images too; integer
    // division truncates the other edge. A 4000x3000 image with 1000 gives 1000x750. Square images
    // take the else branch. The source is not recycled.
    if (src != null) {
      int w = src.getWidth();
      int h = src.getHeight();

      if (!(w == 0 || h == 0)) {
        int nw;
        int nh;

        if (h > w) {
          nh = maxEdgeInPx;
          nw = nh * w / h;
        } else {
          nw = maxEdgeInPx;
          nh = nw * h / w;
        }

        src = Bitmap.createScaledBitmap(src, nw, nh, true);
      }
    }
    return src;
  }

  /**
   * Crops the center of the image to the target aspect ratio and scales the result to the
   * target width and height
   */
  public static Bitmap scaleBitmapCenterInside(Bitmap image, final float targetWidth,
      final float targetHeight) {
    Bitmap out;

    if (image == null || targetWidth == 0 || targetHeight == 0) {
      out = null;
    } else {
      final float imageWidth = image.getWidth();
      final float imageHeight = image.getHeight();

      if (imageWidth == 0 || imageHeight == 0) {
        out = null;
      } else {

        float tx = 0;
        float ty = 0;
        float tw = imageWidth;
        float th = imageHeight;
        final float imageRatio = imageWidth / imageHeight;
        final float targetRatio = targetWidth / targetHeight;
        // A wider image keeps its full height and trims the sides. For 1000x500 into 200x200,
        // ratio is 2.5, so tw=500 and tx=250, which crops a centred 500x500 region that is then
        // scaled to 200x200.
        if (imageRatio > targetRatio) {
          float ratio = imageHeight / targetHeight;
          tw = targetWidth * ratio;
          tx = (imageWidth - tw) / 2;
        } else {
          float ratio = imageWidth / targetWidth;
          th = targetHeight * ratio;
          ty = (imageHeight - th) / 2;
        }

        // bitmap pixel may exceed target width or height due to
        // approximation (round up or down)
        out = Bitmap.createBitmap(image, (int) tx, (int) ty, (int) tw, (int) th, null, true);

        // Scaling is skipped when the crop already has the target width, which happens when the
        // source already matches the target size.
        if (out != null && out.getWidth() != (int) targetWidth) {
          Bitmap cropResult = out;
          out = Bitmap.createScaledBitmap(out, (int) targetWidth, (int) targetHeight, true);
          // The crop is recycled only when it is neither the caller's image nor the bitmap being
          // returned, since createBitmap and createScaledBitmap may hand back the same object.
          if (cropResult != image && cropResult != out) {
            cropResult.recycle();
          }
        }
      }
    }

    return out;
  }

  public static void saveBitmap(Bitmap bitmap, File targetFile, CompressFormat format, int quality)
      throws IOException {
    // A null bitmap or file makes this a silent no-op. A false from compress becomes an
    // IOException, and the finally block still closes the stream.
    if (!(bitmap == null || targetFile == null)) {
      FileOutputStream fos = new FileOutputStream(targetFile);
      try {
        if (!bitmap.compress(format, quality, fos)) {
          throw new IOException("Failed to compress bitmap");
        }
      } finally {
        // A failure while closing is logged and then thrown to the caller.
        try {
          fos.close();
        } catch (IOException ex) {
          ex.printStackTrace();
          throw ex;
        }
      }
    }
  }

  /**
   * @param tmpFilePrefix length is at least 3
   * @param tmpFileSuffix may be null, e.g. ".png"
   */
  public static File saveBitmapToTempFile(Bitmap bitmap, CompressFormat format, int quality,
      final String tmpFilePrefix, final String tmpFileSuffix) {
    // File.createTempFile throws IllegalArgumentException for a prefix shorter than three
    // characters, and a null suffix becomes ".tmp".
    File out = null;

    if (bitmap == null) {
      out = null;
    } else {
      try {
        File cacheDir = GeoGuide.getContext().getCacheDir();
        out = File.createTempFile(tmpFilePrefix, tmpFileSuffix, cacheDir);
        saveBitmap(bitmap, out, format, quality);
      } catch (IOException e) {
        // A partly written file is deleted so that a failed save leaves nothing behind in the
        // cache.
        if (out != null) {
          out.delete();
        }
        out = null;
      }
    }

    return out;
  }

}
