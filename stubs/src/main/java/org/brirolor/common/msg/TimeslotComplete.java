// Stand-in for the shared model's TimeslotComplete (the simulation server's model is not served by any registry).
package org.brirolor.common.msg;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * All messages of timeslot t have been sent: the broker acts now.
 */
public class TimeslotComplete extends XStreamStateLoggable
{
  private final int timeslotIndex;

  public TimeslotComplete (int timeslotIndex)
  {
    this.timeslotIndex = timeslotIndex;
  }

  public int getTimeslotIndex ()
  {
    return timeslotIndex;
  }
}
