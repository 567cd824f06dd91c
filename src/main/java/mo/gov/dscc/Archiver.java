/*
 * Splits a directory tree into a series of zip files. Files are visited depth-first in name order
 * and added as entries named by their path relative to the source folder, going into tile-0.zip,
 * tile-1.zip and so on in the output folder. MyFileHandler keeps the open Archive across calls
 * from visitFiles and opens the next one once the current archive's compressed size exceeds the
 * limit, so compress must close the handler afterwards to finish the last file. The limit is
 * checked before a file is added, so an archive can overrun it by one file's compressed entry.
 */
package mo.gov.dscc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Archiver {

    /**
     * Running totals for one zip file being written; close finishes the file and prints its size
     * and compression ratio.
     */
    public static class Archive {
        int        compressedSize;
        int        contentSize;
        int        entryCount;
        File       zipFile;
        ZipOutputStream zipStream;
        private FileOutputStream fileStream;

        public Archive(File zipFile) throws FileNotFoundException {
            this.zipFile = zipFile;
            FileOutputStream fos = new FileOutputStream(zipFile);
            fileStream = fos;
            zipStream = new ZipOutputStream(fos);
        }

        /**
         * Non-regular files and null or empty names are skipped without error. The compressed size
         * is read only after closeEntry, because ZipOutputStream fills it in for deflated entries
         * when the entry is closed.
         */
        public void addEntry(String entry, File file) throws IOException {
            if (entry == null || entry.length() == 0 || !file.isFile()) {
                return;
            }

            ZipEntry ze = new ZipEntry(entry);
            zipStream.putNextEntry(ze);

            contentSize += IoUtil.read(file, zipStream);

            zipStream.closeEntry();
            compressedSize += ze.getCompressedSize();
            entryCount++;
        }

        public void close() {
            // ZipOutputStream.close throws a ZipException when no entry was written, so an empty
            // archive has only its underlying file stream closed here.
            if (entryCount > 0) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Percentage saved, truncated to one decimal: 250 compressed bytes from 1000 content
            // bytes gives (1 - 0.25) * 1000 = 750, then 75.0. With no content this divides by
            // zero, which is why the line below prints only when contentSize is positive.
            float compressionRatio = ((int) ((1 - (float) compressedSize / contentSize) * 1000)) / 10.f;
            // Read after the streams are closed, so the length includes everything written on
            // close.
            long fileSize = zipFile.length();

            if (contentSize > 0) {
                System.out.println(zipFile.getName() + "\t" + fileSize + "\t" + compressionRatio + "%");
            }
        }

        public int getCompressedSize() {
            return compressedSize;
        }

        public int getContentSize() {
            return contentSize;
        }
    }

    interface FileHandler {
        public boolean handleFile(File file);
    }

    public static class IoUtil {
        /**
         * When file lies under base the result is a forward-slash path such as sub/a.png;
         * otherwise relativize leaves the URI unchanged and the absolute path comes back.
         */
        public static String getRelativePath(File base, File file) {
            if (base == null || file == null) {
                return null;
            }

            URI uri = base.toURI().relativize(file.toURI());
            return uri.getPath();
        }

        /**
         * Closes the input file even when copying fails, but leaves outputStream open so the zip
         * stream can take further entries; returns the number of bytes copied.
         */
        public static int read(File inputFile, OutputStream outputStream) throws IOException {
            FileInputStream inputStream = new FileInputStream(inputFile);
            try {
                return transfer(inputStream, outputStream);
            } finally {
                inputStream.close();
            }
        }

        /**
         * Copies in 100 KiB chunks until read returns -1, holding the input stream's lock for the
         * whole copy, then flushes out.
         */
        public static int transfer(InputStream in, OutputStream out) throws IOException {
            byte[] buf = new byte[102400];
            int size;
            int total = 0;

            synchronized (in) {
                while ((size = in.read(buf)) >= 0) {
                    out.write(buf, 0, size);
                    total += size;
                }
            }

            out.flush();
            return total;
        }
    }

    private static class MyFileHandler implements FileHandler {
        Archive archive        = null;
        /**
         * Next suffix for tile-N.zip names, starting at 0.
         */
        int     zipFileSeq     = 0;
        File    sourceDir;
        File    outputDir;
        int     maxCompressedSize;

        public MyFileHandler(File sourceDir, File outputDir, int maxCompressedSize) {
            this.sourceDir = sourceDir;
            this.outputDir = outputDir;
            this.maxCompressedSize = maxCompressedSize;
        }

        public void close() {
            if (archive != null) {
                archive.close();
                archive = null;
            }
        }

        @Override
        public boolean handleFile(File file) {
            boolean result = true;
            if (!file.isDirectory()) { // is file
                // Rotation example: with a limit of 1048576, once the entries so far compress to
                // 1100000 bytes, the next file opens a new archive. A negative limit puts each
                // file in its own archive.
                if (archive == null || archive.getCompressedSize() > maxCompressedSize) {
                    if (archive != null) {
                        archive.close();
                    }
                    try {
                        archive = new Archive(new File(outputDir, "tile-" + zipFileSeq++ + ".zip"));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                try {
                    String relativePath = IoUtil.getRelativePath(sourceDir, file);
                    archive.addEntry(relativePath, file);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
            return result;
        }
    }

    public static void compress(File sourceDir, File outputDir, int maxZipFileSize) {
        MyFileHandler handler = new MyFileHandler(sourceDir, outputDir, maxZipFileSize);
        visitFiles(sourceDir, handler);
        handler.close();
    }

    public static void main(String[] args) throws FileNotFoundException {
        System.out.println();

        if (args.length != 3) {
            System.out.println("Usage  : java " + Archiver.class.getName() + " <source folder> <output folder> <maximum zip file size>");
            System.out.println("Example: java " + Archiver.class.getName() + " /Users/Me/Source /Users/Me/Output 1048576");
            System.out.println();
        } else {
            File sourceDir = new File(args[0]);
            if (!sourceDir.isDirectory()) {
                System.out.println("Error: source directory does not exist!");
                System.out.println();
            } else {
                File outputDir = new File(args[1]);
                // A missing output folder is created along with any missing parents.
                if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
                    System.out.println("Error: output directory could not be created!");
                    System.out.println();
                } else {
                    int maxZipFileSize;
                    try {
                        maxZipFileSize = Integer.parseInt(args[2]);
                    } catch (Exception e) {
                        System.out.println("Error: invalid size");
                        return;
                    }

                    long start = System.currentTimeMillis();
                    compress(sourceDir, outputDir, maxZipFileSize);
                    long dur = System.currentTimeMillis() - start;
                    System.out.println("Finished in " + ((double) dur / 1000) + " seconds");
                }
            }
        }
    }

    /**
     * listFiles returns null for a non-directory or on an I/O error, which ends this branch. Files
     * are handled before subfolders, each group sorted by case-sensitive name, and entries that
     * are neither file nor directory are dropped.
     */
    private static void visitFiles(File dir, FileHandler handler) {
        File[] fileAndDirs = dir.listFiles();
        if (fileAndDirs == null) {
            return;
        }
        ArrayList<File> dirs = new ArrayList<File>();
        ArrayList<File> files = new ArrayList<File>();

        for (File fileOrDir : fileAndDirs) {
            if (fileOrDir.isFile()) {
                files.add(fileOrDir);
            } else if (fileOrDir.isDirectory()) {
                dirs.add(fileOrDir);
            }
        }

        Comparator<File> filenameComparator = new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return file1.getName().compareTo(file2.getName());
            }
        };
        Collections.sort(files, filenameComparator);
        Collections.sort(dirs, filenameComparator);

        for (File file : files) {
            boolean shouldContinue = handler.handleFile(file);
            if (!shouldContinue) {
                return;
            }
        }
        for (File subDir : dirs) {
            // The handler's result is ignored here, so a failure inside one subfolder doesn't stop
            // its siblings.
            handler.handleFile(subDir);
            visitFiles(subDir, handler);
        }
    }
}
