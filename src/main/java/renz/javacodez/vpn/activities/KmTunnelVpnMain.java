/*
 * Hosts the settings screen and drives the tunnel service. It binds to SSHTunnelService so that
 * the service's status resource becomes the window title. It turns the Start and Stop menu items
 * into start-service intents that carry an action string. Start first asks the system for VPN
 * consent, and only a RESULT_OK, real or simulated when no consent screen is needed, sends the
 * action. Binding in onCreate and unbinding in onDestroy bracket the time the activity listens.
 */
package renz.javacodez.vpn.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import dev.rlb.bestvpn.use2free.R;

import renz.javacodez.vpn.fragment.SettingsFragment;
import renz.javacodez.vpn.service.SSHTunnelService;

import unnamed.StringCodec;

public class KmTunnelVpnMain extends Activity implements SSHTunnelService.StatusListener, ServiceConnection {

	public SSHTunnelService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start: after a recreation the fragment manager restores SettingsFragment
		// itself, and replacing it would drop the restored instance.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		// BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected comes
		// later, so service stays null until then.
		bindService(new Intent(this, SSHTunnelService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = ((SSHTunnelService.LocalBinder) binder).getService();
		// Registers as listener and pushes the current status at once, so the title is right even
		// if no change follows.
		service.statusListener = this;
		onStatusChanged(service.statusResId);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	@Override
	public void onStatusChanged(int resourceId) {
		setTitle(resourceId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item's id is the same string resource as its title, which lets
		// onOptionsItemSelected compare ids against R.string.start and R.string.stop.
		menu.add(Menu.NONE, R.string.start, Menu.NONE, R.string.start).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, R.string.stop, Menu.NONE, R.string.stop).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.start) {
			// VpnService.prepare returns null when consent is already held. onActivityResult is
			// then called directly with RESULT_OK, so both paths end in one place.
			Intent consent = VpnService.prepare(this);
			if (consent != null)
				startActivityForResult(consent, 0);
			else
				onActivityResult(0, RESULT_OK, null);
		} else if (item.getItemId() == R.string.stop)
			sendAction(StringCodec.decode(-6297290273820103317L));
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A declined consent dialog gives another result code, and nothing is sent.
		if (resultCode == RESULT_OK)
			sendAction(StringCodec.decode(-6297290333949645461L));
	}

	/**
	 * Delivers the action through startService, so it reaches the service whether or not the
	 * binding has connected yet.
	 */
	public void sendAction(String action) {
		startService(new Intent(this, SSHTunnelService.class).setAction(action));
	}

	@Override
	protected void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}
}
