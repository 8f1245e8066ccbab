/*
 * Plain holder pairing a bed's numeric id with its number text.
 */
package com.belvirio.terumoapp.datamodel;

public class Bed {
    public int id;

    public String number;

    public Bed() {
    }
}
