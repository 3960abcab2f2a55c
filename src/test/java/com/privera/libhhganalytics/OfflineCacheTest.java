/*
 * Starts with a cache file left as if by an earlier run and an endpoint on a port where nothing
 * listens. The first sends fail, so both the old and the new event stay cached. A gateway then
 * starts on that same port and a flush sends both in order. Last, a shutdown with one event below
 * the threshold leaves that event in the cache file, unsent.
 */
package com.privera.libhhganalytics;

import static com.privera.libhhganalytics.TestGateway.KEY;
import static com.privera.libhhganalytics.TestGateway.await;
import static com.privera.libhhganalytics.TestGateway.cache;
import static com.privera.libhhganalytics.TestGateway.events;
import static com.privera.libhhganalytics.TestGateway.file;
import static com.privera.libhhganalytics.TestGateway.gateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** A start that finds a cache file, a gateway that can't be reached at first, and a shutdown: a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    @Test
    public void cachedEventsGoOutOnceTheGatewayAnswersAndShutdownLeavesQueuedEventsOnDisk() throws Exception {
        int port;
        // Binds and closes at once, only to learn a free loopback port that nothing listens on.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = unused.getLocalPort();
        }
        System.setProperty("helios.endpoint", "http://127.0.0.1:" + port + "/prod");
        file("HeliosEventCache.json").getParentFile().mkdirs();
        Files.writeString(file("HeliosEventCache.json").toPath(), "{\"Events\":[{\"Event\":{\"Name\":\"_Session\",\"Instance\":\"left-by-an-earlier-run\","
                + "\"EventId\":\"earlier\",\"Time\":" + System.currentTimeMillis() + "},\"PartitionKey\":\"\"}]}");

        // A threshold of 0, which sends on every pass, still reads the cache file.
        Helios.configureSystem(new int[] {0});
        Helios helios = new Helios("offline-app", KEY);
        helios.missionStart("offline").record();
        await("both events in the cache", () -> cache().contains("left-by-an-earlier-run") && cache().contains("offline"));

        // The gateway takes the port the client already points at.
        TestGateway.start(port);
        helios.flushCache();
        // The event from the file goes out before the newer one.
        assertEquals(List.of("left-by-an-earlier-run", "offline"),
                events("offline-app", 2).stream().map(e -> e.getInstance()).collect(Collectors.toList()));

        // A threshold of three keeps the next event queued.
        Helios.configureSystem(new int[] {3});
        helios.missionStart("queued").record();
        helios.shutdown();
        assertTrue(cache().contains("queued"));
        // Shutdown sent nothing more.
        assertEquals(2, gateway.stream("offline-app").size());
    }
}
