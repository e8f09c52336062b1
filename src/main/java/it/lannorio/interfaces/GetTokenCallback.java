/*
 * Reports a token request's result: the token, or onFailure.
 */
package it.lannorio.interfaces;

public interface GetTokenCallback {
    void onSuccess(String token);

    void onFailure();
}
