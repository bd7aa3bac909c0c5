/*
 * Runs the main activity under Robolectric against a created SSHTunnelService whose binder is
 * handed to bindService. The first test clicks the first two settings rows and checks that their
 * boxes and preferences toggle. The second sends the Stop menu item's start-service intent to the
 * service. It then checks for the disconnected title, a logged message and a self-stop.
 */
package renz.javacodez.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.widget.ListView;

import dev.rlb.bestvpn.use2free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import renz.javacodez.vpn.fragment.SettingsFragment;
import renz.javacodez.vpn.service.SSHTunnelService;

import unnamed.StringCodec;
import unnamed.TunnelSettings;
import unnamed.VpnBridge;

@RunWith(RobolectricTestRunner.class)
public class KmTunnelVpnMainTest {

	public Application app;
	public ServiceController<SSHTunnelService> service;
	public KmTunnelVpnMain activity;

	// Opens the main screen with the service's own binder handed to its bindService, as the system would
	@Before
	public void open() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SSHTunnelService.class).create();
		// Must run before the activity is built. setup() calls onCreate, whose bindService would
		// otherwise get no connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SSHTunnelService.class), service.get().onBind(null));
		// setup() takes the activity through create, start and resume, so the fragment's list
		// exists for the tests.
		activity = Robolectric.buildActivity(KmTunnelVpnMain.class).setup().get();
	}

	@Test
	public void aClickOnABoxChecksItAndStoresItUnderItsHiddenKey() {
		SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = activity.findViewById(android.R.id.list);
		TunnelSettings settings = TunnelSettings.getInstance(activity);

		// Row 0 is the Google DNS box. The first click checks it and stores true, and the second
		// returns both to false.
		list.performItemClick(null, 0, 0);
		assertTrue(fragment.googleDnsPref.isChecked());
		assertTrue(settings.isDnsEnabled());
		list.performItemClick(null, 0, 0);
		assertFalse(fragment.googleDnsPref.isChecked());
		assertFalse(settings.isDnsEnabled());

		// Row 1 is the custom payload box, stored under its own decoded key.
		list.performItemClick(null, 1, 0);
		assertTrue(fragment.customPayloadPref.isChecked());
		assertTrue(settings.preferences.getBoolean(StringCodec.decode(-6297244446519054997L), false));
	}

	@Test
	public void stopReachesTheTitleAndTheLogAndStopsTheService() {
		// Clearing the title and the recorded starts first means the asserts see only the effects
		// of this click.
		activity.setTitle("");
		shadowOf(app).clearStartedServices();
		shadowOf(activity).clickMenuItem(R.string.stop);
		// Robolectric records started services without running them. The recorded intent is passed
		// to onStartCommand with flags 0 and start id 1.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

		// The title arrives through the status listener that the activity registered in
		// onServiceConnected.
		assertEquals(app.getString(R.string.disconnected), activity.getTitle().toString());
		assertTrue(VpnBridge.logger.logs.contains(StringCodec.decode(-6297290144971084437L)));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
