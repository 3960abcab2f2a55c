/*
 * Plays a short game session against an in-process gateway and prints what the gateway stored. It
 * starts the gateway and points the client at it through a system property. It then records user,
 * session, mission, purchase and custom events through one Helios. Finally it polls the gateway's
 * stream for the app until the expected count arrives or 20 seconds pass.
 */
package com.privera.example;

import com.google.gson.JsonObject;
import com.privera.helios.gateway.HeliosGateway;
import com.privera.libhhganalytics.Helios;
import com.privera.libhhganalytics.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A game's session against the gateway stand-in; Robolectric is the Android host.
 * Run it with: mvn -B test -Dtest=HeliosExample
 */
@RunWith(RobolectricTestRunner.class)
public class HeliosExample {
    /**
     * The number of stored records the poll waits for; if time runs out, fewer are printed.
     */
    private static final int EVENTS = 8;

    @Test
    public void playOneSession() throws Exception {
        // Port 0 lets the gateway take any free port, so its real address comes from baseUrl().
        HeliosGateway gateway = new HeliosGateway(0, "example-key");
        // This must come before the first Helios is built, since the client reads the endpoint
        // then.
        System.setProperty("helios.endpoint", gateway.baseUrl());

        Helios helios = new Helios("example-app", "example-key");
        helios.configureDevice("device-1", "Pixel 8", "15", "vendor-1", "ad-1", true);
        helios.newUser("player-1").addId(User.ID_SYSTEM_GOOGLE, "g-123").record();
        helios.gameLaunch();
        helios.missionStart("level-1").record();
        helios.missionEnd("level-1").record();
        helios.purchaseIap("gem_pack", 990000).record();
        helios.newEvent("boss_fight", "dragon").addParameter("weapon", "sword").addScoreChange(500, 1500).record();
        helios.gameClose(true);

        List<JsonObject> records = gateway.stream("example-app");
        // Sending happens off this thread, so the stream is re-read every 100 ms.
        for (long end = System.currentTimeMillis() + 20000; records.size() < EVENTS && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            records = gateway.stream("example-app");
        }
        System.out.println("The gateway stored " + records.size() + " of " + EVENTS + " events:");
        for (JsonObject record : records) {
            JsonObject event = record.getAsJsonObject("Event");
            System.out.println(record.get("SequenceNumber") + " " + event.get("Name").getAsString() + "/" + event.get("Instance").getAsString()
                    + " app=" + event.get("AppId").getAsString() + " user=" + event.get("UserId").getAsString() + " params=" + event.get("Params"));
        }
        gateway.stop();
    }
}
