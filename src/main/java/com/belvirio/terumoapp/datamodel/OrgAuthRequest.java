/*
 * Has no fields, so any instance of it carries no data at all.
 */
package com.belvirio.terumoapp.datamodel;

public class OrgAuthRequest {
}
