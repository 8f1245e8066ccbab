/*
 * One page of patients: paging metadata plus the list of PatientNo entries, both held in private
 * fields and reached only through getters and setters.
 */
package com.belvirio.terumoapp.datamodel;

import java.util.List;

public class PatientListResponse {
    private ResponseMeta meta;

    private List<PatientNo> data;

    public ResponseMeta getMeta() {
        return meta;
    }

    public void setMeta(ResponseMeta meta) {
        this.meta = meta;
    }

    public List<PatientNo> getData() {
        return data;
    }

    public void setData(List<PatientNo> data) {
        this.data = data;
    }
}
