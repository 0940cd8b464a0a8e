/*
 * Area record with its name in three language variants and its districts, all as public fields
 * with no checks.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.util.List;

public class AreaObject {

    public String areaEN;
    public String areaZhHK;
    public String areaZhCN;
    public List<DistrictObject> districts;
    @Override
    public String toString() {
        // Includes each district's own toString through the list.
        return "AreaObject{" +
                "areaEN='" + areaEN + '\'' +
                ", areaZhHK='" + areaZhHK + '\'' +
                ", areaZhCN='" + areaZhCN + '\'' +
                ", districts=" + districts +
                '}';
    }
    
    
}
