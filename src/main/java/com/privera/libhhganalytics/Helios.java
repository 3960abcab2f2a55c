package com.privera.libhhganalytics;

import android.content.Context;
import android.support.annotation.Nullable;

import com.privera.helios.model.LedgerEventsItemEventParamsDevice;
import com.privera.helios.model.LedgerEventsItemEventParamsUser;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The main entry class to the Helios SDK.
 * <p>{@link Helios} is the main entry class for the Helios SDK.</p>
 */
public class Helios
{
	/**
	 * The current Logger for Helios.
	 */
	private final static Logger LOGGER = Logger.getLogger(Helios.class.getName());

	/**
	 * The current version string for the Helios SDK.
	 */
	private final static String VERSION = "2.0.0";
	/**
	 * The Event name for the Session events.
	 */
	private final static String EVENT_SESSION = "_Session";
	/**
	 * The Event name for the Mission Start Event.
	 */
	private final static String EVENT_MISSION_START = "_MissionStart";
	/**
	 * The Event name for the Mission End Event.
	 */
	private final static String EVENT_MISSION_END = "_MissionEnd";
	/**
	 * The Event name for the FTUE step event.
	 */
	private final static String EVENT_FTUE_STEP = "_FtueStep";
	/**
	 * The Event name for the tutorial completion event.
	 */
	private final static String EVENT_TUTORIAL_COMPLETE = "_TutorialComplete";
	/**
	 * The Event name for the purchase of a IAP item in the game's market.
	 */
	private final static String EVENT_PURCHASE_IAP = "_PurchaseIap";
	/**
	 * The Event name for the redemption of a Tapjoy link and collecting game items.
	 */
	private final static String EVENT_TAPJOY_REWARD = "_TapjoyReward";
	/**
	 * The Event name for the redemption of a Supersonic link and collecting game items.
	 */
	private final static String EVENT_SUPERSONIC_REWARD = "_SupersonicReward";
	/**
	 * The Event name for progression events (user level-ups, campaign and game progression).
	 */
	private final static String EVENT_PROGRESSION = "_Progression";
	/**
	 * The Event name for the recording of the viewing of a new screen of the game's User Interface.
	 */
	private final static String EVENT_UI_VIEW = "_UiView";
	/**
	 * The Event name for a user clicking on a button in the game's User Interface.
	 */
	private final static String EVENT_UI_CLICK = "_UiClick";
	/**
	 * The Event name for receiving a play ad available from a third party system.
	 */
	private final static String EVENT_ADVERTISEMENT = "_Advertisement";
	/**
	 * The Event name for a purchase of another type from game currency from the game's market.
	 */
	private final static String EVENT_PURCHASE = "_Purchase";
	/**
	 * The Event name for redeeming rewards from game progress or play; whether it be from waiting time, levels completed, missions attempted, or number of ads played - any criteria is sufficient.
	 */
	private final static String EVENT_COLLECT_EARNINGS = "_CollectEarnings";
	/**
	 * The Event name for a User Session Update from any source.
	 */
	private final static String EVENT_USER_SESSION = "_UserSession";
	/**
	 * The common Instance parameter for User Progression.
	 */
	private final static String INSTANCE_PROGRESSION_USER = "_user";
	/**
	 * The common Instance parameter for Campaign Progression.
	 */
	private final static String INSTANCE_PROGRESSION_CAMPAIGN = "_campaign";
	/**
	 * The common Instance parameter for a Game Launch Event.
	 */
	private final static String INSTANCE_SESSION_GAME_LAUNCH = "_gameLaunch";
	/**
	 * The common Instance parameter for a Game Close Event.
	 */
	private final static String INSTANCE_SESSION_GAME_CLOSE = "_gameClose";
	/**
	 * The common Instance parameter for a User Session Update (User Identification) Event.
	 */
	private final static String INSTANCE_USER_SESSION_UPDATE = "_update";
	/**
	 * The common Instance parameter for a User Session Start Event.
	 */
	private final static String INSTANCE_USER_SESSION_START = "_start";
	/**
	 * The common Instance parameter for a User Session End Event.
	 */
	private final static String INSTANCE_USER_SESSION_END = "_end";
	/**
	 * The Parameter key for the previous level of a user when User Progression level-up Events are generated.
	 */
	private final static String PARAMETER_PREVIOUS_LEVEL = "_previous_level";
	/**
	 * The Parameter key for the new level of a user when User Progression level-up Events are generated.
	 */
	private final static String PARAMETER_NEW_LEVEL = "_new_level";
	/**
	 * The Parameter key for the name of progression targets and types of progression specifically within Game Progression Events.
	 */
	private final static String PARAMETER_PROGRESSION_NAME = "_progression_name";
	/**
	 * The Parameter key for the name of the target for a Game Progression Event.
	 */
	private final static String PARAMETER_PROGRESSION_TARGET = "_target";
	/**
	 * The Parameter key for the current amount of progression for a target in a Game Progression Event.
	 */
	private final static String PARAMETER_PROGRESSION_CURRENT = "_curr";
	/**
	 * The Parameter key for the last delta change in progression for a target in a Game Progression Event.
	 */
	private final static String PARAMETER_PROGRESSION_DELTA = "_delta";
	/**
	 * The Parameter key for the maximum allowable progression for a target in a Game Progression Event.
	 */
	private final static String PARAMETER_PROGRESSION_MAX = "_max";
	/**
	 * The Parameter key for the name of a button clicked for a UI Click Event.
	 */
	private final static String PARAMETER_UI_BUTTON_NAME = "_button_name";
	/**
	 * The Parameter key for the name of an Advertisement or Video Ad for an Advertisement Event.
	 */
	private final static String PARAMETER_AD_NAME = "_ad_name";
	/**
	 * The Parameter key for the amount of revenue generated by a Event.
	 */
	private final static String PARAMETER_REVENUE_AMOUNT = "_revenue_amount";
	/**
	 * The DeviceInformation for the calling device.  This structure is passed with every Event created.
	 */
	private LedgerEventsItemEventParamsDevice deviceInfo;
	/**
	 * The User information for the calling device.
	 */
	private User currentUser;

	/**
	 * {@link Helios} is the main entry class for the Helios SDK.
	 * @param appId - The application ID of the application.
	 * @param apiKey - The API Key given to you by Helios.
	 * @param appContext - The application context for this application.
	 */
	public Helios(String appId, String apiKey, Context appContext)
	{
		// The API key is set on the class before getInstance is called, so the shared connection
		// is created only after the key is in place.
		LOGGER.log (Level.INFO, "Creating Helios API.");

		// Ensure that the app target and app context are available to be used.
                ApiGatewayConnection.setApiKey(apiKey);
                ApiGatewayConnection oApiGateway = ApiGatewayConnection.getInstance ();
                oApiGateway.setAppId (appId);
		// A null context is skipped, which leaves any context an earlier Helios instance set on
		// the shared connection in place.
		if (null != appContext)
		{
			oApiGateway.setApplicationContext (appContext);
		}
	}

	/**
	 * {@link #Helios(String, String, Context)} is the main entry class for the Helios SDK.
	 * @param appId - The application ID of the application.
	 * @param apiKey - The API Key given to you by Helios.
	 */
	public Helios(String appId, String apiKey)
	{
		LOGGER.log (Level.INFO, "Creating Helios API (no context).");

		// Ensure that the app target is available to be used.
                ApiGatewayConnection.setApiKey(apiKey);
                // This constructor never touches the application context, so the connection keeps
                // whatever context it already had, if any.
                ApiGatewayConnection oApiGateway = ApiGatewayConnection.getInstance();
                oApiGateway.setAppId(appId);
	}
	
	/**
	 * Configures cache policies for the entire Helios system.  This includes data thresholds, 
	 * cache limits, and time intervals for sending to Helios.
	 * 
	 * All parameters are set all at one time.
	 * 
	 * @param aiParameters - The cache parameters, in the order expected by the gateway connection.
	 */
	public static void configureSystem(int[] aiParameters)
	{
	    LOGGER.log (Level.INFO, "Configuring Helios System.");
	    ApiGatewayConnection.configureSystem(aiParameters);
	}

	/**
	 * Configures cache policies for the entire Helios system; same as {@link #configureSystem(int[])}.
	 * 
	 * @param aiParameters - The cache parameters, in the order expected by the gateway connection.
	 */
	public void configureObjects(int[] aiParameters)
	{
		// This does the same thing as configureSystem; the settings belong to the shared
		// connection, not to this instance.
		LOGGER.log (Level.INFO, "Configuring Helios Objects.");
                ApiGatewayConnection.configureSystem(aiParameters);
        }

	/**
	 * Configures device information for the current device.  
	 * 
	 * The device information is stored and passed along with every Game Event sent to Helios.
	 * 
	 * Note: Each string field is optional and may be set to NULL to be omitted. NULL values are stored as "".
	 * 
	 * <b>All</b> parameters are set all at one time.
	 * 
	 * @param deviceId - The value of the ID of the device.
	 * @param deviceModel - The value of the model of the device.
	 * @param deviceVersion - The version of the Operating System on the device.
	 * @param deviceVendorId - The ID value of the vendor environment.
	 * @param deviceAdId - The ID value of the advertisement ID code on the device.
	 * @param adTrackingEnabled - Not used.
	 */
	public void configureDevice(String deviceId, String deviceModel, String deviceVersion, String deviceVendorId, String deviceAdId, boolean adTrackingEnabled)
	{
	    LOGGER.log (Level.INFO, "Configuring Helios Device.");
                      
	    // The device object is built once and then reused. Each later call overwrites all five
	    // fields, so a field passed as null becomes "" and does not keep its earlier value.
	    if (null == deviceInfo)
	    {
		    deviceInfo = new LedgerEventsItemEventParamsDevice ();
	    }
                      
	    // adTrackingEnabled is never read, so it has no effect on the stored device information.
	    if (deviceId == null)
		deviceInfo.setId("");
	    else
		deviceInfo.setId(deviceId);
	    
	    if (deviceModel == null)
		deviceInfo.setModel("");
	    else
		deviceInfo.setModel(deviceModel);
	    
	    if (deviceVersion == null)
		deviceInfo.setVersion("");
	    else
		deviceInfo.setVersion(deviceVersion);
	    
	    if (deviceVendorId == null)
		deviceInfo.setVendorId("");
            else
		deviceInfo.setVendorId(deviceVendorId);
                      
            if (deviceAdId == null)
		deviceInfo.setAdId("");
            else
		deviceInfo.setAdId(deviceAdId);
	}
	
	/**
	 * Shuts down the Helios gateway connection when the Helios SDK is no longer being used.
	 * 
	 * Note: Use this command sparingly!  Events that are still cached may not be sent to Helios.
	 */
        public void shutdown()
        {
            try
            {
                // Any failure here is printed and swallowed, so the caller cannot tell whether
                // shutdown succeeded.
                ApiGatewayConnection.shutdown();
            }
            catch(Exception eError)
            {
		eError.printStackTrace ();
            }
        }
        
	/**
	 * Creates a new user reference to log Received User Events to Helios.
	 * @param userId - The ID of the user to store into the current session for User Event processing.
	 * @return - The {@link User} object for adding more identification information.
	 */
	public User newUser (String userId)
	{
		// This only builds the user. The user becomes current, and session events are sent, only
		// when User.record calls activateUser.
		return new User(userId, this);
	}

	/**
	 * If not NULL, then the user is currently active and events can be logged without additional user information.
	 * @return The {@link User} object of the current user or null.
	 */
	@Nullable
	public User getCurrentUser ()
	{
		return currentUser;
	}
        
	/**
	 * Flushes all cached outgoing events to Helios immediately.
	 * 
	 * Note: Use this command sparingly!  Events are otherwise packaged together and sent periodically.
	 */
	public void flushCache()
	{
		try
		{
                        // Errors are printed and dropped. gameLaunch and gameClose rely on that,
                        // because an error in the flush must not stop them from recording their
                        // event.
                        ApiGatewayConnection.getInstance().flushCache ();
                }
                catch(Exception eError)
                {
			eError.printStackTrace ();
                }
	}
        
	/**
	 * Creates a custom new Event object for custom event calls that are not currently predefined. Note: Use the pre-defined Events whenever possible instead of this method.
	 * 
         * This method should supply the event Type name and the event instance name (respectively in the order supplied) for
         * decoration or adding parameters to the event objects passed to Helios.
         * 
	 * @param paramEventName - The Name of the event type.  If the first character is "_", it will be prefixed with "_custom" to distinguish from Helios reserved event names.
	 * @param paramInstanceName - The Event name of the event instance.  If the first character is "_", it will be prefixed with "_custom" to distinguish from Helios reserved event names.
	 * @return - An Event object that is configured and ready for adding parameters.
	 */
	public Event newEvent(String paramEventName, String paramInstanceName)
	{
		// Both names are passed through transformNameNoUnderscore, so a custom event such as "_x"
		// becomes "_custom_x" and cannot match a reserved name like "_Session".
		return createEvent (transformNameNoUnderscore (paramEventName), transformNameNoUnderscore (paramInstanceName));
	}

	/**
	 * Flushes the cache and records the game launch session event.  By convention, the exact moment the game first launches every time (before loading the first screen), this method should fire to indicate that a new game session has been started.
	 */
	public void gameLaunch()
	{
		try
		{
                        // The cache is flushed before the launch event is recorded, so events left
                        // over from an earlier session are sent before the new session begins.
                        flushCache ();
			Event event = createEvent (EVENT_SESSION, INSTANCE_SESSION_GAME_LAUNCH);
			if (null != event)
			{
				event.record ();
			}
                }
                catch(Exception eError)
                {
			eError.printStackTrace ();
                }
	}

	/**
	 * Records the game close session event and flushes the cache. By convention, the exact moment just before the game closes every time (after the last screen), this method should fire to indicate that the game session has ended.
	 * @param doDelay500 - Set this to {@code true} to lock the application for 500 milliseconds to allow processing.
	 */
	public void gameClose(boolean doDelay500)
	{
		try
		{
			// Here the order is reversed: the close event is recorded first and then flushed, so
			// the close event itself goes out in that flush.
			Event event = createEvent (EVENT_SESSION, INSTANCE_SESSION_GAME_CLOSE);
			if (null != event)
			{
				event.record ();
			}

                        flushCache ();
                        // The wait is only a bounded pause after the flush. It never waits for the
                        // flush to finish.
                        if (doDelay500) sleep500Milliseconds ();
                }
                catch(Exception eError)
                {
			eError.printStackTrace ();
                }
	}

	/**
	 * Records the game close session event and flushes the cache. By convention, the exact moment just before the game closes every time (after the last screen), this method should fire to indicate that the game session has ended.
	 */
	public void gameClose ()
	{
		gameClose (false);
	}

	/**
	 * Records an in-game mission and activity that has been started.  By convention, this field usually identifies a level the players is starting or played, but depends on the design of the game.
	 * @param paramMissionName - The name of the mission that has been started.
	 * @return The {@link Event} constructed with the mission being logged.
	 */
	public Event missionStart(String paramMissionName)
	{
		return createEvent (EVENT_MISSION_START, transformNameNoUnderscore (paramMissionName));
	}

	/**
	 * Records an in-game mission and activity that has finished.  By convention, this field usually identifies a level the players is finished playing, but depends on the design of the game.
	 * @param paramMissionName - The name of the mission that has been completed.
	 * @return The {@link Event} constructed with the mission being logged.
	 */
	public Event missionEnd(String paramMissionName)
	{
		return createEvent (EVENT_MISSION_END, transformNameNoUnderscore (paramMissionName));
	}

	/**
	 * Defines what step the player is on in the first steps through the experience of a game. The definition of a step in the first experience of a game may vary from game to game, but generally represents some point of success.
	 * @param paramStepName - The name of the step reached.
	 * @return The {@link Event} constructed with the FTUE step being logged.
	 */
	public Event ftueStep(String paramStepName)
	{
		return createEvent (EVENT_FTUE_STEP, transformNameNoUnderscore (paramStepName));
	}

	/**
	 * Records that the player has completed a tutorial of the game.
	 * @param paramTutorialName - The name of the tutorial being completed.
	 * @return The {@link Event} constructed with the step being logged.
	 */
	public Event tutorialComplete(String paramTutorialName)
	{
		return createEvent (EVENT_TUTORIAL_COMPLETE, transformNameNoUnderscore (paramTutorialName));
	}

	/**
	 * Defines the player has completed a game's solo tutorial experience.
	 * @return The {@link Event} constructed with the step being logged.
	 */
	public Event tutorialComplete()
	{
		// An empty name stays empty after the transform, so the instance name is "".
		return (tutorialComplete(""));
	}

	/**
	 * Records a game purchase from a market system; this is not currency, but instead items being purchased.
	 * @param paramSku - The SKU of the purchased item.
	 * @param paramRevenueMicroDollars - The amount of revenue gained.
	 * @return - The {@link Event} constructed with the purchase being logged.
	 */
	public Event purchaseIap(String paramSku, int paramRevenueMicroDollars)
	{
		Event htrPurchaseIAPEvent = null;

		try
		{
			htrPurchaseIAPEvent = createEvent (EVENT_PURCHASE_IAP, transformNameNoUnderscore (paramSku));

			if (null != htrPurchaseIAPEvent)
			{
				htrPurchaseIAPEvent.addParameter (PARAMETER_REVENUE_AMOUNT, paramRevenueMicroDollars);
			}
                }
                catch (Exception eError)
                {
			eError.printStackTrace ();
			// The fallback uses the raw SKU without the transform. It also drops the revenue
			// amount, and it may return null.
			htrPurchaseIAPEvent = createEvent (EVENT_PURCHASE_IAP, paramSku);
                }
		
		return htrPurchaseIAPEvent;
	}

	/**
	 * Records an activity where an ad network pays for the player's engagement in a generic in-game goal. For multiple goal consideration, the event instance should contain the same name, and the event parameters should contain information on the goal type.
	 * @param paramOfferName - A custom name defined by the game to provide information about the offer.
	 * @param paramRevenueMicroDollars - The amount of revenue gained.
	 * @return - The {@link Event} constructed with the tapjoy reward being logged.
	 */
	public Event tapjoyReward(String paramOfferName, int paramRevenueMicroDollars)
	{
		Event htrTapjoyRewardEvent = null;

		try
		{
			htrTapjoyRewardEvent = createEvent (EVENT_TAPJOY_REWARD, transformNameNoUnderscore (paramOfferName));

			if (null != htrTapjoyRewardEvent)
			{
				htrTapjoyRewardEvent.addParameter (PARAMETER_REVENUE_AMOUNT, paramRevenueMicroDollars);
			}
                }
                catch (Exception eError)
                {
			eError.printStackTrace ();
			htrTapjoyRewardEvent = createEvent (EVENT_TAPJOY_REWARD, paramOfferName);
                }
		
		return(htrTapjoyRewardEvent);
	}

	/**
	 * Records an activity where an ad network pays for the player's engagement in a generic in-game goal. For multiple goal consideration, the event instance should contain the same name, and the event parameters should contain information on the goal type.
	 * @param paramOfferName - A custom name defined by the game to provide information about the offer.
	 * @param paramRevenueMicroDollars - The amount of revenue gained.
	 * @return - The {@link Event} constructed with the supersonic reward being logged.
	 */
	public Event supersonicReward(String paramOfferName, int paramRevenueMicroDollars)
	{
		Event htrSupersonicRewardEvent = null;

		try
		{
			htrSupersonicRewardEvent = createEvent (EVENT_SUPERSONIC_REWARD, transformNameNoUnderscore (paramOfferName));

			if (null != htrSupersonicRewardEvent)
			{
				htrSupersonicRewardEvent.addParameter (PARAMETER_REVENUE_AMOUNT, paramRevenueMicroDollars);
			}
                }
                catch (Exception eError)
                {
			eError.printStackTrace ();
			htrSupersonicRewardEvent = createEvent (EVENT_SUPERSONIC_REWARD, paramOfferName);
                }
		
		return htrSupersonicRewardEvent;
	}

	/**
	 * Records a new player level achieved in the game. To maintain parity with other games, it is important that the definition of player levels (from other games) fit into the formalized definition of a player level.
	 * @param paramNewLevel - The player level defined by the game developer.
	 * @param paramPreviousLevel - The previous player level, or -1 to omit it.
	 * @return - The {@link Event} constructed with the user level-up being logged.
	 */
	public Event userLevelUp(int paramNewLevel, int paramPreviousLevel)
	{
		Event htrUserLevelUpEvent = null;

		try
		{
			// createEvent can return null. Adding a parameter to a null event throws, which falls
			// through to the catch and makes a bare event.
			htrUserLevelUpEvent = createEvent (EVENT_PROGRESSION, INSTANCE_PROGRESSION_USER);
			htrUserLevelUpEvent.addParameter (PARAMETER_NEW_LEVEL, paramNewLevel);
                      
                        // -1 means "no previous level". Passing a real previous level of -1
                        // therefore cannot be told apart from leaving it out.
                        if (-1 != paramPreviousLevel)
                        {
                            htrUserLevelUpEvent.addParameter (PARAMETER_PREVIOUS_LEVEL, paramPreviousLevel);
                        }
                }
                catch (Exception eError)
                {
			eError.printStackTrace ();
			htrUserLevelUpEvent = createEvent (EVENT_PROGRESSION, INSTANCE_PROGRESSION_USER);
                }

		return htrUserLevelUpEvent;
	}

	/**
	 * Records a new player level achieved in the game. To maintain parity with other games, it is important that the definition of player levels (from other games) fit into the formalized definition of a player level.
	 * @param paramNewLevel - The player level defined by the game developer.
	 * @return - The {@link Event} constructed with the user level-up being logged.
	 */
	public Event userLevelUp(int paramNewLevel)
	{
            return (userLevelUp(paramNewLevel, -1));
	}

	/**
	 * Records any campaign progression against an in-game static campaign.
	 * @param paramCampaignName - The name of the campaign being progressed. (ie: Zombies) or (Nightmare Mode) etc.
	 * @param paramNewLevel - The campaign level defined by the game developer. (ie: This is usually a showable stage number to reflect the campaign level the user just completed, like "12")
	 * @return - The {@link Event} constructed with the campaign progression being logged.
	 */
	public Event campaignProgression(String paramCampaignName, int paramNewLevel)
	{
		Event htrCampaignProgressionEvent = null;
		
		try
		{
			// createEvent can return null. The chained addParameter calls then throw
			// NullPointerException, so the catch below makes a bare event without parameters.
			htrCampaignProgressionEvent = createEvent (EVENT_PROGRESSION, INSTANCE_PROGRESSION_CAMPAIGN)
                            .addParameter (PARAMETER_PROGRESSION_NAME, paramCampaignName)
                            .addParameter (PARAMETER_NEW_LEVEL, paramNewLevel);
		}
                catch (NullPointerException eError)
                {
			eError.printStackTrace ();
			htrCampaignProgressionEvent = createEvent (EVENT_PROGRESSION, INSTANCE_PROGRESSION_CAMPAIGN);
		}
                catch (Exception eError)
                {
			eError.printStackTrace ();
			htrCampaignProgressionEvent = createEvent (EVENT_PROGRESSION, INSTANCE_PROGRESSION_CAMPAIGN);
                }
		
		return htrCampaignProgressionEvent;
	}

	/**
	 * Records the user viewing an interface screen within the game.
	 * @param paramActionName - The name of the screen to record in the user event.
	 * @return - The {@link Event} constructed with the UI View being logged.
	 */
	public Event uiView(String paramActionName)
	{
		Event htrUiViewEvent = null;

		try
		{
			htrUiViewEvent = createEvent (EVENT_UI_VIEW, transformNameNoUnderscore (paramActionName));
                      
                }
                catch (Exception eError)
                {
			eError.printStackTrace ();
			htrUiViewEvent = createEvent (EVENT_UI_VIEW, paramActionName);
                }
		
		return htrUiViewEvent;
	}

	/**
	 * Records an action in the game with interactivity in the form of clicking a button. This simply represents an activity with the game (after the user viewed the screen that handles the clicking event).
	 * @param paramMenuScreenName - The name of the menu screen.
	 * @param paramButtonName - The specific button identifier.
	 * @return The {@link Event} constructed with the UI Click being logged.
	 */
	public Event uiClick(String paramMenuScreenName, String paramButtonName)
	{
		Event htrUiClickEvent = null;

		try
		{
			htrUiClickEvent = createEvent (EVENT_UI_CLICK, transformNameNoUnderscore (paramMenuScreenName)).addParameter (PARAMETER_UI_BUTTON_NAME, paramButtonName);
		}
                catch (Exception eError)
                {
			eError.printStackTrace ();
			htrUiClickEvent = createEvent (EVENT_UI_CLICK, paramMenuScreenName);
                }
		
		return htrUiClickEvent;
	}

	/**
	 * Records a player of an ad played by the game's third-party advertisement ad integration.
	 * @param paramPlacementName - A common name within the clients player base to determine where the ad came from.
	 * @param paramAdName - The name of the ad that was played.
	 * @return The {@link Event} constructed with the advertisement being logged.
	 */
	public Event advertisementReward(String paramPlacementName, String paramAdName)
	{
		Event htrAdvertisementEvent = null;

		try
		{
			htrAdvertisementEvent = createEvent (EVENT_ADVERTISEMENT, transformNameNoUnderscore (paramPlacementName)).addParameter (PARAMETER_AD_NAME, paramAdName);
                }
                catch (Exception eError)
                {
			eError.printStackTrace ();
			htrAdvertisementEvent = createEvent (EVENT_ADVERTISEMENT, paramPlacementName);
                }

		return htrAdvertisementEvent;
	}

	/**
	 * Records a different type of purchase than the game's regular in-app purchase structure. This helps determine other money, items or activities that can be directly purchased with game currency (ie. Items to purchase, extra turns, etc.).
	 * @param paramPurchaseName - The name of the purchase being done. (Depends on the game design).
	 * @return The {@link Event} constructed with the purchase being logged.
	 */
	public Event purchase(String paramPurchaseName)
	{
		Event htrPurchaseEvent = null;

		try
		{
                        // A null name is changed to "" up front, so the fallback in the catch gets
                        // "" rather than null.
                        if (null == paramPurchaseName)
                            paramPurchaseName = "";
			htrPurchaseEvent = createEvent (EVENT_PURCHASE, transformNameNoUnderscore (paramPurchaseName));
                }
                catch (Exception eError)
                {
			eError.printStackTrace ();
			htrPurchaseEvent = createEvent (EVENT_PURCHASE, paramPurchaseName);
                }

		return htrPurchaseEvent;
	}

	/**
	 * Defines a discreet measurement to make during the normal play time of the game. These progressions are placeholders for any widget, element or piece of infrastructure. If the progression is a player level, please use the userLevelUp() method instead.
	 * 
	 * @param paramProgressionName - The name of the progression to update.
	 * @param paramTargetName - The target name of the progression to update.
	 * @param paramProgressionLevel - The current progress value.
	 * @param paramProgressionMax - The maximum progress value.
	 * @param paramProgressionDelta - The value of change of the progression.
	 * @return - The {@link Event} constructed with the progression being logged.
	 */
	public Event progression(String paramProgressionName, String paramTargetName, int paramProgressionLevel, int paramProgressionMax, int paramProgressionDelta)
	{
            Event	htrProgressionEvent = null;
		
            try
            {
		// Parameters are added in the order target, current, delta, max. This does not follow the
		// method's argument order, where max comes before delta.
		htrProgressionEvent = createEvent (EVENT_PROGRESSION, transformNameNoUnderscore (paramProgressionName))
                    .addParameter (PARAMETER_PROGRESSION_TARGET, paramTargetName)
                    .addParameter (PARAMETER_PROGRESSION_CURRENT, paramProgressionLevel)
                    .addParameter (PARAMETER_PROGRESSION_DELTA, paramProgressionDelta)
                    .addParameter (PARAMETER_PROGRESSION_MAX, paramProgressionMax);
                    }
                    catch (Exception eError)
                    {
			eError.printStackTrace ();
			htrProgressionEvent = createEvent (EVENT_PROGRESSION, paramProgressionName);
                    }

		return htrProgressionEvent;
	}

	/**
	 * Defines a discreet measurement to make during the normal play time of the game, with a delta of -1.
	 * @param paramProgressionName - The name of the progression.
	 * @param paramTargetName - The target name of the progression.
	 * @param paramProgressionLevel - The current progress value.
	 * @param paramProgressionMax - The maximum progress value.
	 * @return - The {@link Event} constructed with the progression being logged.
	 */
	public Event progression(String paramProgressionName, String paramTargetName, int paramProgressionLevel, int paramProgressionMax)
	{
		// A delta of -1 is sent as a real value, not left out. The event will always carry a
		// _delta parameter.
		return(progression(paramProgressionName, paramTargetName, paramProgressionLevel, paramProgressionMax, -1));
	}

	/**
	 * Records the collection of in-game earnings upon some game trigger.
	 * @param paramActivityName - The name of the activity where the earnings came from.
	 * @return - The {@link Event} constructed with the collection being logged.
	 */
	public Event collectEarnings(String paramActivityName)
	{
		Event htrCollectEarningsEvent = null;
		
		try
		{
			htrCollectEarningsEvent = createEvent (EVENT_COLLECT_EARNINGS, transformNameNoUnderscore (paramActivityName));
                }
                catch (Exception eError)
                {
			eError.printStackTrace ();
			htrCollectEarningsEvent = createEvent (EVENT_COLLECT_EARNINGS, paramActivityName);
                }

		return htrCollectEarningsEvent;
	}
	
	/**
	 * Sleeps for about 500 msec (at most 10 attempts) to slow down a shutdown if things are still coming in.
	 */
        private static void sleep500Milliseconds()
        {
            long	i64Time		= System.currentTimeMillis();
            long	i64EndTime	= i64Time + 500L;
            int         iTries          = 10;

            // The loop sleeps again after an early wake-up or interrupt, but at most 10 times. For
            // example, 10 interrupts within 500 ms end the wait early.
            while ((i64Time < i64EndTime) && (iTries > 0))
            {
                try
                {
                    // The sleep time is always positive here, because the loop condition
                    // guarantees i64Time < i64EndTime.
                    Thread.sleep (i64EndTime - i64Time);
                }
                catch (InterruptedException e)
                {
                    LOGGER.log (Level.INFO, "Warning: Sleep interrupted.");
                }

                i64Time = System.currentTimeMillis ();
                iTries--;
            }
        }

	/**
	 * Transforms a custom name that starts with an underscore into a custom name starting with _custom to separate from internal events.
	 * 
	 * Note: A null is turned into an empty string.
	 * 
	 * @param inString - The string to transform.
	 * @return - The Helios custom name for the parameter.
	 */
	private static String transformNameNoUnderscore (String inString)
	{
            String	outString = inString;
		
            if (null == outString)
            {
                outString = "";
            }
            else if (0 < outString.length() && "_".equals(outString.substring (0, 1)))
            {
                outString = "_custom" + outString;
            }
		
            return outString;
	}

	/**
	 * Organizes user flows in to the correct order to meet all requirements for proper event scheduling for Helios.
	 * @param paramUser - New user to be activated.
	 */
	void activateUser(User paramUser)
	{
            // "Same name" means the two user IDs are equal. In that case the session is neither
            // ended nor restarted; only the user object is replaced.
            boolean doBothHaveSameName = false;
		
            try
            {
		if (null != paramUser && null != currentUser)
		{
                    if (paramUser.getUserId().equals (currentUser.getUserId()))
                    {
			doBothHaveSameName = true;
                    }
		}

                if (null != currentUser)
                {
                    // The end event is created while currentUser is still the old user, so it
                    // carries the old user's IDs. That is why currentUser is cleared only after
                    // this.
                    if (!doBothHaveSameName && !"".equals (currentUser.getUserId()))
                    {
                        // A user whose ID is "" never sends session start or end events.
                        Event userSessionEnd = createEvent(EVENT_USER_SESSION, INSTANCE_USER_SESSION_END);
			if (null != userSessionEnd)
			{
                            userSessionEnd.record();
			}
                    }
                    currentUser = null;
		}

		// If paramUser is null, the next line throws. The catch then swallows it, leaving
		// currentUser null and the gateway's user ID unchanged.
		currentUser = paramUser;
                ApiGatewayConnection.getInstance().setUserId(currentUser.getUserId());

		if (null != currentUser)
		{
                    if (!doBothHaveSameName && !"".equals (currentUser.getUserId()))
                    {
			// The start event is created after currentUser is set, so it carries the new user's
			// IDs.
			Event userSessionStart = createEvent(EVENT_USER_SESSION, INSTANCE_USER_SESSION_START);
			if (null != userSessionStart)
			{
                            userSessionStart.record();
			}
                    }
		    
                    // The update event is sent every time a user with system IDs is activated,
                    // including when the same user ID is activated again.
                    if (currentUser.hasSystemIds())
                    {
			Event userSessionUpdate = createEvent(EVENT_USER_SESSION, INSTANCE_USER_SESSION_UPDATE);
			if (null != userSessionUpdate)
			{
                            userSessionUpdate.record();
			}
                    }
		}
            }
            catch (Exception eError)
            {
		eError.printStackTrace ();
            }
	}

	/**
	 * Returns a new event object for tracking in an appropriate event cache.
	 * @param paramEventName - The Event name of the Event type.
	 * @param paramInstanceName - The Event name of the Event instance.
	 * @return - a new Event constructed for the parameters or a null if object construction failed.
	 */
	private Event createEvent(String paramEventName, String paramInstanceName)
	{
            Event event = null;
		
            try
            {
                        ApiGatewayConnection oApiGateway = ApiGatewayConnection.getInstance();
                        // A session ID is created lazily, the first time any event is built while
                        // no session ID is set.
                        if ("".equals(oApiGateway.getSessionId()))
                        {
                            oApiGateway.createSessionId();
                        }

                        LedgerEventsItemEventParamsUser userParams = null;
                        if (null != currentUser)
                        {
                            // Each event gets its own copy of the user's IDs. Later calls to addId
                            // on the User do not change events that were already built.
                            userParams = currentUser.getParentCopy();
                        }
                        event = new Event(VERSION, paramEventName, paramInstanceName, deviceInfo, userParams);
            }
            catch (Exception eError)
            {
		eError.printStackTrace();
                try
                {
                    // If building the event fails, a blank event with empty names and no device or
                    // user information is returned in its place. It is null only if this also
                    // fails.
                    event = new Event(VERSION, "", "", null, null);
                }
                catch (Exception eSubError)
                {
                    eSubError.printStackTrace();
                }
            }

            return event;
	}

	/**
	 * Returns this object's API key for debugging.
	 * @return The {@link String} representation of the instance's API Key.
	 */
	String __Debug_getApiKey()
	{
            String __debugReturn = "";

            try
            {
                __debugReturn = ApiGatewayConnection.getApiKey();
            }
            catch (Exception eError)
            {
		eError.printStackTrace ();
            }

            return __debugReturn;
	}

	/**
	 * Returns this object's App ID for debugging.
	 * @return The {@link String} representation of the instance's App ID.
	 */
	String __Debug_getAppId()
	{
            String __debugReturn = "";

            try
            {
                __debugReturn = ApiGatewayConnection.getInstance().getAppId();
            }
            catch (Exception eError)
            {
		eError.printStackTrace ();
            }

            return __debugReturn;
	}

	/**
	 * Returns the currently set user Id if it exists.
	 * @return A {@link String} representation of the current user.
	 */
	String __Debug_getUserId()
	{
            String __debugReturn = "";

            try
            {
                __debugReturn = ApiGatewayConnection.getInstance().getUserId();
            }
            catch (Exception eError)
            {
		eError.printStackTrace ();
            }

            return __debugReturn;
	}
	
	/**
	 * Returns the current user.
	 * @return The {@link User} object for the current user.
	 */
	User __Debug_getUserInfo()
	{
		return currentUser;
	}

	/**
	 * Clears the event cache for unit and integration testing purposes.
	 */
	public static void __Debug_clearEventCache()
	{
            EventCache.__Debug_clearEventCache ();
	}
}
