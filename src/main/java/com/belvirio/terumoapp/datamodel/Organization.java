/*
 * Describes an organization: its id, number, name, hospital, department and ward, two feature
 * flags, creator id and creation and update times.
 */
package com.belvirio.terumoapp.datamodel;

import java.util.Date;

public class Organization {
    public int id;
    public String number;
    public String name;
    public String hospital;
    public String department;
    public String ward;
    public boolean gplus;
    public boolean diabetes;
    public int createdBy;
    public Date createdAt;
    public Date updatedAt;
}
