/*
 * Server notification of type TEST_CONNECT_APP that hands an endpoint the connect app
 * configuration to test; an @class property tells Jackson which subtype to build.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;

/**
 * Server notification to test a connect app.
 * 
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.MINIMAL_CLASS, 
    include = JsonTypeInfo.As.PROPERTY, 
    property = "@class")
public class TestConnectAppServerMessage extends ServerNotificationBase {
  private static final long serialVersionUID = 1L;
  
  @JsonProperty
  private ConnectAppConfiguration config;
  
  /**
   * Used for deserialization: config stays null until Jackson fills the annotated field, and no
   * notification type is passed to the superclass here.
   */
  public TestConnectAppServerMessage() {
  }

  public TestConnectAppServerMessage(ConnectAppConfiguration cc) {
    super(NotificationType.TEST_CONNECT_APP);
    this.config = cc;
  }
  
  public ConnectAppConfiguration getConfig() {
    return config;
  }
}
