package org.brirolor.samplebroker.interfaces;

/**
 * A service that the broker core sets up once it is connected, before the first message.
 */
public interface Initializable
{
  void initialize (BrokerContext broker);
}
