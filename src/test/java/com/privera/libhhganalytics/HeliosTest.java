/*
 * Records events through Helios against the shared gateway, with one app ID per test. Each test
 * checks the stored event's name, instance, user ID and parameter blocks as read back from the
 * stream. Expected values are compared as strings. describe prints the name, instance, string
 * parameters and number parameters, with both maps sorted by key.
 */
package com.privera.libhhganalytics;

import static com.privera.libhhganalytics.TestGateway.KEY;
import static com.privera.libhhganalytics.TestGateway.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;
import com.privera.helios.model.LedgerEventsItemEvent;
import com.privera.helios.model.LedgerEventsItemEventParams;
import com.privera.helios.model.LedgerEventsItemEventParamsDevice;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** What a game records through Helios, as the gateway stores it. */
@RunWith(RobolectricTestRunner.class)
public class HeliosTest {
    @BeforeClass
    public static void startGateway() throws Exception {
        TestGateway.start(0);
    }

    @Test
    public void startRecordsUnderTheAppIdWithTheHostsContext() throws Exception {
        // Robolectric supplies the app context, so a Helios built without one still records.
        assertNotNull(LibHhgAnalytics.getAppContext());
        new Helios("start-app", KEY).missionStart("first").record();

        // events waits up to 20 seconds for the stream to hold one record.
        LedgerEventsItemEvent event = events("start-app", 1).get(0);
        assertEquals("start-app", event.getAppId());
        assertEquals("first", event.getInstance());
    }

    @Test
    public void deviceGoesOnLaterEventsWithNullAsEmpty() throws Exception {
        Helios helios = new Helios("device-app", KEY);
        helios.missionStart("before").record();
        helios.configureDevice("id-1", "model-1", null, "vendor-1", "ad-1", false);
        helios.missionStart("after").record();

        List<LedgerEventsItemEvent> events = events("device-app", 2);
        // The event recorded before configureDevice has no device block.
        assertNull(events.get(0).getParams().getDevice());
        LedgerEventsItemEventParamsDevice device = events.get(1).getParams().getDevice();
        // The double space is the null argument, stored as an empty string.
        assertEquals("id-1 model-1  vendor-1 ad-1", String.join(" ", device.getId(), device.getModel(), device.getVersion(), device.getVendorId(), device.getAdId()));
    }

    @Test
    public void usersStartUpdateAndEndTheirSessions() throws Exception {
        Helios helios = new Helios("users-app", KEY);
        // Per the expected list, recording a new user with a known ID sends _start then _update.
        // Recording another user first sends _end for the current one.
        helios.newUser("a").addId(User.ID_SYSTEM_GOOGLE, "g-a").record();
        helios.newUser("b").addId(User.ID_SYSTEM_EMAIL, "b@example.org").record();
        // Recording the same user again sends only _update, and its user block holds just the new
        // ID: the email is replaced, not kept.
        helios.newUser("b").addId(User.ID_SYSTEM_FACEBOOK, "f-b").record();
        // The expected list holds no session for the empty ID.
        helios.newUser("").record();
        // The expected list ends with c's _start and an empty user block, since Helios doesn't
        // know this ID system.
        User unknownSystem = helios.newUser("c").addId("Other", "o-c");
        unknownSystem.record();

        Gson gson = new Gson();
        List<String> sessions = events("users-app", 8).stream()
                .map(e -> e.getName() + " " + e.getInstance() + " " + e.getUserId() + " " + gson.toJson(e.getParams().getUser()))
                .collect(Collectors.toList());
        assertEquals(List.of(
                "_UserSession _start a {\"GoogleId\":\"g-a\"}",
                "_UserSession _update a {\"GoogleId\":\"g-a\"}",
                "_UserSession _end a {\"GoogleId\":\"g-a\"}",
                "_UserSession _start b {\"Email\":\"b@example.org\"}",
                "_UserSession _update b {\"Email\":\"b@example.org\"}",
                "_UserSession _update b {\"FacebookId\":\"f-b\"}",
                "_UserSession _end b {\"FacebookId\":\"f-b\"}",
                "_UserSession _start c {}"), sessions);
        // The current user is the very object recorded last.
        assertSame(unknownSystem, helios.getCurrentUser());
    }

    @Test
    public void gameLaunchAndCloseSendSessionEventsWithAFlush() throws Exception {
        Helios helios = new Helios("session-app", KEY);
        // Below a threshold of three, only gameClose's flush sends the two events.
        Helios.configureSystem(new int[] {3});
        // The threshold is static, so it goes back to 30 even when a check fails.
        try {
            helios.gameLaunch();
            helios.gameClose(true);
            List<LedgerEventsItemEvent> events = events("session-app", 2);
            assertEquals("_Session _gameLaunch", events.get(0).getName() + " " + events.get(0).getInstance());
            assertEquals("_Session _gameClose", events.get(1).getName() + " " + events.get(1).getInstance());
        } finally {
            Helios.configureSystem(new int[] {30});
        }
    }

    @Test
    public void predefinedEventsCarryTheirNamesInstancesAndParameters() throws Exception {
        Helios helios = new Helios("predefined-app", KEY);
        helios.missionStart("m").record();
        helios.missionEnd("m").record();
        helios.ftueStep("step").record();
        helios.tutorialComplete("basics").record();
        // Without an argument, the instance is empty.
        helios.tutorialComplete().record();
        helios.purchaseIap("sku", 990000).record();
        helios.tapjoyReward("offer", 5).record();
        helios.supersonicReward("offer", 6).record();
        helios.userLevelUp(3, 2).record();
        // Without a previous level, only _new_level is set.
        helios.userLevelUp(4).record();
        helios.campaignProgression("zombies", 7).record();
        helios.progression("tower", "floor", 1, 10, 2).record();
        // Without a delta, _delta is stored as -1.
        helios.progression("tower", "floor", 3, 10).record();
        helios.uiView("shop").record();
        helios.uiClick("menu", "play").record();
        // This is stored under the name _Advertisement.
        helios.advertisementReward("placement", "video").record();
        helios.purchase("extra_turn").record();
        helios.collectEarnings("daily").record();
        // An instance that starts with an underscore gets _custom in front, so _secret becomes
        // _custom_secret and _ becomes _custom_.
        helios.missionStart("_secret").record();
        helios.missionStart("_").record();

        // The list is compared in the order the events were recorded.
        List<String> events = events("predefined-app", 20).stream().map(HeliosTest::describe).collect(Collectors.toList());
        assertEquals(List.of(
                "_MissionStart m {} {}",
                "_MissionEnd m {} {}",
                "_FtueStep step {} {}",
                "_TutorialComplete basics {} {}",
                "_TutorialComplete  {} {}",
                "_PurchaseIap sku {} {_revenue_amount=990000}",
                "_TapjoyReward offer {} {_revenue_amount=5}",
                "_SupersonicReward offer {} {_revenue_amount=6}",
                "_Progression _user {} {_new_level=3, _previous_level=2}",
                "_Progression _user {} {_new_level=4}",
                "_Progression _campaign {_progression_name=zombies} {_new_level=7}",
                "_Progression tower {_target=floor} {_curr=1, _delta=2, _max=10}",
                "_Progression tower {_target=floor} {_curr=3, _delta=-1, _max=10}",
                "_UiView shop {} {}",
                "_UiClick menu {_button_name=play} {}",
                "_Advertisement placement {_ad_name=video} {}",
                "_Purchase extra_turn {} {}",
                "_CollectEarnings daily {} {}",
                "_MissionStart _custom_secret {} {}",
                "_MissionStart _custom_ {} {}"), events);
    }

    @Test
    public void customEventsCarryParametersTransactionsPurchasesAndChanges() throws Exception {
        // The leading underscore makes the name _custom_boss. A repeated key keeps its last value,
        // so weapon ends as sword. Each score, premium and regular change adds a _change and a
        // _balance number parameter.
        new Helios("custom-app", KEY).newEvent("_boss", "dragon")
                .addParameter("weapon", "axe").addParameter("weapon", "sword").addParameter("hits", 3)
                .addTransaction("coins", "shop", -5, 95).addTransaction("gems", "shop", 2, 12)
                .addPurchase("pack", 0.99, "USD").addPurchase("bundle", 2, "EUR")
                .addScoreChange(10, 110).addPremiumCurrencyChange(-1, 4).addRegularCurrencyChange(7, 70)
                .record();

        LedgerEventsItemEvent event = events("custom-app", 1).get(0);
        // The number parameters hold hits and the three changes, sorted by key.
        assertEquals("_custom_boss dragon {weapon=sword} {hits=3, premium_balance=4, premium_change=-1, "
                + "regular_balance=70, regular_change=7, score_balance=110, score_change=10}", describe(event));
        LedgerEventsItemEventParams params = event.getParams();
        // Transactions keep the order they were added in.
        assertEquals("coins shop -5 95, gems shop 2 12", params.getTransactions().stream()
                .map(t -> t.getType() + " " + t.getName() + " " + t.getDelta() + " " + t.getBalance()).collect(Collectors.joining(", ")));
        // A whole revenue given as 2 reads back as 2.0.
        assertEquals("pack 0.99 USD, bundle 2.0 EUR", params.getPurchases().stream()
                .map(p -> p.getBundle() + " " + p.getRevenue() + " " + p.getCurrency()).collect(Collectors.joining(", ")));
    }

    /**
     * TreeMap sorts each map by key, so the strings don't depend on map order. A null map prints
     * as {}.
     */
    private static String describe(LedgerEventsItemEvent event) {
        LedgerEventsItemEventParams params = event.getParams();
        return event.getName() + " " + event.getInstance()
                + " " + (params.getCustomStringParams() == null ? "{}" : new TreeMap<>(params.getCustomStringParams()))
                + " " + (params.getCustomNumberParams() == null ? "{}" : new TreeMap<>(params.getCustomNumberParams()));
    }
}
