/*
 * Lets the user pick a TV server from two lists: the paired connections saved in AppPreferences,
 * and the servers found by a KryonetDiscover run. A discovered server always pairs with a fresh
 * auth. A paired one is first re-identified through KryonetServerIdentifier and is used only if
 * its serial and build still match; otherwise all saved connection data is wiped. Pairing goes
 * through the ClientKryonet callbacks: onServerPairingStarted opens ServerPairActivity, its code
 * comes back in onActivityResult and is sent as "auth <code>", and onServerPaired returns the
 * server's details to MainActivity. Pausing cancels discovery and resuming restarts it.
 */
package com.pririvex.pririvex_tv_remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.messaging.ClientKryonet;
import com.pririvex.pririvex_tv_remote.messaging.KryonetClientManager;
import com.pririvex.pririvex_tv_remote.messaging.KryonetDiscover;
import com.pririvex.pririvex_tv_remote.messaging.KryonetServerIdentifier;
import com.pririvex.pririvex_tv_remote.messaging.ServerSpec;
import com.pririvex.pririvex_tv_remote.misc.AppPreferences;
import com.pririvex.pririvex_tv_remote.misc.DialogLoadingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerSelectActivity extends AppCompatActivity {
	/**
	 * Matches the ServerPairActivity result in onActivityResult.
	 */
	private final static int REQUEST_PAIR_CODE = 1;

	/**
	 * Set in onPause and cleared in onResume. It is volatile because onKryonetDiscovered reads it
	 * before posting to the UI thread.
	 */
	private volatile boolean isInactive = false;
	private ServersAdapter serversAdapter = null;
	private ServersAdapter serversPairedAdapter = null;
	/**
	 * Null once discovery reports completion or a server is chosen, so a non-null value at resume
	 * means a discovery was cut short.
	 */
	private KryonetDiscover kryonetDiscover = null;
	/**
	 * Holds the client returned by startPairing, so the auth code can be sent through it and the
	 * client can be disconnected on failure.
	 */
	private volatile ClientKryonet pairingClient = null;
	private final DialogLoadingManager dialogLoadingManager = new DialogLoadingManager();
	/**
	 * Records the long-pressed row, because the delete handler reads the item by this position.
	 */
	private int serversPairedSelectedPosition = -1;

	/**
	 * The stored string is compared against toFullDataString() when a paired entry is deleted.
	 */
	private String getLastServerSpecString() {
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"PRIRIVEX_REMOTE_CLIENT_PREFS", MODE_PRIVATE);

		return sharedPreferences.getString("lastServerSpec", null);
	}

	private void clearLastServerSpec() {
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"PRIRIVEX_REMOTE_CLIENT_PREFS", MODE_PRIVATE);
		sharedPreferences.edit().remove("lastServerSpec").apply();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_server_select);

		// Fast connect (requestCode extra REQUEST_CONNECT_FAST) hides both lists. It re-identifies the server from
		// the "prevServerSpec" extra and, if still current, connects without a new auth. That
		// extra must be present and parseable.
		if (isFastConnectRequest()) {
			findViewById(R.id.lists_wrap).setVisibility(View.INVISIBLE);
			final String stringSpec = getIntent().getStringExtra("prevServerSpec");
			final ServerSpec serverSpec = ServerSpec.createFromString(stringSpec);
			serverSpec.forceNewAuth = false;
			new KryonetServerIdentifier(new UpdateServerIdentityCallback(serverSpec, true), serverSpec.address);
			// Returning here skips all list setup, so serversAdapter and serversPairedAdapter stay
			// null in fast-connect mode.
			return;
		}

		fillPairedServersList();
		final ListView serversListPaired = findViewById(R.id.servers_list_paired);
		registerForContextMenu(serversListPaired);
		// A paired entry is re-identified before pairing and keeps its stored forceNewAuth value.
		serversListPaired.setOnItemClickListener((parent, view, pos, id) -> {
			final ServerSpec serverSpec = (ServerSpec) parent.getItemAtPosition(pos);
			new KryonetServerIdentifier(new UpdateServerIdentityCallback(serverSpec, true), serverSpec.address);
		});
		// The position is saved before the menu opens, and returning true consumes the long press.
		serversListPaired.setOnItemLongClickListener((parent, view, pos, id) -> {
			serversPairedSelectedPosition = pos;
			openContextMenu(parent);
			return true;
		});

		final ListView serversList = findViewById(R.id.servers_list);
		serversList.setOnItemClickListener((parent, view, pos, id) -> {
			final ServerSpec serverSpec = (ServerSpec) parent.getItemAtPosition(pos);
			// Servers picked from the discovery list always pair from scratch.
			serverSpec.forceNewAuth = true;
			onServerSelected(serverSpec);
		});
		serversAdapter = new ServersAdapter(this, R.layout.device_name_new, new ArrayList<>());
		serversList.setAdapter(serversAdapter);
		findViewById(R.id.btn_refresh_list).setOnClickListener(v -> doServersDiscovery());
		doServersDiscovery();
	}

	/**
	 * A missing extra defaults to 0, which counts as a normal launch.
	 */
	private boolean isFastConnectRequest() {
		return getIntent().getIntExtra("requestCode", 0) == ConnectSelectActivity.REQUEST_CONNECT_FAST;
	}

	private void fillPairedServersList() {
		final List<ServerSpec> wifiConnections =
				new AppPreferences(getApplicationContext()).getSavedWifiConnections();
		final ServersAdapter adapter = new ServersAdapter(this,
				R.layout.device_name, new ArrayList<>());
		// A null result from preferences leaves the paired list empty. Passing false skips a
		// notify, since the adapter is attached right after.
		if (wifiConnections != null) {
			for (ServerSpec item: wifiConnections)
				adapter.addServer(item, false);
		}
		((ListView)findViewById(R.id.servers_list_paired)).setAdapter(adapter);
		serversPairedAdapter = adapter;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.d("PRIRIVEX_REMOTE", "onCreateContextMenu");

		MenuInflater inflater = getMenuInflater();
		// noinspection SwitchIntDef
		switch (v.getId()) {
			// Only the paired list gets the delete menu; other views get nothing.
			case R.id.servers_list_paired:
				inflater.inflate(R.menu.single_delete, menu);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d("PRIRIVEX_REMOTE", "onContextItemSelected: " + item.getTitle().toString());

		// noinspection SwitchIntDef
		switch (item.getItemId()) {
			case R.id.single_delete:
				final ListView serversList = findViewById(R.id.servers_list_paired);
				final ServersAdapter serversAdapter = (ServersAdapter)serversList.getAdapter();
				final ServerSpec selectedServerSpec = serversAdapter.getItem(serversPairedSelectedPosition);
				new AppPreferences(getApplicationContext()).deleteWifiConnection(selectedServerSpec);
				Log.d("PRIRIVEX_REMOTE", "to delete - " + selectedServerSpec.toFullDataString());
				Log.d("PRIRIVEX_REMOTE", "last - " + getLastServerSpecString());
				// Clears the stored last server when it is the entry being deleted, so it does not
				// outlive the connection.
				if (selectedServerSpec.toFullDataString().equals(getLastServerSpecString()))
					clearLastServerSpec();
				// ArrayAdapter.remove acts on the same list that serverSpecs wraps, so the
				// adapter's own view stays consistent.
				serversAdapter.remove(serversAdapter.getItem(serversPairedSelectedPosition));
				serversAdapter.notifyDataSetChanged();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// noinspection SwitchIntDef
		switch (requestCode) {
			case REQUEST_PAIR_CODE:
				// On cancel or missing data, the pending client is dropped and the loading dialog
				// closes.
				if (resultCode != Activity.RESULT_OK || data == null) {
					Log.e("PRIRIVEX_REMOTE", "ServerSelect error");

					if (pairingClient != null) {
						pairingClient.disconnect();
						pairingClient = null;
					}

					dialogLoadingManager.hideLoadingDialog();
					Toast.makeText(this, R.string.error_common, Toast.LENGTH_LONG).show();
					return;
				}

				// A returned code of 1234 produces "auth 1234".
				final String authMsg = "auth " +
						data.getStringExtra("code");
				pairingClient.sendInThread(authMsg);
				break;
			default:
				break;
		}
	}

	/**
	 * Called when pairing fails. In fast-connect mode there is no list to fall back to, so the
	 * activity also finishes with RESULT_CANCELED.
	 */
	public void onServerPairingError() {
		Toast.makeText(this, getString(R.string.error_common), Toast.LENGTH_LONG).show();
		dialogLoadingManager.hideLoadingDialog();
		if (pairingClient != null)
			pairingClient.disconnect();

		if (isFastConnectRequest()) {
			setResult(Activity.RESULT_CANCELED, new Intent(this, MainActivity.class));
			finish();
		}
	}

	public void onServerPairingStarted() {
		final Intent pairIntent = new Intent(this, ServerPairActivity.class);
		// NO_HISTORY keeps the pairing screen off the back stack once it returns.
		pairIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(pairIntent, REQUEST_PAIR_CODE);
	}

	/**
	 * Passes the server's name, address, port and serial to MainActivity as extras. It also
	 * records the last spec and saves the server's build number under its serial.
	 */
	public void onServerPaired(ServerSpec serverSpec) {
		pairingClient = null;
		final Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.putExtra("ServerSelected", true);
		mainIntent.putExtra("ServerName", serverSpec.name);
		mainIntent.putExtra("ServerIp", serverSpec.address);
		mainIntent.putExtra("ServerTcpPort", serverSpec.tcpPort);
		mainIntent.putExtra("ServerSerial", serverSpec.serverSerial);
		KryonetClientManager.setLastServerSpec(serverSpec);
		Log.d("PRIRIVEX_REMOTE", "Saving server build_num; " + serverSpec.serverSerial + " build_num: " + serverSpec.build);
		new AppPreferences(getApplicationContext()).saveSrvBuildNum(serverSpec.serverSerial, serverSpec.build);

		setResult(Activity.RESULT_OK, mainIntent);
		dialogLoadingManager.hideLoadingDialog();
		// Ends the whole task, not just this activity.
		finishAndRemoveTask();
	}

	/**
	 * Any running discovery is flagged as canceled and dropped before pairing begins, so a resume
	 * does not start it again.
	 */
	private void onServerSelected(ServerSpec serverSpec) {
		if (kryonetDiscover != null) {
			kryonetDiscover.isCanceled = true;
			kryonetDiscover = null;
		}

		Log.d("PRIRIVEX_REMOTE", "onServerSelected; serverSpec: " + serverSpec.toFullDataString());
		dialogLoadingManager.showLoadingDialog(this);
		// Keeps the returned client so onActivityResult can send the auth code through it.
		pairingClient = ClientKryonet.startPairing(serverSpec, this);
	}

	/**
	 * Any earlier run is only flagged as canceled, and the discovered list is emptied before the
	 * new run. The paired list is left untouched.
	 */
	private void doServersDiscovery() {
		if (kryonetDiscover != null)
			kryonetDiscover.isCanceled = true;

		dialogLoadingManager.showLoadingDialog(this);
		serversAdapter.clear();
		serversAdapter.notifyDataSetChanged();
		kryonetDiscover = new KryonetDiscover(this);
		kryonetDiscover.discover();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("PRIRIVEX_REMOTE", "ServerSelectActivity.onResume()");
		// A discovery that the pause canceled starts again, so its loading dialog is hidden.
		if (isInactive && kryonetDiscover != null)
			doServersDiscovery();
		// Cleared only after the check, so the check still sees that a pause happened.
		isInactive = false;
	}

	@Override
	protected void onPause() {
		// The flag is set before canceling, so a discovery finishing now skips its UI work.
		isInactive = true;
		if (kryonetDiscover != null)
			kryonetDiscover.isCanceled = true;

		super.onPause();
	}

	private void removeServersDuplicates() {
		// Only the paired list is de-duplicated; discovered entries are already filtered by
		// address in addServer.
		serversPairedAdapter.removeDuplicates();
	}

	public void onKryonetDiscovered() {
		Log.d("PRIRIVEX_REMOTE", "ServerSelectActivity.onKryonetDiscovered, count: " + serversAdapter.getCount());
		// Clearing the field marks discovery as finished, so onResume will not start it again.
		kryonetDiscover = null;
		if (isInactive)
			return;
		runOnUiThread(this::removeServersDuplicates);
		runOnUiThread(dialogLoadingManager::hideLoadingDialog);
	}

	public void onOneServerDiscovered(ServerSpec serverSpec) {
		// A discovered server first updates any paired entry with the same serial, then joins the
		// discovered list unless its address is already there.
		runOnUiThread(() -> {
			serversPairedAdapter.replaceExactSerialWithNewIpOrBuild(serverSpec);
			serversAdapter.addServer(serverSpec);
		});
	}

	/**
	 * Carries the spec under test, and hands the identify result to checkServerIdentifyActual on
	 * the UI thread.
	 */
	private final class UpdateServerIdentityCallback extends KryonetServerIdentifier.IdentifyCallback {
		private final ServerSpec checkServerSpec;
		private final boolean isFastConnect;

		private UpdateServerIdentityCallback(ServerSpec checkServerSpec, boolean isFastConnect) {
			super();
			this.checkServerSpec = checkServerSpec;
			this.isFastConnect = isFastConnect;
		}

		@Override
		public void onIdentifyReceived(ServerSpec newServerSpec) {
			runOnUiThread(() -> checkServerIdentifyActual(checkServerSpec, newServerSpec));
		}
	}

	/**
	 * Proceeds only when both serial and build match, and then pairs with the freshly reported
	 * spec. For example, a stored build of 10 against a reported 11 takes the else branch, which
	 * wipes lastServerSpec, every saved connection and ConnectionManager's last spec, disconnects,
	 * and ends the task.
	 */
	private void checkServerIdentifyActual(ServerSpec checkServerSpec, ServerSpec actualServerSpec) {
		if (checkServerSpec.serverSerial.equals(actualServerSpec.serverSerial) &&
				checkServerSpec.build == actualServerSpec.build) {
			Log.d("PRIRIVEX_REMOTE", "ServerSelectActivity.checkServerIdentifyActual: ACTUAL");
			onServerSelected(actualServerSpec);
		} else {
			Log.d("PRIRIVEX_REMOTE", "ServerSelectActivity.checkServerIdentifyActual: NOT ACTUAL");
			Toast.makeText(getApplicationContext(), getString(R.string.please_reconnect_to_device), Toast.LENGTH_LONG).show();
			final SharedPreferences prefs =
					getSharedPreferences("PRIRIVEX_REMOTE_CLIENT_PREFS", MODE_PRIVATE);
			prefs.edit().remove("lastServerSpec").apply();
			new AppPreferences(getApplicationContext()).deleteWifiConnections();
			ConnectionManager.setLastServerSpec(null);
			ConnectionManager.disconnect();
			finishAndRemoveTask();
		}
	}

	/**
	 * serverSpecs is a synchronized view of the same ArrayList the ArrayAdapter holds. Edits made
	 * through it do not trigger the adapter's own notify, which is why its callers call
	 * notifyDataSetChanged explicitly.
	 */
	private static final class ServersAdapter extends ArrayAdapter<ServerSpec> {
		private final List<ServerSpec> serverSpecs;
		private final int resourceLayout;

		private ServersAdapter(@NonNull Context context, int resource,
							   @NonNull ArrayList<ServerSpec> specs) {
			super(context, resource, specs);
			resourceLayout = resource;
			serverSpecs = Collections.synchronizedList(specs);
		}

		/**
		 * Duplicates are judged by address alone. A second spec at a known address is dropped even
		 * if its serial differs.
		 */
		private void addServer(final ServerSpec serverSpec, final boolean isNeedNotify) {
			for (ServerSpec spec: serverSpecs) {
				if (spec.address.equals(serverSpec.address)) {
					Log.d("PRIRIVEX_REMOTE", "Duplicate ServerSpec: " + serverSpec.address);
					return;
				}
			}
			serverSpecs.add(serverSpec);
			if (isNeedNotify)
				notifyDataSetChanged();
		}

		private void addServer(final ServerSpec serverSpec) {
			addServer(serverSpec, true);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(resourceLayout, null);

			final ServerSpec serverSpec = getItem(position);
			if (serverSpec != null) {
				final TextView textViewName = convertView.findViewById(R.id.device_name);
				final TextView textViewAddress = convertView.findViewById(R.id.device_address);
				textViewName.setText(serverSpec.name);
				textViewAddress.setText(serverSpec.address);
			}
			return convertView;
		}

		/**
		 * Looks for the first entry with the same serial but a different address or build. It
		 * swaps that entry in preferences (delete the old one, save the new one) and in the list,
		 * then stops. Returns whether anything changed.
		 */
		public boolean replaceExactSerialWithNewIpOrBuild(final ServerSpec serverSpec) {
			boolean areReplaced = false;
			for (int i = 0; i < serverSpecs.size(); i++) {
				final ServerSpec spec = serverSpecs.get(i);
				if (spec.serverSerial.equals(serverSpec.serverSerial) &&
						(!spec.address.equals(serverSpec.address) ||
								spec.build != serverSpec.build)) {
					final AppPreferences appPreferences = new AppPreferences(
							getContext().getApplicationContext());
					appPreferences.deleteWifiConnection(spec);
					appPreferences.saveWifiConnection(serverSpec);
					serverSpecs.set(i, serverSpec);
					areReplaced = true;
					break;
				}
			}
			if (areReplaced)
				notifyDataSetChanged();
			return areReplaced;
		}

		/**
		 * Duplicates are identified by toFullDataString(). For each repeated string only the last
		 * index is collected. For example, [A,B,A] becomes [A,B], while [A,A,A] loses only index 2
		 * per call.
		 */
		private void removeDuplicates() {
			Log.d("PRIRIVEX_REMOTE", "removeDuplicates");
			final ArrayList<Integer> duplicatesIdxs = new ArrayList<>();
			final ArrayList<String> serverSpecStrings = new ArrayList<>(serverSpecs.size());

			for (ServerSpec spec: serverSpecs) {
				Log.d("PRIRIVEX_REMOTE", spec.toFullDataString());
				serverSpecStrings.add(spec.toFullDataString());
			}

			for (ServerSpec spec: serverSpecs) {
				final int posFirst = serverSpecStrings.indexOf(spec.toFullDataString());
				final int posLast = serverSpecStrings.lastIndexOf(spec.toFullDataString());
				if (posFirst != -1 && posLast != -1 && posFirst != posLast &&
						!duplicatesIdxs.contains(posLast)) {
					duplicatesIdxs.add(posLast);
					Log.d("PRIRIVEX_REMOTE", "DUPLICATE: " + posLast);
				}
			}

			// remove from the highest index so earlier removals don't shift later ones
			Collections.sort(duplicatesIdxs, Collections.reverseOrder());
			for (Integer idx: duplicatesIdxs)
				serverSpecs.remove(idx.intValue());

			if (duplicatesIdxs.size() > 0)
				notifyDataSetChanged();
		}
	}
}
