/*
 * Checks how DeviceInfo(2) reads OTA info bytes into its fields, how re-parsing the same object
 * with other bytes replaces them, and how it reads a PnP id. It also checks that DeviceInfo and
 * DfuParams come back with the same values after being written to a Parcel and read from its
 * start.
 */
package com.realsil.sdk.dfu.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import host.HostRunner;
import host.OtaExample;

/** The device's OTA info as read over GATT, and the values the SDK hands on as Parcels. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class DeviceInfoTest {

    @Test
    public void theOtaInfoGivesTheIcTypeBanksModeAndBufferSize() {
        DeviceInfo info = new DeviceInfo(2);
        // The six bytes pin every field asserted below, including a 256-byte check buffer and
        // update mechanism 2.
        info.parseOtaInfo(new byte[]{0x03, 0x00, 0x10, 0x13, 0x00, 0x01});

        assertEquals(3, info.icType);
        assertEquals(0, info.otaVersion);
        assertEquals(0, info.appFreeBank);
        assertEquals(1, info.patchFreeBank);
        assertEquals(2, info.updateIndicator);
        assertTrue(info.isBufferCheckEnabled());
        assertTrue(info.isAesEncryptEnabled());
        assertEquals(2, info.getUpdateMechanism());
        assertEquals(256, info.maxBufferChecksize);

        // banks 0x0F/0x0F: no valid image versions
        info.parseOtaInfo(new byte[]{0x03, 0x00, (byte) 0xFF, 0x00});
        assertFalse(info.imageVersionValid);
        assertFalse(info.isBufferCheckEnabled());
        assertEquals(1, info.getUpdateMechanism());

        // OTA version 1: the buffer size at offset 4 is unsigned
        info.parseOtaInfo(new byte[]{0x03, 0x01, 0x00, 0x01, 0x00, (byte) 0x90, 0x00});
        assertEquals(1, info.otaVersion);
        assertEquals(0x9000, info.maxBufferChecksize);

        // The vendor id comes from bytes 1 and 2, little-endian, so 5D 00 gives 0x5D and 80 00
        // gives 0x80.
        info.parsePnpId(new byte[]{0x02, 0x5D, 0x00, 0x34, 0x12, 0x01, 0x00});
        assertEquals(0x5D, info.getVendorId());
        // ids are unsigned: a low byte of 0x80 or more stays positive
        info.parsePnpId(new byte[]{0x02, (byte) 0x80, 0x00, 0x34, 0x12, 0x01, 0x00});
        assertEquals(0x80, info.getVendorId());
    }

    @Test
    public void deviceInfoAndParamsSurviveAParcel() {
        DeviceInfo info = new DeviceInfo(2);
        info.parseOtaInfo(new byte[]{0x05, 0x00, 0x01, 0x01, 0x00, 0x02});
        info.setAppVersion(9);
        Parcel p = Parcel.obtain();
        info.writeToParcel(p, 0);
        // Rewinds to 0 so CREATOR reads what writeToParcel has just written.
        p.setDataPosition(0);
        DeviceInfo copy = DeviceInfo.CREATOR.createFromParcel(p);
        assertEquals(5, copy.icType);
        // Byte 5 of 0x02 gives 512, where 0x01 gave 256 above, and the app version 9 set after
        // parsing must be carried too.
        assertEquals(512, copy.maxBufferChecksize);
        assertEquals(9, copy.getAppVersion());
        assertTrue(copy.isBufferCheckEnabled());

        DfuParams params = OtaExample.params("00:11:22:33:44:55", "/x/fw.bin");
        p = Parcel.obtain();
        params.writeToParcel(p, 0);
        p.setDataPosition(0);
        DfuParams back = DfuParams.CREATOR.createFromParcel(p);
        assertEquals("00:11:22:33:44:55", back.getAddress());
        assertEquals("/x/fw.bin", back.getFilePath());
        // Work mode 1 and packet size 20 are not passed here, so they come from OtaExample.params.
        assertEquals(1, back.getWorkMode());
        assertEquals(20, back.getMaxPacketSize());
    }
}
