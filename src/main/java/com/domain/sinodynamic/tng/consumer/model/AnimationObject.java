/*
 * Plain record of an animation entry with an id, a name, a zip address and creation and update
 * times, each set through a setter that returns this for chaining.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class AnimationObject {
    /**
     * Primitive, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String name;
    private String zipURL;
    /**
     * Both datetimes are kept as the strings given; no parsing or format check happens here.
     */
    private String createDatetime;
    private String updateDatetime;
    
    
    public long getId() {
        return id;
    }
    public AnimationObject setId(long id) {
        this.id = id;
        return this;
    }
    public String getName() {
        return name;
    }
    public AnimationObject setName(String name) {
        this.name = name;
        return this;
    }
    public String getZipURL() {
        return zipURL;
    }
    public AnimationObject setZipURL(String zipURL) {
        this.zipURL = zipURL;
        return this;
    }
    public String getCreateDatetime() {
        return createDatetime;
    }
    public AnimationObject setCreateDatetime(String createDatetime) {
        this.createDatetime = createDatetime;
        return this;
    }
    public String getUpdateDatetime() {
        return updateDatetime;
    }
    public AnimationObject setUpdateDatetime(String updateDatetime) {
        this.updateDatetime = updateDatetime;
        return this;
    }
}
