/*
 * Stand-in for the paired sensor board, which can't run here: a Robolectric shadow of the RFCOMM
 * socket that, once connected, sends the board's lines to the plug-in.
 */
package com.pelbevan.bluetoothunityplugin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

@Implements(BluetoothSocket.class)
public class SensorBoard extends ShadowBluetoothSocket {
	/** What the board sends on each connection: newline-ended lines such as "R120". */
	public static String text = "";

	@Implementation
	@Override
	protected void connect() throws IOException {
		super.connect();
		// Each connect replays the same text; empty text sends one blank line.
		String[] lines = text.split("\n");
		PipedOutputStream feeder = getInputStreamFeeder();
		Thread board = new Thread(() -> {
			try {
				for (String line : lines) {
					feeder.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					feeder.flush();
					Thread.sleep(100);
				}
				// A connected board keeps the stream open.
				Thread.sleep(Long.MAX_VALUE);
			} catch (IOException | InterruptedException e) {
				// The stream was closed: the board is gone.
			}
		});
		board.setDaemon(true);
		board.start();
	}
}
