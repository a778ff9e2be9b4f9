// Stand-in for the shared model's DistributionTransaction (the simulation server's model is not served by any registry).
package org.brirolor.common;

/**
 * The energy a broker's customers took from the grid in a timeslot (kWh) and its fee.
 */
public class DistributionTransaction extends PostedTransaction
{
  public DistributionTransaction (int postedTimeslotIndex, double kWh, double charge)
  {
    super(postedTimeslotIndex, kWh, charge);
  }
}
