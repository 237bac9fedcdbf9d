/*
 * Lists the adapter's paired devices, each row showing the name and address on two lines. The
 * addresses go into a parallel list in the same order, so a tapped row's position picks its
 * address for the RESULT_OK intent.
 */
package de.elrolio.clickPrint;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Lists the paired Bluetooth devices; a tap returns the chosen device's address to the caller. */
public class DeviceListActivity extends ListActivity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Entry i belongs to row i, because the same loop fills both lists.
	 */
	private final List<String> addresses = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> devices = new ArrayList<>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// without Bluetooth the list stays empty
		for (BluetoothDevice device : adapter == null ? new HashSet<BluetoothDevice>() : adapter.getBondedDevices()) {
			devices.add(device.getName() + "\n" + device.getAddress());
			addresses.add(device.getAddress());
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, devices));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		// The position comes from a row built from this list, so the index is in range; leaving
		// without a tap leaves the default RESULT_CANCELED.
		intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
