/*
 * Checks that the debug log writes per-device files only after enableLog(true). A device added
 * while the log is off leaves no entry, a device added after leaves its "add measure device" line,
 * and the raw bytes of a synced scale weight appear in that scale's file. The logged helper finds
 * a device's files by the MAC without colons and searches each file's text.
 */
package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void eventsAndReceivedDataReachTheDeviceLogFileOnlyOnceTheLogIsOn() throws Exception {
        LSBluetoothManager manager = BleTestSupport.start();
        // Added before the log is switched on, so the assertion below expects this event to be
        // missing from its file.
        manager.addMeasureDevice(measured("C0:FF:EE:00:00:01", null));

        manager.enableLog(true);
        String path = manager.getLogPath();
        assertNotNull(path);
        File dir = new File(path);
        File storage = android.os.Environment.getExternalStorageDirectory();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Canonical paths are compared, so a prefix match still holds when one of the roots is
        // reached through a link; either root is accepted.
        assertTrue(path, dir.getCanonicalPath().startsWith(storage.getCanonicalPath())
                || dir.getCanonicalPath().startsWith(files.getCanonicalPath()));

        manager.addMeasureDevice(measured("C0:FF:EE:00:00:02", null));
        // File names use the MAC without its colons, so "C0:FF:EE:00:00:02" is looked up as
        // "C0FFEE000002".
        await("the event in the device's log file", () -> logged(dir, "C0FFEE000002", "add measure device=C0FFEE000002"));
        // the device added while the log was off left nothing
        assertFalse(logged(dir, "C0FFEE000001", "add measure device=C0FFEE000001"));

        // a synced weight: the bytes the scale sent are in its log file
        DeviceStandIn scale = ScaleSyncTest.scale("A6:00:00:00:00:07");
        SyncRecorder sync = connect(scale, measured(scale.getMac(), "A6"));
        ScaleSyncTest.login(scale);
        byte[] weight = ScaleSyncTest.frame(scale, 0x10, ScaleSyncTest.WEIGHT);
        scale.notify(ScaleSyncTest.A6_NOTIFY, weight);
        await("the weight", () -> !sync.data.isEmpty());
        // The weight's bytes are searched as hex text, the form in which the log holds them.
        await("the received bytes in the device's log file", () -> logged(dir, "A60000000007", hex(weight)));
    }

    /** Whether a log file of this device (named MAC-date_version(n).txt) holds the text. */
    private static boolean logged(File dir, String fileMac, String text) {
        // Each match must start with the MAC followed by "-" and end in ".txt", so a file of
        // another device with a longer name is skipped.
        File[] logs = dir.listFiles((d, name) -> name.startsWith(fileMac + "-") && name.endsWith(".txt"));
        // listFiles gives null when the directory cannot be listed, for instance before any file
        // has been written; that counts as not logged yet.
        if (logs == null) {
            return false;
        }
        for (File log : logs) {
            try {
                if (new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(text)) {
                    return true;
                }
            } catch (IOException e) {
                // A file that cannot be read ends the search with false rather than failing the
                // test.
                return false;
            }
        }
        return false;
    }
}
