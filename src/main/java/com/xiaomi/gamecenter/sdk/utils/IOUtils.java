/*
 * Reads streams into byte arrays, formats bytes as hex text, and extracts zip archives into a
 * directory. Every method except ensureInsideDirectory first hands its arguments and a numeric id
 * to PatchProxy.proxy along with the shared changeQuickRedirect field, and returns the proxy's
 * result when it reports isSupported; the body below runs only otherwise. The three unzip methods
 * handle each entry the same way: log its name, confirm through ensureInsideDirectory that it
 * resolves inside the target directory, create the directory or its parents, then copy the bytes
 * through a 1024-byte buffer. They report failure by returning false instead of throwing.
 */
package com.xiaomi.gamecenter.sdk.utils;

import com.android.lib.string.decrypt.Base64DecryptUtils;
import com.android.lib.string.decrypt.HexDecryptUtils;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * IO 工具类
 */

public class IOUtils {

    private static final String NULL_STRING = null;
    /**
     * Shared by every PatchProxy.proxy call in this class; each call also passes its own numeric
     * id to identify which method is being redirected.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{inputStream}, null, changeQuickRedirect, true, 1634, new Class[]{InputStream.class}, byte[].class);
        if (proxyResult.isSupported) {
            return (byte[]) proxyResult.result;
        }
        // Delegates with a 1024-byte buffer, so null input yields null and both streams are closed
        // once the copy finishes.
        return readAllBytesWithBuffer(inputStream, 1024);
    }

    public static byte[] readAllBytesWithBuffer(InputStream inputStream, int bufferSize) throws IOException {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{inputStream, new Integer(bufferSize)}, null, changeQuickRedirect, true, 1635, new Class[]{InputStream.class, Integer.TYPE}, byte[].class);
        if (proxyResult.isSupported) {
            return (byte[]) proxyResult.result;
        }
        if (null == inputStream) {
            return null;
        }

        // A zero or negative size falls back to one byte, e.g. bufferSize 0 gives a 1-byte buffer,
        // because read into a zero-length array would return 0 forever and never reach -1.
        final int maxBufferSize = bufferSize > 0 ? bufferSize : 1;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] byteBuffers = new byte[maxBufferSize];
        int readLen = 0;
        // Copies until read signals end of stream with -1; an IOException from read reaches the
        // caller before either stream is closed.
        while ((readLen = inputStream.read(byteBuffers)) != -1) {
            outputStream.write(byteBuffers, 0, readLen);
        }
        outputStream.close();
        inputStream.close();
        // The input stream is closed here, so the caller gives up the stream on a successful
        // return.
        return outputStream.toByteArray();
    }

    /**
     * Unlike readAllBytes, this never throws: any failure, including a null stream whose read
     * raises NullPointerException, prints the stack trace and yields null.
     */
    public static byte[] readBytesSafely(InputStream stream) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{stream}, null, changeQuickRedirect, true, 1636, new Class[]{InputStream.class}, byte[].class);
        if (proxyResult.isSupported) {
            return (byte[]) proxyResult.result;
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int len = 0;
        byte[] data;
        try {
            // The loop stops on any non-positive count, so a read that returns 0 ends the copy as
            // well as the -1 end marker.
            while ((len = stream.read(buffer, 0, buffer.length)) > 0) {
                outStream.write(buffer, 0, len);
            }
            data = outStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        } finally {
            // Both streams are closed whether the copy succeeded or failed; closeQuietly ignores
            // null and swallows close errors.
            IOUtils.closeQuietly(stream);
            IOUtils.closeQuietly(outStream);
        }
        return data;
    }

    public static String bytesToHex(byte[] bytes) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{bytes}, null, changeQuickRedirect, true, 1637, new Class[]{byte[].class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        // Null input gives an empty string, not null.
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns a signed byte into 0..255, e.g. byte -1 becomes 255 and then
            // "ff"; without it toHexString would produce "ffffffff".
            String hex = Integer.toHexString(b & 0xFF);
            // Values below 16 give one character, e.g. byte 10 gives "a", so the decrypted string
            // is prepended until the piece is at least two characters long and every byte takes
            // the same width.
            while (hex.length() < 2) {
                hex = HexDecryptUtils.decrypt(new byte[]{}, 3) + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    private static void createDirectory(String directory, String destDir) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{directory, destDir}, null, changeQuickRedirect, true, 1638, new Class[]{String.class, String.class}, Void.TYPE);
        if (proxyResult.isSupported) {
            return;
        }
        // The folder path is the target directory, the decrypted string and the entry name joined
        // in that order; mkdirs runs only when no directory exists there, and its boolean result
        // is ignored.
        String folderLocation = directory + HexDecryptUtils.decrypt(new byte[]{}, 216) + destDir;
        File folder = new File(folderLocation);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
    }

    /**
     * Used for file entries so their containing folders exist before FileOutputStream opens the
     * file.
     */
    private static void createParentDirectories(String directory, String entryName) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{directory, entryName}, null, changeQuickRedirect, true, 1639, new Class[]{String.class, String.class}, Void.TYPE);
        if (proxyResult.isSupported) {
            return;
        }
        if (entryName == null) {
            return;
        }
        // The prefix up to and including the last occurrence of the decrypted string becomes the
        // subdirectory, e.g. an occurrence at index 5 keeps the first six characters; with no
        // occurrence nothing is created.
        int index = entryName.lastIndexOf(Base64DecryptUtils.decrypt(new byte[]{}, 31));
        if (index >= 0) {
            String subDirString = entryName.substring(0, index + 1);
            String createDirString = directory + HexDecryptUtils.decrypt(new byte[]{}, 203) + subDirString;
            File createDirFile = new File(createDirString);
            if (!createDirFile.isDirectory()) {
                createDirFile.mkdirs();
            }
        }
    }

    /**
     * Throws before anything is written when an entry name would resolve outside the target
     * directory; it has no PatchProxy redirect, so this check always runs.
     */
    private static void ensureInsideDirectory(String directory, String entryName) throws IOException {
        String basePath = new File(directory).getCanonicalPath();
        // The entry name is appended directly, with no separator inserted, so the result depends
        // on how the caller's directory string ends.
        String targetPath = new File(directory + entryName).getCanonicalPath();
        // Comparing against basePath plus File.separator keeps a sibling such as /data/out2 from
        // passing as inside /data/out, while /data/out/../x canonicalises to /data/x and is
        // rejected.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
    }

    public static boolean unzipAll(File zipFile, String directory) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{zipFile, directory}, null, changeQuickRedirect, true, 1641, new Class[]{File.class, String.class}, Boolean.TYPE);
        if (proxyResult.isSupported) {
            return (boolean) proxyResult.result;
        }
        ZipFile zipFiles = null;
        boolean success = true;

        try {
            // A null directory or one without the required suffix goes to the else branch, whose
            // IllegalArgumentException is caught below and turned into a false return.
            if (directory != null && directory.endsWith(HexDecryptUtils.decrypt(new byte[]{}, 189))) {

                zipFiles = new ZipFile(zipFile);
                String outFilename;
                Enumeration<? extends ZipEntry> zipEntries = zipFiles.entries();
                InputStream inputStream;
                // One buffer is reused for every entry, since each copy finishes before the next
                // entry starts.
                byte[] byteBuffer = new byte[1024];

                while (zipEntries.hasMoreElements()) {
                    ZipEntry entry = zipEntries.nextElement();
                    Logger.e(HexDecryptUtils.decrypt(new byte[]{}, 93), Base64DecryptUtils.decrypt(new byte[]{}, 77) + entry.getName());
                    // Checked before the directory or file branch so that neither mkdirs nor
                    // FileOutputStream runs for a rejected name.
                    ensureInsideDirectory(directory, entry.getName());
                    if (entry.isDirectory()) {
                        createDirectory(directory, entry.getName());
                        continue;
                    } else {
                        // 防止父目录不存在的问题
                        createParentDirectories(directory, entry.getName());
                    }

                    outFilename = directory + entry.getName();
                    // Opening the file replaces any existing file at that path; it is opened
                    // before the try, so an open failure has no stream to close.
                    FileOutputStream fOut = new FileOutputStream(outFilename);
                    inputStream = null;
                    try {
                        inputStream = new BufferedInputStream(zipFiles.getInputStream(entry));

                        int bufferLength = 0;

                        while ((bufferLength = inputStream.read(byteBuffer, 0, 1024)) != -1) {
                            fOut.write(byteBuffer, 0, bufferLength);
                        }
                    } finally {
                        closeQuietly(inputStream);
                        closeQuietly(fOut);
                    }

                }
            } else {
                throw new IllegalArgumentException(Base64DecryptUtils.decrypt(new byte[]{}, 158));
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            // The archive is closed on every path, and a close failure is only printed, so it
            // cannot change the returned value.
            if (zipFiles != null) {
                try {
                    zipFiles.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Same extraction as unzipAll, but only for entries whose name matches the regex; an invalid
     * or null regex fails in Pattern.compile and yields false.
     */
    public static boolean unzipMatching(File zipFile, String directory, String regex) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{zipFile, directory, regex}, null, changeQuickRedirect, true, 1642, new Class[]{File.class, String.class, String.class}, Boolean.TYPE);
        if (proxyResult.isSupported) {
            return (boolean) proxyResult.result;
        }
        ZipFile zipFiles = null;
        boolean success = true;

        try {
            if (directory != null && directory.endsWith(Base64DecryptUtils.decrypt(new byte[]{}, 90))) {
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher;
                zipFiles = new ZipFile(zipFile);
                String outFilename;
                Enumeration<? extends ZipEntry> zipEntries = zipFiles.entries();
                InputStream inputStream;
                byte[] byteBuffer = new byte[1024];

                while (zipEntries.hasMoreElements()) {
                    ZipEntry entry = zipEntries.nextElement();
                    Logger.e(Base64DecryptUtils.decrypt(new byte[]{}, 132), Base64DecryptUtils.decrypt(new byte[]{}, 62) + entry.getName());
                    matcher = pattern.matcher(entry.getName());
                    // find searches anywhere in the name, so the regex "lib" keeps "a/lib/x.so";
                    // skipped entries are neither checked by ensureInsideDirectory nor written.
                    if (matcher == null || !matcher.find()) {
                        continue;
                    }
                    ensureInsideDirectory(directory, entry.getName());
                    if (entry.isDirectory()) {
                        createDirectory(directory, entry.getName());
                        continue;
                    } else {
                        // 防止父目录不存在的问题
                        createParentDirectories(directory, entry.getName());
                    }

                    outFilename = directory + entry.getName();
                    FileOutputStream fOut = new FileOutputStream(outFilename);
                    inputStream = null;
                    try {
                        inputStream = new BufferedInputStream(zipFiles.getInputStream(entry));

                        int bufferLength = 0;

                        while ((bufferLength = inputStream.read(byteBuffer, 0, 1024)) != -1) {
                            fOut.write(byteBuffer, 0, bufferLength);
                        }
                    } finally {
                        closeQuietly(inputStream);
                        closeQuietly(fOut);
                    }
                }
            } else {
                throw new IllegalArgumentException(HexDecryptUtils.decrypt(new byte[]{}, 228));
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (zipFiles != null) {
                try {
                    zipFiles.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Reads the archive sequentially instead of through a ZipFile, so it works on any stream; the
     * caller's stream is always closed before returning.
     */
    public static boolean unzipStream(InputStream inputStream, String directory) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{inputStream, directory}, null, changeQuickRedirect, true, 1640, new Class[]{InputStream.class, String.class}, Boolean.TYPE);
        if (proxyResult.isSupported) {
            return (boolean) proxyResult.result;
        }
        ZipInputStream zis = null;
        boolean success = true;

        try {
            // The directory rule matches the other unzip methods: null or a missing suffix throws,
            // and the catch turns that into false.
            if (directory == null || !directory.endsWith(Base64DecryptUtils.decrypt(new byte[]{}, 154))) {
                throw new IllegalArgumentException(Base64DecryptUtils.decrypt(new byte[]{}, 144));
            }
            byte[] byteBuffer = new byte[1024];
            zis = new ZipInputStream(inputStream);
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                Logger.e(HexDecryptUtils.decrypt(new byte[]{}, 149), Base64DecryptUtils.decrypt(new byte[]{}, 26) + ze.getName());
                ensureInsideDirectory(directory, ze.getName());
                if (ze.isDirectory()) {
                    createDirectory(directory, ze.getName());
                } else {
                    // 防止父目录不存在的问题
                    createParentDirectories(directory, ze.getName());

                    String filename = directory + ze.getName();
                    FileOutputStream fileOutputStream = new FileOutputStream(filename);
                    try {
                        int len = 0;
                        // ZipInputStream returns -1 at the end of the current entry, not of the
                        // whole archive, so this loop copies exactly one entry.
                        while ((len = zis.read(byteBuffer, 0, 1024)) != -1) {
                            fileOutputStream.write(byteBuffer, 0, len);
                        }
                        zis.closeEntry();
                    } finally {
                        // The output file is closed even when copying fails, before the exception
                        // reaches the outer catch.
                        fileOutputStream.close();
                    }
                }
                ze = zis.getNextEntry();
            }
            zis.close();
        } catch (Exception e) {
            // Unlike the other unzip methods, failures here are not printed; the finally block
            // still closes both streams before false is returned.
            return false;
        } finally {
            if (zis != null) {
                try {
                    // On success the stream was already closed above; closing again here covers
                    // the exception path.
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Also closes the caller's stream, so it cannot be reused after this call.
            closeQuietly(inputStream);
        }
        return true;
    }

    /**
     * Ignores null and prints, rather than throws, any exception from close, so cleanup in finally
     * blocks cannot replace an earlier result or exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (PatchProxy.proxy(new Object[]{closeable}, null, changeQuickRedirect, true, 1643, new Class[]{Closeable.class}, Void.TYPE).isSupported) {
            return;
        }
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
