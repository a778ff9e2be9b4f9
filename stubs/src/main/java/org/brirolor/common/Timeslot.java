// Stand-in for the shared model's Timeslot (the simulation server's model is not served by any registry).
package org.brirolor.common;

import java.time.Duration;
import java.time.Instant;

/**
 * An hour of the game. Timeslot 0 starts on a Monday at 00:00 UTC.
 */
public class Timeslot
{
  private static final Instant START = Instant.parse("2024-01-01T00:00:00Z");

  private final int serialNumber;

  public Timeslot (int serialNumber)
  {
    this.serialNumber = serialNumber;
  }

  public int getSerialNumber ()
  {
    return serialNumber;
  }

  /** Hour of the day, 0..23. */
  public int slotInDay ()
  {
    return serialNumber % 24;
  }

  /** Day of the week, 1 (Monday) to 7 (Sunday). */
  public int dayOfWeek ()
  {
    return serialNumber / 24 % 7 + 1;
  }

  public Instant getStartInstant ()
  {
    return START.plus(Duration.ofHours(serialNumber));
  }
}
