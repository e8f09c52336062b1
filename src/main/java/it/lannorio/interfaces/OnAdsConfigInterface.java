/*
 * Callback that receives a Remote Config activation number.
 */
package it.lannorio.interfaces;

public interface OnAdsConfigInterface {
    void onRemoteConfigCallback(long activationNr);
}
