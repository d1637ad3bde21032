package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.tracker.ATStepItem;
import com.calrovia.plugin.ble.data.tracker.ATStepSummary;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Measurement sync of a Cavo (M6) tracker through the facade; the stand-in plays the tracker. */
@RunWith(RobolectricTestRunner.class)
public class CavoSyncTest {

    private static final UUID WRITE = GattUuids.CHARACTERISTIC_UUID_WRITE_M6;
    private static final UUID NOTIFY = GattUuids.CHARACTERISTIC_UUID_NOTIFY_M6;

    private SyncRecorder sync;

    /**
     * Starts sync of one Cavo tracker (its OTA service's mode control asks it into DFU mode) and answers its
     * start-up until the library reports it connected.
     */
    DeviceStandIn connectTracker(String mac) {
        start();
        DeviceStandIn tracker = new DeviceStandIn(mac, "Cavo", GattUuids.SERVICE_UUID_M6_ALERT, GattUuids.SERVICE_UUID_M6_OTA,
                GattUuids.DEVICEINFO_SERVICE_UUID)
                .characteristic(GattUuids.SERVICE_UUID_M6_OTA, GattUuids.CHARACTERISTIC_UUID_M6_OTA_MODE_CONTROL)
                .characteristic(GattUuids.SERVICE_UUID_M6_ALERT, WRITE)
                .characteristic(GattUuids.SERVICE_UUID_M6_ALERT, NOTIFY)
                .characteristic(GattUuids.SERVICE_UUID_M6_ALERT, GattUuids.CHARACTERISTIC_UUID_M6_ALERT_CONTROL_WRITE);
        for (String id : new String[]{"2A24", "2A25", "2A26", "2A27", "2A29"}) {
            tracker.characteristic(GattUuids.DEVICEINFO_SERVICE_UUID, uuid16(id)).readValue(uuid16(id), "M6".getBytes());
        }
        sync = startSync(measured(mac, "Cavo"));
        tracker.advertise(-55);
        // login: the library writes a Bind/Login frame; the tracker answers LoginResp (state 0 = ok)
        await("the login frame", () -> tracker.getWrites(WRITE).size() >= 1);
        // header ab, flag 00, len 0006, crc 0000, seq 0001 | Bind 03, 00, LoginResp 04, len 0001, state 00
        tracker.notify(NOTIFY, hex("ab00 0006 0000 0001 0300 04 0001 00"));
        // UTC time, then platform init: each goes on when the tracker acks its sequence number
        for (int n = 2; n <= 3; n++) {
            int count = n;
            await("setting frame " + n, () -> commands(tracker).size() >= count);
            byte[] frame = commands(tracker).get(n - 1);
            // ack: header ab, flag 10 (ack), len 0000, crc 0000, the frame's seq
            tracker.notify(NOTIFY, new byte[]{(byte) 0xab, 0x10, 0, 0, 0, 0, frame[6], frame[7]});
        }
        awaitConnected(sync, tracker);
        return tracker;
    }

    @Test
    public void stepSummaryFrameReachesTheListenerAfterConnect() {
        DeviceStandIn tracker = connectTracker("C0:A1:B2:C3:D4:01");
        assertEquals(LSConnectState.ConnectSuccess, sync.states.get(sync.states.size() - 1));
        // header ab, flag 00, len 0015, crc 0000, seq 0009 | Exercise 05, 00, StepSummary 0C, len 0010,
        // body: slot 25, steps 001388 (5000), calories 0030D4 (12.5 kcal), distance 000FA0 (4000),
        // speeds avg 0064, max 00C8, min 0032
        tracker.notify(NOTIFY, hex("ab00 0015 0000 0009 0500 0C 0010 25 001388 0030D4 000FA0 0064 00C8 0032"));
        await("step data", () -> !sync.of(ATStepSummary.class).isEmpty());
        ATStepSummary summary = sync.of(ATStepSummary.class).get(0);
        ATStepItem item = summary.getSteps().get(0);
        assertEquals(5000, item.getStep());
        assertEquals(12.5f, item.getCalories(), 0.001f);
        assertEquals(4000, item.getDistance());
        // the library acks the data frame with its sequence number
        assertTrue(tracker.getWrites(WRITE).stream().anyMatch(w -> Arrays.equals(w, hex("ab10 0000 0000 0009"))));
    }

    @Test
    public void frameWhoseBodyIsShorterThanItsLengthGivesNoData() {
        DeviceStandIn tracker = connectTracker("C0:A1:B2:C3:D4:02");
        // StepSummary whose length field says 0x10 body bytes but only 4 follow: CavoPayload keeps no body
        tracker.notify(NOTIFY, hex("ab00 0009 0000 0007 0500 0C 0010 25 001388"));
        // then a whole StepSummary (steps 000064 = 100)
        tracker.notify(NOTIFY, hex("ab00 0015 0000 0008 0500 0C 0010 25 000064 0030D4 000FA0 0064 00C8 0032"));
        await("step data", () -> !sync.of(ATStepSummary.class).isEmpty());
        assertEquals(1, sync.of(ATStepSummary.class).size());
        assertEquals(100, sync.of(ATStepSummary.class).get(0).getSteps().get(0).getStep());
    }

    /** The library's frames to the tracker that are not acks (flag bit 4 clear). */
    private static List<byte[]> commands(DeviceStandIn tracker) {
        return tracker.getWrites(WRITE).stream().filter(w -> (w[1] & 0x10) == 0).collect(Collectors.toList());
    }
}
