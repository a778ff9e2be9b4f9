// Stand-in for the shared model's EconomicControlEvent (the simulation server's model is not served by any registry).
package org.brirolor.common.msg;

import org.brirolor.common.TariffSpecification;
import org.brirolor.common.state.XStreamStateLoggable;

/**
 * A broker's request to curtail the usage of a tariff's customers by a ratio in a timeslot.
 */
public class EconomicControlEvent extends XStreamStateLoggable
{
  private final TariffSpecification tariffSpec;
  private final double curtailmentRatio;
  private final int timeslotIndex;

  public EconomicControlEvent (TariffSpecification tariffSpec, double curtailmentRatio, int timeslotIndex)
  {
    this.tariffSpec = tariffSpec;
    this.curtailmentRatio = curtailmentRatio;
    this.timeslotIndex = timeslotIndex;
  }
}
