package com.zenrelix.ascema.endpointcommon.messages;

/**
 * Kinds of messages an agent (or a secondary manager relaying for one) sends to a manager. The
 * managers' handlers switch on these, and PRE_REGISTER also travels by name in the "ascema-tmt"
 * JMS header. The names are the same as those of {@link MessageType}, which older messages still
 * use.
 */
public enum AgentMessageType {
    /**
     * First contact from an agent, before it is registered; it asks for the manager's public key.
     */
    PRE_REGISTER,

    /**
     * Maps deviceId to a connected agent.
     */
    REGISTER,

    /**
     * Agent heartbeat.
     */
    PING,

    /**
     * Agent logs out.
     */
    BYE,

    /**
     * Agent sends job results, on the large message queue.
     */
    JOB_RESULTS,

    /**
     * Result of a status change (such as pause or cancel) of an in-progress job.
     */
    UPDATE_JOB_STATE,

    /**
     * Agent asks for the email address set for its device.
     */
    GET_EMAIL,

    /**
     * Agent sends its sync folders or database drivers.
     */
    UPDATE_DEVICE_CAPABILITES,

    /**
     * The email address was changed on the agent.
     */
    UPDATE_EMAIL,

    /**
     * Agent sends its log.
     */
    SEND_LOG,

    /**
     * Result of testing credentials.
     */
    CONNECTION_RESPONSE,

    /**
     * Results of testing several credentials.
     */
    CONNECTION_RESPONSE_MULTIPLE,

    /**
     * Answer to a check whether Alfresco is on the endpoint.
     */
    ALFRESCO_PATH,

    /**
     * Answer to a check whether Atlassian is on the endpoint.
     */
    ATLASSIAN_PATH,

    /**
     * Aspects found by the agent.
     */
    ASPECTS,

    /**
     * A batch of cloud users and groups to pick from.
     */
    CLOUD_USERS,

    /**
     * Cloud items, as a response to a server request.
     */
    CLOUD_ITEMS,

    /**
     * Progress of a running job.
     */
    JOB_PROGRESS,

    /**
     * An error entry for the server audit log.
     */
    SERVER_ERROR_AUDIT_LOG,

    /**
     * Results of a database test query.
     */
    DATABASE_TEST_QUERY_RESULTS,

    /**
     * Live diagnostic data of the agent.
     */
    AGENT_DIAGNOSTIC_DATA,

    /**
     * Agent asks for a newer classification model.
     */
    REQUEST_CLASSIFICATION_MODEL,

    /**
     * Results of testing a Jira/Confluence connect app.
     */
    CONNECT_APP_TEST_RESULTS;
}
