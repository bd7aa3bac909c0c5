/*
 * Reads the tunnel's settings from the app's default SharedPreferences through one shared
 * instance. Numeric settings are stored as strings and parsed by getInt, which falls back to a
 * default when the text is missing or not a number. The string getters default to empty and the
 * two flags to false.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TunnelSettings {

	/**
	 * Static and not backed by preferences, so it stays 8080 unless code assigns it.
	 */
	public static int localProxyPort = 8080;
	public static TunnelSettings instance;

	public SharedPreferences preferences;
	/**
	 * Created once at construction. Changes made through it take effect only after apply or
	 * commit.
	 */
	public SharedPreferences.Editor editor;

	public TunnelSettings(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
	}

	/**
	 * synchronized so that concurrent first calls create one instance. It keeps the application
	 * context, so an activity passed in is not held.
	 */
	public static synchronized TunnelSettings getInstance(Context context) {
		if (instance == null)
			instance = new TunnelSettings(context.getApplicationContext());
		return instance;
	}

	public int getTunnelType() {
		return getInt("tunnel_type", 0);
	}

	public int getConnectionType() {
		return getInt("connection_type", 0);
	}

	public int getServerPort() {
		return getInt("server_port", 22);
	}

	public int getAlternatePort() {
		return getInt("alternate_port", 22);
	}

	public String getServerHost() {
		return preferences.getString("server_host", "");
	}

	public String getConnectionMethod() {
		return preferences.getString("connection_method", "");
	}

	public String getProxyHost() {
		return preferences.getString("proxy_host", "");
	}

	public String getProxyPort() {
		return preferences.getString("proxy_port", "");
	}

	public String getDnsResolver() {
		return preferences.getString("dns_resolver", "");
	}

	public String getUsername() {
		return preferences.getString("username", "");
	}

	public String getPassword() {
		return preferences.getString("password", "");
	}

	public boolean isProxyEnabled() {
		return preferences.getBoolean("proxy_enabled", false);
	}

	// The Google DNS box's key, written by SettingsFragment and cleared by the service
	public boolean isDnsEnabled() {
		return preferences.getBoolean(StringCodec.decode(-6297244614022779541L), false);
	}

	/**
	 * The regex "." matches any character except line terminators, so "abc" becomes "***" while
	 * newlines stay.
	 */
	public static String mask(String credential) {
		return credential.replaceAll(".", "*");
	}

	/**
	 * "2222" gives 2222, while "", " 22" or "abc" give defaultValue, because parseInt does not
	 * trim.
	 */
	public int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(preferences.getString(key, ""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
