// Stand-in for the shared model's MarketPosition (the simulation server's model is not served by any registry).
package org.brirolor.common;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * The energy a broker holds for a timeslot, in MWh.
 */
public class MarketPosition extends XStreamStateLoggable
{
  private final int timeslotIndex;
  private final double overallBalance;

  public MarketPosition (int timeslotIndex, double overallBalance)
  {
    this.timeslotIndex = timeslotIndex;
    this.overallBalance = overallBalance;
  }

  public int getTimeslotIndex ()
  {
    return timeslotIndex;
  }

  public double getOverallBalance ()
  {
    return overallBalance;
  }
}
