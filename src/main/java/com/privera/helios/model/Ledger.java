/*
 * Wraps the list of events sent in one request body under the JSON key Events; the list starts
 * null.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Ledger {
  @SerializedName("Events")
  private List<LedgerEventsItem> events = null;

  public List<LedgerEventsItem> getEvents() { return events; }
  public void setEvents(List<LedgerEventsItem> value) { events = value; }

}
