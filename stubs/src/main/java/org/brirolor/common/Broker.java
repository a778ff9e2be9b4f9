// Stand-in for the shared model's Broker (the simulation server's model is not served by any registry).
package org.brirolor.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A broker of the game by its user name. Its market positions are kept on this side only.
 */
public class Broker
{
  private final String username;
  private transient Map<Integer, MarketPosition> marketPositions = new HashMap<>();

  public Broker (String username)
  {
    this.username = username;
  }

  public String getUsername ()
  {
    return username;
  }

  /**
   * Returns null when no position is known for the timeslot.
   */
  public synchronized MarketPosition findMarketPositionByTimeslot (int timeslotIndex)
  {
    return marketPositions.get(timeslotIndex);
  }

  public synchronized void addMarketPosition (MarketPosition posn, int timeslotIndex)
  {
    marketPositions.put(timeslotIndex, posn);
  }

  @Override
  public String toString ()
  {
    return username;
  }
}
