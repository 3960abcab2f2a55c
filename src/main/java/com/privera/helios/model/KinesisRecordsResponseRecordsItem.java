package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

/**
 * The stream's answer for one record, in the order the events were sent.
 */
public class KinesisRecordsResponseRecordsItem {
  /**
   * The shard that stored the record; null or empty when the record was not stored.
   */
  @SerializedName("ShardId")
  private String shardId = null;

  /**
   * EventCache takes a null or empty ShardId as not stored, and retries that event.
   */
  public String getShardId() { return shardId; }
  public void setShardId(String value) { shardId = value; }

}
