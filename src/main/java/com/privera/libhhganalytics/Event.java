/*
 * Builds one analytics event and queues it for sending. The constructor snapshots the current app,
 * user and session ids from the ApiGatewayConnection singleton, so later changes to those ids
 * leave already built events unchanged. The builder methods add custom values, transactions and
 * purchases to the event's params and return this for chaining; they print and swallow any
 * exception instead of throwing. record passes the event to ApiGatewayConnection.processEvent,
 * which queues it in EventCache.
 */
package com.privera.libhhganalytics;

import com.privera.helios.model.LedgerEventsItem;
import com.privera.helios.model.LedgerEventsItemEvent;
import com.privera.helios.model.LedgerEventsItemEventAttributionsItem;
import com.privera.helios.model.LedgerEventsItemEventParams;
import com.privera.helios.model.LedgerEventsItemEventParamsDevice;
import com.privera.helios.model.LedgerEventsItemEventParamsPurchasesItem;
import com.privera.helios.model.LedgerEventsItemEventParamsTransactionsItem;
import com.privera.helios.model.LedgerEventsItemEventParamsUser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class Event extends LedgerEventsItem {

    /**
     * The score and currency helpers below use these keys as custom number param names, not as
     * transaction types.
     */
    private static final String TRANSACTION_SCORE = "score_change";
    private static final String TRANSACTION_CURRENCY_REGULAR = "regular_change";
    private static final String TRANSACTION_CURRENCY_PREMIUM = "premium_change";

    private static final String BALANCE_TYPE_REGULAR = "regular_balance";
    private static final String BALANCE_TYPE_PREMIUM = "premium_balance";
    private static final String BALANCE_TYPE_SCORE = "score_balance";

    Event(String version, String eventName, String eventInstance, LedgerEventsItemEventParamsDevice deviceInfo, LedgerEventsItemEventParamsUser userInfo) {
        if (version == null) {
            version = "";
        }
        if (eventName == null) {
            eventName = "";
        }
        if (eventInstance == null) {
            eventInstance = "";
        }

        // Wall-clock milliseconds since the epoch, taken when the event is built rather than when
        // it is sent.
        BigDecimal time = BigDecimal.valueOf(System.currentTimeMillis());

        // Calling getInstance here can create the singleton, initialize EventCache and build the
        // client, so an Event built before setApiKey builds the client with whatever key is stored
        // at that moment.
        String appId = ApiGatewayConnection.getInstance().getAppId();
        String userId = ApiGatewayConnection.getInstance().getUserId();

        String eventId = UUID.randomUUID().toString();
        if (eventId == null) {
            eventId = "";
        }

        String sessionId = ApiGatewayConnection.getInstance().getSessionId();

        Vector<LedgerEventsItemEventAttributionsItem> attributions = new Vector<>();

        LedgerEventsItemEvent event = new LedgerEventsItemEvent();
        event.setVersion(version);
        event.setTime(time);
        event.setAppId(appId);
        event.setUserId(userId);
        event.setSessionId(sessionId);
        event.setEventId(eventId);
        event.setName(eventName);
        event.setInstance(eventInstance);
        event.setAttributions(attributions);

        // Params is always set, so the builder methods can call getParams without a null check.
        event.setParams(new LedgerEventsItemEventParams());
        if (deviceInfo != null) {
            event.getParams().setDevice(deviceInfo);
        }
        if (userInfo != null) {
            event.getParams().setUser(userInfo);
        }

        setEvent(event);

        // need an MD5 value, generated from the user ID
        String partitionKey = md5(userId);

        setPartitionKey(partitionKey);
    }

    /**
     * Returns the lowercase hex MD5 of input; the userId that reaches here is never null, because
     * setUserId and the field default both give an empty string.
     */
    private String md5(String input) {
        String hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes(Charset.forName("US-ASCII")),0,input.length());
            byte[] magnitude = digest.digest();
            BigInteger bi = new BigInteger(1, magnitude);
            // MD5 gives 16 bytes, so 16 << 1 = 32 and the format becomes %032x; the zero padding
            // restores leading zeros that BigInteger drops, so a digest starting 0x0a still yields
            // 32 characters beginning with 0a.
            hash = String.format("%0" + (magnitude.length << 1) + "x", bi);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If MD5 is unavailable, the stack trace is printed and a fixed fallback string is
            // used, so every user then shares one partition key.
            hash = "d41d8cd98f0b24e980998ecf8427e";
        }
        return hash;
    }

    /**
     * Any Exception from getInstance or from queueing is printed and swallowed, so none reaches
     * the caller.
     */
    public void record() {
        try {
            ApiGatewayConnection.getInstance().processEvent(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the number map on first use; a repeated name replaces the earlier value, so
     * addParameter("level", 3) followed by addParameter("level", 4) leaves level = 4.
     */
    public Event addParameter(String name, int value) {
        if (name == null) {
            name = "";
        }
        try {
            Map<String, BigDecimal> eventParamsBigDecimal = getEvent().getParams().getCustomNumberParams();
            if (eventParamsBigDecimal == null) {
                eventParamsBigDecimal = new HashMap<>();
            }
            eventParamsBigDecimal.put(name, BigDecimal.valueOf(value));
            getEvent().getParams().setCustomNumberParams(eventParamsBigDecimal);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * A null name or value becomes an empty string; values go to the string map, which is separate
     * from the number map, so the same name may appear in both.
     */
    public Event addParameter(String name, String value) {
        if (name == null) {
            name = "";
        }
        if (value == null) {
            value = "";
        }

        try {
            Map<String, String> eventParamsString = getEvent().getParams().getCustomStringParams();
            if (eventParamsString == null) {
                eventParamsString = new HashMap<>();
            }
            eventParamsString.put(name, value);
            getEvent().getParams().setCustomStringParams(eventParamsString);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Appends a new transaction item on each call and keeps earlier ones, so two calls with
     * identical arguments send two entries.
     */
    public Event addTransaction(String type, String name, int delta, int balance) {

        if (type == null) {
            type = "";
        }

        if (name == null) {
            name = "";
        }

        try {
            List<LedgerEventsItemEventParamsTransactionsItem> eventParamsTransactions = getEvent().getParams().getTransactions();
            if (eventParamsTransactions == null) {
                eventParamsTransactions = new ArrayList<>();
            }

            LedgerEventsItemEventParamsTransactionsItem transactionItem = new LedgerEventsItemEventParamsTransactionsItem();
            transactionItem.setType(type);
            transactionItem.setName(name);
            transactionItem.setDelta(delta);
            transactionItem.setBalance(balance);

            eventParamsTransactions.add(transactionItem);
            getEvent().getParams().setTransactions(eventParamsTransactions);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public Event addPurchase(String bundle, double revenue, String currency) {

        if (bundle == null) {
            bundle = "";
        }

        if (currency == null) {
            currency = "";
        }

        try {
            List<LedgerEventsItemEventParamsPurchasesItem> eventParamsPurchases = getEvent().getParams().getPurchases();
            if (eventParamsPurchases == null) {
                eventParamsPurchases = new ArrayList<>();
            }

            LedgerEventsItemEventParamsPurchasesItem purchasesItem = new LedgerEventsItemEventParamsPurchasesItem();
            purchasesItem.setBundle(bundle);
            // BigDecimal.valueOf(double) goes through Double.toString, so a revenue of 0.99 is
            // stored as 0.99 rather than the long binary expansion that new BigDecimal(0.99) would
            // give.
            purchasesItem.setRevenue(BigDecimal.valueOf(revenue));
            purchasesItem.setCurrency(currency);

            eventParamsPurchases.add(purchasesItem);
            getEvent().getParams().setPurchases(eventParamsPurchases);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Writes two custom number params, not a transaction item: addScoreChange(5, 120) sets
     * score_change = 5 and score_balance = 120, and a second call replaces both.
     */
    public Event addScoreChange(int delta, int newBalance) {
        return addParameter(TRANSACTION_SCORE, delta).addParameter(BALANCE_TYPE_SCORE, newBalance);
    }

    public Event addPremiumCurrencyChange(int delta, int newBalance) {
        return addParameter(TRANSACTION_CURRENCY_PREMIUM, delta).addParameter(BALANCE_TYPE_PREMIUM, newBalance);
    }

    public Event addRegularCurrencyChange(int delta, int newBalance) {
        return addParameter(TRANSACTION_CURRENCY_REGULAR, delta).addParameter(BALANCE_TYPE_REGULAR, newBalance);
    }

}
