package com.zenrelix.ascema.knowledgebase.filters;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.ai.vectorstore.filter.Filter;
import org.springframework.ai.vectorstore.filter.FilterExpressionBuilder;

/**
 * Turns a lookup's date ranges into a filter over the metadata stored with each embedded chunk,
 * whose "created_date" and "modified_date" hold epoch milliseconds.
 * <p>
 * A day is read in the manager's time zone: a start day counts from its midnight, an end day up to
 * the next midnight, so the end day itself is included. A chunk whose created date was unknown is
 * stored with 0, so it falls before every start created day.
 */
public final class FilterParser {

    static final String CREATED_KEY = "created_date";
    static final String MODIFIED_KEY = "modified_date";

    private FilterParser() {
    }

    /**
     * @return the bounds set in the filter joined with AND, or empty when no bound is set
     */
    public static Optional<Filter.Expression> toExpression(DateFilter filter) {
        // The filter must not be null; each bound that is set adds one comparison.
        FilterExpressionBuilder b = new FilterExpressionBuilder();
        List<FilterExpressionBuilder.Op> ops = new ArrayList<>();

        if (filter.getStartCreateDate() != null) {
            ops.add(b.gte(CREATED_KEY, startOfDay(filter.getStartCreateDate())));
        }
        if (filter.getEndCreateDate() != null) {
            // lt with the next day's midnight includes the whole end day: an end on the 10th keeps
            // chunks before midnight starting the 11th.
            ops.add(b.lt(CREATED_KEY, startOfDay(filter.getEndCreateDate().plusDays(1))));
        }
        if (filter.getStartModifyDate() != null) {
            ops.add(b.gte(MODIFIED_KEY, startOfDay(filter.getStartModifyDate())));
        }
        if (filter.getEndModifyDate() != null) {
            ops.add(b.lt(MODIFIED_KEY, startOfDay(filter.getEndModifyDate().plusDays(1))));
        }

        if (ops.isEmpty()) {
            return Optional.empty();
        }
        // A single bound needs no and(); with three, they nest as ((a AND b) AND c).
        FilterExpressionBuilder.Op all = ops.get(0);
        for (int i = 1; i < ops.size(); i++) {
            all = b.and(all, ops.get(i));
        }
        return Optional.of(all.build());
    }

    private static long startOfDay(LocalDate day) {
        // Uses the server's zone: with the server at UTC+2, a day starts at 22:00 UTC the day
        // before.
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
