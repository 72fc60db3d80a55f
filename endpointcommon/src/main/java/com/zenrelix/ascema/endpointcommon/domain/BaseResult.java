package com.zenrelix.ascema.endpointcommon.domain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

/**
 * What an agent sends back for a job: which job and device it belongs to and the file it is
 * about. Results travel to the manager as Java-serialised bytes, so every subclass and what it
 * holds must be Serializable.
 */
public abstract class BaseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The classes that result bytes may hold; any other class is rejected while reading.
     */
    private static final ObjectInputFilter RESULT_FILTER = ObjectInputFilter.Config.createFilter(
            "com.zenrelix.**;java.lang.*;java.util.**;java.time.*;java.math.*;!*");

    /**
     * The kind of result, which the manager uses to route it. Stored results hold the ordinal, so
     * constants are only ever added at the end.
     */
    public enum ResultType {
        SEARCH_RESULT,
        RETRIEVAL_RESULT,
        DATABASE_RESULT,
        UNPROCESSABLE_FILE_RESULT,
        PASSWORD_PROTECTED_RESULT,
        CONFIRM_RESULT,
        QUARANTINE_RESULT,
        RT_PROTECT_RESULT,
        EMBEDDING_RESULT
    }

    private final ResultType type;
    /**
     * The endpoint id of the device, not its display name.
     */
    private final String deviceId;
    /**
     * The task instance the job belongs to.
     */
    private final String jobId;
    private final String createdBy;
    /**
     * The manager that gave out the job; a secondary manager relays results meant for another.
     */
    private final String managerUUID;
    private final String deviceName;
    private final String filePath;
    private final String subPath;
    private final String info;

    /**
     * Used for serialisation/deserialisation.
     */
    protected BaseResult() {
        // Fields start as empty strings, not null.
        this.type = ResultType.SEARCH_RESULT;
        this.deviceId = "";
        this.jobId = "";
        this.createdBy = "";
        this.managerUUID = "";
        this.deviceName = "";
        this.filePath = "";
        this.subPath = "";
        this.info = "";
    }

    /**
     * Takes the device, task instance, creator and manager from the job.
     */
    public BaseResult(ResultType type,
            Job job,
            String deviceName,
            String filePath,
            String subPath,
            String info) {
        this.type = type;
        // The job's values are copied now, so later changes to the job do not reach this result.
        this.deviceId = job.getDeviceId();
        this.jobId = job.getTaskInstanceId();
        this.createdBy = job.getCreatedBy();
        this.managerUUID = job.getManagerUUID();
        this.deviceName = deviceName;
        this.filePath = filePath;
        this.subPath = subPath;
        this.info = info;
    }

    /**
     * The types that hold matches found by a search, either scheduled or real time.
     */
    public static ResultType[] searchAndRealtimeTypes() {
        // A new array is built on each call, so callers may change it.
        return new ResultType[]{ResultType.SEARCH_RESULT, ResultType.RT_PROTECT_RESULT};
    }

    public ByteBuffer toByteBuffer() {
        // SerializationUtils throws SerializationException if this result holds anything that
        // cannot be serialised.
        return ByteBuffer.wrap(SerializationUtils.serialize(this));
    }

    /**
     * Throws SerializationException when the bytes do not hold a result.
     */
    public static BaseResult fromByteArray(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The filter must be set before the first read; setting it after reading has begun
            // throws IllegalStateException.
            in.setObjectInputFilter(RESULT_FILTER);
            return (BaseResult) in.readObject();
        } catch (ClassNotFoundException | IOException | ClassCastException e) {
            // A class the filter rejects raises InvalidClassException, an IOException. Bytes
            // holding some other object raise ClassCastException. Both end here.
            throw new SerializationException(e);
        }
    }

    public ResultType getResultType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getManagerUUID() {
        return managerUUID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSubPath() {
        return subPath;
    }

    public String getInfo() {
        return info;
    }
}
