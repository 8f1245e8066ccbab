/*
 * Paging state of a list: current page, take, item and page counts, neighbor-page flags.
 */
package com.belvirio.terumoapp.datamodel;

public class PageMeta {
    public boolean hasNextPage;
    public boolean hasPreviousPage;
    public int itemCount;
    public int pageCount;
    public int take;
    public int page;
}
