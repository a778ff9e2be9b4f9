// Stand-in for the shared model's Competition (the simulation server's model is not served by any registry).
package org.brirolor.common;

import java.util.ArrayList;
import java.util.List;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * The game's brokers (by name) and customers.
 */
public class Competition extends XStreamStateLoggable
{
  private final ArrayList<String> brokers;
  private final ArrayList<CustomerInfo> customers;

  public Competition (List<String> brokers, List<CustomerInfo> customers)
  {
    this.brokers = new ArrayList<>(brokers);
    this.customers = new ArrayList<>(customers);
  }

  public List<String> getBrokers ()
  {
    return brokers;
  }

  public List<CustomerInfo> getCustomers ()
  {
    return customers;
  }
}
