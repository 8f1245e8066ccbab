/*
 * Holds an access token string and its expiredAt time as a long.
 */
package com.belvirio.terumoapp.datamodel;

public class RequestToken {
    public String accessToken;
    public long expiredAt;

    public RequestToken() {
    }
}
