/*
 * Pairs a task instance with one of its stored search results as a single value.
 */
package com.zenrelix.ascema.managerdomain.actions;

import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;

public record TaskAndSrs(TaskInstance instance, SearchResultStored searchResultStored) {
}
