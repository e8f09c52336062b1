/*
 * A ListPreference whose widget area holds a delete button; a flag, changed by hideDelButton and
 * showDelButton, decides on each bind whether the button shows.
 */
package it.lannorio.customprefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import it.lannorio.newsengine.R;

/**
 * Language list preference whose row has a delete button; the button asks the hosting
 * PreferenceDelete activity to remove this preference.
 */
@SuppressWarnings("deprecation")
public class CountryPreference extends ListPreference {
	private boolean delButtonVisible = true;

	public CountryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.country_preference);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		View del = view.findViewById(R.id.deleteCountry);
		// Binding reads the flag every time, so the hide and show methods call notifyChanged to
		// get a rebind.
		del.setVisibility(delButtonVisible ? View.VISIBLE : View.GONE);
		// The hosting context must implement PreferenceDelete, or the cast throws
		// ClassCastException on the first tap.
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PreferenceDelete) getContext()).removePreference(CountryPreference.this);
			}
		});
	}

	public void hideDelButton() {
		delButtonVisible = false;
		notifyChanged();
	}

	public void showDelButton() {
		delButtonVisible = true;
		notifyChanged();
	}
}
