package com.privera.libhhganalytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.privera.helios.HeliosClient;
import com.privera.helios.model.KinesisRecordsResponse;
import com.privera.helios.model.KinesisRecordsResponseRecordsItem;
import com.privera.helios.model.Ledger;
import com.privera.helios.model.LedgerEventsItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Caches Events which are being sent to the Analytics servers in the AWS Kinesis stream.
 *
 * <p><code>EventCache</code> is a singleton class which saves events in an internal queue
 * until the point that they should be serialized into the cache file.  At that time, an attempt
 * is made to send them all to the Kinesis service as a group.
 *
 * <p>Usage:
 * <pre>
 * // Configure EventCache before the first calls to read or write.
 * EventCache.setApplicationContext(app);
 * EventCache.setSendClient(client);
 * EventCache.initialize();
 *
 * // Add an event to the queue and flush the queue.
 * EventCache.addEventToQueue(event);
 * EventCache.flushEvents();
 * </pre>
 */
class EventCache extends Thread implements Handler.Callback
{
	// Cache filename constants.
	private static String szEventCacheFile = "HeliosEventCache.json";
	private static String szUserDataFile = "HeliosCacheUserData.json";

	// The following parameters are configurable using the configureSystem() API.
	private static int iFlushThresholdSize = 30;
	private static int iCacheMaxSize = 80;
	private static int iQueueMaxSize = 80;
	private static boolean bDiskAccessSupported = true;

	// Accelerates JSON serialization with a singleton.
	private static Gson oGson = null;

	// Internal single-threading control variable.
	private static boolean bInitialized = false;
	private static boolean bShutdown = false;

	// Internal variables which track the number of new events in the queue.
	private static int iNumberOfNewEvents = 0;
	private static final Logger LOGGER = Logger.getLogger(EventCache.class.getName());

	// IPC message identifiers.
	private static final int IPC_MESSAGE_PROCESS_EVENT = 1;
	private static final int IPC_MESSAGE_FLUSH_CACHE = 2;

	/**
	 * The Model class which stores the overall state data.
	 *
	 * <p>This data is serialized into a JSON file.
	 */
	private static class UserData
	{
		// Member State
		@SerializedName("iPendingEventsTotal") private int iPendingEventsTotal = 0;
		@SerializedName("iPendingEventsDistinct") private int iPendingEventsDistinct = 0;
		@SerializedName("iPendingEventsFailed") private int iPendingEventsFailed = 0;
		@SerializedName("iFailedEventRetries") private int iFailedEventRetries = -1;
		@SerializedName("iLastEvent") private BigDecimal iLastEvent = null;

		@SerializedName("iDaysUsed") private int iDaysUsed = 0;
		@SerializedName("iPercentUsedPerDay") private int iPercentUsedPerDay = 0;
		@SerializedName("iUsedPerDayCounter") private int iUsedPerDayCounter = 0;
		@SerializedName("iLastDayUsed") private BigDecimal iLastDayUsed = null;

		// Statistics -- starting from here:
		@SerializedName("iErrorUnknown") private int iErrorUnknown = 0;
		@SerializedName("iErrorNullResponse") private int iErrorNullResponse = 0;
		@SerializedName("iErrorInvalidResponseCount") private int iErrorInvalidResponseCount = 0;
		@SerializedName("iErrorHttpFailedConnected") private int iErrorHttpFailedConnected = 0;
		@SerializedName("iWarningHttpFailed") private int iWarningHttpFailed = 0;
		@SerializedName("iErrorTransactionFailure") private int iErrorTransactionFailure = 0;
		@SerializedName("iTransactionSuccessCount") private int iTransactionSuccessCount = 0;
		@SerializedName("iErrorSingleRecordFailure") private int iErrorSingleRecordFailure = 0;
		@SerializedName("iRecordSuccessCount") private int iRecordSuccessCount = 0;
		@SerializedName("iRecordsDropped") private int iRecordsDropped = 0;
	}

	// The editable user information state object.
	private static UserData oUserData;

	/** Indicates if the contents of setApplicationContext() were passed. */
	private static boolean bUserContextSet = false;

	/** The Helios API interface. */
	private static HeliosClient oSendClient = null;

	/** The application ID sent along with each ledger. */
	private static String szAppId = "";

	/** For IPC communication. */
	private static Looper oMessageQueueLooper = null;
	private static Handler oMessageQueueHandler = null;

	/**
	 * The queue of pending events.  When more events than the CacheMax value
	 * are added, the oldest ones are booted off the front.
	 */
	private static Ledger oIncomingLedger = null;

	// Singleton instance of class.
	private static EventCache oSelfSingleton = null;

	/** To hold onto application context. */
	private ContextHolder oContextHolder = null;

	/**
	 * Saves the application context and handles any needed initialization.
	 *
	 * <P><code>setApplicationContext()</code> calls <code>createSingleton()</code>.</p>
	 *
	 * @param oApplicationContext may be null to use the default
	 */
	static void setApplicationContext(final Context oApplicationContext)
	{
		LOGGER.log(Level.INFO, "Setting application context.");
		// Only an already-existing singleton needs its context replaced; a new one has just
		// received it in createSingleton.
		if (1 == createSingleton(oApplicationContext))
		{
			oSelfSingleton.oContextHolder.setApplicationContext(oApplicationContext);
		}
		bUserContextSet = true;
	}

	/**
	 * Establishes the interface object which is used to communicate with the AWS API.
	 * @param oSendClient
	 */
	static void setSendClient(final HeliosClient oSendClient)
	{
		LOGGER.log(Level.INFO, "Setting Helios API Gateway send client: " + System.identityHashCode(oSendClient));
		EventCache.oSendClient = oSendClient;
	}

	/**
	 * Stores the Application Identifier as needed for Helios server communication.
	 * @param szAppId
	 */
	static void setAppId(final String szAppId)
	{
		LOGGER.log(Level.INFO, "Setting application ID: " + szAppId);
		EventCache.szAppId = szAppId;
	}

	/**
	 * Configures the values that are used to reflect data flow and burden on the system.
	 *
	 * <p><code>configureSystem()</code> is used to initialize all values in the class which
	 * affect the LibHhgAnalytics usage by the calling code.</p>
	 *
	 * <p>The order of the <code>aiParameters[]</code> options are listed below.  Passing
	 * an array smaller than the full size leaves the values beyond the range of the
	 * caller's input unmodified.  Passing a special <code>-1</code> for a value also
	 * leaves it unmodified.</p>
	 *
	 * <p><b>Index 0:</b> The following values relate to outgoing data flow and threshholds.</p>
	 * <ul>
	 * <li><code>iFlushThresholdSize</code> &mdash; How many events should be queued before
	 * flushing the ledger to the cache and trying to send the events to the Client.</li>
	 * </ul>
	 *
	 * <p><b>Index 2:</b> The following values are threshold values related to the constant
	 * burden and usage of disk and memory.</p>
	 * <ul>
	 * <li><code>iCacheMaxSize</code> &mdash; The internal default queue is limited
	 * to this many entries.</li>
	 * </ul>
	 *
	 * <p><b>Index 5:</b> The following values modify system behavior of the library.</p>
	 * <ul>
	 * <li><code>bDiskAccessSupported</code> &mdash; Default enabled.  If set to disabled,
	 * the library will refuse to save any data onto the disk.</li>
	 * </ul>
	 *
	 * @param aiParameters
	 */
	static void configureSystem(int[] aiParameters)
	{
		if (null == aiParameters)
		{
			return;
		}

		//-- Index 0:
		if ((1 <= aiParameters.length) &&
			(-1 != aiParameters[0]))
		{
			// A threshold of 0 or less makes every processing pass meet the threshold, so each
			// pass sends.
			iFlushThresholdSize = aiParameters[0];
		}

		//-- Index 2:
		if ((3 <= aiParameters.length) &&
			(-1 != aiParameters[2]))
		{
			iCacheMaxSize = aiParameters[2];
			// The queue limit always follows the cache limit; no separate index sets it.
			iQueueMaxSize = iCacheMaxSize;
		}

		//-- Index 5:
		if ((6 <= aiParameters.length) &&
			(-1 != aiParameters[5]))
		{
			// Any value other than 0 or -1 enables disk access.
			bDiskAccessSupported = (0 == aiParameters[5]) ? false : true;
			if (false == bDiskAccessSupported)
			{
				LOGGER.log(Level.SEVERE, "Warning: Event Cache Disk Access Disabled!");
			}
		}
	}

	/**
	 * Creates the singleton instance and performs operations needed upon creation.
	 *
	 * <P>Takes a potential application context as a potential parameter.</P>
	 *
	 * @param oApplicationContext may be null to use the default
	 * @return int 0 if newly created, <code>1</code> if already created
	 */
	private static int createSingleton(final Context oApplicationContext)
	{
		int iResult;

		// Already created?
		if (null != oSelfSingleton)
		{
			iResult = 1;
		}
		// Must create.
		else
		{
			oSelfSingleton = new EventCache();
			if (null == oSelfSingleton.oContextHolder)
			{
				oSelfSingleton.oContextHolder = new ContextHolder();
			}

			// Did the caller specify a context object?
			Context oTmpContext;
			if (null != oApplicationContext)
			{
				oTmpContext = oApplicationContext;
			}
			// Use the default context.
			else
			{
				// With a null context, the default comes from LibHhgAnalytics.getAppContext() and
				// may itself be null, which initialize() reports as an error.
				oTmpContext = LibHhgAnalytics.getAppContext();
			}
			oSelfSingleton.oContextHolder.setApplicationContext(oTmpContext);

			iResult = 0;
		}

		return iResult;
	}

	/**
	 * Reads the user data from disk to resume the state of the application.
	 *
	 * <p>Is called once the application is started and/or executed after any call to
	 * <code>setApplicationContext</code>.  Does not require a Send Client to be set.</p>
	 *
	 * @return int 0 on success, -1 on error
	 */
	static int initialize()
	{
		int iResult = -1;
		if (true == bInitialized)
		{
			return 0;
		}

		createSingleton(null);
		Context oApplicationContext = oSelfSingleton.oContextHolder.getApplicationContext();

		// Abandons initialization without an Application Context.
		if (null == oApplicationContext)
		{
			if (true == bUserContextSet)
			{
				LOGGER.log(Level.SEVERE, "Error: initialize() has no context.");
			}
			else
			{
				LOGGER.log(Level.INFO, "Warning: initialize() has no context.");
			}
			return iResult;
		}

		// Creates a Gson object for Json serialization and deserializization.
		oGson = new GsonBuilder().create();

		// Reads the user data from disk.
		if (true == bDiskAccessSupported)
		{
			FileInputStream ioInput = null;
			InputStreamReader oInputStreamReader = null;
			BufferedReader oInputBufferReader = null;
			String szTmpLine;
			StringBuilder oFileContents = new StringBuilder();
			try
			{
				// Open the existing user data, if possible.
				ioInput = oApplicationContext.openFileInput(szUserDataFile);
				oInputStreamReader = new InputStreamReader(ioInput);
				oInputBufferReader = new BufferedReader(oInputStreamReader);

				// Read the JSON object into a string.
				while ((szTmpLine = oInputBufferReader.readLine()) != null)
				{
					oFileContents.append(szTmpLine);
				}

				// Deserialize the JSON and object and set our local state data.
				oUserData = oGson.fromJson(oFileContents.toString(), UserData.class);
			}
			catch (IOException ioError)
			{
				// A missing file is normal behavior and gets recreated.
				if (ioError instanceof FileNotFoundException)
				{
					// Try to automatically create the missing file.
					if (recreateUserData() < 0)
					{
						LOGGER.log(Level.SEVERE, "Error in initialize().  Unable to create user data in " + szUserDataFile);
						return iResult;
					}
				}
				// This is an unknown file error.
				else
				{
					LOGGER.log(Level.SEVERE, "Exception in initialize() reading user data from " + szUserDataFile);
					ioError.printStackTrace();
					return iResult;
				}
			}
			catch (JsonSyntaxException jsonError)
			{
				// failed to deserialize
				LOGGER.log(Level.SEVERE, "Exception in initialize().  Invalid JSON format: " + oFileContents.toString());
				jsonError.printStackTrace();

				// Try to automatically delete the incorrect user data file.
				File ioFile = new File(oApplicationContext.getFilesDir(), szUserDataFile);
				boolean bDeleted = ioFile.delete();
				if (false == bDeleted)
				{
					LOGGER.log(Level.SEVERE, "Recovery in initialize().  Failed to delete: " + szUserDataFile);
				}
				return iResult;
			}
			// Nice and neat exception handling on closing.
			finally
			{
				if (null != oInputBufferReader)
				{
					try
					{
						oInputBufferReader.close();
					}
					catch (IOException e)
					{
						LOGGER.log(Level.WARNING, "Exception in initialize() closing buffer reader.");
						e.printStackTrace();
					}
				}
				if (null != oInputStreamReader)
				{
					try
					{
						oInputStreamReader.close();
					}
					catch (IOException e)
					{
						LOGGER.log(Level.WARNING, "Exception in initialize() closing stream reader.");
						e.printStackTrace();
					}
				}
				if (null != ioInput)
				{
					try
					{
						ioInput.close();
					}
					catch (IOException e)
					{
						LOGGER.log(Level.WARNING, "Exception in initialize() closing file.");
						e.printStackTrace();
					}
				}
			}
		}

		// Final check -- recreates incomplete user data and returns an error on failure.
		if ((null == oUserData) ||
			(null == oUserData.iLastEvent) ||
			(null == oUserData.iLastDayUsed))
		{
			// Try to automatically create the data file.
			if (recreateUserData() < 0)
			{
				LOGGER.log(Level.SEVERE, "Error in initialize() validation.  Unable to create user data in " + szUserDataFile);
				return iResult;
			}
		}

		// Reads the cached ledger of pending events.
		oIncomingLedger = readLedgerFromCache();
		if (null == oIncomingLedger)
		{
			LOGGER.log(Level.INFO, "Loaded empty initial cache file: " + szEventCacheFile);
		}
		else
		{
			List<LedgerEventsItem> loLedgerEvents = getLedgerEvents(oIncomingLedger);
			int iNumberOfEvents = loLedgerEvents.size();
			if (0 != iNumberOfEvents)
			{
				LOGGER.log(Level.SEVERE, "Warning: Initializing " + iNumberOfEvents + " events from the cache file.");
			}
		}

		// Starts the internally managed cache thread once, and waits for it up to three times.
		int iRetries = 3;
		while ((false == bInitialized) && (0 < iRetries))
		{
			if (Thread.State.NEW == oSelfSingleton.getState())
			{
				oSelfSingleton.start();
			}
			Thread.yield();
			int iSleeps = 5;
			while ((false == bInitialized) && (0 < iSleeps))
			{
				sleepTenMilliseconds();
				iSleeps--;
			}
			iRetries--;
		}

		if (false == bInitialized)
		{
			LOGGER.log(Level.SEVERE, "Error: EventCache failed to start the thread!");
			iResult = -1;
		}
		else
		{
			// iRetries is 2 only when the thread came up during the first attempt.
			if (2 != iRetries)
			{
				LOGGER.log(Level.WARNING, "Warning: EventCache thread was slow to start: " + iRetries);
			}
			LOGGER.log(Level.INFO, "EventCache initialized from user data: " + szUserDataFile);
			iResult = 0;
		}
		return iResult;
	}

	static void shutdown()
	{
		// Gracefully tears down the thread.
		try
		{
			if (null != oMessageQueueLooper)
			{
				bShutdown = true;
				// quitSafely() still delivers messages already due before stopping, so queued
				// events are persisted under the bShutdown rule.
				oMessageQueueLooper.quitSafely();
				// Waits at most 2 seconds. The shutdown assumes initialize() created the
				// singleton, because isAlive() below dereferences it unconditionally.
				oSelfSingleton.join(2000);
			}
			else
			{
				LOGGER.log(Level.INFO, "No Message Queue Looper.  Event Cache Shut Down.");
			}
		}
		catch (InterruptedException e)
		{
			LOGGER.log(Level.SEVERE, "Exception in shutdown().  Interrupted while joining background thread.");
			e.printStackTrace();
		}
		if (true == oSelfSingleton.isAlive())
		{
			LOGGER.log(Level.SEVERE, "Error: Thread failed to terminate before the timeout.");
		}
		else
		{
			LOGGER.log(Level.INFO, "Thread Terminated.");
		}
	}

	@Override
	public void run()
	{
		LOGGER.log(Level.INFO, "Event Cache Polling thread started.");
		Looper.prepare();
		oMessageQueueLooper = Looper.myLooper();
		oMessageQueueHandler = new Handler(this);
		// bInitialized is set only after the handler exists, so callers polling it can then use
		// oMessageQueueHandler. Reads on other threads go through a non-volatile field.
		bInitialized = true;
		Looper.loop();

		if (bShutdown)
		{
			LOGGER.log(Level.INFO, "EventCache thread ended message polling.");
		}
		else
		{
			LOGGER.log(Level.SEVERE, "Error: EventCache thread ended message polling prematurely.");
		}
	}

	// Callback for incoming events on the IPC object.
	@Override
	public boolean handleMessage(Message oIpcMessage)
	{
		switch (oIpcMessage.what)
		{
			case IPC_MESSAGE_PROCESS_EVENT:
			{
				LOGGER.log(Level.INFO, "TID" + Thread.currentThread().getId() + "-EventCache Thread: Handling IPC_MESSAGE_PROCESS_EVENT.");
				if (null == oIpcMessage.obj)
				{
					LOGGER.log(Level.SEVERE, "Error: Received PROCESS_EVENT with null event.");
				}
				else if (oIpcMessage.obj instanceof Event)
				{
					Event oEvent = (Event) oIpcMessage.obj;
					LOGGER.log(Level.INFO, "Processing Event: " + oEvent.getEvent().getEventId());

					// Creates a default ledger if one isn't present.
					if (null == oIncomingLedger)
					{
						oIncomingLedger = new Ledger();
					}

					// Appends the event to the current ledger.
					List<LedgerEventsItem> loLedgerEvents = getLedgerEvents(oIncomingLedger);
					// Every event is appended before any batching decision, so the overflow trim
					// below can only remove events already in the list; the new event is always at
					// the tail.
					loLedgerEvents.add(oEvent);
					iNumberOfNewEvents++;

					// Delays processing until batched.
					if (true == oMessageQueueHandler.hasMessages(IPC_MESSAGE_PROCESS_EVENT) &&
						((true == bShutdown) || (3 >= iNumberOfNewEvents) || (false == oMessageQueueHandler.hasMessages(IPC_MESSAGE_FLUSH_CACHE))))
					{
						// Throws away the earliest events which exceed the limit.
						int iOverflowEvents = iNumberOfNewEvents - iCacheMaxSize;
						if (iOverflowEvents > 0)
						{
							// Counts and discards the dropped events.
							LOGGER.log(Level.SEVERE, "Error: Too many events in queue.  Discarding " + iOverflowEvents + " events.");
							oUserData.iRecordsDropped += iOverflowEvents;
							while (iOverflowEvents > 0)
							{
								loLedgerEvents.remove(0);
								iOverflowEvents--;
							}
							int iNewNumberOfEvents = loLedgerEvents.size();
							// Keeps iNumberOfNewEvents no larger than the list after trimming, so
							// later overflow math never asks to remove more entries than exist.
							if (iNumberOfNewEvents > iNewNumberOfEvents)
							{
								iNumberOfNewEvents = iNewNumberOfEvents;
							}
						}
					}
					// Processes the cache.
					else
					{
						writeLedgerToCache(oIncomingLedger);
						// During shutdown the ledger is only persisted and never sent, so events
						// still queued when the looper quits remain on disk for the next
						// initialize().
						if (false == bShutdown)
						{
							processIncomingLedger(false);
							// The new-event count resets only after a processing pass, so it
							// measures the events appended since the last pass and not the size of
							// the ledger.
							iNumberOfNewEvents = 0;
						}
					}
				}
				else
				{
					LOGGER.log(Level.SEVERE, "Error: Received PROCESS_EVENT with invalid data: " + oIpcMessage.obj.getClass().getName());
				}
				LOGGER.log(Level.INFO, "TID" + Thread.currentThread().getId() + "-EventCache Thread: Finished IPC_MESSAGE_PROCESS_EVENT.");
				break;
			}
			case IPC_MESSAGE_FLUSH_CACHE:
			{
				LOGGER.log(Level.INFO, "TID" + Thread.currentThread().getId() + "-EventCache Thread: Handling IPC_MESSAGE_FLUSH_CACHE.");
				List<LedgerEventsItem> loLedgerEvents = getLedgerEvents(oIncomingLedger);
				int iNumberOfEvents = loLedgerEvents.size();
				if (iNumberOfEvents > 0)
				{
					processIncomingLedger(true);
				}
				LOGGER.log(Level.INFO, "TID" + Thread.currentThread().getId() + "-EventCache Thread: Finished IPC_MESSAGE_FLUSH_CACHE.");
				break;
			}
			default:
			{
				LOGGER.log(Level.SEVERE, "Error: Invalid Message Received from queue: " + oIpcMessage.what);
				break;
			}
		}

		// Allows the Message Queue Looper to shut down.
		return bShutdown;
	}

	/**
	 * Adds an event to the pending queue.
	 *
	 * @param oEvent
	 */
	static void addEventToQueue(final Event oEvent)
	{
		String szEventId = oEvent.getEvent().getEventId();

		// Sends the event to a Handler in another thread.
		boolean bSuccess;
		// Message.obtain() reuses pooled messages. After sendMessage the message belongs to the
		// queue and must not be touched.
		Message oProcessEventMessage = Message.obtain();
		oProcessEventMessage.obj = oEvent;
		oProcessEventMessage.what = IPC_MESSAGE_PROCESS_EVENT;
		// oMessageQueueHandler is created by the cache thread, so this requires initialize() to
		// have succeeded; before that it is null.
		bSuccess = oMessageQueueHandler.sendMessage(oProcessEventMessage);
		if (false == bSuccess)
		{
			LOGGER.log(Level.SEVERE, "Error: Failed to send PROCESS_EVENT IPC message.");
		}
		LOGGER.log(Level.INFO, "Added Event to Queue: " + szEventId);
	}

	/**
	 * Flushes all the pending events in the cache to the Kinesis streaming server.
	 */
	static void flushEvents()
	{
		// Sends the flush signal to a Handler in another thread.
		boolean bSuccess = oMessageQueueHandler.sendEmptyMessage(IPC_MESSAGE_FLUSH_CACHE);
		if (false == bSuccess)
		{
			LOGGER.log(Level.SEVERE, "Error: Failed to send FLUSH_CACHE IPC message.");
		}
		LOGGER.log(Level.INFO, "Added FlushCache Message to Queue.");
	}

	/**
	 * Sleeps for about ten milliseconds, retrying a limited number of times when interrupted.
	 */
	private static void sleepTenMilliseconds()
	{
		// Sleeps ten milliseconds.  Only protects against InterruptedException.
		long lCurrentTime  = System.currentTimeMillis();
		// Loops so that an interrupted sleep resumes until the target time, giving up after 10
		// attempts.
		long lTargetTime = lCurrentTime + 10;
		int iRetries = 10;
		while ((lCurrentTime < lTargetTime) && (iRetries > 0))
		{
			try
			{
				Thread.sleep(lTargetTime - lCurrentTime);
			}
			catch (InterruptedException e)
			{
				LOGGER.log(Level.INFO, "Warning: Sleep interrupted.");
			}
			lCurrentTime  = System.currentTimeMillis();
			iRetries--;
		}
	}

	/**
	 * A NULL-safe accessor method for ledger events.
	 *
	 * <P>Returns the list <code>Vector</code> of events in a safe manner.  Will return a valid
	 * list and create it if needed.</P>
	 *
	 * @param oLedger may be NULL
	 */
	private static List<LedgerEventsItem> getLedgerEvents(final Ledger oLedger)
	{
		List<LedgerEventsItem> loLedgerEvents = null;
		if (null != oLedger)
		{
			loLedgerEvents = oLedger.getEvents();
		}
		if (null == loLedgerEvents)
		{
			// A new list is attached to the ledger so later appends change the ledger; with a null
			// ledger the list is detached and changes to it are lost.
			loLedgerEvents = new Vector<LedgerEventsItem>();
			if (null != oLedger)
			{
				oLedger.setEvents(loLedgerEvents);
			}
		}
		return loLedgerEvents;
	}

	/**
	 * Writes the ledger to the cache file on disk, or deletes the cache file when the ledger is empty.
	 *
	 * @param oLedger the ledger to write
	 */
	private static void writeLedgerToCache(final Ledger oLedger)
	{
		createSingleton(null);
		Context oApplicationContext = oSelfSingleton.oContextHolder.getApplicationContext();
		if (null == oApplicationContext)
		{
			LOGGER.log(Level.SEVERE, "Error: writeLedgerToCache() has no context.");
			return;
		}

		// Gets the vector out of the ledger.
		List<LedgerEventsItem> loLedgerEvents = getLedgerEvents(oLedger);
		int iNumberOfEvents = loLedgerEvents.size();
		LOGGER.log(Level.INFO, "TID" + Thread.currentThread().getId() + ": Writing ledger to cache: " + iNumberOfEvents + " events.");

		// Deletes an empty ledger from the cache.
		if (0 == iNumberOfEvents)
		{
			// Deletes the cache file from disk.
			int iStatus = deleteFile(szEventCacheFile);
			if (0 != iStatus)
			{
				LOGGER.log(Level.SEVERE, "Error " + iStatus + " in writeLedgerToCache().  Failed to delete: " + szEventCacheFile);
			}
		}
		// Writes a non-empty ledger to the cache, unless disk access is forbidden.
		else if (true == bDiskAccessSupported)
		{
			FileOutputStream ioOutput = null;
			try
			{
				// Open (or create) the file for writing.
				ioOutput = oApplicationContext.openFileOutput(szEventCacheFile, Context.MODE_PRIVATE);

				// Serialize this instance and write it out to disk.
				String szJsonLedger = oGson.toJson(oLedger);
				ioOutput.write(szJsonLedger.getBytes());
			}
			catch (IOException e)
			{
				LOGGER.log(Level.SEVERE, "Exception in writeLedgerToCache() writing to " + szEventCacheFile);
				e.printStackTrace();
			}
			finally
			{
				if (null != ioOutput)
				{
					try
					{
						ioOutput.close();
					}
					catch (IOException e)
					{
						LOGGER.log(Level.WARNING, "Exception in writeLedgerToCache() closing file.");
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Does all cleanup and file saving to remove succesfully sent events from the cache file.
	 *
	 * <p><code>removeSentEvents()</code> is called after a ledger has been processed.  It also
	 * discards the oldest events when the cache exceeds its maximum size.
	 *
	 * @param oSentLedger may be empty or NULL
	 */
	private static void removeSentEvents(final Ledger oSentLedger)
	{
		// Gets the sent events vector out of the ledger.
		List<LedgerEventsItem> loSentEvents = getLedgerEvents(oSentLedger);
		int iNumberOfSentEvents = loSentEvents.size();

		// Removes the sent events from the disk cache ledger.
		List<LedgerEventsItem> loLedgerEvents = getLedgerEvents(oIncomingLedger);
		int iNumberOfEventsStart = loLedgerEvents.size();
		int iNumberOfEventsEnd;

		for (LedgerEventsItem oSentEvent : loSentEvents)
		{
			// Removing and then breaking at once avoids a ConcurrentModificationException from
			// continuing to iterate the list being changed; only the first event with a matching
			// ID is removed.
			for (LedgerEventsItem oLedgerEvent : loLedgerEvents)
			{
				String szEventId = oSentEvent.getEvent().getEventId();
				// Sent events with a null ID never match, so they stay in the cache.
				if ((null != szEventId) && (szEventId.equals(oLedgerEvent.getEvent().getEventId())))
				{
					// Removes the ledger event which matches the sent event ID.
					loLedgerEvents.remove(oLedgerEvent);
					break;
				}
			}
		}

		iNumberOfEventsEnd = loLedgerEvents.size();

		// Is there too much data in the cache?
		int iOverflowEvents = iNumberOfEventsEnd - iCacheMaxSize;
		if (iOverflowEvents > 0)
		{
			// Counts and discards the dropped events.
			LOGGER.log(Level.SEVERE, "Error: Cache max size reached.  Discarding " + iOverflowEvents + " events.");
			oUserData.iRecordsDropped += iOverflowEvents;
			while (iOverflowEvents > 0)
			{
				loLedgerEvents.remove(0);
				iOverflowEvents--;
			}
			iNumberOfEventsEnd = iCacheMaxSize;
		}

		// Writes the cleaned up ledger to the cache.
		writeLedgerToCache(oIncomingLedger);

		// Provides debugging information before exit.
		LOGGER.log(Level.INFO, "removeSentEvents(): Events(" + iNumberOfEventsStart + "-" + iNumberOfSentEvents+ "=" + iNumberOfEventsEnd + ").");
	}

	/**
	 * Deletes a file from the application's files directory.
	 *
	 * @param szFileName in the files directory
	 * @return int 0 on success, -1 on error
	 */
	private static int deleteFile(final String szFileName)
	{
		createSingleton(null);
		Context oApplicationContext = oSelfSingleton.oContextHolder.getApplicationContext();

		// Tries to delete the file from disk.
		boolean bDeleted = false;
		// Unlike the other helpers, this does not check for a null context before using it.
		File ioFile = new File(oApplicationContext.getFilesDir(), szFileName);
		bDeleted = ioFile.delete();
		if (false == bDeleted)
		{
			return -1;
		}

		return 0;
	}

	/**
	 * Reads the existing ledger from the cache.
	 *
	 * @return {@link Ledger}
	 */
	@Nullable
	private static Ledger readLedgerFromCache()
	{
		createSingleton(null);
		Context oApplicationContext = oSelfSingleton.oContextHolder.getApplicationContext();
		if (null == oApplicationContext)
		{
			LOGGER.log(Level.SEVERE, "Error: readLedgerFromCache() has no context.");
			return null;
		}

		Ledger oLedger = null;
		FileInputStream ioInput = null;
		InputStreamReader oInputStreamReader = null;
		BufferedReader oInputBufferReader = null;
		String szTmpLine;
		StringBuilder oFileContents = new StringBuilder();
		try
		{
			// Open the existing event cache, if possible.
			ioInput = oApplicationContext.openFileInput(szEventCacheFile);
			oInputStreamReader = new InputStreamReader(ioInput);
			oInputBufferReader = new BufferedReader(oInputStreamReader);

			// Read the JSON object into a string.
			// A threshold of 0 or less sends on every pass, as a threshold of 1 does.
			int iMaxLines = 10 * Math.max(1, iFlushThresholdSize);
			while ((szTmpLine = oInputBufferReader.readLine()) != null)
			{
				oFileContents.append(szTmpLine);
				iMaxLines--;
				if (0 >= iMaxLines)
				{
					// Bails out if the file is way too big.
					LOGGER.log(Level.SEVERE, "Error: Event cache file too large: " + szEventCacheFile + ", " + oFileContents.toString());
					// The finally block below still closes the readers on this early return.
					return null;
				}
			}

			// Deserialize the JSON into the cached ledger.
			oLedger = oGson.fromJson(oFileContents.toString(), Ledger.class);
		}
		catch (IOException ioError)
		{
			// It's not worth a message, since this is a normal behavior when
			// no such file exists.
			if (!(ioError instanceof FileNotFoundException))
			{
				LOGGER.log(Level.SEVERE, "Exception in readLedgerFromCache() reading ledger from " + szEventCacheFile);
				ioError.printStackTrace();
			}
		}
		catch (JsonSyntaxException jsonError)
		{
			// failed to deserialize
			LOGGER.log(Level.SEVERE, "Exception in readLedgerFromCache().  Invalid JSON format: " + oFileContents.toString());
			jsonError.printStackTrace();

			// Try to automatically delete the incorrect cache file.
			int iStatus = deleteFile(szEventCacheFile);
			if (0 != iStatus)
			{
				LOGGER.log(Level.SEVERE, "Recovery in readLedgerFromCache().  Failed to delete: " + szEventCacheFile);
			}
		}
		// Nice and neat exception handling on closing.
		finally
		{
			if (null != oInputBufferReader)
			{
				try
				{
					oInputBufferReader.close();
				}
				catch (IOException e)
				{
					LOGGER.log(Level.WARNING, "Exception in readLedgerFromCache() closing buffer reader.");
					e.printStackTrace();
				}
			}
			if (null != oInputStreamReader)
			{
				try
				{
					oInputStreamReader.close();
				}
				catch (IOException e)
				{
					LOGGER.log(Level.WARNING, "Exception in readLedgerFromCache() closing stream reader.");
					e.printStackTrace();
				}
			}
			if (null != ioInput)
			{
				try
				{
					ioInput.close();
				}
				catch (IOException e)
				{
					LOGGER.log(Level.WARNING, "Exception in readLedgerFromCache() closing file.");
					e.printStackTrace();
				}
			}
		}

		return oLedger;
	}

	/**
	 * Writes the user information to disk in the filesystem.
	 *
	 * <p>Method is only safe to be called internally by the methods of the shared
	 * singleton instance.  Should never be invoked by the caller.</p>
	 *
	 * @return int 0 on success, -1 on error
	 */
	private static int saveUserData()
	{
		createSingleton(null);
		Context oApplicationContext = oSelfSingleton.oContextHolder.getApplicationContext();
		if (null == oApplicationContext)
		{
			LOGGER.log(Level.SEVERE, "Error: saveUserData() has no context.");
			return -1;
		}

		FileOutputStream ioOutput = null;
		try
		{
			// Open (or create) the file for writing.
			ioOutput = oApplicationContext.openFileOutput(szUserDataFile, Context.MODE_PRIVATE);

			// Serialize this instance and write it out to disk.
			String szJsonUserData = oGson.toJson(oUserData);
			ioOutput.write(szJsonUserData.getBytes());
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, "Exception in saveUserData() writing to " + szUserDataFile);
			e.printStackTrace();
			return -1;
		}
		finally
		{
			if (null != ioOutput)
			{
				try
				{
					ioOutput.close();
				}
				catch (IOException e)
				{
					LOGGER.log(Level.WARNING, "Exception in saveUserData() closing file.");
					e.printStackTrace();
				}
			}
		}

		// All OK.
		return 0;
	}

	/**
	 * Attempts to recreate and persist a user data state from scratch.
	 *
	 * @return int 0 on success, -1 on error
	 */
	private static int recreateUserData()
	{
		oUserData = new UserData();
		// Both timestamps start at 0 so the first event always counts as a new usage day and as
		// distinct.
		oUserData.iLastEvent = new BigDecimal(0);
		oUserData.iLastDayUsed = new BigDecimal(0);

		// Saves the user data unless disk access is forbidden.
		if (true == bDiskAccessSupported)
		{
			return saveUserData();
		}

		// All OK.
		return 0;
	}

	/**
	 * Transmits the caller-specified ledger immediately to the API Gateway.
	 *
	 * @param oLedger to be sent to the Helios service
	 * @return The events which were successfully sent to the service, or the given ledger when it has no events
	 */
	@Nullable
	private static Ledger sendLedger(final Ledger oLedger)
	{
		if (null == oLedger)
		{
			LOGGER.log(Level.SEVERE, "Error in sendLedger().  Trying to send a null ledger.");
			return null;
		}

		// Runs some useful diagnostic tests on the incoming argument, essentially
		// walking the vectors of data to ensure that they exist.
		List<LedgerEventsItem> loLedgerEvents = getLedgerEvents(oLedger);
		int iNumberOfEvents = loLedgerEvents.size();
		if (0 == iNumberOfEvents)
		{
			LOGGER.log(Level.WARNING, "Ledger has no events in sendLedger().");
			// Returns the empty input itself, so the caller removes nothing.
			return oLedger;
		}

		// Gathers a new ledger of successfully pushed-out events to send back.
		LOGGER.log(Level.INFO, "Sending " + iNumberOfEvents + " events in sendLedger().");
		Ledger oSuccessfulLedger = new Ledger();
		List<LedgerEventsItem> loSuccessfulEvents = new Vector<LedgerEventsItem>();
		oSuccessfulLedger.setEvents(loSuccessfulEvents);

		// Sends the ledger to the Kinesis stream.
		boolean bOnline = true;
		KinesisRecordsResponse oResponse = null;
		try
		{
			oResponse = oSendClient.streamsAppIdEventsPut(szAppId, oLedger);
		}
		catch (ApiClientException e)
		{
			// Keeps all events for a later retry when the request fails.
			bOnline = false;
			oUserData.iWarningHttpFailed++;
			String szError = e.getErrorMessage();
			LOGGER.log(Level.WARNING, "Warning: Can't send ledger.  Network not online (" + szError + ").");
			if ((null == szError) || (true == szError.isEmpty()))
			{
				LOGGER.log(Level.WARNING, "Are you running in the main UI thread?");
				e.printStackTrace();
			}
		}

		int iReportedFailures = 0;
		if (null != oResponse)
		{
			iReportedFailures = oResponse.getFailedRecordCount().intValue();
		}
		int iActualFailures = 0;
		int iActualRecords = 0;
		int iReportedRecords = 0;
		List<KinesisRecordsResponseRecordsItem> loRecords = null;

		// Essentially NULL responses indicate failure.
		if (null == oResponse)
		{
			// Mark and count the probable failure.
			if (true == bOnline)
			{
				LOGGER.log(Level.SEVERE, "Error in sendLedger().  Null response.");
				oUserData.iErrorNullResponse++;
				// A null response while online counts every event as sent, so they are removed
				// from the cache and not retried.
				loSuccessfulEvents.addAll(loLedgerEvents);
			}
		}
		else
		{
			loRecords = oResponse.getRecords();

			if (null == loRecords)
			{
				// Mark and count the probable failure.
				LOGGER.log(Level.SEVERE, "Error in sendLedger().  Null response records.");
				oUserData.iErrorNullResponse++;
				loSuccessfulEvents.addAll(loLedgerEvents);
			}
			else
			{
				iReportedRecords = loRecords.size();
				if (iNumberOfEvents != iReportedRecords)
				{
					LOGGER.log(Level.SEVERE, "Error in sendLedger().  Improper response records.");
					oUserData.iErrorInvalidResponseCount++;
					// When the record count doesn't match the events, all events are taken as sent
					// and per-record results are ignored, because indexes can't be paired.
					loRecords = null;
					loSuccessfulEvents.addAll(loLedgerEvents);
				}
			}
		}

		// Parses out the responses to test reported success/failure.
		if (null != loRecords)
		{
			int iIndex = 0;

			// Parse the provided response records to get success details.
			for (KinesisRecordsResponseRecordsItem oResponseRecord : loRecords)
			{
				// An empty or missing shard ID marks a record that Kinesis did not store. Records
				// are matched to events by position.
				String szShardId = oResponseRecord.getShardId();
				if (null == szShardId || (true == szShardId.equals("")))
				{
					iActualFailures++;
				}
				else
				{
					iActualRecords++;
					try
					{
						loSuccessfulEvents.add(loLedgerEvents.get(iIndex));
					}
					catch (Exception e)
					{
						LOGGER.log(Level.SEVERE, "Error: Exception in sendLedger() reading event " + iIndex + " from the ledger.");
						e.printStackTrace();
						oUserData.iErrorUnknown++;
					}
				}
				iIndex++;
			}
		}

		// Updates the pending events list.
		oUserData.iPendingEventsFailed = iNumberOfEvents - loSuccessfulEvents.size();

		// Parses through to search for if the transaction was a success overall.
		if (null == loRecords)
		{
			// This counts as a TRANSACTION failure, not an EVENT failure.
			LOGGER.log(Level.WARNING, "Transaction Failed.");
			oUserData.iErrorTransactionFailure++;
			iActualFailures = iNumberOfEvents;
		}
		// Overall transaction was a success.
		else
		{
			// Counts the transaction and its single record results.
			LOGGER.log(Level.INFO, "Transaction Succeeded.");
			LOGGER.log(Level.INFO, "Report: " + iReportedFailures + " failed.  " + iReportedRecords + " succeeded.");
			LOGGER.log(Level.INFO, "Actual: " + iActualFailures + " failed.  " + iActualRecords + " succeeded.");
			oUserData.iTransactionSuccessCount++;
			oUserData.iErrorSingleRecordFailure += iActualFailures;
			oUserData.iRecordSuccessCount += iActualRecords;
		}

		// Counts a retry for failed events and drops them after too many retries.
		if (iActualFailures > 0)
		{
			// Offline failures don't advance the retry counter, so events are dropped only after
			// repeated failures while online. Starting from -1, the sixth such failure (the fifth
			// retry) reaches 5 and triggers the drop.
			if (true == bOnline)
			{
				// When online, we count it towards an event error.
				oUserData.iFailedEventRetries++;
			}

			// These events are being _dropped_
			if (5 <= oUserData.iFailedEventRetries)
			{
				LOGGER.log(Level.SEVERE, "Error: Discarding " + iActualFailures + " events after " + oUserData.iFailedEventRetries + " retries.");
				oUserData.iRecordsDropped += iActualFailures;
				oUserData.iFailedEventRetries = -1;
				// Adding every event marks them all as handled, so removeSentEvents drops the
				// failed ones from the cache together with those actually sent.
				loSuccessfulEvents.addAll(loLedgerEvents);
			}
		}
		else
		{
			// Resets to -1, the starting value, so the next failure begins a new retry count at 0.
			oUserData.iFailedEventRetries = -1;
		}

		// High-level status update.
		LOGGER.log(Level.INFO, "Counting Stats: \n   Unknown Errors: " + oUserData.iErrorUnknown + "\n   Null Responses: " + oUserData.iErrorNullResponse + "\n   Invalid Response Counts: " + oUserData.iErrorInvalidResponseCount + "\n   Failed HTTP When Connected: " + oUserData.iErrorHttpFailedConnected + "\n   Failed HTTP (Expected): " + oUserData.iWarningHttpFailed + "\n   Total Transaction Failures: " + oUserData.iErrorTransactionFailure + "\n   Total Transaction Successes: " + oUserData.iTransactionSuccessCount + "\n   Single Record Failures: " + oUserData.iErrorSingleRecordFailure + "\n   Single Record Successes: " + oUserData.iRecordSuccessCount + "\n   Dropped Record Count: " + oUserData.iRecordsDropped + "\n   Pending Failed Events: " + oUserData.iPendingEventsFailed + "\n   Retries: " + oUserData.iFailedEventRetries);

		// Makes the success ledger the return/pass-out value.
		return oSuccessfulLedger;
	}

	/**
	 * Processes the incoming ledger event queue, removes the sent events and saves the user data.
	 *
	 * @param bForceFlush
	 */
	private static void processIncomingLedger(final boolean bForceFlush)
	{
		// Sends the ledger if needed and drops the sent events from the cache.
		Ledger oSuccessfulLedger = processLedger(oIncomingLedger, bForceFlush);
		removeSentEvents(oSuccessfulLedger);

		// Reestablishes the state of the cache and user data.
		List<LedgerEventsItem> loLedgerEvents = getLedgerEvents(oIncomingLedger);
		oUserData.iPendingEventsTotal = loLedgerEvents.size();
		oUserData.iPendingEventsDistinct = oUserData.iPendingEventsTotal;
		// Clearing iLastEvent lets the next pass measure duplicates from time 0 again, since the
		// whole ledger is rescanned each time.
		oUserData.iLastEvent = new BigDecimal(0);
		boolean bNoError = true;
		int iStatus = 0;
		if (true == bDiskAccessSupported)
		{
			iStatus = saveUserData();
			if (0 != iStatus)
			{
				bNoError = false;
			}
		}
		if (false == bNoError)
		{
			LOGGER.log(Level.SEVERE, "Error: Failed to save user data to " + szUserDataFile);
		}
	}

	/**
	 * Main flush and update logic to be run on each new event.
	 *
	 * @param oLedger ledger may be empty
	 * @param bForceUpload sends the ledger regardless of the upload threshold
	 * @return The events which were sent to the Helios service, or null when nothing was sent
	 */
	private static Ledger processLedger(final Ledger oLedger, final boolean bForceUpload)
	{
		// Calculates the number of ledger events.
		List<LedgerEventsItem> loLedgerEvents = getLedgerEvents(oLedger);
		int iNumberOfEvents = loLedgerEvents.size();

		// Ensures the user data state is updated and clean.
		boolean bFlushEvents = bForceUpload;
		int iStatus = 0;
		// initialize() returns at once after the first success, so this call only redoes setup
		// when an earlier one failed.
		iStatus = initialize();
		if (0 != iStatus)
		{
			// On failure, user data is rebuilt in memory and a send is forced, since the threshold
			// counters can't be trusted.
			LOGGER.log(Level.SEVERE, "Error: Failed to read user data from " + szUserDataFile);
			// Tries to save the user data again.
			recreateUserData();

			// The user data is unreliable, so all the events are sent immediately.
			bFlushEvents = true;
		}

		// Process the incoming ledger against usage statistics to determine if
		// the uploading threshold has been met.
		LOGGER.log(Level.INFO, "Processing ledger: " + iNumberOfEvents + " events.");
		// The pending counters are rebuilt from the ledger on every pass rather than carried over.
		oUserData.iPendingEventsTotal = 0;
		oUserData.iPendingEventsDistinct = 0;
		BigDecimal iDay, iDelta;
		for (LedgerEventsItem oLedgerEvent : loLedgerEvents)
		{
			// converts the event time into days and increments once per day that the app's used.
			BigDecimal iEventTime = oLedgerEvent.getEvent().getTime();

			// iDay = iEventTime / (24 * 60 * 60 * 1000)
			try
			{
				// Event times are milliseconds. 86400000 is 24*60*60*1000, so a time of 172800000
				// gives day 2, rounded down.
				iDay = iEventTime.divide(new BigDecimal(86400000), RoundingMode.DOWN);
			}
			catch (ArithmeticException ae)
			{
				iDay = oUserData.iLastDayUsed;
				ae.printStackTrace();
			}

			BigDecimal iDayAfterLastUsed;
			try
			{
				// iDayAfterLastUsed = oUserData.iLastDayUsed + 1;
				iDayAfterLastUsed = oUserData.iLastDayUsed.add(new BigDecimal(1));
			}
			catch (ArithmeticException ae)
			{
				iDayAfterLastUsed = iDay;
				ae.printStackTrace();
			}

			// Moves all analysis to the current LastDayUsed when an event occurs in the
			// early morning hours (before 4 a.m.)
			if (true == iDay.equals(iDayAfterLastUsed))
			{
				// iTimeOfDay = iEventTime % (24 * 60 * 60 * 1000)
				BigDecimal iTimeOfDay = null;
				try
				{
					// The remainder is the milliseconds into the day. For example, 90000000 %
					// 86400000 gives 3600000, which is hour 1 and so counts as early morning.
					iTimeOfDay = iEventTime.remainder(new BigDecimal(86400000), new MathContext(8, RoundingMode.DOWN));
				}
				catch (ArithmeticException ae)
				{
					iTimeOfDay = new BigDecimal(0);
					ae.printStackTrace();
				}

				// iHour = iTimeOfDay / (60 * 60 * 1000)
				BigDecimal iHour;
				try
				{
					iHour = iTimeOfDay.divide(new BigDecimal(3600000), RoundingMode.DOWN);
				}
				catch (ArithmeticException ae)
				{
					// If the hour can't be computed it is forced to 24, which is never below 4, so
					// the event keeps its own day.
					iHour = new BigDecimal(24);
					ae.printStackTrace();
				}

				// IF iHour < 4 (Four A.M.)
				if (true == (new BigDecimal(4)).compareTo(iHour) > 0)
				{
					LOGGER.log(Level.INFO, "Early morning event.");
					iDay = oUserData.iLastDayUsed;
				}
			}

			// Counts the days on which the app is used.
			if (false == oUserData.iLastDayUsed.equals(iDay))
			{
				// New usage day!
				LOGGER.log(Level.INFO, "App used on a new day.");

				// iDifference = (iDay - oUserData.iLastDayUsed)
				int iDifference;
				BigDecimal ibDifference;
				try
				{
					// The 8-digit MathContext limits precision; if the difference can't be
					// represented as an exact int, one day is assumed.
					ibDifference = iDay.subtract(oUserData.iLastDayUsed, new MathContext(8, RoundingMode.DOWN));
				}
				catch (ArithmeticException ae)
				{
					ibDifference = new BigDecimal(1);
					ae.printStackTrace();
				}
				try
				{
					iDifference = ibDifference.intValueExact();
				}
				catch (ArithmeticException ae)
				{
					iDifference = 1;
					ae.printStackTrace();
				}

				// Updates the days-used values as appropriate.
				if (0 == oUserData.iUsedPerDayCounter)
				{
					oUserData.iPercentUsedPerDay = 100;
				}
				else
				{
					// This is integer arithmetic, so 1 / iDifference / iUsedPerDayCounter is 0
					// unless both are 1. For example, a difference of 1 day and a counter of 1 add
					// 1, while a difference of 2 days adds 0.
					oUserData.iPercentUsedPerDay = oUserData.iPercentUsedPerDay + 1 / iDifference / oUserData.iUsedPerDayCounter;
				}
				oUserData.iUsedPerDayCounter++;

				// Updates days used and the last used.
				oUserData.iDaysUsed++;
				oUserData.iLastDayUsed = iDay;
			}

			// Counts every event; distinct events are counted below.
			oUserData.iPendingEventsTotal++;

			iDelta = null;
			try
			{
				// iDelta = (iEventTime - oUserData.iLastEvent)
				iDelta = iEventTime.subtract(oUserData.iLastEvent, new MathContext(8, RoundingMode.DOWN));
			}
			catch (ArithmeticException ae)
			{
				iDelta = new BigDecimal(0);
				ae.printStackTrace();
			}

			// Treats an event less than a second after the last distinct event as a duplicate,
			// as long as no more than ten duplicates are pending.
			if (((oUserData.iPendingEventsTotal - oUserData.iPendingEventsDistinct) <= 10) &&
				((new BigDecimal(0)).compareTo(iDelta) <= 0) &&
				((new BigDecimal(1000)).compareTo(iDelta) > 0))
			{
				continue;
			}
			oUserData.iPendingEventsDistinct++;
			// iLastEvent advances only on distinct events, so the one-second window is measured
			// from the last event that was counted.
			oUserData.iLastEvent = iEventTime;
		}

		// Always flushes when nothing can be cached on disk.
		if (false == bDiskAccessSupported)
		{
			// Without a disk cache, events would exist only in memory, so every pass sends at
			// once.
			bFlushEvents = true;
		}

		// Works out the upload threshold unless a flush is already required.
		int iUploadThreshold = 0;
		if (false == bFlushEvents)
		{
			// Uses the configured events per upload.
			iUploadThreshold = iFlushThresholdSize;
			// With at most 10 days of use and a threshold above 3, any single distinct event
			// triggers an upload.
			if ((3 < iUploadThreshold) && (10 >= oUserData.iDaysUsed))
			{
				// Don't flush so many during first few days.
				iUploadThreshold = 1;
			}

			// Adjusts to compensate for any previously failed attempts.
			if (oUserData.iPendingEventsFailed > 0)
			{
				if (5 < iUploadThreshold)
				{
					// Halving and then adding the failures means 30 pending plus 4 failed gives 15
					// + 4 = 19. Thresholds of 5 or below are not halved.
					iUploadThreshold = iUploadThreshold / 2;
				}
				iUploadThreshold += oUserData.iPendingEventsFailed;
			}

			// Flushes once enough distinct events are pending.
			if (iUploadThreshold <= oUserData.iPendingEventsDistinct)
			{
				bFlushEvents = true;
			}
			else
			{
				bFlushEvents = false;
			}

			// Extreme adjustment to compensate for any previously failed attempts.
			if (oUserData.iPendingEventsFailed > oUserData.iPendingEventsDistinct)
			{
				bFlushEvents = true;
				iUploadThreshold = oUserData.iPendingEventsDistinct;
			}
		}

		// Provides debugging information.
		LOGGER.log(Level.INFO, "Flushing Events?: " + bFlushEvents + " - " + oUserData.iPendingEventsDistinct + "/" + iUploadThreshold);

		// Sends all pending events when flushing.
		Ledger oSuccessfulLedger = null;
		if (true == bFlushEvents)
		{
			// oLedger is the live incoming ledger. sendLedger only reads it; removal of sent
			// events happens afterwards in removeSentEvents.
			oSuccessfulLedger = sendLedger(oLedger);
		}

		return oSuccessfulLedger;
	}


	//=====================================================================================
	//=====================================================================================
	//=====================================================================================
	// Debugging Section


	static void __Debug_clearEventCache()
	{
		recreateUserData();
		// The empty ledger makes writeLedgerToCache delete the cache file.
		oIncomingLedger = new Ledger();
		getLedgerEvents(oIncomingLedger);
		writeLedgerToCache(oIncomingLedger);
		iNumberOfNewEvents = 0;
	}
}
