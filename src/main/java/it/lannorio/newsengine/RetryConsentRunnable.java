/*
 * Posted after a consent form error, it restarts the consent request by calling the activity's
 * checkConsent with the shared globals.
 */
package it.lannorio.newsengine;

class RetryConsentRunnable implements Runnable {
    final ConsentFormListener listener;

    public RetryConsentRunnable(ConsentFormListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.parent.activity.checkConsent(listener.parent.globals);
    }
}
