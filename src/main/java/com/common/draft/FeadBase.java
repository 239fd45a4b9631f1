/*
 * Defaults for every method of the record contract: MANAGER data type, zero category and primary
 * values, null master and upper data, a no-op parent setter and timestamp writing on. Implementors
 * override only what differs.
 */
package com.common.draft;

import com.common.draft.model.DataType;
import com.common.draft.model.MasterData;
import com.common.draft.model.UpperData;

public interface FeadBase {

    default DataType dataType() {return DataType.MANAGER;}

    default int categoryType() {
        return 0;
    }

    default long categoryValue() {
        return 0;
    }

    default MasterData getMasterData() {
        return null;
    }

    /**
     * Does nothing unless overridden, so types that keep no parent link ignore the call.
     */
    default void setUpperData(int upperId, Class upperClass) {
    }

    default UpperData getUpperData() {
        return null;
    }

    default long getPrimaryValue() {
        return 0L;
    }

    default boolean writeTimeStamp() {return true;}
}
