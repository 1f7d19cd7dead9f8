/*
 * Plays the Unity game's part under Robolectric: pairs the devices named in -Dpaired, has the
 * board stand-in (SensorBoard) send -Dsensor, and calls BTController from a thread of its own as a
 * game does, printing what it polls each frame.
 */
package com.pelbevan.bluetoothunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorBoard.class)
public class UnityHostExample {
	/**
	 * Twenty-five polls with the 100 ms sleep below give about 2.5 seconds of output.
	 */
	private static final int FRAMES = 25;

	@Test
	public void run() throws Exception {
		// Each comma-separated name becomes one bonded device, in order; with no -Dpaired there is
		// a single one called Board.
		String[] names = System.getProperty("paired", "Board").split(",");
		// Index into that list for connectDevice; 0 picks the first name.
		int device = Integer.parseInt(System.getProperty("device", "0"));
		String sensor = System.getProperty("sensor");
		// Set before connectDevice, because the board splits this text when its socket connects;
		// no -Dsensor leaves it empty.
		SensorBoard.text = sensor == null ? "" : Files.readString(Path.of(sensor));

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new LinkedHashSet<>();
		for (int i = 0; i < names.length; i++) {
			// The index as two hex digits keeps addresses distinct, e.g. i = 10 gives
			// 00:11:22:33:44:0A.
			BluetoothDevice paired = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", i));
			shadowOf(paired).setName(names[i]);
			bonded.add(paired);
		}
		shadowOf(adapter).setBondedDevices(bonded);

		// The controller is built and polled on this thread, not the test thread, as a game calls
		// it.
		Thread game = new Thread(() -> {
			BTController controller = new BTController();
			System.out.println("paired: " + Arrays.toString(controller.getBondedDevicesStr()));
			// Connecting can finish later, so the first frames may print connected=false.
			controller.connectDevice(device);
			for (int frame = 0; frame < FRAMES; frame++) {
				System.out.println("frame " + frame + ": connected=" + controller.isItConnected()
						+ " rpm=" + controller.getRpm() + " heartBeat=" + controller.getHeartBeat()
						+ " leftDown=" + controller.getLeftButtonDown() + " leftUp=" + controller.getLeftButtonUp()
						+ " rightDown=" + controller.getRightButtonDown() + " rightUp=" + controller.getRightButtonUp());
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		game.start();
		// Waiting here keeps the test, and Robolectric's environment, alive until every frame is
		// printed.
		game.join();
	}
}
