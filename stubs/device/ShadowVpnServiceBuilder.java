/*
 * Stands in for the device's VPN interface behind android.net.VpnService.Builder, whose address,
 * route and DNS methods fail under Robolectric (NoSuchMethodError): a Robolectric shadow that records
 * the builder's calls, and whose establish() makes the tunnel. The tunnel is a pipe: the app gets its
 * read end as the ParcelFileDescriptor, and the device's apps' end (tunnelInput(), where the start's
 * "!traffic" writes) feeds it. establish() also registers the VPN network with ConnectivityManager
 * (TRANSPORT_VPN, INTERNET, the builder's addresses and DNS servers); closing the app's descriptor
 * removes the network and closes the other end. Without VPN consent it returns null, as on a device.
 * ResolvingNetwork lets a Network look names up (a device resolves on the network itself through
 * InetAddress.getAllByNameOnNet, which the JDK lacks), so Network.openConnection connects.
 */
package device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final AtomicInteger nextNetId = new AtomicInteger(100);
    private static volatile OutputStream tunnelInput;
    private static volatile Network vpnNetwork;
    private static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder builder;
    /** The builder's calls in order, e.g. "addAddress 172.28.241.1/30". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<LinkAddress> addresses = new ArrayList<>();
    private final List<InetAddress> dnsServers = new ArrayList<>();

    /** Where the device's apps write into the current tunnel; null when none is open. */
    public static OutputStream tunnelInput() {
        return tunnelInput;
    }

    /** The current VPN network, or null. */
    public static Network vpnNetwork() {
        return vpnNetwork;
    }

    /** The builder that made the current or last tunnel, or null. */
    public static ShadowVpnServiceBuilder lastEstablished() {
        return lastEstablished;
    }

    /** Robolectric calls this after each test: the device's networks are new then too. */
    @Resetter
    public static void reset() {
        OutputStream input = tunnelInput;
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) { // the tunnel is gone either way
            }
        }
        tunnelInput = null;
        vpnNetwork = null;
        lastEstablished = null;
        nextNetId.set(100);
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        calls.add("setSession " + session);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        calls.add("setMtu " + mtu);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddress parsed = parse(address);
        calls.add("addAddress " + parsed.getHostAddress() + "/" + prefixLength);
        addresses.add(new LinkAddress(parsed, prefixLength));
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        calls.add("addRoute " + parse(address).getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        InetAddress parsed = parse(address);
        calls.add("addDnsServer " + parsed.getHostAddress());
        dnsServers.add(parsed);
        return builder;
    }

    /** The real builder's parse failure is IllegalArgumentException("Bad address"). */
    private static InetAddress parse(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (IOException notNumeric) {
            throw new IllegalArgumentException("Bad address", notNumeric);
        }
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        Context context = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(context) != null) return null;
        calls.add("establish");
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadowConnectivity = Shadow.extract(connectivity);
        Network network = ShadowNetwork.newInstance(nextNetId.getAndIncrement());
        try {
            // A named pipe opened read-write (so opening never blocks), then unlinked: the app's
            // descriptor reads what the other end writes.
            Path directory = Files.createTempDirectory("tun");
            Path pipe = directory.resolve("tun0");
            if (new ProcessBuilder("mkfifo", "-m", "600", pipe.toString()).start().waitFor() != 0) {
                throw new IOException("mkfifo failed");
            }
            OutputStream[] otherEnd = new OutputStream[1];
            ParcelFileDescriptor appEnd = ParcelFileDescriptor.open(pipe.toFile(), ParcelFileDescriptor.MODE_READ_WRITE,
                    new Handler(Looper.getMainLooper()), closeError -> {
                        shadowConnectivity.removeNetwork(network);
                        if (vpnNetwork == network) vpnNetwork = null;
                        if (tunnelInput == otherEnd[0]) tunnelInput = null;
                        try {
                            otherEnd[0].close();
                        } catch (IOException ignored) { // the tunnel is gone either way
                        }
                    });
            otherEnd[0] = new FileOutputStream(pipe.toFile());
            Files.delete(pipe);
            Files.delete(directory);

            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            ShadowNetworkCapabilities shadowCapabilities = Shadow.extract(capabilities);
            shadowCapabilities.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowCapabilities.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            LinkProperties properties = new LinkProperties();
            properties.setInterfaceName("tun0");
            for (LinkAddress address : addresses) properties.addLinkAddress(address);
            for (InetAddress server : dnsServers) properties.addDnsServer(server);
            shadowConnectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            shadowConnectivity.setNetworkCapabilities(network, capabilities);
            shadowConnectivity.setLinkProperties(network, properties);

            tunnelInput = otherEnd[0];
            vpnNetwork = network;
            lastEstablished = this;
            return appEnd;
        } catch (IOException | InterruptedException failure) {
            throw new IllegalStateException("Cannot create interface", failure);
        }
    }

    /** Robolectric's ShadowNetwork (sockets recorded as bound), resolving names on this machine. */
    @Implements(Network.class)
    public static class ResolvingNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }
}
