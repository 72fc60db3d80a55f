package com.zenrelix.ascema.endpointcommon.domain;

/**
 * What a search result tells about the item it found, whether just received from an agent or
 * stored by the manager.
 */
public interface ISearchResult {

    String getDeviceId();

    String getDeviceName();

    String getFilePath();

    String getSubPath();

    String getJobId();

    NamedArea getNamedArea();

    FileDates getFileDates();

    String getUserOrOtherName();

    String getOwner();

    String getQuarantinePath();

    boolean isQuarantined();
}
