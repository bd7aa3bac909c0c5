/*
 * Shows a settings screen loaded from an XML resource and copies three checkbox preferences into
 * the shared TunnelSettings store. onCreate must run first. It loads the resource, looks up the
 * three checkboxes by key and registers this fragment as their change listener. Each toggle then
 * reaches onPreferenceChange, which sets the box itself and writes the value under a separate
 * encoded key.
 */
package renz.javacodez.vpn.fragment;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import dev.rlb.bestvpn.use2free.R;

import unnamed.StringCodec;
import unnamed.TunnelSettings;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	
	public CheckBoxPreference googleDnsPref;
	public CheckBoxPreference customPayloadPref;
    public CheckBoxPreference graphChartPref;
	
	public TunnelSettings settings;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);	
		settings = TunnelSettings.getInstance(getActivity());
		
		customPayloadPref = (CheckBoxPreference) findPreference("enable_custom_payload_key");
		googleDnsPref = (CheckBoxPreference) findPreference("google_dns_fallback");
		graphChartPref = (CheckBoxPreference) findPreference("remove_graph_chart_key");
		
		googleDnsPref.setOnPreferenceChangeListener(this);
		customPayloadPref.setOnPreferenceChangeListener(this);
        graphChartPref.setOnPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Keys not listed below fall through, so nothing is stored for them. A null or non-Boolean
		// newValue counts as unchecked in every branch.
		switch (preference.getKey()) {
		case "google_dns_fallback":
			googleDnsPref.setChecked(Boolean.TRUE.equals(newValue));
			settings.editor.putBoolean(StringCodec.decode(-6297244614022779541L), Boolean.TRUE.equals(newValue));
			settings.editor.apply();
			break;
		case "enable_custom_payload_key":
			customPayloadPref.setChecked(Boolean.TRUE.equals(newValue));
			settings.editor.putBoolean(StringCodec.decode(-6297244446519054997L), Boolean.TRUE.equals(newValue));
			settings.editor.apply();
			break;
        case "remove_graph_chart_key":
            graphChartPref.setChecked(Boolean.TRUE.equals(newValue));
            settings.editor.putBoolean(StringCodec.decode(-6297238751392420501L), Boolean.TRUE.equals(newValue));
            settings.editor.apply();
            break;
		}
		// Returning false stops the framework from persisting the value under the preference's own
		// key. The box is checked by hand above, and the value is kept only under the encoded key
		// in TunnelSettings.
		return false;
	}
	
}
