package it.lannorio.customprefs;

import android.preference.Preference;

/**
 * Implemented by the activity hosting a CountryPreference: its delete button asks for the
 * preference to be removed.
 */
public interface PreferenceDelete {
	/**
	 * Receives the preference whose delete button was pressed.
	 */
	void removePreference(Preference p);
}
