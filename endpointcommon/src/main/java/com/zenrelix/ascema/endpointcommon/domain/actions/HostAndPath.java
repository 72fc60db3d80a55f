package com.zenrelix.ascema.endpointcommon.domain.actions;

import java.io.Serializable;

/**
 * A path on a host: a device name with a file path, or a cloud host with an item path.
 * Ordered by host, then path, so sorted sets of them group each host's paths together.
 */
public record HostAndPath(String host, String path) implements Serializable, Comparable<HostAndPath> {

    @Override
    public int compareTo(HostAndPath o) {
        // Plain, case-sensitive String order. A null host or path throws, so neither may be null
        // in a sorted set.
        int ret = host.compareTo(o.host);
        if (ret != 0) {
            return ret;
        }
        return path.compareTo(o.path);
    }
}
