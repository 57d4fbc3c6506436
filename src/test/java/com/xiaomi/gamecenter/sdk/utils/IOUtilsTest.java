/*
 * Exercises IOUtils stream reading, hex formatting, zip extraction and quiet closing, and checks
 * that a patch set on IOUtils.changeQuickRedirect takes over only the method number it claims.
 * Each test makes its own zips and target folders under the TemporaryFolder rule.
 */
package com.xiaomi.gamecenter.sdk.utils;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests of IOUtils through its real hot-patch hook and stand-ins
 */
public class IOUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The patch field is static and shared by every test, so it is cleared after each one;
     * otherwise a patch left behind would reroute bytesToHex in tests that run later.
     */
    @After
    public void removePatch() {
        IOUtils.changeQuickRedirect = null;
    }

    /**
     * Records the close call instead of releasing anything, so a test can see whether IOUtils
     * closed the stream it was given.
     */
    private static class TrackedStream extends ByteArrayInputStream {
        boolean closed;

        TrackedStream(byte[] data) {
            super(data);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /**
     * Writes a zip of empty entries; names ending in a slash become directory entries, which is
     * all these tests extract.
     */
    private File zip(String... names) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * A fresh empty folder as a path ending in the separator, the form every unzip call here
     * receives.
     */
    private String target() throws IOException {
        return tmp.newFolder().getPath() + File.separator;
    }

    @Test
    public void readsWholeStreams() throws IOException {
        // A seeded Random gives the same 5000 bytes on every run, so a failure can be repeated.
        byte[] data = new byte[5000];
        new Random(1).nextBytes(data);
        TrackedStream stream = new TrackedStream(data);
        assertArrayEquals(data, IOUtils.readAllBytes(stream));
        assertTrue(stream.closed);
        // A buffer size of 0 must still yield every byte, and a null stream gives null rather than
        // an exception.
        assertArrayEquals(data, IOUtils.readAllBytesWithBuffer(new ByteArrayInputStream(data), 0));
        assertNull(IOUtils.readAllBytesWithBuffer(null, 16));
        assertArrayEquals(data, IOUtils.readBytesSafely(new ByteArrayInputStream(data)));
    }

    @Test
    public void readBytesSafelyGivesNullWhenTheStreamFails() {
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        assertNull(IOUtils.readBytesSafely(failing));
    }

    @Test
    public void bytesToHex() {
        // Each byte becomes two lowercase digits without sign extension: 0x10 gives 10, and the
        // negative byte 0xff gives ff.
        assertEquals("10abff7f", IOUtils.bytesToHex(new byte[]{0x10, (byte) 0xab, (byte) 0xff, 0x7f}));
        assertEquals("", IOUtils.bytesToHex(null));
    }

    @Test
    public void unzipAllMakesNestedFolders() throws IOException {
        String dir = target();
        assertTrue(IOUtils.unzipAll(zip("a/", "a/b/", "c/"), dir));
        assertTrue(new File(dir, "a/b").isDirectory());
        assertTrue(new File(dir, "c").isDirectory());
    }

    @Test
    public void unzipAllRefusesEscapesAndNullFolders() throws IOException {
        File base = tmp.newFolder();
        String dir = new File(base, "out").getPath() + File.separator;
        // The entry ../evil/ would resolve to base/evil, outside out; the call must fail and leave
        // nothing there.
        assertFalse(IOUtils.unzipAll(zip("../evil/"), dir));
        assertFalse(new File(base, "evil").exists());
        assertFalse(IOUtils.unzipAll(zip("a/"), null));
    }

    @Test
    public void unzipMatchingMakesOnlyMatches() throws IOException {
        String dir = target();
        // The pattern matches keep/ and keep/inner/ but not skip/, so only the keep tree is
        // created.
        assertTrue(IOUtils.unzipMatching(zip("keep/", "keep/inner/", "skip/"), dir, "^keep/"));
        assertTrue(new File(dir, "keep/inner").isDirectory());
        assertFalse(new File(dir, "skip").exists());
    }

    @Test
    public void unzipStreamMakesNestedFoldersAndRefusesEscapes() throws IOException {
        String dir = target();
        assertTrue(IOUtils.unzipStream(new FileInputStream(zip("a/", "a/b/")), dir));
        assertTrue(new File(dir, "a/b").isDirectory());
        File base = tmp.newFolder();
        assertFalse(IOUtils.unzipStream(new FileInputStream(zip("../evil/")), new File(base, "out").getPath() + File.separator));
        assertFalse(new File(base, "evil").exists());
    }

    @Test
    public void closeQuietly() {
        AtomicBoolean tried = new AtomicBoolean();
        // The lambda throws from close; the test passes only if closeQuietly calls it and swallows
        // the IOException.
        IOUtils.closeQuietly(() -> {
            tried.set(true);
            throw new IOException("broken");
        });
        assertTrue(tried.get());
        IOUtils.closeQuietly(null);
    }

    @Test
    public void patchTakesOverOnlyItsMethods() {
        // The patch claims only number 1637 and answers with the first argument's length, so
        // bytesToHex on two bytes gives patched 2, while closeQuietly keeps its own body and still
        // closes the stream.
        IOUtils.changeQuickRedirect = new ChangeQuickRedirect() {
            @Override
            public boolean isSupported(int methodNumber, Object[] params) {
                return methodNumber == 1637;
            }

            @Override
            public Object dispatch(int methodNumber, Object[] params) {
                return "patched " + ((byte[]) params[0]).length;
            }
        };
        assertEquals("patched 2", IOUtils.bytesToHex(new byte[]{0x20, 0x21}));
        TrackedStream stream = new TrackedStream(new byte[0]);
        IOUtils.closeQuietly(stream);
        assertTrue(stream.closed);
    }
}
