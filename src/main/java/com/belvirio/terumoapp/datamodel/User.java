/*
 * Holds a user's id, name, role and avatar as numbers and text.
 */
package com.belvirio.terumoapp.datamodel;

public class User {
    public int id;
    public String name;
    public int role;
    public int avatar;

    public User() {
    }
}
