// Stand-in for the shared model's Order (the simulation server's model is not served by any registry).
package org.brirolor.common;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * A wholesale order: MWh above 0 buys, below 0 sells. The limit price is per MWh, negative for a
 * buy (pay at most its amount); null means no limit.
 */
public class Order extends XStreamStateLoggable
{
  private final Broker broker;
  private final int timeslotIndex;
  private final double mWh;
  private final Double limitPrice;

  public Order (Broker broker, int timeslotIndex, double mWh, Double limitPrice)
  {
    this.broker = broker;
    this.timeslotIndex = timeslotIndex;
    this.mWh = mWh;
    this.limitPrice = limitPrice;
  }

  public Broker getBroker ()
  {
    return broker;
  }

  public int getTimeslotIndex ()
  {
    return timeslotIndex;
  }

  public double getMWh ()
  {
    return mWh;
  }

  public Double getLimitPrice ()
  {
    return limitPrice;
  }
}
