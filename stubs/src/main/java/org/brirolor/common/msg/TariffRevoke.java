// Stand-in for the shared model's TariffRevoke (the simulation server's model is not served by any registry).
package org.brirolor.common.msg;

import org.brirolor.common.Broker;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.state.XStreamStateLoggable;

/**
 * A broker withdraws one of its tariffs from the market.
 */
public class TariffRevoke extends XStreamStateLoggable
{
  private final Broker broker;
  private final TariffSpecification tariffSpec;

  public TariffRevoke (Broker broker, TariffSpecification tariffSpec)
  {
    this.broker = broker;
    this.tariffSpec = tariffSpec;
  }

  public TariffSpecification getTariffSpec ()
  {
    return tariffSpec;
  }
}
