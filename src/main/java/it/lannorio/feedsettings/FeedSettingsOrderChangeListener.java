package it.lannorio.feedsettings;

/**
 * Told by FeedSettingsAdapter when the user drops a feed in a new place of the order.
 */
public interface FeedSettingsOrderChangeListener {
	/**
	 * Carries no data about which feed moved or where it went.
	 */
	void onOrderChanged();
}
