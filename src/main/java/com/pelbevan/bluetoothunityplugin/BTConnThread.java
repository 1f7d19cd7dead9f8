/*
 * Opens an RFCOMM connection to one bonded device on a background thread, then passes the socket's
 * input stream to a BTInputThread started on its own thread and marks the controller connected.
 * run first builds the socket through connect. It returns early, without calling setConnected, if
 * that left the socket null or if the connection attempt throws, in which case the socket is
 * closed. The socket and stream are kept in fields so the getters can return them after run.
 */
package com.pelbevan.bluetoothunityplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class BTConnThread implements Runnable {
	private BluetoothDevice remoteDevice;
	private BluetoothSocket mSocket;
	private BTController controller;
	private BTInputThread inputThread;
	private InputStream inputStream;
	
	public BTConnThread(BluetoothDevice btDevice, BTController controller) {
		remoteDevice = btDevice;
		
		BluetoothAdapter.getDefaultAdapter();
		
		this.controller = controller;
		
		}
 
    public void run() {
    	// Looper.prepare throws if the calling thread already has a Looper, so run must execute on
    	// a fresh thread, as connectDevice provides. The Handler that BTInputThread creates in its
    	// constructor on this thread needs this Looper.
    	Looper.prepare();
    	
    	this.connect();
    	if (mSocket == null) {
    		return;
    	}
    	
    	try {
            // Blocks until the link is up or the attempt fails with an IOException.
            mSocket.connect();
        } catch (IOException connectException) {
            try {
                mSocket.close();
                Log.i("Unity","Erro ao conectar");
                Log.i("Unity",connectException.getMessage());
            } catch (IOException e) {
            
            }
            return;
        }
    	
    	try{
			inputStream = mSocket.getInputStream();
		} catch (IOException e){
			Log.i("Unity", "Erro ao pegar inputStream");
		}
    	
		// The reader is constructed on this thread, so its Handler binds to the Looper prepared
		// above.
		inputThread = new BTInputThread(inputStream,controller);
		new Thread(inputThread).start();
		
		// Set only after the reader thread has started, so isItConnected becomes true once
		// incoming lines can be handled.
		controller.setConnected(true);
		
		Log.i("Unity","Deu certo conectar!!!");
    }
    
    private void connect (){
    	// Get a BluetoothSocket to connect with the given BluetoothDevice,
    	// using the hidden createRfcommSocket method on channel 1
    	BluetoothSocket tmp = null;
    	
    	try {
    		// Looks up createRfcommSocket(int) by reflection and calls it with channel 1; any
    		// failure leaves mSocket null, so run then ends with the controller not connected.
    		Method m = remoteDevice.getClass().getMethod("createRfcommSocket", int.class);
			tmp = (BluetoothSocket)m.invoke(remoteDevice, 1);
		} catch (Exception e) {
			Log.i("Unity", "falha na cria\ufffd\ufffdo do socket");
		}	
    	
    	mSocket = tmp;
    }
    

	public BluetoothSocket getSocket() {
		return mSocket;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

}
