/*
 * Gson bean for one entry of an event's purchase list, filled by addPurchase(bundle, revenue,
 * currency). Revenue is a BigDecimal, so 0.99 reads back as 0.99 and a revenue of 2 reads back as
 * 2.0.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * One purchase: what was bought and the revenue it brought, in the given currency.
 */
public class LedgerEventsItemEventParamsPurchasesItem {
  @SerializedName("Bundle")
  private String bundle = null;

  @SerializedName("Revenue")
  private BigDecimal revenue = null;

  @SerializedName("Currency")
  private String currency = null;

  public String getBundle() { return bundle; }
  public void setBundle(String value) { bundle = value; }

  public BigDecimal getRevenue() { return revenue; }
  public void setRevenue(BigDecimal value) { revenue = value; }

  public String getCurrency() { return currency; }
  public void setCurrency(String value) { currency = value; }

}
