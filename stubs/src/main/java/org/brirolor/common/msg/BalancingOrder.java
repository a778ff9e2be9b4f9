// Stand-in for the shared model's BalancingOrder (the simulation server's model is not served by any registry).
package org.brirolor.common.msg;

import org.brirolor.common.Broker;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.state.XStreamStateLoggable;

/**
 * A broker's offer to the balancing market to curtail (ratio above 0) or add to the usage of a
 * tariff's customers at a price.
 */
public class BalancingOrder extends XStreamStateLoggable
{
  private final Broker broker;
  private final TariffSpecification tariffSpec;
  private final double exerciseRatio;
  private final double price;

  public BalancingOrder (Broker broker, TariffSpecification tariffSpec, double exerciseRatio, double price)
  {
    this.broker = broker;
    this.tariffSpec = tariffSpec;
    this.exerciseRatio = exerciseRatio;
    this.price = price;
  }
}
