/*
 * Writes text that isn't JSON into both cache files before any Helios exists. It then checks that
 * the first event still reaches the gateway and that the user data file no longer holds that text.
 */
package com.privera.libhhganalytics;

import static com.privera.libhhganalytics.TestGateway.KEY;
import static com.privera.libhhganalytics.TestGateway.events;
import static com.privera.libhhganalytics.TestGateway.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/** A start that finds cache files that aren't JSON: a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class CorruptCacheFileTest {
    @Test
    public void cacheFilesThatAreNotJsonAreDroppedAndEventsStillGoOut() throws Exception {
        TestGateway.start(0);
        // The files dir may not exist yet in a fresh JVM.
        file("HeliosEventCache.json").getParentFile().mkdirs();
        Files.writeString(file("HeliosEventCache.json").toPath(), "{not json");
        Files.writeString(file("HeliosCacheUserData.json").toPath(), "{not json");

        new Helios("corrupt-app", KEY).missionStart("after").record();
        assertEquals("after", events("corrupt-app", 1).get(0).getInstance());
        // This passes whether the file was rewritten or removed, since read gives "" for a missing
        // file.
        assertFalse(TestGateway.read("HeliosCacheUserData.json").contains("not json"));
    }
}
