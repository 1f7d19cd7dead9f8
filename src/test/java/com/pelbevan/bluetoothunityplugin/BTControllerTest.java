/*
 * Checks BTController against two paired devices, Bike then Band, with SensorBoard scripting the
 * lines the connected socket delivers. The controller is built on a fresh thread as the game
 * builds it. Tests that connect set the static SensorBoard.text first. Most checks poll a getter
 * until it shows the expected value or five seconds pass. The last test drives BTInputThread over
 * a pipe to check how its run loop ends.
 */
package com.pelbevan.bluetoothunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorBoard.class)
public class BTControllerTest {
	/**
	 * Kept so a test can turn Bluetooth off after pairing.
	 */
	private BluetoothAdapter adapter;

	@Before
	public void pairTwoBoards() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new LinkedHashSet<>();
		for (String name : new String[] {"Bike", "Band"}) {
			// Addresses end in 00 and 01 from the set's size, and the LinkedHashSet keeps Bike
			// first, which listsThePairedDevices relies on.
			BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + bonded.size());
			shadowOf(device).setName(name);
			bonded.add(device);
		}
		shadowOf(adapter).setBondedDevices(bonded);
	}

	/** Builds the controller as the game does: on a thread of its own, with no Looper. */
	private static BTController newController() throws Exception {
		// A timed get fails the test instead of hanging if the constructor blocks; an exception
		// from the constructor comes back wrapped in an ExecutionException.
		FutureTask<BTController> task = new FutureTask<>(BTController::new);
		new Thread(task).start();
		return task.get(5, TimeUnit.SECONDS);
	}

	private static BTController connectedTo(String boardSends) throws Exception {
		// Must come before connectDevice, because the board splits this text when its socket
		// connects.
		SensorBoard.text = boardSends;
		BTController controller = newController();
		controller.connectDevice(0);
		return controller;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms; the assertion fails once five seconds pass without the condition
		// holding.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	@Test
	public void listsThePairedDevices() throws Exception {
		assertArrayEquals(new String[] {"Bike", "Band"}, newController().getBondedDevicesStr());
	}

	@Test
	public void connectsAndReadsRpmAndHeartBeat() throws Exception {
		BTController controller = connectedTo("R120\nB80\n");
		await(controller::isItConnected);
		await(() -> controller.getHeartBeat() == 80);
		// The board sends B80 after R120, so once heart beat reads 80, rpm is expected to be set
		// already.
		assertEquals(120, controller.getRpm());
	}

	@Test
	public void staysDisconnectedWithBluetoothOff() throws Exception {
		SensorBoard.text = "R120\n";
		BTController controller = newController();
		shadowOf(adapter).setEnabled(false);
		AtomicReference<Throwable> crash = new AtomicReference<>();
		// Catches any exception escaping a thread that connectDevice starts, so it can be asserted
		// on below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
		try {
			controller.connectDevice(0);
			Thread.sleep(500);
		} finally {
			// Reset in finally so the handler does not carry over into later tests.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertNull(crash.get());
		assertFalse(controller.isItConnected());
		assertEquals(0, controller.getRpm());
	}

	@Test
	public void eachButtonEventAnswersOnceAndOtherStatesSetNothing() throws Exception {
		BTController controller = connectedTo("E1\nE0\nD1\nD0\nR1\n");
		// R1 comes last, so waiting for rpm 1 means the four button lines were handled first.
		await(() -> controller.getRpm() == 1);
		BooleanSupplier[] getters = {controller::getLeftButtonDown, controller::getLeftButtonUp,
				controller::getRightButtonDown, controller::getRightButtonUp};
		for (BooleanSupplier getter : getters) {
			assertTrue(getter.getAsBoolean());
			assertFalse(getter.getAsBoolean());
		}

		// E and D with values other than 1 or 0 are expected to set no button flag.
		BTController other = connectedTo("E2\nD7\nR1\n");
		await(() -> other.getRpm() == 1);
		assertFalse(other.getLeftButtonDown() || other.getLeftButtonUp()
				|| other.getRightButtonDown() || other.getRightButtonUp());
	}

	@Test
	public void skipsEmptyUnknownAndNonNumericLines() throws Exception {
		// Only R7 is valid; the empty line, unknown X9 and non-numeric Rx must be skipped without
		// ending the reader.
		BTController controller = connectedTo("\nX9\nRx\nR7\n");
		await(() -> controller.getRpm() == 7);
	}

	@Test
	public void runEndsOnCancelAfterTheLineBeingReadAndAtEndOfStream() throws Exception {
		BTController controller = newController();
		PipedOutputStream board = new PipedOutputStream();
		BTInputThread reader = new BTInputThread(new PipedInputStream(board), controller);
		Thread thread = new Thread(reader);
		thread.start();
		board.write("R5\n".getBytes(StandardCharsets.UTF_8));
		await(() -> controller.getRpm() == 5);
		// Cancelling while run waits on the next line: R6 is still applied, then the loop stops.
		reader.cancel();
		board.write("R6\n".getBytes(StandardCharsets.UTF_8));
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(6, controller.getRpm());

		// Set true so the drop to false below shows run marking the controller disconnected at end
		// of stream.
		controller.setConnected(true);
		PipedOutputStream gone = new PipedOutputStream();
		Thread ended = new Thread(new BTInputThread(new PipedInputStream(gone), controller));
		ended.start();
		// Closing the writing end makes reads on the pipe return end of stream.
		gone.close();
		ended.join(5000);
		assertFalse(ended.isAlive());
		assertFalse(controller.isItConnected());
	}
}
