// Stands in for com.google.android.ump.FormError (User Messaging Platform, not served by any
// registry): an error code and message. The stand-in's flows never fail, so none is reported.
package com.google.android.ump;

public abstract class FormError {
    public abstract int getErrorCode();

    public abstract String getMessage();
}
