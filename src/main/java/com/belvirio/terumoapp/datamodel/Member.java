/*
 * Links an organization with the numeric role held in it.
 */
package com.belvirio.terumoapp.datamodel;

public class Member {
    public Organization organization;
    public int role;
}
