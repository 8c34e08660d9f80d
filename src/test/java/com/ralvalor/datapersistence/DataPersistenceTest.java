/*
 * Robolectric tests for the DataPersistence singleton covering a store, read and delete round
 * trip, argument checks that return -10, and encryption at rest. restart clears the cached
 * instance by reflection, so every test and the simulated restart get a fresh object over the same
 * app data directory.
 */
package com.ralvalor.datapersistence;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Base64;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataPersistenceTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    private DataPersistence dp;

    @Before
    public void restart() throws Exception {
        // Without clearing mInstance, getInstance would return the object cached by an earlier
        // test or before the simulated restart.
        Field instance = DataPersistence.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        dp = DataPersistence.getInstance(app);
    }

    @Test
    public void storesReadsAndDeletes() {
        assertEquals(0, dp.addData("a", new byte[] {1, 2}));
        assertEquals(0, dp.addData("b", new byte[] {3}));
        assertArrayEquals(new byte[] {1, 2}, dp.getData("a"));
        assertEquals(0, dp.deleteData("a"));
        // After deletion the tag reads as null, while the other tag is left intact.
        assertNull(dp.getData("a"));
        assertArrayEquals(new byte[] {3}, dp.getData("b"));
    }

    @Test
    public void rejectsBadArguments() {
        assertNull(DataPersistence.getInstance(null));
        assertSame(dp, DataPersistence.getInstance(app));
        assertEquals(-10, dp.addData(null, new byte[1]));
        assertEquals(-10, dp.addData("", new byte[1]));
        assertEquals(-10, dp.addData("t", null));
        // Together with the next line this pins the size limit: 65536 bytes are rejected and 65535
        // bytes are accepted.
        assertEquals(-10, dp.addData("t", new byte[65536]));
        assertEquals(0, dp.addData("t", new byte[65535]));
        assertNull(dp.getData(null));
        assertNull(dp.getData(""));
        assertEquals(-10, dp.deleteData(null));
        assertEquals(-10, dp.deleteData(""));
    }

    @Test
    public void keepsDataEncryptedAcrossRestart() throws Exception {
        String plain = "plain-secret";
        dp.addData("s", plain.getBytes());
        for (Object file : Files.walk(app.getDataDir().toPath()).filter(Files::isRegularFile).toArray()) {
            // ISO-8859-1 maps each byte to one character, so the substring checks search the raw
            // file bytes.
            String stored = new String(Files.readAllBytes((Path) file), "ISO-8859-1");
            // The Base64 form is checked too, so a store that only encodes the data would fail.
            assertFalse(stored.contains(plain) || stored.contains(Base64.encodeToString(plain.getBytes(), Base64.NO_WRAP)));
        }
        restart();
        // The fresh instance must reload the same key from disk to decrypt the value.
        assertArrayEquals(plain.getBytes(), dp.getData("s"));
    }
}
