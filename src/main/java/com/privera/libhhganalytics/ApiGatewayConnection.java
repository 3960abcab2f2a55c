/*
 * Keeps one shared connection state for the analytics library: the app, user and session ids
 * stamped onto new events, a lazily built API Gateway client, and a flag that records whether
 * EventCache has started. getInstance creates the singleton on first use, initializes EventCache
 * and hands it the client, so setApiKey must run before that first call for the key to reach the
 * client. Events flow in through processEvent and are queued in EventCache, which sends them with
 * that client.
 */
package com.privera.libhhganalytics;

import android.content.Context;

import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.privera.helios.HeliosClient;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class ApiGatewayConnection {

    private static final Logger LOGGER = Logger.getLogger(ApiGatewayConnection.class.getName());

    private static ApiGatewayConnection heliosApiConnection = null;
    private static HeliosClient client = null;
    private static String apiKey = "";

    /**
     * Set only after EventCache.initialize returns 0, so a failed start is retried by the next
     * call that needs the cache.
     */
    private static boolean bEventCacheInitialized = false;

    private String appId = "";
    private String userId = "";
    private String sessionId = "";

    private ApiGatewayConnection() {
        // Access should only take place through the getInstance accessor.
    }

    private static int initializeEventCache() {
        int iStatus;
        if (bEventCacheInitialized) {
            iStatus = 0;
        } else {
            iStatus = EventCache.initialize();

            if (iStatus == 0) {
                bEventCacheInitialized = true;
            } else {
                LOGGER.log(Level.WARNING, "Warning: Failed to initialize event cache: " + iStatus);
            }
        }
        return iStatus;
    }

    static ApiGatewayConnection getInstance() {
        if (heliosApiConnection == null) {
            initializeEventCache();
            heliosApiConnection = new ApiGatewayConnection();
            EventCache.setSendClient(heliosApiConnection.getClient());
        }
        return heliosApiConnection;
    }

    static void configureSystem(int[] aiParameters) {
        EventCache.configureSystem(aiParameters);
    }

    void setApplicationContext(Context oContext) {
        LOGGER.log(Level.INFO, "Initializing API Gateway.");
        EventCache.setApplicationContext(oContext);
    }

    /**
     * Replaces the singleton with a fresh instance whose app, user and session ids are all empty;
     * the static client, API key and cache flag are kept, and EventCache keeps the app id and
     * client it was given.
     */
    void clearApiGatewayConnection() {
        heliosApiConnection = new ApiGatewayConnection();
    }

    static void shutdown() {
        EventCache.shutdown();
    }

    static void setApiKey(String apiKey) {
        ApiGatewayConnection.apiKey = apiKey;
    }

    static String getApiKey() {
        return  apiKey;
    }

    void setAppId(String appId) {
        this.appId = appId;
        if (this.appId == null) {
            this.appId = "";
        }
        EventCache.setAppId(this.appId);
    }

    String getAppId() {
        return  appId;
    }

    void setUserId(String userId) {
        this.userId = userId;
        if (this.userId == null) {
            this.userId = "";
        }
    }

    String getUserId() {
        return  userId;
    }

    void createSessionId() {
        sessionId = UUID.randomUUID().toString();
        if (sessionId == null) {
            sessionId = "";
        }
    }

    void clearSessionId() {
        sessionId = "";
    }

    String getSessionId() {
        return  sessionId;
    }

    /**
     * The API key is read only when the client is first built; later setApiKey calls leave an
     * already built client unchanged.
     */
    HeliosClient getClient() {
        if (client == null) {
            LOGGER.log(Level.INFO, "Creating Helios API Gateway Client.");
            ApiClientFactory factory = new ApiClientFactory();
            factory.apiKey(apiKey);

            client = factory.build(HeliosClient.class);
        }
        return client;
    }

    void processEvent(Event oEvent){
        if (oEvent == null) {
            LOGGER.log(Level.SEVERE, "Error: Trying to process null event.");
        } else {
            // An event that arrives while the cache cannot start is dropped; initializeEventCache
            // has already logged the status code.
            if (initializeEventCache() == 0) {
                EventCache.addEventToQueue(oEvent);
            } // else event cache not initialized, cannot process.
        }
    }

    void flushCache() {
        if (initializeEventCache() == 0) {
            EventCache.flushEvents();
        }
    }

}
