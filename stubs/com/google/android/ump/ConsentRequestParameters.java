// Stands in for com.google.android.ump.ConsentRequestParameters (User Messaging Platform, not
// served by any registry): the parameters of a consent-info update, none of which are set here.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
