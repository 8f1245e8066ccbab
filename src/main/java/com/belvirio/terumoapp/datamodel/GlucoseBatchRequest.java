package com.belvirio.terumoapp.datamodel;

import java.util.List;

/**
 * Uploads several readings at once for one meter, whose type stays 101.
 */
public class GlucoseBatchRequest {
    public List<GlucoseHistory> glucoses;
    public MeterRequest meter;
    //meter{
    //   type:101,  不用改，一直是101
    //   serialNumber:  仪器ID
    //}
}
