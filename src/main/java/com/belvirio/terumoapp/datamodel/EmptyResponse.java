/*
 * Has no fields and stands for a reply whose body carries no data.
 */
package com.belvirio.terumoapp.datamodel;

public class EmptyResponse {
    public EmptyResponse() {
    }
}
