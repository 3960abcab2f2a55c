/*
 * Gson bean for the user block, with one field per ID system that User.addId knows. Gson leaves
 * null fields out, so the block holds only the systems that were set, such as {"GoogleId":"g-a"}.
 * A user given only an unknown system gets {}.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user's IDs in other systems, copied onto each event.
 */
public class LedgerEventsItemEventParamsUser {
  @SerializedName("KochavaId")
  private String kochavaId = null;

  @SerializedName("GoogleId")
  private String googleId = null;

  @SerializedName("FacebookId")
  private String facebookId = null;

  @SerializedName("Email")
  private String email = null;

  public String getKochavaId() { return kochavaId; }
  public void setKochavaId(String value) { kochavaId = value; }

  public String getGoogleId() { return googleId; }
  public void setGoogleId(String value) { googleId = value; }

  public String getFacebookId() { return facebookId; }
  public void setFacebookId(String value) { facebookId = value; }

  public String getEmail() { return email; }
  public void setEmail(String value) { email = value; }

}
