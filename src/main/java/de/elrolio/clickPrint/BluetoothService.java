/*
 * Runs a Bluetooth serial link to one printer on two worker threads and reports each state change
 * to the handler. connect cancels any old threads and starts a ConnectThread. When its blocking
 * connect succeeds, connected hands the socket to a ConnectedThread, which reads until the stream
 * ends, while write sends to that thread's output stream from the caller's thread. The state and
 * both thread fields are changed only under the service's monitor. Each thread carries a cancelled
 * flag, so a thread shut down by start, connect or stop reports neither success nor failure; a
 * failure in either thread sets STATE_NONE and sends its own message type.
 */
package de.elrolio.clickPrint;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Keeps the connection to the receipt printer over RFCOMM (serial port profile) and reports
 * its state, the printer's name and failures to the handler with MainActivity's message types.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;			// doing nothing
	public static final int STATE_LISTEN = 1;		// idle, ready to connect
	public static final int STATE_CONNECTING = 2;	// connecting to a printer
	public static final int STATE_CONNECTED = 3;	// connected to a printer

	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Read and written only under the monitor; write copies the thread reference under the monitor
	 * but writes outside it, so the monitor is not held during printer I/O.
	 */
	private int mState = STATE_NONE;

	public BluetoothService(Context context, Handler handler) {
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state and arg2 is unused; since setState is synchronized, the
		// messages are queued in the order the states were set.
		mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any connection and waits, ready for the next connect. */
	public synchronized void start() {
		cancelThreads();
		setState(STATE_LISTEN);
	}

	/** Connects to the printer in the background. */
	public synchronized void connect(BluetoothDevice device) {
		// Cancelling first keeps at most one connect or connection alive. The state is set after
		// start, and connected and failed need this monitor, so STATE_CONNECTING always reaches
		// the handler before the thread's own result does.
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Runs on ConnectThread under the monitor. mConnectThread is only cleared, not cancelled,
	 * because its cancel would close the socket being handed over. The name message goes out
	 * before STATE_CONNECTED, so the handler knows the name when it sees the state.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/** Sends the bytes to the connected printer; without a connection they are dropped. */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * Not synchronized itself; every caller holds the monitor. Each flag is set before its socket
	 * closes, so the pending connect or read then fails without calling back.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * State message first, then the specific one; a lost link gives MESSAGE_STATE_CHANGE with
	 * STATE_NONE, then MESSAGE_CONNECTION_LOST.
	 */
	private synchronized void failed(int messageType) {
		setState(STATE_NONE);
		mHandler.obtainMessage(messageType).sendToTarget();
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		/**
		 * volatile because cancel runs on another thread and must see the socket created in run;
		 * if cancel comes before the socket exists, only the flag stops the hand-over.
		 */
		private volatile BluetoothSocket mmSocket;
		private volatile boolean cancelled;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "unable to connect", e);
				if (!cancelled) failed(MainActivity.MESSAGE_UNABLE_CONNECT);
				return;
			}
			// Checked again because cancel may come while connect is blocked.
			if (!cancelled) connected(mmSocket, mmDevice);
		}

		void cancel() {
			cancelled = true;
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private volatile boolean cancelled;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		// reads until the printer goes away
		public void run() {
			byte[] buffer = new byte[256];
			try {
				InputStream in = mmSocket.getInputStream();
				// read blocks until data arrives; end of stream gives -1, and closing the socket
				// by cancel gives an IOException, and either ends the loop.
				while (in.read(buffer) != -1) {
					// the printer's answers are not used
				}
			} catch (IOException e) {
				Log.e(TAG, "disconnected", e);
			}
			// Every end of the loop counts as a lost connection unless cancel set the flag first.
			if (!cancelled) failed(MainActivity.MESSAGE_CONNECTION_LOST);
		}

		void write(byte[] buffer) {
			try {
				OutputStream out = mmSocket.getOutputStream();
				out.write(buffer);
				out.flush();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		void cancel() {
			cancelled = true;
			// Closing the socket is what ends the blocked read in run; the flag set before it
			// keeps run from reporting a lost connection.
			interrupt();
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connected socket failed", e);
			}
		}
	}
}
