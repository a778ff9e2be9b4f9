// Stand-in for the shared model's CustomerBootstrapData (the simulation server's model is not served by any registry).
package org.brirolor.common.msg;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * A customer's net usage (kWh, all its members) before the game: entry i is timeslot 24 + i.
 */
public class CustomerBootstrapData extends XStreamStateLoggable
{
  private final String customerName;
  private final double[] netUsage;

  public CustomerBootstrapData (String customerName, double[] netUsage)
  {
    this.customerName = customerName;
    this.netUsage = netUsage;
  }

  public String getCustomerName ()
  {
    return customerName;
  }

  public double[] getNetUsage ()
  {
    return netUsage;
  }
}
