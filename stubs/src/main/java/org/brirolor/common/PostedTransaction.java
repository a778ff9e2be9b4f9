// Stand-in: a common base of the shared model's BalancingTransaction and DistributionTransaction.
package org.brirolor.common;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * Energy (kWh) of a timeslot and what the broker received for it (negative when it pays).
 */
public abstract class PostedTransaction extends XStreamStateLoggable
{
  private final int postedTimeslotIndex;
  private final double kWh;
  private final double charge;

  protected PostedTransaction (int postedTimeslotIndex, double kWh, double charge)
  {
    this.postedTimeslotIndex = postedTimeslotIndex;
    this.kWh = kWh;
    this.charge = charge;
  }

  public int getPostedTimeslotIndex ()
  {
    return postedTimeslotIndex;
  }

  public double getKWh ()
  {
    return kWh;
  }

  public double getCharge ()
  {
    return charge;
  }
}
