package com.zenrelix.ascema.persist;

import java.util.ArrayList;
import java.util.List;

/**
 * The disk space the tables and indexes of the agent's database take.
 */
public class DerbyDbStoreStats {

    /**
     * One table or index: its name as Derby keeps it (upper case) and its size in KB.
     */
    public static class DbStat {

        public final String name;
        public final boolean isIndex;
        public final long sizeKb;

        public DbStat(String name, boolean isIndex, long sizeKb) {
            this.name = name;
            this.isIndex = isIndex;
            this.sizeKb = sizeKb;
        }
    }

    /**
     * getStats hands out this list itself, so a caller that changes it also changes the total.
     */
    private final List<DbStat> stats = new ArrayList<>();

    /**
     * Package-private, so only the database manager fills it.
     */
    void add(DbStat stat) {
        stats.add(stat);
    }

    public List<DbStat> getStats() {
        return stats;
    }

    /**
     * Tables and indexes together.
     */
    public long getTotalSizeInKB() {
        // Zero when there are no stats.
        long total = 0;
        for (DbStat s : stats) {
            total += s.sizeKb;
        }
        return total;
    }
}
