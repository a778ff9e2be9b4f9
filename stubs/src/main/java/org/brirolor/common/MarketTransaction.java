// Stand-in for the shared model's MarketTransaction (the simulation server's model is not served by any registry).
package org.brirolor.common;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * A cleared wholesale trade: MWh bought (above 0) or sold, price per MWh, negative for a purchase.
 */
public class MarketTransaction extends XStreamStateLoggable
{
  private final int timeslotIndex;
  private final double mWh;
  private final double price;

  public MarketTransaction (int timeslotIndex, double mWh, double price)
  {
    this.timeslotIndex = timeslotIndex;
    this.mWh = mWh;
    this.price = price;
  }

  public int getTimeslotIndex ()
  {
    return timeslotIndex;
  }

  public double getMWh ()
  {
    return mWh;
  }

  public double getPrice ()
  {
    return price;
  }

  @Override
  public String toString ()
  {
    return "MarketTransaction " + timeslotIndex + ": " + mWh + " MWh at " + price;
  }
}
