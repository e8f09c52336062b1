/*
 * Holds the push-message permission name as a constant under Manifest.permission.
 */
package it.lannorio.rassegnastampa;

@SuppressWarnings("all")
public final class Manifest {

    public static final class permission {

        /**
         * Permission
         */
        public static final String C2D_MESSAGE = "it.lannorio.rassegnastampa.permission.C2D_MESSAGE";
    }



}
