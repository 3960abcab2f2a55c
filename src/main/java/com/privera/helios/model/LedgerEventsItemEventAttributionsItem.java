package com.privera.helios.model;

/**
 * An attribution of the event. Events are sent with an empty list of these, so it has no fields.
 */
public class LedgerEventsItemEventAttributionsItem {

}
