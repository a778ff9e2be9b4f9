// Stand-in for the shared model's MarketBootstrapData (the simulation server's model is not served by any registry).
package org.brirolor.common.msg;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * The wholesale market before the game: entry i is timeslot 24 + i, its volume in MWh and its
 * price per MWh (negative for a purchase).
 */
public class MarketBootstrapData extends XStreamStateLoggable
{
  private final double[] mwh;
  private final double[] marketPrice;

  public MarketBootstrapData (double[] mwh, double[] marketPrice)
  {
    this.mwh = mwh;
    this.marketPrice = marketPrice;
  }

  public double[] getMwh ()
  {
    return mwh;
  }

  public double[] getMarketPrice ()
  {
    return marketPrice;
  }
}
