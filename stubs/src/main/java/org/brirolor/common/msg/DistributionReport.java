// Stand-in for the shared model's DistributionReport (the simulation server's model is not served by any registry).
package org.brirolor.common.msg;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * What all customers of the game consumed and produced in a timeslot, in kWh, both positive.
 */
public class DistributionReport extends XStreamStateLoggable
{
  private final double totalConsumption;
  private final double totalProduction;

  public DistributionReport (double totalConsumption, double totalProduction)
  {
    this.totalConsumption = totalConsumption;
    this.totalProduction = totalProduction;
  }

  public double getTotalConsumption ()
  {
    return totalConsumption;
  }

  public double getTotalProduction ()
  {
    return totalProduction;
  }
}
