/*
 * Carries the username and password text used to log in.
 */
package com.belvirio.terumoapp.datamodel;

public class LoginRequest {
    public String username;
    public String password;
}
