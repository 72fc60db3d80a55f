package com.zenrelix.ascema.endpointclassification.types;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Outcome of adding, checking or re-training a classification template: success, a message, and
 * the files grouped under a name (for example the class each checked file fell into).
 */
public class TrainingResult {

    private boolean isSuccess;
    private String message;
    /**
     * Starts empty and is filled through getResult.
     */
    private final Map<String, List<FileHolder>> result = new HashMap<>();

    public TrainingResult() {
    }

    public boolean isIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, List<FileHolder>> getResult() {
        return result;
    }
}
