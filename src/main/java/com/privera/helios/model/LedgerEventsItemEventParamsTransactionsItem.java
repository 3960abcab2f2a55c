/*
 * Gson bean for one entry of an event's transaction list, filled by addTransaction in argument
 * order. For example, addTransaction("coins", "shop", -5, 95) reads back as Type coins, Name shop,
 * Delta -5, Balance 95. Delta and Balance are boxed, so an absent key stays null.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

/**
 * One change of a named balance.
 */
public class LedgerEventsItemEventParamsTransactionsItem {
  @SerializedName("Type")
  private String type = null;

  @SerializedName("Name")
  private String name = null;

  @SerializedName("Delta")
  private Integer delta = null;

  @SerializedName("Balance")
  private Integer balance = null;

  public String getType() { return type; }
  public void setType(String value) { type = value; }

  public String getName() { return name; }
  public void setName(String value) { name = value; }

  public Integer getDelta() { return delta; }
  public void setDelta(Integer value) { delta = value; }

  public Integer getBalance() { return balance; }
  public void setBalance(Integer value) { balance = value; }

}
