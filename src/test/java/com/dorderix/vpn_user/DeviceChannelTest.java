/*
 * Tests the device channel: deviceName, plus protect and unprotect, which seal bytes with an
 * AES-GCM key kept under a fixed alias in the Android keystore. Each test deletes that entry
 * first, so the first protect creates a new key. Failures come back as the error envelope in
 * FAILED, while inputs outside the size limits come back as a null result.
 */
package com.dorderix.vpn_user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.provider.Settings;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import device.AndroidKeyStoreProvider;
import unnamed.SessionCrypto;

public class DeviceChannelTest extends AppHarness {
    private static final String ALIAS = "com.dorderix.vpn_user.session.v1";
    private static final List<Object> FAILED = Arrays.asList("session_protection_failed", null, null);

    @Before
    public void freshKeyStore() throws Exception {
        AndroidKeyStoreProvider.install();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        store.deleteEntry(ALIAS);
    }

    @Test
    public void deviceNameIsTrimmedSettingElseModelElseAndroid() throws Exception {
        // With no device_name setting the model is used, which Robolectric reports as robolectric.
        assertEquals(List.of("robolectric"), call("device", "deviceName", null));
        Settings.Global.putString(app.getContentResolver(), "device_name", "  Kitchen tablet ");
        assertEquals(List.of("Kitchen tablet"), call("device", "deviceName", null));
        Settings.Global.putString(app.getContentResolver(), "device_name", " ");
        ShadowBuild.setModel(" ");
        assertEquals(List.of("Android"), call("device", "deviceName", null));
    }

    @Test
    public void protectThenUnprotectGivesTheBytesBack() throws Exception {
        byte[] secret = "session-token".getBytes();
        // Before any key exists, 40 bytes cannot be opened, and the answer is the error rather
        // than null.
        assertEquals(FAILED, call("device", "unprotect", new byte[40]));
        byte[] blob = (byte[]) call("device", "protect", secret).get(0);
        byte[] again = (byte[]) call("device", "protect", secret).get(0);
        // A blob is a 12-byte IV, the ciphertext and a 16-byte GCM tag, so the 13-byte token
        // becomes 41 bytes. A fresh IV on each call makes two blobs of the same bytes differ.
        assertEquals(secret.length + 28, blob.length);
        assertFalse(Arrays.equals(blob, again));
        assertArrayEquals(secret, (byte[]) call("device", "unprotect", blob).get(0));
    }

    @Test
    public void refusesTamperedForeignAndNonByteInput() throws Exception {
        byte[] blob = (byte[]) call("device", "protect", new byte[] {1, 2, 3}).get(0);
        // This blob is 15 + 16 = 31 bytes, so byte 20 lies in the tag and authentication fails.
        blob[20] ^= 1;
        assertEquals(FAILED, call("device", "unprotect", blob));
        assertEquals(FAILED, call("device", "protect", "text"));
        // the same key under other AAD does not open
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses the same key and the same IV-then-ciphertext layout as protect, so only the AAD
        // differs.
        cipher.init(Cipher.ENCRYPT_MODE, SessionCrypto.getOrCreateKey(false));
        cipher.updateAAD("other".getBytes());
        byte[] sealed = cipher.doFinal(new byte[] {1, 2, 3});
        byte[] foreign = Arrays.copyOf(cipher.getIV(), 12 + sealed.length);
        System.arraycopy(sealed, 0, foreign, 12, sealed.length);
        assertEquals(FAILED, call("device", "unprotect", foreign));
        // size limits: empty or oversized input and short blobs give null
        assertEquals(Arrays.asList((Object) null), call("device", "protect", new byte[0]));
        assertEquals(Arrays.asList((Object) null), call("device", "protect", new byte[65537]));
        // 28 bytes are all overhead with no payload, so the input counts as too short.
        assertEquals(Arrays.asList((Object) null), call("device", "unprotect", new byte[28]));
    }
}
