package com.privera.libhhganalytics;

import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.privera.helios.gateway.HeliosGateway;
import com.privera.helios.model.LedgerEventsItemEvent;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The gateway stand-in of a test JVM, the cache files of the running test, and bounded waits on both. */
final class TestGateway {
    static final String KEY = "test-key";
    static HeliosGateway gateway;

    private TestGateway() {
    }

    /** Starts the gateway once a JVM, and points the client at it before the first Helios builds it. */
    static void start(int port) throws IOException {
        // Port 0 picks a free port. A given port reopens one the client already points at.
        gateway = new HeliosGateway(port, KEY);
        System.setProperty("helios.endpoint", gateway.baseUrl());
    }

    /**
     * Checks the condition every 20 ms and fails the test after 20 s.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
        }
    }

    /** Waits until the app's stream holds at least n records, and returns the events that it holds. */
    static List<LedgerEventsItemEvent> events(String appId, int n) throws InterruptedException {
        // The check is at least n, not exactly n, so the list may hold more if more have arrived.
        await(appId + " to hold " + n + " events", () -> gateway.stream(appId).size() >= n);
        Gson gson = new Gson();
        return gateway.stream(appId).stream()
                .map(record -> gson.fromJson(record.get("Event"), LedgerEventsItemEvent.class))
                .collect(Collectors.toList());
    }

    static File file(String name) {
        // The running application's files dir, where the cache files are kept.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** A cache file's text, or "" when there is none or it can't be read. */
    static String read(String name) {
        try {
            File cache = file(name);
            return cache.exists() ? Files.readString(cache.toPath()) : "";
        } catch (IOException e) {
            return "";
        }
    }

    static String cache() {
        return read("HeliosEventCache.json");
    }

    /** Waits until the user data, saved after each pass, counts n pending events. */
    static void awaitPending(int n) throws InterruptedException {
        // The trailing comma keeps a count of 1 from matching 10 or 12.
        await(n + " pending events", () -> read("HeliosCacheUserData.json").contains("\"iPendingEventsTotal\":" + n + ","));
    }
}
