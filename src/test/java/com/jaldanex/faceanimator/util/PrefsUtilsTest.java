/*
 * Checks that DeviceIdHelper returns the same id across calls and after PrefsUtils' cached
 * preferences are reset, which stands for a restart. The id must therefore be read back from
 * storage, not from memory.
 */
package com.jaldanex.faceanimator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {

    @Test
    public void deviceIdIsStoredAndReadBackAfterRestart() {
        PrefsUtils.preferences = null;
        String id = DeviceIdHelper.getDeviceId();
        assertTrue(id.length() > 2);
        assertEquals(id, DeviceIdHelper.getDeviceId());
        PrefsUtils.preferences = null;
        assertEquals(id, DeviceIdHelper.getDeviceId());
    }
}
