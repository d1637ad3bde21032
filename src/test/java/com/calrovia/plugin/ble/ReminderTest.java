package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.link.event.LogManager;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Call and SMS reminders pushed to a connected A5 tracker on its message service (A560). Frames on
 * the text characteristics (AncsPacketSplitter / AncsNotificationParser): 01 | length of the rest |
 * content | 16-bit sum of the content, big-endian.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // message ids count on across the tests of the class
public class ReminderTest {

    static final UUID ANCS = GattUuids.SERVICE_UUID_ANCS;
    static final UUID TEXT_WRITE = GattUuids.CHARACTERISTIC_UUID_ANCS_TEXT_WRITE;
    static final UUID TEXT_INDICATE = GattUuids.CHARACTERISTIC_UUID_ANCS_TEXT_INDICATE;

    /** The phone's SMS inbox (content://sms), rows of _id, address, body. */
    public static class SmsInbox extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                if (args != null && (Long) row[0] <= Long.parseLong(args[0])) {
                    continue; // selection "_id > ?"
                }
                cursor.addRow(projection.length == 1 ? new Object[]{row[0]} : row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void stop() {
        SmsInbox.rows.clear();
        LSBluetoothManager.getInstance().unregisterMessageRemind();
        stopSync();
    }

    /** An A5 tracker with the message service, connected through the data sync. */
    static DeviceStandIn connectTracker(String mac) {
        DeviceStandIn tracker = a5Tracker(mac, ANCS).characteristic(ANCS, TEXT_WRITE).characteristic(ANCS, TEXT_INDICATE);
        connectA5(tracker, startSync(measured(mac, "A5")));
        await("the message service enabled", () -> tracker.isNotifying(TEXT_INDICATE));
        tracker.clearWrites();
        return tracker;
    }

    /** The library's context: its phone and content resolver are the ones it listens to. */
    static Context phone() {
        return LogManager.getInstance().getContext();
    }

    static void ring(int state, String number) {
        shadowOf((TelephonyManager) phone().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
    }

    static void receiveSms(long id, String address, String body) {
        SmsInbox.rows.add(new Object[]{id, address, body});
        phone().getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
    }

    static List<String> textFrames(DeviceStandIn tracker) {
        return tracker.getWrites(TEXT_WRITE).stream().map(BleTestSupport::hex).collect(Collectors.toList());
    }

    @Test
    public void callsAndSmsReachTheTrackerUntilUnregistered() {
        Robolectric.buildContentProvider(SmsInbox.class).create("sms");
        LSBluetoothManager manager = start();
        DeviceStandIn tracker = connectTracker("A1:B2:C3:D4:E5:01");
        manager.registerMessageRemind();

        ring(TelephonyManager.CALL_STATE_RINGING, "13800138000");
        await("the ringing frame", () -> textFrames(tracker).size() == 1);
        // 01, length 15, content 01 01 (call, ringing) and the number "13800138000", sum 022A
        assertEquals("010F01013133383030313338303030022A", textFrames(tracker).get(0));
        ring(TelephonyManager.CALL_STATE_IDLE, null);
        await("the call end frame", () -> textFrames(tracker).size() == 2);
        // 01, length 4, content 01 02 (call, ended), sum 0003
        assertEquals("010401020003", textFrames(tracker).get(1));

        receiveSms(1, "10086", "Hi there");
        await("the sms announce", () -> textFrames(tracker).size() == 3);
        // 01, length 5, content 21 (text message) 01 (message id) 02 (category SMS), sum 0024
        assertEquals("01052101020024", textFrames(tracker).get(2));
        // the tracker asks for the attributes: 01, length 4, A1 (attribute request) 01 (message id), sum 00A2
        tracker.notify(TEXT_INDICATE, hex("0104A10100A2"));
        await("the sms attributes", () -> textFrames(tracker).size() == 5);
        // 21, message 01, attribute 01 (title), length 5, "10086", sum 0127
        assertEquals("010B2101010531303038360127", textFrames(tracker).get(3));
        // 21, message 01, attribute 02 (content), length 8, "Hi there", sum 0315
        assertEquals("010E2101020848692074686572650315", textFrames(tracker).get(4));

        // unregistered, a call is not pushed; registered again, the next one is
        manager.unregisterMessageRemind();
        ring(TelephonyManager.CALL_STATE_RINGING, "10010");
        ring(TelephonyManager.CALL_STATE_IDLE, null);
        manager.registerMessageRemind();
        ring(TelephonyManager.CALL_STATE_RINGING, "95555");
        await("the next ringing frame", () -> textFrames(tracker).size() == 6);
        // 01, length 9, content 01 01 and "95555", sum 010F
        assertEquals("010901013935353535010F", textFrames(tracker).get(5));
    }

    @Test
    public void unansweredSmsIsSentOnceMoreAfterSixSeconds() {
        Robolectric.buildContentProvider(SmsInbox.class).create("sms");
        LSBluetoothManager manager = start();
        DeviceStandIn tracker = connectTracker("A1:B2:C3:D4:E5:02");
        manager.registerMessageRemind();
        receiveSms(2, "10086", "Hi");
        await("the sms announce", () -> textFrames(tracker).size() == 1);
        // 21, message 02, category 02 (SMS), sum 0025
        assertEquals("01052102020025", textFrames(tracker).get(0));
        advance(6000);
        await("the announce sent again", () -> textFrames(tracker).size() == 2);
        assertEquals("01052102020025", textFrames(tracker).get(1));
        // the second time-out gives up: the next frame is the next message's
        advance(6000);
        receiveSms(3, "10086", "Hi");
        await("the next sms announce", () -> textFrames(tracker).size() == 3);
        assertEquals("01052103020026", textFrames(tracker).get(2));
    }

    @Test
    public void withTwoTrackersTheSmsIsSentAgainOnlyToTheOneThatDidNotAnswer() {
        Robolectric.buildContentProvider(SmsInbox.class).create("sms");
        LSBluetoothManager manager = start();
        DeviceStandIn first = a5Tracker("A1:B2:C3:D4:E5:03", ANCS).characteristic(ANCS, TEXT_WRITE).characteristic(ANCS, TEXT_INDICATE);
        DeviceStandIn second = a5Tracker("A1:B2:C3:D4:E5:04", ANCS).characteristic(ANCS, TEXT_WRITE).characteristic(ANCS, TEXT_INDICATE);
        SyncRecorder sync = startSync(measured(first.getMac(), "A5"), measured(second.getMac(), "A5"));
        connectA5(first, sync);
        connectA5(second, sync);
        await("the message services enabled", () -> first.isNotifying(TEXT_INDICATE) && second.isNotifying(TEXT_INDICATE));
        manager.registerMessageRemind();
        receiveSms(4, "10086", "Hi");
        // 21, message 04, category 02 (SMS), sum 0027, to each tracker
        await("the sms announces", () -> textFrames(first).size() == 1 && textFrames(second).size() == 1);
        assertEquals(List.of("01052104020027"), textFrames(second));
        // the first tracker asks for the attributes (A1, message 04, sum 00A5) and gets title and content
        first.notify(TEXT_INDICATE, hex("0104A10400A5"));
        await("the attributes", () -> textFrames(first).size() == 3);
        advance(6000);
        await("the announce sent again to the second", () -> textFrames(second).size() == 2);
        assertEquals("01052104020027", textFrames(second).get(1));
        assertEquals(3, textFrames(first).size());
    }
}
