/*
 * Checks MqttUtils.isSupported for feature bits, first with no mask from the router, then with a
 * mask set directly.
 */
package com.belvevex.network.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The feature mask that the router reports decides which of the gated apps a screen offers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MqttUtilsTest {

    @Before
    public void clearMask() {
        // featureMask is static, so each test starts with no mask instead of one left behind by an
        // earlier test.
        MqttUtils.featureMask = null;
    }

    @Test
    public void gatedBitsFollowTheRoutersFeatureMask() {
        // With no mask, bits 0 and 51 count as supported and bit 42 does not.
        assertTrue(MqttUtils.isSupported(0));
        assertTrue(MqttUtils.isSupported(51));
        assertFalse(MqttUtils.isSupported(42));

        // Characters 42 to 44 of this 45-character mask read 1, 0, 1, so bits 42 and 44 are on and
        // bit 43 is off; bit 52 lies past the mask's end.
        MqttUtils.featureMask = "000000000000000000000000000000000000000000101";
        assertTrue(MqttUtils.isSupported(42));
        assertFalse(MqttUtils.isSupported(43));
        assertTrue(MqttUtils.isSupported(44));
        assertFalse(MqttUtils.isSupported(52));
    }
}
