/*
 * Holds the organization token returned together with the member's organization and role.
 */
package com.belvirio.terumoapp.datamodel;

public class OrgAuthResponse {
    public String token;

    public Member member;
}
