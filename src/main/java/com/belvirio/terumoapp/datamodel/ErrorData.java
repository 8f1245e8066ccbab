/*
 * Holds the parts of an error reply: status code, error text, message and code string.
 */
package com.belvirio.terumoapp.datamodel;

public class ErrorData {
    public int statusCode;
    public String error;
    public String message;
    public String code;
}
