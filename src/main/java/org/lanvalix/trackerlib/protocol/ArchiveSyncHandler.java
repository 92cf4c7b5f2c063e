/*
 * Pulls stored step records from a tracker over a GATT session, as a state machine advanced by
 * onPacket. Each send step sets state, writes a framed command after writeTimeout and schedules
 * pollTask, which re-sends the pending value every pollDelay until the next packet arrives and
 * onPacket cancels it. Every packet also re-arms the idle timer, and if that timer fires, finish
 * tears the session down. After the record count arrives, b1 headers say how many c1 packets make
 * a page, and processPages decrypts and reports each complete page before asking for the next. All
 * timers run on one main-looper Handler created in start, so start must come before onPacket or
 * stop.
 */
package org.lanvalix.trackerlib.protocol;

import android.os.Handler;
import android.os.Looper;

import org.lanvalix.trackerlib.ble.BleManager;
import org.lanvalix.trackerlib.ble.GattSession;
import org.lanvalix.trackerlib.ble.PacketCodec;
import org.lanvalix.trackerlib.protocol2.AesPacketCrypto;
import org.lanvalix.trackerlib.protocol2.BleProtocolConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Drives the pull sync conversation.
 *
 * A state machine walks the tracker through time-set → query → index → ack →
 * data request → page collection → processing, re-sending its last command
 * until the tracker responds.
 */
public final class ArchiveSyncHandler extends SyncHandler {

	/** How long to wait before re-sending the last command. */
	private static long pollDelay = 500;

	/** Spacing between chained commands. */
	private static long writeTimeout = 100;

	/** The single shared idle timer — armed at start, reset on every packet that arrives. */
	private static long idleTimeout = 30000;

	/**
	 * Internal sync states, in the order they are visited.
	 */
	final static class SyncState {
		/**
		 * Plain int constants compared with ==; finish reports completed only when state equals
		 * done.
		 */
		public final static int idle = 1, linked = 2, timeSet = 3, queried = 4, indexed = 5, ackSent = 6,
				dataRequested = 7, pageRequested = 8, done = 9;
		private final static int allStates[] = { idle, linked, timeSet, queried, indexed, ackSent, dataRequested,
				pageRequested, done };

		protected SyncState() {
		}
	}

	/**
	 * Created in start, so all three runnables run on the main thread.
	 */
	private Handler uiHandler;
	private BleManager bleManager;
	/**
	 * pollTask and requestTask each re-post themselves, so they repeat until removed by cancelPoll
	 * or cancelRequest; timeoutTask ends the session.
	 */
	private Runnable pollTask, requestTask, timeoutTask;

	GattSession connection;

	/** Paging bookkeeping. */
	private int expectedCount, expectedPackets, storedCount, totalStored;
	/**
	 * lastTag holds the tag of the page being collected, so a repeated b1 header with the same tag
	 * does not wipe packets already held.
	 */
	private String lastTag, lastHeader;
	private boolean collecting;
	/**
	 * Keyed by the index in element 1 of each c1 packet, so a re-sent packet is stored once.
	 */
	private HashMap<Integer, String[]> packetsByIndex;

	private int state;

	public ArchiveSyncHandler() {
		state = SyncState.idle;
		pollTask = new Runnable() {
			@Override
			public void run() {
				connection.resendPendingValue();
				schedulePoll();
			}
		};
		requestTask = new Runnable() {
			@Override
			public void run() {
				requestNextPage();
			}
		};
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				finish();
			}
		};
		expectedCount = expectedPackets = storedCount = totalStored = 0;
		collecting = false;
	}

	// -- SyncHandler overrides ---------------------------------------------

	@Override
	public void start(GattSession connection, BleManager bleManager) {
		this.connection = connection;
		this.bleManager = bleManager;
		uiHandler = new Handler(Looper.getMainLooper());
		state = SyncState.linked;
		// The c0 ready reply that answers this address frame drives the rest of the handshake.
		this.connection.writeValueAfterDelay(PacketCodec.buildAddressFrame(this.connection.address), writeTimeout);
		// If no packet arrives within idleTimeout, finish runs with state not done and reports
		// disconnected.
		uiHandler.postDelayed(timeoutTask, idleTimeout);
	}

	@Override
	public void stop() {
		finish();
	}

	@Override
	public void onHeader(String[] header) {
		// Only a six-element header starting c0 b1 updates lastHeader.
		if (header.length == 6 && header[0].equals("c0") && header[1].equals("b1")) {
			lastHeader = header[4];
		}
	}

	@Override
	public void onPacket(String[] packet) {
		// a packet arrived — (re)arm the single idle timer
		cancelTimeout();
		uiHandler.postDelayed(timeoutTask, idleTimeout);
		// The tracker answered, so stop re-sending; any branch below that sends the next command
		// schedules a fresh poll.
		cancelPoll();

		if (packet[0].equals("c0")) {
			// The ready reply is matched in any state; in UPDATE mode an empty 0xAA frame is sent
			// and the session ends as completed.
			if (packet.length == 8 && packet[4].equals("40") && packet[5].equals("6f") && packet[6].equals("6b")) {
				if (bleManager.syncMode == BleManager.SyncMode.UPDATE) {
					// connect-only mode: complete without syncing
					connection.writeValue(PacketCodec.buildFrame((byte) 0xAA, new byte[0]));
					state = SyncState.done;
					finish();
				} else {
					sendTimeSync();
				}
			}
			// Each reply is acted on only in its matching state, so a late duplicate for an
			// earlier step is ignored.
			if (packet[1].equals("a1") && state == SyncState.timeSet) {
				// time accepted (status 01), else retry
				if (packet[4].equals("01"))
					sendStatusQuery();
				else
					sendTimeSync();
			}
			if (packet[1].equals("a2") && state == SyncState.queried) {
				// query accepted (status 01), else retry
				if (packet[4].equals("01"))
					sendIndexRequest();
				else
					sendStatusQuery();
			}
			if (packet[1].equals("a3")) {
				// index accepted (status 01), else retry
				if (packet[4].equals("01")) {
					// Status 01 for a3 is expected twice: the first moves to ackSent and sends
					// 0xA3 with FF, the second moves on to the data request.
					if (state == SyncState.indexed) {
						state = SyncState.ackSent;
						connection.writeValueAfterDelay(
								PacketCodec.buildFrame((byte) 0xA3,
										new byte[] { (byte) Integer.parseInt("FF", 16) }),
								writeTimeout);
						schedulePoll();
					} else if (state == SyncState.ackSent)
						sendDataRequest();
				} else
					sendIndexRequest();
			}
			// Not gated by state; it ends only once totalStored has reached expectedCount.
			if (packet[1].equals("a7")
					&& packet[4].equals("01") && totalStored >= expectedCount) {
				// every record stored
				state = SyncState.done;
				finish();
			}
			if (packet[1].equals("a8") && state == SyncState.dataRequested) {
				if (packet[4].equals("01")) {
					// Record count comes from elements 5 and 6; it is reported, then acknowledged
					// with a 0xA7 frame carrying 01.
					expectedCount = BleProtocolConstants.parseHexPair(packet[5], packet[6]);
					bleManager.notifyNumberOfRecord(connection.address, expectedCount);
					bleManager.setTrackerStatus(BleManager.statusSyncData);
					state = SyncState.pageRequested;
					byte[] ackPayload = new byte[] { (byte) Integer.parseInt("01", 16) };
					connection.writeValueAfterDelay(
							PacketCodec.buildFrame((byte) 0xA7, ackPayload),
							writeTimeout);
					schedulePoll();
				}
				else
					sendDataRequest();
			}
			if (packet[1].equals("b1")) {
				// a new header announces how many data packets follow
				String tag = packet[2];
				// Updated on every b1 header, even when the tag repeats.
				expectedPackets = Integer.parseInt(packet[5], 16);
				// A new tag stops re-requesting the previous page; collection restarts only when
				// the new page has at least one packet.
				if (!tag.equals(lastTag)) {
					lastTag = tag;
					cancelRequest();
					if (expectedPackets > 0) {
						if (packetsByIndex != null)
							packetsByIndex.clear();
						else
							packetsByIndex = new HashMap<Integer, String[]>();
						collecting = true;
					}
				}
			}
		}

		if (packet[0].equals("c1") && collecting) {
			int index = Integer.parseInt(packet[1], 16);
			// Out-of-range or repeated indices are dropped, so a page of 3 completes exactly when
			// indices 0, 1 and 2 are all held.
			if (index >= 0 && index < expectedPackets && !packetsByIndex.containsKey(index)) {
				packetsByIndex.put(index, packet);
				if (packetsByIndex.size() == expectedPackets) {
					collecting = false;
					processPages();
				}
			}
		}
	}

	// -- capability / state steps ------------------------------------------

	public void schedulePoll() {
		uiHandler.postDelayed(pollTask, pollDelay);
	}

	private void cancelPoll() {
		uiHandler.removeCallbacks(pollTask);
	}

	private void sendTimeSync() {
		state = SyncState.timeSet;
		// Each field is sent as its binary value: minute 45 formats to hex 2d, which parses back
		// to byte 45.
		String[] time = new SimpleDateFormat("yy:MM:dd:HH:mm:ss").format(new Date()).split(":");
		byte[] payload = new byte[] {
				(byte) Integer.parseInt(String.format("%02x", Integer.parseInt(time[0], 10)), 16),
				(byte) Integer.parseInt(String.format("%02x", Integer.parseInt(time[1], 10)), 16),
				(byte) Integer.parseInt(String.format("%02x", Integer.parseInt(time[2], 10)), 16),
				(byte) Integer.parseInt(String.format("%02x", Integer.parseInt(time[3], 10)), 16),
				(byte) Integer.parseInt(String.format("%02x", Integer.parseInt(time[4], 10)), 16),
				(byte) Integer.parseInt(String.format("%02x", Integer.parseInt(time[5], 10)), 16) };
		connection.writeValueAfterDelay(
				PacketCodec.buildFrame((byte) 0xA1, payload), writeTimeout);
		schedulePoll();
	}

	private void sendStatusQuery() {
		state = SyncState.queried;
		byte[] payload = new byte[] {
				(byte) Integer.parseInt("0f", 16), (byte) Integer.parseInt("00", 16) };
		connection.writeValueAfterDelay(
				PacketCodec.buildFrame((byte) 0xA2, payload), writeTimeout);
		schedulePoll();
	}

	private void sendIndexRequest() {
		state = SyncState.indexed;
		// Fifteen bytes counting 0x00 up to 0x0e in order.
		byte[] payload = new byte[] {
				(byte) Integer.parseInt("00", 16), (byte) Integer.parseInt("01", 16), (byte) Integer.parseInt("02", 16),
				(byte) Integer.parseInt("03", 16), (byte) Integer.parseInt("04", 16), (byte) Integer.parseInt("05", 16),
				(byte) Integer.parseInt("06", 16), (byte) Integer.parseInt("07", 16), (byte) Integer.parseInt("08", 16),
				(byte) Integer.parseInt("09", 16), (byte) Integer.parseInt("0a", 16), (byte) Integer.parseInt("0b", 16),
				(byte) Integer.parseInt("0c", 16), (byte) Integer.parseInt("0d", 16), (byte) Integer.parseInt("0e", 16) };
		connection.writeValueAfterDelay(
				PacketCodec.buildFrame((byte) 0xA3, payload), writeTimeout);
		schedulePoll();
	}

	private void sendDataRequest() {
		state = SyncState.dataRequested;
		connection.writeValueAfterDelay(
				PacketCodec.buildFrame((byte) 0xA8, new byte[0]),
				writeTimeout);
		schedulePoll();
	}

	private void requestNextPage() {
		// Re-sent every pollDelay via requestTask until a new tag arrives or finish runs.
		connection.writeValue(
				PacketCodec.buildFrame((byte) 0xB1,
						new byte[] { (byte) Integer.parseInt(lastTag, 16) }));
		uiHandler.postDelayed(requestTask, pollDelay);
	}

	// -- paging done --------------------------------------------------------

	private void processPages() {
		ArrayList<String> rawBytes = new ArrayList<String>();
		// Keys are exactly 0 to size minus 1, since the range check and the size test in onPacket
		// guarantee it.
		for (int i = 0; i < packetsByIndex.size(); i++) {
			String[] packet = packetsByIndex.get(i);
			if (packet == null || packet.length < 3)
				continue;
			// Length byte clamped to the elements present: a 20-element packet with length 0c
			// yields elements 3 through 14.
			int length = Math.max(0, Math.min(Integer.parseInt(packet[2], 16), packet.length - 3));
			rawBytes.addAll(Arrays.asList(packet).subList(3, length + 3));
		}
		// each record is 12 bytes
		int recordCount = rawBytes.size() / 12;
		byte[] byteArray = new byte[rawBytes.size()];
		for (int i = 0; i < byteArray.length; i++)
			byteArray[i] = (byte) Integer.parseInt(rawBytes.get(i), 16);

		// On a decrypt failure this stays empty, so the loop below reports nothing but paging
		// still continues.
		byte[] decrypted = new byte[0];
		try {
			decrypted = AesPacketCrypto.decryptWithDefaultKey(byteArray);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String[] decryptedHex = PacketCodec.toHexStrings(decrypted);
		// Rows are bounded by both recordCount and the decrypted length: 36 bytes give 3 rows,
		// with bytes 2 to 7 as date and time, 8 and 9 as interval, 10 and 11 as steps.
		for (int row = 0; row < recordCount && (row + 1) * 12 <= decryptedHex.length; row++) {
			int b = row * 12;
			// Year byte is offset from 2000, so 0x18 gives 2024.
			String year = String.format("%04d", 2000 + Integer.parseInt(decryptedHex[b + 2], 16));
			String month = String.format("%02d", Integer.parseInt(decryptedHex[b + 3], 16));
			String day = String.format("%02d", Integer.parseInt(decryptedHex[b + 4], 16));
			String hour = String.format("%02d", Integer.parseInt(decryptedHex[b + 5], 16));
			String minute = String.format("%02d", Integer.parseInt(decryptedHex[b + 6], 16));
			String second = String.format("%02d", Integer.parseInt(decryptedHex[b + 7], 16));
			String interval = String.format("%02d",
					BleProtocolConstants.parseHexPair(decryptedHex[b + 8], decryptedHex[b + 9]));
			String steps = String.format("%02d",
					BleProtocolConstants.parseHexPair(decryptedHex[b + 10], decryptedHex[b + 11]));

			// skip empty records (zero date or zero steps)
			if ((year.equals("2000") && month.equals("00") && day.equals("00")) || steps.equals("00"))
				continue;

			long epochSecond = BleProtocolConstants.toEpochSeconds(year, month, day, hour, minute, second);
			// storedCount counts only records that passed the empty-record check.
			bleManager.notifyStepRecord(connection.address, epochSecond, Integer.parseInt(interval), Integer.parseInt(steps));
			storedCount++;
		}

		// The per-page count is folded into the running total and cleared for the next page.
		totalStored += storedCount;
		storedCount = 0;
		// The next page is requested before the completion check; if the total is reached, finish
		// removes that pending request.
		requestNextPage();

		if (totalStored >= expectedCount) {
			state = SyncState.done;
			finish();
		}
	}

	// -- teardown -----------------------------------------------------------

	private void finish() {
		// Counters and tag are cleared but state is kept, so the status below still reflects
		// whether done was reached.
		expectedCount = expectedPackets = storedCount = totalStored = 0;
		lastTag = lastHeader = "";
		collecting = false;
		cancelRequest();
		cancelPoll();
		cancelTimeout();
		// Completed only when state is done; a timeout or stop mid-sync reports disconnected.
		bleManager.setTrackerStatus(
				state == SyncState.done ? BleManager.statusCompleted : BleManager.statusDisconnected);
		bleManager.gatt.disconnect();
	}

	private void cancelRequest() {
		uiHandler.removeCallbacks(requestTask);
	}

	private void cancelTimeout() {
		uiHandler.removeCallbacks(timeoutTask);
	}
}
