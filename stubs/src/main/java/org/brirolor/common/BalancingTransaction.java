// Stand-in for the shared model's BalancingTransaction (the simulation server's model is not served by any registry).
package org.brirolor.common;

/**
 * A broker's imbalance in a timeslot (kWh, above 0 for a surplus) and what it was charged.
 */
public class BalancingTransaction extends PostedTransaction
{
  public BalancingTransaction (int postedTimeslotIndex, double kWh, double charge)
  {
    super(postedTimeslotIndex, kWh, charge);
  }
}
