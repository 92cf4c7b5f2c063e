/*
 * Pairs a tracker's MAC address with the last status string reported for it.
 */
package org.lanvalix.trackerlib.User;

public class Tracker {

	public String trackerMacAddress;
	public String trackerStatus;
	
	public Tracker(String trackerMac) {
		trackerMacAddress = trackerMac;
	}
	
}
