/*
 * Tests ProfileUtils.buildProbeConfig. It rewrites a proxy profile into a core config with a
 * single no-auth, no-UDP socks inbound tagged candidate-measurement on the given socket path with
 * ",0600". The proxy outbound is copied verbatim plus the blackhole blocked. TCP 443 to a fixed
 * domain list goes via proxy and all else goes to blocked, and the profile's dns is dropped. The
 * boolean adds full:speed.cloudflare.com to the list. Any profile outside one narrow shape throws
 * IllegalStateException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.json.JSONException;
import org.junit.Test;

public class ProbeConfigTest {
    public static final String PROFILE = "{\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"203.0.113.7\",\"port\":443,\"users\":[{\"id\":\"u\"}]}]},"
            + "\"streamSettings\":{\"network\":\"raw\",\"security\":\"reality\",\"realitySettings\":{}}},{\"tag\":\"blocked\",\"protocol\":\"blackhole\"}],\"dns\":{}}";
    static final File SOCKET = new File("/c/mvp-0");

    @Test
    public void buildsSocksOnSocketConfig() throws Exception {
        String rules = "\"routing\":{\"domainStrategy\":\"AsIs\",\"rules\":[{\"inboundTag\":[\"candidate-measurement\"],\"domain\":[\"full:www.cloudflare.com\",\"full:www.google.com\"%s],"
                + "\"network\":\"tcp\",\"port\":\"443\",\"outboundTag\":\"proxy\"},{\"inboundTag\":[\"candidate-measurement\"],\"outboundTag\":\"blocked\"}]}}";
        // `{"outbounds":[` is 14 chars, so the substring is the proxy outbound text exactly as
        // given. The JSON writer escapes '/' as "\/".
        String head = "{\"log\":{\"loglevel\":\"warning\",\"access\":\"none\"},\"inbounds\":[{\"tag\":\"candidate-measurement\",\"listen\":\"\\/c\\/mvp-0,0600\",\"protocol\":\"socks\","
                + "\"settings\":{\"auth\":\"noauth\",\"udp\":false}}],\"outbounds\":[" + PROFILE.substring(14, PROFILE.indexOf(",{\"tag\":\"blocked"))
                + ",{\"tag\":\"blocked\",\"protocol\":\"blackhole\"}],";
        assertEquals(head + String.format(rules, ""), ProfileUtils.buildProbeConfig(PROFILE, SOCKET, false));
        assertEquals(head + String.format(rules, ",\"full:speed.cloudflare.com\""), ProfileUtils.buildProbeConfig(PROFILE, SOCKET, true));
        // An IPv6 address and a 103-char socket path are accepted. The 104-char path in the next
        // test is refused.
        ProfileUtils.buildProbeConfig(PROFILE.replace("203.0.113.7", "2001:db8::1"), new File("/" + "s".repeat(102)), false);
    }

    @Test
    public void rejectsOtherShapesAndAddresses() {
        // Each edit breaks one rule: an octet over 255, three octets, a non-digit, bad hex, a
        // double "::", port 0 or 65536, a non-raw network, non-reality security, non-vless, an
        // extra outbound key, an extra stream key, an extra outbound, a renamed blocked tag, or a
        // second vnext server.
        String[][] edits = {{"203.0.113.7", "256.0.113.7"}, {"203.0.113.7", "203.0.113"}, {"203.0.113.7", "20x.0.113.7"},
                {"203.0.113.7", "zz::1"}, {"203.0.113.7", "1::2::3"}, {"443", "0"}, {"443", "65536"}, {"raw", "tcp"},
                {"reality\"", "tls\""}, {"vless", "vmess"}, {"\"tag\":\"proxy\"", "\"tag\":\"proxy\",\"mux\":{}"},
                {"\"realitySettings\"", "\"sockopt\":{},\"realitySettings\""}, {"blackhole\"}", "blackhole\"},{}"},
                {"blocked\",\"p", "block\",\"p"}, {"}]}]}", "}]},{}]}"}};
        for (String[] edit : edits) {
            assertThrows(edit[1], IllegalStateException.class, () -> ProfileUtils.buildProbeConfig(PROFILE.replace(edit[0], edit[1]), SOCKET, false));
        }
        assertThrows(IllegalStateException.class, () -> ProfileUtils.buildProbeConfig(PROFILE, new File("/" + "s".repeat(103)), false));
        // A missing address surfaces as the JSON library's exception, not IllegalStateException.
        assertThrows(JSONException.class, () -> ProfileUtils.buildProbeConfig(PROFILE.replace("\"address\":\"203.0.113.7\",", ""), SOCKET, false));
    }
}
