// Stand-in for the shared model's TimeslotRepo (the simulation server's model is not served by any registry).
package org.brirolor.common.repo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.brirolor.common.Timeslot;
import org.springframework.stereotype.Repository;

/**
 * The game's clock: the current timeslot, and the 24 after it that the market trades.
 */
@Repository
public class TimeslotRepo
{
  private volatile int current = 0;

  /** Called by the broker core on each TimeslotUpdate. */
  public void setCurrentTimeslot (int index)
  {
    current = index;
  }

  public int currentSerialNumber ()
  {
    return current;
  }

  public List<Timeslot> enabledTimeslots ()
  {
    List<Timeslot> enabled = new ArrayList<>();
    for (int index = current + 1; index <= current + 24; index++) {
      enabled.add(new Timeslot(index));
    }
    return enabled;
  }

  public Instant getTimeForIndex (int index)
  {
    return new Timeslot(index).getStartInstant();
  }
}
