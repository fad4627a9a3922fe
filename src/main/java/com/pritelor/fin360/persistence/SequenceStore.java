/*
 * Hands out the next number of a sequence keyed by its four string arguments.
 */
package com.pritelor.fin360.persistence;

import java.io.IOException;

public interface SequenceStore {
    int nextSequence(String ruc, String year, String sriCode, String tableCode, int digits) throws IOException;
}
