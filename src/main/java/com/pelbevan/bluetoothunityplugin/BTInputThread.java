/*
 * Reads newline-terminated commands from the Bluetooth input stream in a loop and turns each one
 * into a state update on BTController. The first character of a line selects a what code and the
 * rest of the line becomes the payload. The Message is handed straight to controller.handleMessage
 * on this thread. When the stream has no more tokens, the controller is marked disconnected and
 * the loop ends; cancel only stops the loop. Parse errors are logged and reading continues with
 * the next line.
 */
package com.pelbevan.bluetoothunityplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.util.Scanner;

public class BTInputThread implements Runnable {
	
	private InputStream inputStream;
	private BTController controller;
	private Scanner scanner;
	private volatile boolean canceled = false;
	private Handler handler;

    public BTInputThread(InputStream iStream,BTController controller){
        this.inputStream = iStream;
        this.scanner = new Scanner(iStream);
        this.controller = controller;
        // Handler(Callback) binds to the Looper of the constructing thread and throws if there is
        // none, so this must be built on a thread that called Looper.prepare, such as
        // BTConnThread.run.
        this.handler = new Handler(controller);
       
        }
 

    public InputStream getInputStream() {
		return inputStream;
	}


	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}


	public void run(){
        
		// Prepares a Looper for this thread, though the loop never runs Looper.loop and dispatches
		// messages itself.
		Looper.prepare();
		
        // cancel sets the flag from another thread, but it is only checked after a blocking
        // hasNext returns.
        while(!this.canceled){	
        	try{
        		
        		// Blocks until a token arrives or the stream ends.
        		if(scanner.hasNext()){
        			String comando = scanner.nextLine();
        		
        			Log.i("Unity", "comando recebido: " + comando.charAt(0));
        			
        			// Example: the line "R75" gives 'R' and the payload "75", so rpm becomes 75.
        			// Other first letters fall through with no update.
        			switch (comando.charAt(0)) {
        			case 'R':
        				Message msgR = Message.obtain(handler,82,comando.substring(1));
        				controller.handleMessage(msgR);
        				break;
        			case 'B':
        				Message msgB = Message.obtain(handler,66,comando.substring(1));
        				controller.handleMessage(msgB);
        				break;
        			case 'D':
        				Log.i("Unity", "Comando de bot\ufffdo pressionado, enviando msg");
        				Message msgD = Message.obtain(handler,68,comando.substring(1));
        				controller.handleMessage(msgD);
        				break;
        			case 'E':
        				Message msgE = Message.obtain(handler,69,comando.substring(1));
        				controller.handleMessage(msgE);
        				break;
        			}
                  
        		}
        		else {
        			// The stream ended: the board is gone.
        			controller.setConnected(false);
        			break;
        		}
        		
        		} catch(NullPointerException e){
        			Log.i("Unity","Erro na thread de input: nullpointer");
        		} catch (StringIndexOutOfBoundsException e) {
        			for (StackTraceElement ste : e.getStackTrace()){
        				Log.i("Unity",ste.toString());
        			}
        			
        			Log.i("Unity","Erro na thread de input: indexoutofbounds");
        		} catch (NumberFormatException e) {
        			Log.i("Unity","Erro na thread de input: numberformat");
        		}
        	
        	}
    	
    }	
       
public Scanner getScanner() {
		return scanner;
	}


	public void setScanner(Scanner scanner) {
		this.scanner = scanner;
	}


	public Handler gethandler() {
		return handler;
	}


	public void sethandler(Handler handler) {
		this.handler = handler;
	}   

/**
 * Takes effect at the next loop check, after any blocking read in progress returns.
 */
public void cancel (){
	this.canceled = true;
	}

}
