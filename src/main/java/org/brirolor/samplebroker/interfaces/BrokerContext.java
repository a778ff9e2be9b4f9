package org.brirolor.samplebroker.interfaces;

import org.brirolor.common.Broker;

/**
 * The broker as its services see it: who it is, and the way to the server.
 */
public interface BrokerContext
{
  Broker getBroker ();

  String getBrokerUsername ();

  void sendMessage (Object message);
}
