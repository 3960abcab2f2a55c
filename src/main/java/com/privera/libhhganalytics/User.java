/*
 * Holds one user's id and ids from named systems. addId fills those ids and sets hasSystemIds;
 * record hands the user to its creating Helios, which makes it current, records session end and
 * start events when the id changes, and an update event if hasSystemIds is set.
 */
package com.privera.libhhganalytics;

import com.privera.helios.model.LedgerEventsItemEventParamsUser;

public class User extends LedgerEventsItemEventParamsUser
{
	public static final String ID_SYSTEM_KOCHAVA = "Kochava";
	public static final String ID_SYSTEM_GOOGLE = "Google";
	public static final String ID_SYSTEM_FACEBOOK = "Facebook";
	public static final String ID_SYSTEM_EMAIL = "e-mail";

	private String userId;
	private Helios creator;
	private boolean hasSystemIds = false;

	User (String paramUserId, Helios paramCreator)
	{
		userId = paramUserId;
		creator = paramCreator;
	}

	public String getUserId ()
	{
		// Null is stored as an empty string, so the equals calls on this result in Helios cannot
		// throw.
		if (null == this.userId)
		{
			this.userId = "";
		}
		return this.userId;
	}

	LedgerEventsItemEventParamsUser getParentCopy ()
	{
		LedgerEventsItemEventParamsUser parentUser = new LedgerEventsItemEventParamsUser ();

		parentUser.setKochavaId (this.getKochavaId ());
		parentUser.setGoogleId (this.getGoogleId ());
		parentUser.setFacebookId (this.getFacebookId ());
		parentUser.setEmail (this.getEmail ());

		return parentUser;
	}

	boolean hasSystemIds ()
	{
		return this.hasSystemIds;
	}

	public User addId (String paramIdSystem, String paramId)
	{
		try
		{
			if (null == paramId)
			{
				paramId = "";
			}

			// A system name that matches none of the four constants changes nothing and leaves
			// hasSystemIds as it was.
			if (User.ID_SYSTEM_KOCHAVA.equals (paramIdSystem))
			{
				setKochavaId (paramId);
				this.hasSystemIds = true;
			}
			else if (User.ID_SYSTEM_GOOGLE.equals (paramIdSystem))
			{
				setGoogleId (paramId);
				this.hasSystemIds = true;
			}
			else if (User.ID_SYSTEM_FACEBOOK.equals (paramIdSystem))
			{
				setFacebookId (paramId);
				this.hasSystemIds = true;
			}
			else if (User.ID_SYSTEM_EMAIL.equals (paramIdSystem))
			{
				setEmail (paramId);
				this.hasSystemIds = true;
			}
		}
		catch (Exception eError)
		{
			eError.printStackTrace ();
		}

		return this;
	}

	public void record ()
	{
		try
		{
			// Recording a user with the same id as the current one skips the session start and end
			// events.
			this.creator.activateUser (this);
		}
		catch (Exception eError)
		{
			eError.printStackTrace ();
		}
	}
}
