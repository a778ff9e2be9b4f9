/*
 * Holds the broker's identity and the stream of XStream-serialized objects to the server; the
 * runner builds one per connection and passes it to the services as their context.
 */
package org.brirolor.samplebroker.core;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.brirolor.common.Broker;
import org.brirolor.samplebroker.interfaces.BrokerContext;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.MapConverter;

/**
 * The broker's context: its Broker and its connection to the server, on which messages go out as
 * XStream objects.
 */
public class BrokerConnection implements BrokerContext
{
  private final Broker broker;
  private final ObjectOutputStream out;

  public BrokerConnection (String username, Socket socket) throws IOException
  {
    broker = new Broker(username);
    out = wireFormat().createObjectOutputStream(
        new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), "messages");
    // The username is the first object written, before any service can send, so the server learns
    // who is connecting.
    sendMessage(username);
  }

  /**
   * The XStream both ends of the connection use.
   */
  public static XStream wireFormat ()
  {
    XStream xstream = new XStream();
    // Only types under the org.brirolor packages and Properties are accepted when reading, and
    // Properties is written as a map.
    xstream.allowTypesByWildcard(new String[] { "org.brirolor.**" });
    xstream.allowTypes(new Class[] { Properties.class });
    xstream.registerConverter(new MapConverter(xstream.getMapper(), Properties.class));
    return xstream;
  }

  @Override
  public Broker getBroker ()
  {
    return broker;
  }

  @Override
  public String getBrokerUsername ()
  {
    return broker.getUsername();
  }

  @Override
  public synchronized void sendMessage (Object message)
  {
    // Synchronized so messages from different threads do not interleave; each is flushed at once,
    // and an I/O failure becomes unchecked because the interface declares no exception.
    try {
      out.writeObject(message);
      out.flush();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
