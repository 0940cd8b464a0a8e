/*
 * District record with an id, its name in three language variants and a code, all public fields.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class DistrictObject {

    /**
     * A Long, so an unset id stays null.
     */
    public Long id;
    public String nameEN;
    public String nameZHHK;
    public String nameZHCN;
    public String code;

    @Override
    public String toString() {
        return "DistrictObject{" +
                "id=" + id +
                ", nameEN='" + nameEN + '\'' +
                ", nameZHHK='" + nameZHHK + '\'' +
                ", nameZHCN='" + nameZHCN + '\'' +
                ", code='" + code + '\'' +
                '}';
    }

}
