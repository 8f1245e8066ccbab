/*
 * A patient row in patient_table whose id is supplied by the caller, not by the database; equals
 * and hashCode both use only id, so two objects with the same id but different names count as one
 * key in a HashSet or HashMap.
 */
package com.belvirio.terumoapp.datamodel;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity(tableName = "patient_table")
public class Patient implements Serializable {
    @PrimaryKey(autoGenerate = false)
    public int id;
    public String name = "";
    public Integer sex;
    public Integer age;
    public String bed;

    @Override
    public int hashCode() {
        return id;//做为key来查的hash
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Patient)) return false;
        if (o == this) return true;
        if ((id == ((Patient) o).id)) return true;
        return false;
    }
}
