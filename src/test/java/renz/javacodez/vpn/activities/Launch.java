/*
 * Prints the main screen to standard output. It reuses KmTunnelVpnMainTest's setup and then lists
 * the title. It also lists each top-level preference with its checked state or text, and the
 * titles of the options menu items.
 */
package renz.javacodez.vpn.activities;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

// Starts the app in its host (mvn test -Dtest=Launch): opens the main screen and prints what it shows
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void showMainScreen() {
		KmTunnelVpnMainTest screen = new KmTunnelVpnMainTest();
		screen.open();
		KmTunnelVpnMain activity = screen.activity;
		System.out.println("Title: " + activity.getTitle());
		PreferenceScreen preferences = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
		for (int i = 0; i < preferences.getPreferenceCount(); i++) {
			Preference preference = preferences.getPreference(i);
			// Any preference that is not a CheckBoxPreference is cast to EditTextPreference, so
			// the screen must hold only these two kinds.
			Object value = preference instanceof CheckBoxPreference ? ((CheckBoxPreference) preference).isChecked() : ((EditTextPreference) preference).getText();
			System.out.println(preference.getTitle() + ": " + value);
		}
		// A fresh RoboMenu filled by onCreateOptionsMenu shows the items the activity adds, Start
		// and Stop.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("Menu: " + menu.getItem(i).getTitle());
	}
}
