/*
 * Checks that the vpn channel answers storagePath and available, and that an unknown method yields
 * null because the harness maps notImplemented to null.
 */
package com.dorderix.vpn_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class MainActivityTest extends AppHarness {

    @Test
    public void registeredChannelsAnswerCalls() throws Exception {
        assertEquals(List.of(app.getFilesDir().getPath()), call("vpn", "storagePath", null));
        assertEquals(List.of(true), call("vpn", "available", null));
        assertNull(call("vpn", "nosuch", null));
    }
}
