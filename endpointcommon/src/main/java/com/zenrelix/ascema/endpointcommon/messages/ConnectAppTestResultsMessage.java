/*
 * Carries an agent's connect app test outcome, and the host the test ran against, back to the
 * server as a message of type CONNECT_APP_TEST_RESULTS. Jackson builds it through the annotated
 * constructor. An @class property naming the class lets the receiver pick this subtype when
 * reading the JSON.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppTestResults;

import java.io.Serializable;

/**
 * Giving results to a connect app test.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.MINIMAL_CLASS, 
    include = JsonTypeInfo.As.PROPERTY, 
    property = "@class")
public class ConnectAppTestResultsMessage extends MessageBase implements Serializable {
  private static final long serialVersionUID = 1L;
  
  private final ConnectAppTestResults results;
  private final String hostName;
  
  @JsonCreator
  public ConnectAppTestResultsMessage(@JsonProperty("deviceId") String deviceId, 
      @JsonProperty("results") ConnectAppTestResults res,
      @JsonProperty("host") String host) {
    // The message type is fixed here, whatever the JSON holds; the JSON property named host fills
    // hostName.
    super(deviceId, MessageType.CONNECT_APP_TEST_RESULTS);
    this.hostName = host;
    this.results = res;
  }

  /**
   * @return the results
   */
  public ConnectAppTestResults getResults() {
    return results;
  }

  /**
   * @return the hostName
   */
  public String getHostName() {
    return hostName;
  }
}
