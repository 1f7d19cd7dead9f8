/*
 * Holds the state a caller polls for a Bluetooth peripheral: the bonded devices read at
 * construction, a connection flag, the latest rpm and heart-beat values, and four one-shot button
 * flags. connectDevice starts a BTConnThread, which creates a BTInputThread. That thread parses
 * each incoming line and passes it to handleMessage as a Message whose what code picks the field
 * to update. The fields are volatile because those worker threads write them while the caller
 * reads them.
 */
package com.pelbevan.bluetoothunityplugin;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Set;

public class BTController implements Handler.Callback{
	/**
	 * Snapshot taken in the constructor; devices paired later do not appear. getBondedDevicesStr
	 * and connectDevice use the same index order.
	 */
	private BluetoothDevice[] bondedDevices;
	private BTConnThread connThread;
	/**
	 * Each flag is set by handleMessage on the input thread and cleared by its getter. Several
	 * presses between two polls therefore collapse into a single true.
	 */
	private volatile boolean wasLeftButtonPressed = false;
    private volatile boolean wasLeftButtonReleased = false;
    private volatile boolean wasRightButtonPressed = false;
    private volatile boolean wasRightButtonReleased = false;
    private volatile boolean isConnected = false;
	private volatile int rpm = 0;
	private volatile int heartBeat = 0;

	@SuppressLint("HandlerLeak")
	public BTController(){
		// Prepares a Looper on the constructing thread; creating a second BTController on the same
		// thread throws because that thread already has one.
		Looper.prepare();


		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();

		// toArray fixes an order for the set, so position i in the returned names is the same
		// device as index i passed to connectDevice.
		bondedDevices = pairedDevices.toArray(new BluetoothDevice[0]);

	}
	
	public String[] getBondedDevicesStr(){
		String[] devicesStr = new String[bondedDevices.length];
		
		for (int i = 0;i < bondedDevices.length; i++){
			devicesStr[i] = bondedDevices[i].getName();
			Log.i("Unity","dispositivo pareado: " + devicesStr[i]);
		}
		return devicesStr;
	}
	
	/**
	 * device must be an index from getBondedDevicesStr, otherwise ArrayIndexOutOfBoundsException
	 * is thrown. The call returns before the link is up; poll isItConnected to see when it is.
	 */
	public void connectDevice(int device){
		connThread = new BTConnThread(bondedDevices[device],this);
		new Thread(connThread).start();
	}
	
	public boolean isItConnected(){
		return this.isConnected;
	}

	/**
	 * Returns true once after a press is recorded, then false until the next press.
	 */
	public boolean getLeftButtonDown(){
        if(wasLeftButtonPressed){
            wasLeftButtonPressed = false;
            return true;
        }
        else{
            return false;
        }
    }

    public boolean getLeftButtonUp(){
        if(wasLeftButtonReleased){
            wasLeftButtonReleased = false;
            return true;
        }
        return false;
    }
    
    
    public boolean getRightButtonDown(){
        if(wasRightButtonPressed){
            wasRightButtonPressed = false;
            return true;
        }
        else{
            return false;
        }
    }

    public boolean getRightButtonUp(){
        if(wasRightButtonReleased){
            wasRightButtonReleased = false;
            return true;
        }
        else {
            return false;
        }
    }
    
    public int getRpm(){
    	return rpm;
    }
    
    public int getHeartBeat(){
    	return heartBeat;
    }
    
    public void setConnected(boolean connected){
    	isConnected = connected;
    }
    
    @Override
	public boolean handleMessage(Message msg) {
		Log.i("Unity","O handler recebeu a msg");
    	// what is the code BTInputThread assigns to the line's first letter ('B' 66, 'D' 68, 'E'
    	// 69, 'R' 82); obj is the rest of the line as a String.
    	switch(msg.what){
    		case 66:{
    			// A payload that is not an integer throws NumberFormatException, which the input
    			// loop catches before it reads the next line.
    			heartBeat = Integer.valueOf((String)msg.obj);
    			break;
    		}
    		
    		// Payload 1 records a press and 0 a release; any other integer changes nothing. Lines
    		// starting with 'E' update the left-button flags.
    		case 69:{
    			int buttonState = Integer.valueOf((String)msg.obj);
    			if(buttonState == 1){
    				wasLeftButtonPressed = true;
    				Log.i("Unity","Bot\ufffdo direito apertado!");
    			}
    			else if(buttonState == 0)
    			{
    				wasLeftButtonReleased = true;
    				Log.i("Unity","Botão direito solto!");
    			}
    			break;
    		}
    		
    		// Lines starting with 'D' update the right-button flags in the same way.
    		case 68:{
    			int buttonState = Integer.valueOf((String)msg.obj);
    			if(buttonState == 1){
    				wasRightButtonPressed = true;
    				Log.i("Unity","Bot\ufffdo direito apertado!");
    			}
    			else if(buttonState == 0)
    			{
    				wasRightButtonReleased = true;
    				Log.i("Unity","Bot\ufffdo direito solto!");
    			}
    			break;
    		}
    		
    		case 82:{
    			rpm = Integer.valueOf((String)msg.obj);
    			break;
    		}
    	}
    	
		// The caller ignores the return value, since BTInputThread calls this method directly.
		return false;
	}
}
