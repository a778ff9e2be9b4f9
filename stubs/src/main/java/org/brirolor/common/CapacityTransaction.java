// Stand-in for the shared model's CapacityTransaction (the simulation server's model is not served by any registry).
package org.brirolor.common;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * The weekly charge for the peak of a broker's customers' consumption, and the timeslot of that peak.
 */
public class CapacityTransaction extends XStreamStateLoggable
{
  private final int peakTimeslot;
  private final double charge;

  public CapacityTransaction (int peakTimeslot, double charge)
  {
    this.peakTimeslot = peakTimeslot;
    this.charge = charge;
  }

  public int getPeakTimeslot ()
  {
    return peakTimeslot;
  }

  public double getCharge ()
  {
    return charge;
  }
}
