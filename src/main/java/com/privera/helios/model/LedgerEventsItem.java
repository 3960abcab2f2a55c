package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user event together with its partition key.
 */
public class LedgerEventsItem {
  @SerializedName("Event")
  private LedgerEventsItemEvent event = null;

  /**
   * Each event travels with its own partition key. Event sets this to an MD5 hex digest of the
   * user ID, so a fixed key per user sends all of that user's events to the same partition.
   */
  @SerializedName("PartitionKey")
  private String partitionKey = null;

  public LedgerEventsItemEvent getEvent() { return event; }
  public void setEvent(LedgerEventsItemEvent value) { event = value; }

  public String getPartitionKey() { return partitionKey; }
  public void setPartitionKey(String value) { partitionKey = value; }

}
