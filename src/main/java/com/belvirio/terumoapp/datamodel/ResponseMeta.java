/*
 * Paging details of a list reply: total, page size, page count, page, neighbor flags.
 */
package com.belvirio.terumoapp.datamodel;

public class ResponseMeta {
    public int total;
    public int pageSize;
    public int pageCount;
    public int page;
    public boolean hasPreviousPage;
    public boolean hasNextPage;
}
