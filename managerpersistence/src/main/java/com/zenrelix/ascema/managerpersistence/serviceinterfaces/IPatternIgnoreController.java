/*
 * Declares a test of whether a result data point should be ignored.
 */
package com.zenrelix.ascema.managerpersistence.serviceinterfaces;

import com.zenrelix.ascema.managerpersistence.results.DataPoint;

public interface IPatternIgnoreController {
    boolean datapointIsIgnored(DataPoint dp);
}
