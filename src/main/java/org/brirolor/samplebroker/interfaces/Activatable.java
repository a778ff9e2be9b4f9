package org.brirolor.samplebroker.interfaces;

/**
 * A service that acts once per timeslot, after all of the timeslot's messages have arrived.
 */
public interface Activatable
{
  void activate (int timeslotIndex);
}
