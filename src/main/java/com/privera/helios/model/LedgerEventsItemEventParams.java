/*
 * Gathers the optional parts of one event's params, each of which Gson writes to JSON under its
 * SerializedName key. Every field starts null. To add to a list or map, a caller fetches it,
 * creates it when it is null, adds the item and sets it back, as Event does.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Any params valid for event
 */
public class LedgerEventsItemEventParams {
  /**
   * Each list keeps every item added, in order, duplicates included.
   */
  @SerializedName("Transactions")
  private List<LedgerEventsItemEventParamsTransactionsItem> transactions = null;

  @SerializedName("Purchases")
  private List<LedgerEventsItemEventParamsPurchasesItem> purchases = null;

  @SerializedName("Device")
  private LedgerEventsItemEventParamsDevice device = null;

  @SerializedName("User")
  private LedgerEventsItemEventParamsUser user = null;

  /**
   * String and number custom values sit in separate maps, so one name can hold a value in each;
   * within one map a repeated name replaces the earlier value.
   */
  @SerializedName("CustomStringParams")
  private Map<String, String> customStringParams = null;

  @SerializedName("CustomNumberParams")
  private Map<String, BigDecimal> customNumberParams = null;

  public List<LedgerEventsItemEventParamsTransactionsItem> getTransactions() { return transactions; }
  public void setTransactions(List<LedgerEventsItemEventParamsTransactionsItem> value) { transactions = value; }

  public List<LedgerEventsItemEventParamsPurchasesItem> getPurchases() { return purchases; }
  public void setPurchases(List<LedgerEventsItemEventParamsPurchasesItem> value) { purchases = value; }

  public LedgerEventsItemEventParamsDevice getDevice() { return device; }
  public void setDevice(LedgerEventsItemEventParamsDevice value) { device = value; }

  public LedgerEventsItemEventParamsUser getUser() { return user; }
  public void setUser(LedgerEventsItemEventParamsUser value) { user = value; }

  public Map<String, String> getCustomStringParams() { return customStringParams; }
  public void setCustomStringParams(Map<String, String> value) { customStringParams = value; }

  public Map<String, BigDecimal> getCustomNumberParams() { return customNumberParams; }
  public void setCustomNumberParams(Map<String, BigDecimal> value) { customNumberParams = value; }

}
