/*
 * Holds whichever thread logs the cache thread's start message for 80 ms, so the thread comes up
 * late. It then checks that a recorded event still reaches the gateway.
 */
package com.privera.libhhganalytics;

import static com.privera.libhhganalytics.TestGateway.KEY;
import static com.privera.libhhganalytics.TestGateway.events;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** A start whose cache thread comes up after the first 50 ms wait: a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class SlowCacheThreadTest {
    /**
     * Kept in a static field, since java.util.logging may drop a logger, and the handler added to
     * it, once nothing refers to it.
     */
    private static final Logger CACHE_LOGGER = Logger.getLogger(EventCache.class.getName());

    @Test
    public void aCacheThreadSlowToStartIsStartedOnceAndEventsGoOut() throws Exception {
        TestGateway.start(0);
        CACHE_LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // publish runs on the thread that logs, so the sleep delays that thread.
                if ("Event Cache Polling thread started.".equals(record.getMessage())) {
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching the exception cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });

        new Helios("slow-app", KEY).missionStart("late").record();
        assertEquals("late", events("slow-app", 1).get(0).getInstance());
    }
}
