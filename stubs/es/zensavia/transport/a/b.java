package es.zensavia.transport.a;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the transport library's network state (the library itself is not part of this
 * project). The network can be used while some network interface is up; the loopback counts,
 * since an update server may run on this machine.
 */
public final class b {

    private static final Logger LOG = LoggerFactory.getLogger(b.class);
    private static final b INSTANCE = new b();

    private b() {
    }

    public static b a() {
        return INSTANCE;
    }

    /** Whether the network can be used now. */
    public boolean c() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            LOG.warn("The network interfaces cannot be read", e);
        }
        return false;
    }

    /** Watches the network, logging each change, until the thread is interrupted. */
    public void g() throws InterruptedException {
        Boolean usable = null;
        while (!Thread.currentThread().isInterrupted()) {
            final boolean now = c();
            if (usable == null || usable != now) {
                LOG.info("Network usable: {}", now);
                usable = now;
            }
            Thread.sleep(10_000L);
        }
    }
}
