/*
 * Stand-in for CloudRail's SDK class com.cloudrail.si.types.SpaceAllocation. The cloud storage of
 * this stand-in is kept in a folder on this device. This is not CloudRail's code.
 */
package com.cloudrail.si.types;

/**
 * The space of a cloud storage, in bytes: the total space and the part of it already used.
 */
public class SpaceAllocation {

    private Long total;
    private Long used;

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Long getUsed() {
        return used;
    }

    public void setUsed(Long used) {
        this.used = used;
    }
}
