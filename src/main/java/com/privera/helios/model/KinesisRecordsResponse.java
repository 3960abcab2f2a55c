/*
 * Holds the body returned after a batch of events is sent, which Gson maps from the JSON keys
 * named in each SerializedName annotation. Every field starts null and stays null when its key is
 * absent, so callers must check before reading failedRecordCount or records.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

public class KinesisRecordsResponse {
  @SerializedName("EncryptionType")
  private String encryptionType = null;

  @SerializedName("FailedRecordCount")
  private BigDecimal failedRecordCount = null;

  @SerializedName("Records")
  private List<KinesisRecordsResponseRecordsItem> records = null;

  public String getEncryptionType() { return encryptionType; }
  public void setEncryptionType(String value) { encryptionType = value; }

  public BigDecimal getFailedRecordCount() { return failedRecordCount; }
  public void setFailedRecordCount(BigDecimal value) { failedRecordCount = value; }

  public List<KinesisRecordsResponseRecordsItem> getRecords() { return records; }
  public void setRecords(List<KinesisRecordsResponseRecordsItem> value) { records = value; }

}
