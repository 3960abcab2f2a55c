/*
 * Holds one event as Gson maps it to and from JSON, with each field under the capitalized key of
 * its @SerializedName. All fields start null. The tests read stored events back into this class,
 * so any key the JSON lacks stays null here.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

/**
 * One game event: who sent it, when, and its parameters.
 */
public class LedgerEventsItemEvent {
  @SerializedName("Version")
  private String version = null;

  /**
   * Milliseconds since the epoch, taken when the event was built.
   */
  @SerializedName("Time")
  private BigDecimal time = null;

  @SerializedName("AppId")
  private String appId = null;

  /**
   * The ID of the user current when the event was recorded, such as "a" in HeliosTest.
   */
  @SerializedName("UserId")
  private String userId = null;

  @SerializedName("SessionId")
  private String sessionId = null;

  /**
   * A random UUID; the cache matches sent events to queued ones by this ID.
   */
  @SerializedName("EventId")
  private String eventId = null;

  /**
   * The event kind, such as _MissionStart or _UserSession. A custom name given with a leading
   * underscore arrives with _custom in front, so _boss becomes _custom_boss.
   */
  @SerializedName("Name")
  private String name = null;

  /**
   * Qualifies the name, such as a mission ID or _start for a user session.
   */
  @SerializedName("Instance")
  private String instance = null;

  @SerializedName("Attributions")
  private List<LedgerEventsItemEventAttributionsItem> attributions = null;

  /**
   * Carries the device and user blocks, the custom string and number maps, and the transaction and
   * purchase lists.
   */
  @SerializedName("Params")
  private LedgerEventsItemEventParams params = null;

  public String getVersion() { return version; }
  public void setVersion(String value) { version = value; }

  public BigDecimal getTime() { return time; }
  public void setTime(BigDecimal value) { time = value; }

  public String getAppId() { return appId; }
  public void setAppId(String value) { appId = value; }

  public String getUserId() { return userId; }
  public void setUserId(String value) { userId = value; }

  public String getSessionId() { return sessionId; }
  public void setSessionId(String value) { sessionId = value; }

  public String getEventId() { return eventId; }
  public void setEventId(String value) { eventId = value; }

  public String getName() { return name; }
  public void setName(String value) { name = value; }

  public String getInstance() { return instance; }
  public void setInstance(String value) { instance = value; }

  public List<LedgerEventsItemEventAttributionsItem> getAttributions() { return attributions; }
  public void setAttributions(List<LedgerEventsItemEventAttributionsItem> value) { attributions = value; }

  public LedgerEventsItemEventParams getParams() { return params; }
  public void setParams(LedgerEventsItemEventParams value) { params = value; }

}
