package org.lanvalix.trackerlib.protocol;

import org.lanvalix.trackerlib.ble.BleManager;
import org.lanvalix.trackerlib.ble.GattSession;

/**
 * Callback contract for a data-sync state machine.
 *
 * <p>Subclasses drive the actual conversation with a connected tracker. The
 * lifecycle is: {@link #start} to begin, then {@link #onHeader} and
 * {@link #onPacket} for inbound frames, and {@link #stop} on teardown.
 *
 * @see ArchiveSyncHandler
 */
public abstract class SyncHandler {

	/** Begin the handshake with the tracker. */
	public abstract void start(GattSession connection, BleManager bleManager);

	/** Observe an inbound notification header frame. */
	public abstract void onHeader(String[] header);

	/** Handle an inbound notification data packet. */
	public abstract void onPacket(String[] packet);

	/** Cancel any pending work and disconnect. */
	public abstract void stop();
}
