package org.lanvalix.trackerlib.protocol;

import android.os.Handler;
import android.os.Looper;

import org.lanvalix.trackerlib.ble.BleManager;
import org.lanvalix.trackerlib.ble.GattSession;
import org.lanvalix.trackerlib.ble.PacketCodec;
import org.lanvalix.trackerlib.protocol2.AesPacketCrypto;
import org.lanvalix.trackerlib.protocol2.BleProtocolConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Drives the real-time stream conversation.
 *
 * A state machine walks the tracker through time-set → mode-set → query →
 * realtime-start → step-pages, with two page requests (0x15 for older
 * firmware, 0x36 for newer) chosen from the firmware date.
 */
public final class LiveSyncHandler extends SyncHandler {

	/** How long to wait before re-sending the last stream command. */
	private static long pollDelay = 100;

	/** Spacing between chained stream commands. */
	private static long writeTimeout = 50;

	/** The single shared idle timer — armed at start, reset on every packet that arrives. */
	private static long idleTimeout = 30000;

	/** Pages fetched per request. */
	private static int batchSize = 4;

	/**
	 * Internal sync states, in the order they are visited.
	 */
	final static class LiveState {
		public final static int idle = 1, linked = 2, timeSet = 3, modeSet = 4, queried = 5, dataQueried = 6,
				stepsRequested = 7, stepsStarted = 8, pagesRequested = 9, pollingStarted = 10, pagesReceiving = 11,
				done = 12;
		private final static int allStates[] = { idle, linked, timeSet, modeSet, queried, dataQueried, stepsRequested,
				stepsStarted, pagesRequested, pollingStarted, pagesReceiving, done };

		protected LiveState() {
		}
	}

	private Handler uiHandler;
	private BleManager bleManager;
	private Runnable pollTask, timeoutTask;

	GattSession connection;

	/** Paging bookkeeping. */
	private int totalPages, expectedPages, receivedPages, realtimeSteps;
	private boolean collecting, pendingStop;
	private HashMap<Integer, String[]> pages;
	private byte[] key;
	/**
	 * Starts true and is set at step 4 from the firmware date; requestPages reads it to choose
	 * between the ack frame and the one-byte 0x36 command.
	 */
	private boolean legacyMode;

	private int state;

	public LiveSyncHandler() {
		pendingStop = false;
		legacyMode = true;
		state = LiveState.idle;
		pollTask = new Runnable() {
			@Override
			public void run() {
				connection.resendPendingValue();
				schedulePoll();
			}
		};
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				finish();
			}
		};

		totalPages = expectedPages = receivedPages = realtimeSteps = 0;
		collecting = false;
	}

	// -- SyncHandler overrides ---------------------------------------------

	@Override
	public void start(GattSession connection, BleManager bleManager) {
		this.connection = connection;
		this.bleManager = bleManager;
		// Built before any traffic, because every page is decrypted with this per-address key.
		this.key = AesPacketCrypto.buildKey(this.connection.address);
		uiHandler = new Handler(Looper.getMainLooper());
		byte[] bytes = "SAMPLEORG".getBytes(Charset.forName("US-ASCII"));
		// One leading zero byte, then the ASCII bytes, so the buffer is one byte longer than the
		// text.
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 1);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) 0);
		buffer.put(bytes);
		this.connection.writeValueAfterDelay(buffer.array(), writeTimeout);
		state = LiveState.linked;
		schedulePoll();
		uiHandler.postDelayed(timeoutTask, idleTimeout);
	}

	@Override
	public void stop() {
		finish();
	}

	@Override
	public void onHeader(String[] header) {
		// no-op for the live path
	}

	@Override
	public void onPacket(String[] packet) {
		// a packet arrived — (re)arm the single idle timer
		cancelTimeout();
		uiHandler.postDelayed(timeoutTask, idleTimeout);
		// Any reply stops the re-send loop; each send step reschedules it for its own command.
		cancelPoll();

		// step 1: tracker ready → set time
		if (packet[0].equals("80") && BleProtocolConstants.matchesKidsHeader(packet)) {
			sendTime();
		}

		// step 2: time ok → mode select
		if (packet[0].equals("82") && state == LiveState.timeSet) {
			if (packet[1].equals("01"))
				sendSyncStart();
			else
				sendTime();
		}

		// step 3: mode set → query
		if (packet[0].equals("99") && state == LiveState.modeSet) {
			if (packet[1].equals("01")) {
				ByteBuffer buffer = ByteBuffer.allocate(1);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.put((byte) 0x74);
				connection.writeValueAfterDelay(buffer.array(), writeTimeout);
				state = LiveState.queried;
				schedulePoll();
			} else
				sendSyncStart();
		}

		// step 4: package version time → decide paging strategy and start
		if (packet[0].equals("f4") && state == LiveState.queried) {
			// The four fields are joined and read as decimal date digits: "20", "19", "08", "30"
			// give "20190830", which is not before the cutoff.
			String versionTime = packet[1] + packet[2] + packet[3] + packet[4];
			SimpleDateFormat firmwareCutoff = new SimpleDateFormat("yyyyMMdd");
			try {
				Date packageVersionTimeDate = firmwareCutoff.parse(versionTime);
				Date firmwareUpdate = firmwareCutoff.parse("20190823");
				if (packageVersionTimeDate.before(firmwareUpdate)) {
					sendRealtimeStart();
					// Set after the start is sent but before any page request reads it.
					legacyMode = true;
				} else {
					ByteBuffer buffer = ByteBuffer.allocate(1);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					buffer.put((byte) 0x20);
					connection.writeValueAfterDelay(buffer.array(), writeTimeout);
					state = LiveState.dataQueried;
					schedulePoll();
					legacyMode = false;
				}
			} catch (ParseException e) {
				// If the date does not parse, nothing is sent and no poll is scheduled, so only
				// the idle timer ends the session.
				e.printStackTrace();
			}
		}

		// step 5: step-query ok (newer firmware only)
		if (packet[0].equals("a0") && state == LiveState.dataQueried) {
			realtimeSteps = BleProtocolConstants.parseHexQuad(packet[1], packet[2], packet[3], packet[4]);
			sendRealtimeStart();
		}

		// step 6: realtime start → record step quantity
		if (packet[0].equals("93") && state == LiveState.stepsRequested) {
			totalPages = BleProtocolConstants.parseHexQuad(packet[1], packet[2], packet[3], packet[4]);
			// Each page carries ten values, so the record count is pages times ten: 3 pages give
			// 30.
			bleManager.notifyNumberOfRecord(connection.address, totalPages * 10);
			// Zero pages leaves nothing to fetch, so the session completes at once.
			if (totalPages > 0)
				sendStopReading();
			else {
				state = LiveState.done;
				finish();
			}
		}

		// step 7: packet number → request pages
		if (packet[0].equals("98")) {
			expectedPages = Integer.parseInt(packet[1], 16);
			if (state == LiveState.stepsRequested) {
				bleManager.setTrackerStatus(BleManager.statusSyncData);
				if (pages != null)
					pages.clear();
				else
					pages = new HashMap<Integer, String[]>();
				collecting = true;
				// Fewer pages than one batch: a single announced page is fetched at once,
				// otherwise the tracker is switched to one-page batches.
				if (totalPages < batchSize) {
					if (expectedPages == 1) {
						state = LiveState.pagesReceiving;
						requestPages();
					} else
						sendStepMode(1);
				} else if (expectedPages != batchSize) {
					// An announced count other than batchSize triggers a switch to batch mode; the
					// next "98" seen in stepsStarted then starts paging.
					sendStepMode(batchSize);
				} else {
					state = LiveState.pagesRequested;
					requestPages();
				}
			} else if (state == LiveState.stepsStarted && expectedPages == batchSize) {
				state = LiveState.pagesRequested;
				requestPages();
			} else if (state == LiveState.pollingStarted && expectedPages == 1) {
				state = LiveState.pagesReceiving;
				requestPages();
			}
		}

		if (packet[0].equals("97")) {
			if (packet[1].equals("01")) {
				sendStopReading();
			} else {
				pendingStop = true;
				sendAck();
			}
		}

		if (packet[0].equals("b6")) {
			sendAck();
		}

		// step 8: collect pages → step 9: ack/dismiss
		if (packet[0].equals("96") && collecting && packet.length > 17) {
			int position = Integer.parseInt(packet[17], 16);
			// A page whose position is already held was sent again, so it is not counted twice.
			if (!pages.containsKey(position)) {
				pages.put(position, packet);
			}
			if (pages.size() == expectedPages) {
				collecting = false;
				processPages();
			}
		}
	}

	// -- stream control -----------------------------------------------------

	public void schedulePoll() {
		uiHandler.postDelayed(pollTask, pollDelay);
	}

	private void cancelPoll() {
		uiHandler.removeCallbacks(pollTask);
	}

	private void sendTime() {
		ByteBuffer buffer = ByteBuffer.allocate(6);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// local time: UTC plus 8 hours
		long seconds = System.currentTimeMillis() / 1000L + 28800L;
		// putInt takes an int, so a value outside the int range throws instead of wrapping.
		if (seconds < Integer.MIN_VALUE || seconds > Integer.MAX_VALUE)
			throw new IllegalArgumentException(seconds + " cannot be cast to int without changing its value.");
		buffer.put((byte) 2);
		buffer.put((byte) 0);
		// Little-endian: opcode 2, then 0, then the four timestamp bytes low byte first.
		buffer.putInt((int) seconds);
		connection.writeValueAfterDelay(buffer.array(), writeTimeout);
		state = LiveState.timeSet;
		schedulePoll();
	}

	private void sendSyncStart() {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) 0x19);
		buffer.put((byte) 1);
		connection.writeValueAfterDelay(buffer.array(), writeTimeout);
		state = LiveState.modeSet;
		schedulePoll();
	}

	private void sendRealtimeStart() {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) 0x13);
		connection.writeValueAfterDelay(buffer.array(), writeTimeout);
		state = LiveState.stepsRequested;
		schedulePoll();
	}

	private void sendStepMode(int nums) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// The decimal digits are parsed as hex; for 1 and 4 this gives bytes 0x01 and 0x04.
		byte mode = (byte) Integer.parseInt(String.valueOf(nums), 16);
		buffer.put((byte) 0x17);
		buffer.put(mode);
		connection.writeValueAfterDelay(buffer.array(), writeTimeout);
		schedulePoll();
		// Only 1 and batchSize move the state; any other count leaves it unchanged.
		if (nums == batchSize)
			state = LiveState.stepsStarted;
		if (nums == 1)
			state = LiveState.pollingStarted;
	}

	private void sendStopReading() {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) 0x18);
		connection.writeValueAfterDelay(buffer.array(), writeTimeout);
		schedulePoll();
	}

	private void requestPages() {
		if (legacyMode) {
			sendAck();
		} else {
			ByteBuffer buffer = ByteBuffer.allocate(1);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.put((byte) 0x36);
			connection.writeValueAfterDelay(buffer.array(), writeTimeout);
			schedulePoll();
		}
	}

	private void sendAck() {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) 0x15);
		buffer.put((byte) 1);
		connection.writeValueAfterDelay(buffer.array(), writeTimeout);
		schedulePoll();
	}

	// -- paging done --------------------------------------------------------

	private void sendDataAck(boolean syncOk) {
		byte[] payload;
		if (syncOk) {
			// Both acks carry the page count first; the second byte is FF on success and 00
			// otherwise.
			payload = new byte[] { (byte) expectedPages, (byte) Integer.parseInt("FF", 16) };
			connection.writeValue(PacketCodec.wrapFrame(payload));
		} else {
			payload = new byte[] { (byte) expectedPages, (byte) Integer.parseInt("00", 16) };
			connection.writeValue(PacketCodec.wrapFrame(payload));
		}

	}

	private void processPages() {
		Iterator<Integer> iterator = pages.keySet().iterator();
		while (iterator.hasNext()) {
			int k = iterator.next();
			String[] page = pages.get(k);
			// Elements 1 to 16 of each page form one 16-byte block for decryption.
			byte[] byteArray = new byte[16];
			byte[] decrypted = new byte[16];
			for (int j = 1; j <= 16; j++) {
				byteArray[j - 1] = (byte) (Integer.parseInt(page[j], 16) & 255);
			}
			try {
				decrypted = AesPacketCrypto.decryptWithKey(byteArray, key);
			} catch (Exception e) {
				// If decryption throws, decrypted stays all zeros and every value from this page
				// is reported as zero.
				e.printStackTrace();
			}
			for (int j = 1; j <= 16; j++) {
				// Decrypted bytes overwrite the stored hex strings in place; %02x on a byte gives
				// two digits even when negative, so -1 becomes "ff".
				page[j] = String.format("%02x", decrypted[j - 1]);
			}

			// convert the page base timestamp to UTC by backing off the +8 hour offset
			int interval = Integer.parseInt(page[1], 16);
			int baseTime = BleProtocolConstants.parseHexQuad(page[12], page[13], page[14], page[15]) - 28800;
			// Elements 2 to 11 are ten values timed at base plus n times interval: base 1000 and
			// interval 60 give 1000, 1060, up to 1540.
			int s = 2;
			while (s < 12) {
				int steps = Integer.parseInt(page[s], 16);
				bleManager.notifyStepRecord(connection.address, baseTime + ((s - 2) * interval), interval, steps);
				s++;
			}
		}

		// Counts pages and is compared with totalPages, which step 6 read as the page total.
		receivedPages += expectedPages;

		if (receivedPages >= totalPages) {
			sendDataAck(true);
			state = LiveState.done;
			finish();
		} else {
			pages.clear();
			collecting = true;
			if (pendingStop) {
				// a stop was requested while a batch was in flight — ack, reset, then restart
				pendingStop = false;
				sendDataAck(true);
				reset();
				sendRealtimeStart();
			} else if (totalPages - receivedPages < batchSize && state == LiveState.pagesRequested) {
				// fewer than one full batch remains → drop to single-packet batches
				sendDataAck(true);
				sendStepMode(1);
			} else {
				sendDataAck(false);
			}
		}
	}

	// -- teardown -----------------------------------------------------------

	private void finish() {
		// Reported before reset, which zeroes realtimeSteps; only when step 5 read a nonzero count
		// and a listener is set.
		if (realtimeSteps != 0) {
			if (bleManager.listener != null) {
				bleManager.listener.OnNumberOfStep(connection.address, realtimeSteps);
			}
		}
		reset();
		cancelPoll();
		cancelTimeout();
		bleManager.setTrackerStatus(
				state == LiveState.done ? BleManager.statusCompleted : BleManager.statusDisconnected);
		bleManager.gatt.disconnect();
	}

	private void reset() {
		totalPages = expectedPages = receivedPages = realtimeSteps = 0;
		collecting = false;
		// The map is cleared, not dropped, so later batches reuse it.
		if (pages != null)
			pages.clear();
	}

	private void cancelTimeout() {
		uiHandler.removeCallbacks(timeoutTask);
	}
}
