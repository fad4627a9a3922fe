/*
 * Contract for reading and writing the whole AppData object; the store type and description both
 * default to the implementing class's simple name.
 */
package com.pritelor.fin360.persistence;

import com.pritelor.fin360.model.AppData;

import java.io.IOException;

public interface DataStore {
    AppData read();

    void write(AppData data) throws IOException;

    default String getStoreType() {
        return getClass().getSimpleName();
    }

    default String description() {
        return getStoreType();
    }
}
