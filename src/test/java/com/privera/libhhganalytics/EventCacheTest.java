/*
 * Drives EventCache through Helios, with one app ID per test so each test reads its own stream on
 * the shared gateway. Each test starts from an empty cache. The tests that script the gateway's
 * replies swap in a ScriptedClient. Every test ends by putting back the system settings and the
 * real send client, since both are static and would carry into later tests. Most checks wait on
 * the cache files or on the stream, because sending happens on the cache thread.
 */
package com.privera.libhhganalytics;

import static com.privera.libhhganalytics.TestGateway.KEY;
import static com.privera.libhhganalytics.TestGateway.await;
import static com.privera.libhhganalytics.TestGateway.awaitPending;
import static com.privera.libhhganalytics.TestGateway.cache;
import static com.privera.libhhganalytics.TestGateway.events;
import static com.privera.libhhganalytics.TestGateway.file;
import static com.privera.libhhganalytics.TestGateway.gateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.privera.helios.HeliosClient;
import com.privera.helios.model.KinesisRecordsResponse;
import com.privera.helios.model.KinesisRecordsResponseRecordsItem;
import com.privera.helios.model.Ledger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The cache policy, what EventCache makes of the gateway's replies, and clearing the cache. */
@RunWith(RobolectricTestRunner.class)
public class EventCacheTest {
    /**
     * Supplies the method name that becomes the app ID.
     */
    @Rule
    public final TestName test = new TestName();

    private String app;
    private Helios helios;

    @BeforeClass
    public static void startGateway() throws Exception {
        TestGateway.start(0);
    }

    @Before
    public void startWithAnEmptyCache() {
        // The context moves the cache files into this test's files dir.
        app = test.getMethodName();
        helios = new Helios(app, KEY, RuntimeEnvironment.getApplication());
        // Removes events an earlier test left queued, so the cache file checks see only this
        // test's events.
        Helios.__Debug_clearEventCache();
    }

    @After
    public void restoreDefaults() {
        Helios.configureSystem(new int[] {30, -1, 80, -1, -1, 1});
        EventCache.setSendClient(ApiGatewayConnection.getInstance().getClient());
    }

    @Test
    public void eventsBelowTheThresholdStayCachedUntilFlushCache() throws Exception {
        // A threshold of three, as HeliosTest names the first value, keeps one event cached.
        Helios.configureSystem(new int[] {3});
        helios.missionStart("pending").record();
        // Waits for the pass to finish, so the checks that follow don't race it.
        awaitPending(1);
        assertTrue(cache().contains("pending"));
        assertEquals(0, gateway.stream(app).size());

        helios.flushCache();
        assertEquals("pending", events(app, 1).get(0).getInstance());
        // An emptied cache leaves no file behind.
        await("the cache file to go", () -> !file("HeliosEventCache.json").exists());
    }

    @Test
    public void theCacheMaximumKeepsTheNewestAndMinusOneOrAShortArrayLeavesValues() throws Exception {
        // Per the test name, -1, or a value past the end of a short array, leaves a setting as it
        // was.
        helios.configureObjects(new int[] {3, -1, 1});
        Helios.configureSystem(new int[] {-1, 0});
        Helios.configureSystem(new int[] {-1, -1, -1});
        helios.missionStart("older").record();
        helios.missionStart("newer").record();
        // The cache keeps the newer event and drops the older one.
        await("the older event to be dropped", () -> cache().contains("newer") && !cache().contains("older"));

        helios.flushCache();
        assertEquals(List.of("newer"), events(app, 1).stream().map(e -> e.getInstance()).collect(Collectors.toList()));
    }

    @Test
    public void withDiskAccessOffNoCacheFileIsWrittenAndEachPassSends() throws Exception {
        // Per the test name, the last value turns disk access off.
        Helios.configureSystem(new int[] {3, -1, -1, -1, -1, 0});
        ScriptedClient offline = new ScriptedClient(ledger -> {
            throw new ApiClientException("offline", null);
        });
        EventCache.setSendClient(offline);
        helios.missionStart("in-memory").record();
        // Three is the threshold, yet the single event still goes to the client on its own pass
        // when nothing is written to disk.
        await("a send on the event's own pass", () -> offline.calls.get() == 1);
        assertFalse(file("HeliosEventCache.json").exists());

        EventCache.setSendClient(ApiGatewayConnection.getInstance().getClient());
        helios.flushCache();
        // The event outlived the failed send in memory and goes out on flush.
        assertEquals("in-memory", events(app, 1).get(0).getInstance());
        assertFalse(file("HeliosEventCache.json").exists());
    }

    @Test
    public void aRecordWithoutShardIdIsRetriedUntilTheRetryLimitDropsIt() throws Exception {
        // An empty shard ID marks each record as not stored.
        ScriptedClient unstored = new ScriptedClient(ledger -> reply(ledger.getEvents().size(), ""));
        EventCache.setSendClient(unstored);
        helios.missionStart("unstored").record();
        // The event's own pass is the first failure; each flush retries it, as only a ledger
        // that still holds it is sent, until the fifth retry drops it.
        for (int call = 1; call <= 6; call++) {
            // A final copy for the lambda.
            int expected = call;
            // The first call comes from the event's own pass, so it needs no flush.
            if (call > 1) {
                helios.flushCache();
            }
            await("send " + call, () -> unstored.calls.get() == expected);
        }
        await("the event to be dropped", () -> !file("HeliosEventCache.json").exists());
    }

    @Test
    public void aReplyWithAnotherRecordCountCountsAllEventsAsSent() throws Exception {
        // A reply with no records at all, against the one event sent.
        ScriptedClient miscounted = new ScriptedClient(ledger -> reply(0, "shardId-1"));
        EventCache.setSendClient(miscounted);
        helios.missionStart("miscounted").record();
        // The mismatched count is taken as success, so nothing is retried.
        await("the send, and the event to leave the cache", () -> miscounted.calls.get() == 1 && !file("HeliosEventCache.json").exists());
    }

    @Test
    public void debugClearEventCacheEmptiesTheCache() throws Exception {
        Helios.configureSystem(new int[] {3});
        helios.missionStart("cleared").record();
        awaitPending(1);

        Helios.__Debug_clearEventCache();
        // Clearing deletes the file at once, with no wait.
        assertFalse(file("HeliosEventCache.json").exists());
        helios.missionStart("kept").record();
        helios.flushCache();
        // The cleared event never goes out.
        assertEquals(List.of("kept"), events(app, 1).stream().map(e -> e.getInstance()).collect(Collectors.toList()));
    }

    /**
     * Builds a reply with a failed count of zero and the given number of records, each with the
     * same shard ID.
     */
    private static KinesisRecordsResponse reply(int records, String shardId) {
        KinesisRecordsResponse response = new KinesisRecordsResponse();
        response.setFailedRecordCount(BigDecimal.ZERO);
        response.setRecords(new ArrayList<>());
        for (int i = 0; i < records; i++) {
            KinesisRecordsResponseRecordsItem record = new KinesisRecordsResponseRecordsItem();
            record.setShardId(shardId);
            response.getRecords().add(record);
        }
        return response;
    }

    /** The test's own gateway client: it counts its calls and answers as the test says. */
    private static class ScriptedClient implements HeliosClient {
        /**
         * Atomic because the cache thread increments it while the test thread polls it.
         */
        final AtomicInteger calls = new AtomicInteger();
        private final Function<Ledger, KinesisRecordsResponse> answer;

        ScriptedClient(Function<Ledger, KinesisRecordsResponse> answer) {
            this.answer = answer;
        }

        @Override
        public ApiResponse execute(ApiRequest request) {
            throw new UnsupportedOperationException();
        }

        @Override
        public KinesisRecordsResponse streamsAppIdEventsPut(String appId, Ledger ledger) {
            calls.incrementAndGet();
            return answer.apply(ledger);
        }
    }
}
