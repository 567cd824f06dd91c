/*
 * Reads, writes, decompresses and deletes files and streams. Most byte paths go through transfer,
 * which copies in 100 KB chunks and polls an optional TaskStatus so a long copy can stop early.
 * read, gunzip, unzip and the stream form of write all reach it, and write deletes a partly
 * written file once it sees cancellation. Error handling differs by method: some throw, while
 * others log or print the stack trace and return null or false, so callers must check the return
 * value.
 */
package mo.gov.dscc.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mo.gov.dscc.exception.GGNoNetworkException;

public class IOUtil {
    /**
     * Closes quietly: a null stream is skipped and a failure on close is only logged, which lets
     * it sit in finally blocks.
     */
    public static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                Log.e("DSCC", "Failed to close input stream", e);
            }
        }
    }

    public static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                Log.e("DSCC", "Failed to close output stream", e);
            }
        }
    }

    /**
     * Empties the folder but keeps the folder itself; a path that is not a directory is left
     * untouched.
     */
    public static void deleteDirectoryContents(File folder) {
        if (folder.isDirectory()) {
            for (File child : folder.listFiles()) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * Returns true when there is nothing to delete, that is for a null or empty path or a path
     * that is not a regular file, so directories are never removed here.
     */
    public static boolean deleteFile(String file) {
        boolean ok = true;
        if ((file != null) && (file.length() != 0)) {
            File d = new File(file);
            if (d.isFile()) {
                ok = d.delete();
            }
        }
        return ok;
    }

    /**
     * Deletes children depth-first so each directory is empty before its own delete. Failures on
     * children are ignored, and only the result for the top file is returned.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }

        return file.delete();
    }

    /**
     * Makes up to maxTrial attempts and stops at the first one that yields at least one byte.
     * After each failed or empty attempt the network state is checked, and when it is not
     * connected a GGNoNetworkException ends the loop at once. With maxTrial 3 and a connected
     * network that keeps failing, three attempts are made and null or an empty array comes back;
     * with maxTrial 0 the result is null.
     */
    public static byte[] download(URL url, int maxTrial) throws GGNoNetworkException {
        byte[] data = null;
        for (int i = 0; i < maxTrial; i++) {
            InputStream is = null;
            try {
                is = url.openStream();
                data = read(is);
            } catch (Exception e) {
                Log.e("DSCC", "Failed to download " + url, e);
            } finally {
                close(is);
            }
            if ((data != null) && (data.length > 0)) {
                break;
            }
            if (!Network.isConnected()) {
                throw new GGNoNetworkException();
            }
        }
        return data;
    }

    /**
     * Decompresses the whole stream into memory; any error is printed and null is returned.
     */
    public static byte[] gunzip(BufferedInputStream input, TaskStatus status) {
        byte[] o = null;
        if (input != null) {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                gunzip(input, baos, status);
                o = baos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return o;
    }

    /**
     * Wraps the array in a buffered stream and decompresses it through the stream form; returns
     * null on failure.
     */
    public static byte[] gunzip(byte[] input, TaskStatus status) {
        byte[] o = null;
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(input);
            o = gunzip(new BufferedInputStream(bais), status);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return o;
    }

    /**
     * Only opening the files can throw here. Decompression errors are swallowed inside the stream
     * form, so the output file may be left partial or empty.
     */
    public static void gunzip(File input, File output, TaskStatus status) throws FileNotFoundException {
        if ((input != null) && (output != null)) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(input);
                fos = new FileOutputStream(output);
                gunzip(fis, fos, status);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ex) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Closing the GZIPInputStream also closes the caller's input stream, while the output stream
     * stays open. Errors, including input that is not gzip data, are printed and not rethrown.
     */
    public static void gunzip(InputStream input, OutputStream output, TaskStatus status) {
        if ((input != null) && (output != null)) {
            GZIPInputStream gzin = null;
            try {
                gzin = new GZIPInputStream(input);
                transfer(gzin, output, status);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (gzin != null) {
                    try {
                        gzin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns null when the path is not a regular file, and closes the file stream even when
     * reading fails.
     */
    public static byte[] read(File file) throws IOException {
        byte[] data = null;
        if ((file != null) && (file.isFile())) {
            FileInputStream is = new FileInputStream(file);
            try {
                data = read(is, null);
            } finally {
                is.close();
            }
        }
        return data;
    }

    public static byte[] read(InputStream input) throws IOException {
        return read(input, null);
    }

    /**
     * Reads everything that remains into memory; with a cancelled status the result may be
     * truncated or empty. The input stream is not closed here.
     */
    public static byte[] read(InputStream input, TaskStatus status) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            transfer(input, baos, status);
            return baos.toByteArray();
        } finally {
            baos.close();
        }
    }

    public static String readAsString(File file) throws IOException {
        byte[] bytes = read(file);
        String result = bytes == null ? null : new String(bytes, "UTF-8");
        return result;
    }

    public static String readAsString(InputStream inStream) throws IOException {
        return readAsString(inStream, "UTF-8");
    }

    /**
     * Reads to end of stream in 10 KB chunks and decodes all bytes at once, so multi-byte
     * characters split across chunks stay intact. The stream is not closed, and a null stream
     * gives null.
     */
    public static String readAsString(InputStream inStream, String charsetName) throws IOException {
        if (inStream != null) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[10240];
            int len = inStream.read(buf);
            while (len >= 0) {
                bout.write(buf, 0, len);
                len = inStream.read(buf);
            }
            return bout.toString(charsetName);
        }
        return null;
    }

    /**
     * Behaves like readAsString(File) but prints and swallows I/O errors, returning null for them
     * as well as for a missing file.
     */
    public static String readAsStringOrNull(File file) {
        try {
            byte[] bytes = read(file);
            if (bytes == null) {
                return null;
            }
            String result = new String(bytes, "UTF-8");
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies in 100 KB chunks and returns the byte count. Cancellation is checked once before
     * starting and after each chunk, so at most one chunk is written after a cancel, and a status
     * that is already cancelled copies nothing. Locking on the input stream keeps two transfers
     * from interleaving reads of the same stream. The output is flushed even when nothing was
     * copied.
     */
    public static int transfer(InputStream input, OutputStream output, TaskStatus status) throws IOException {
        byte[] buffer = new byte[102400];
        int total = 0;
        if (status == null || !status.isCancelled()) {
            synchronized (input) {
                while (true) {
                    int n = input.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    output.write(buffer, 0, n);
                    total += n;
                    if ((status != null) && (status.isCancelled())) {
                        break;
                    }
                }
            }
        }
        output.flush();
        return total;
    }

    public static boolean unzip(File input, File outFolder, TaskStatus status) {
        boolean ok = true;
        if ((input == null) || (!input.isFile()) || (outFolder == null)) {
            ok = false;
        } else {
            if (!outFolder.isDirectory()) {
                outFolder.mkdirs();
            }
            ZipInputStream zin = null;
            try {
                Log.v("DSCC", "Unzipping archive " + input + " to folder " + outFolder);
                // Canonical paths resolve ".." and links, so the prefix check below compares real
                // locations.
                String folderPath = outFolder.getCanonicalPath();
                zin = new ZipInputStream(new FileInputStream(input));
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    File out = new File(outFolder, entry.getName());
                    // Reject entries that would end up outside the target folder
                    String outPath = out.getCanonicalPath();
                    // An entry named "../x" resolves above the folder and is rejected. The throw
                    // is caught below, so the whole unzip stops and returns false, with earlier
                    // entries already extracted. Appending the separator keeps a sibling such as
                    // "/data/out2" from passing as inside "/data/out".
                    if (!outPath.equals(folderPath) && !outPath.startsWith(folderPath + File.separator)) {
                        throw new IOException("Zip entry outside target folder: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        if (!out.isDirectory()) {
                            out.mkdirs();
                        }
                    } else {
                        // write creates missing parent folders, so file entries work even when
                        // their directory entry is absent or comes later; on cancellation write
                        // has already deleted the partial file.
                        write(out, zin, status);
                        zin.closeEntry();
                        if ((status != null) && (status.isCancelled())) {
                            ok = false;
                            break;
                        }
                    }
                }
                zin.close();
            } catch (Exception e) {
                Log.e("DSCC", "Unzip exception", e);
                ok = false;
            } finally {
                close(zin);
            }
        }
        return ok;
    }

    /**
     * Drops a leading UTF-8 byte order mark before decoding, so the first line read does not start
     * with it.
     */
    public static BufferedReader utf8BufferedReader(File file) throws IOException {
        return new BufferedReader(new InputStreamReader(utf8InputStream(file), "UTF-8"));
    }

    public static BufferedReader utf8BufferedReader(InputStream input) throws UnsupportedEncodingException {
        return new BufferedReader(new InputStreamReader(input, "UTF-8"));
    }

    /**
     * Reads up to three bytes and pushes them back unless they are exactly the UTF-8 byte order
     * mark EF BB BF, which is then dropped. When the read returns fewer than three bytes, all of
     * them are pushed back; an empty file gives n = -1 and nothing is unread. The pushback size of
     * 3 is what allows all three bytes to be returned to the stream.
     */
    public static PushbackInputStream utf8InputStream(File file) throws IOException {
        PushbackInputStream input = new PushbackInputStream(new BufferedInputStream(new FileInputStream(file)), 3);
        byte[] bom = new byte[3];
        int n = input.read(bom);
        if (n != -1) {
            if ((n < 3) || (bom[0] != -17) || (bom[1] != -69) || (bom[2] != -65)) {
                input.unread(bom, 0, n);
            }
        }
        return input;
    }

    /**
     * A null array writes an empty file. Missing parent directories are created first, and an
     * existing file is overwritten.
     */
    public static void write(File file, byte[] data) throws UnsupportedEncodingException, IOException {
        if (data == null) {
            data = new byte[0];
        }
        File parent = file.getParentFile();
        if ((parent != null) && !parent.isDirectory()) {
            if (!parent.mkdirs()) {
                throw new IOException("Could not create directory: " + parent);
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The file must have a parent directory path, which is created if missing. When the status
     * reports cancellation after the copy, the incomplete file is deleted, and a failed delete is
     * only logged.
     */
    public static void write(File file, InputStream input, TaskStatus status) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory()) {
            if (!parent.mkdirs()) {
                throw new IOException("Could not create directory: " + parent);
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            transfer(input, fos, status);
            if ((status != null) && (status.isCancelled())) {
                // Closing before the delete and nulling fos keeps the finally block from closing
                // it a second time.
                fos.close();
                fos = null;
                if (!file.delete()) {
                    Log.w("DSCC", "Error deleting incomplete file " + file);
                }
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Polled by transfer between chunks; returning true asks the copy to stop early.
     */
    public interface TaskStatus {
        boolean isCancelled();
    }
}
