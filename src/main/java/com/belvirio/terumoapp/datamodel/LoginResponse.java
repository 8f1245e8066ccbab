/*
 * Pairs the access token with the details of the logged-in user.
 */
package com.belvirio.terumoapp.datamodel;

public class LoginResponse {
    public RequestToken token;
    public User user;

    public LoginResponse() {
    }
}
