// Stand-in for the shared model's TimeslotUpdate (the simulation server's model is not served by any registry).
package org.brirolor.common.msg;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * Timeslot t has begun: the results of t-1 follow.
 */
public class TimeslotUpdate extends XStreamStateLoggable
{
  private final int timeslotIndex;

  public TimeslotUpdate (int timeslotIndex)
  {
    this.timeslotIndex = timeslotIndex;
  }

  public int getTimeslotIndex ()
  {
    return timeslotIndex;
  }
}
