/*
 * Gson bean for the device block, with each field taking one argument of configureDevice in order.
 * HeliosTest shows a null argument stored as an empty string. Events recorded before
 * configureDevice have no block at all.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

/**
 * The device block that goes with every event once the game has configured it.
 */
public class LedgerEventsItemEventParamsDevice {
  @SerializedName("Id")
  private String id = null;

  @SerializedName("Model")
  private String model = null;

  /**
   * Takes the third argument of configureDevice, such as "15" in the example.
   */
  @SerializedName("Version")
  private String version = null;

  @SerializedName("VendorId")
  private String vendorId = null;

  @SerializedName("AdId")
  private String adId = null;

  public String getId() { return id; }
  public void setId(String value) { id = value; }

  public String getModel() { return model; }
  public void setModel(String value) { model = value; }

  public String getVersion() { return version; }
  public void setVersion(String value) { version = value; }

  public String getVendorId() { return vendorId; }
  public void setVendorId(String value) { vendorId = value; }

  public String getAdId() { return adId; }
  public void setAdId(String value) { adId = value; }

}
