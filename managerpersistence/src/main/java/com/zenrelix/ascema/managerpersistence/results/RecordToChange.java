/*
 * A single data point status change, keyed by result and match.
 */
package com.zenrelix.ascema.managerpersistence.results;

record RecordToChange(Long resultId, Long matchId, String status) {
}
