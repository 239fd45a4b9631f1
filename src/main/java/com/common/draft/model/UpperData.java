/*
 * Holds a serializable reference to a master record as its id plus its class. Both are set once by
 * the constructor and only read through getters.
 */
package com.common.draft.model;

import java.io.Serializable;

public class UpperData implements Serializable {

    private long masterId;
    private Class masterClass;

    public UpperData(long masterId, Class masterClass) {
        this.masterId = masterId;
        this.masterClass = masterClass;
    }

    public Class getMasterClass() {
        return masterClass;
    }

    public long getMasterId() {
        return masterId;
    }
}
