// Stand-in for the shared model's Tariff (the simulation server's model is not served by any registry).
package org.brirolor.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A specification made ready for pricing: init orders its rates from the highest tier down.
 */
public class Tariff
{
  private final TariffSpecification spec;
  private List<Rate> rates;

  public Tariff (TariffSpecification spec)
  {
    this.spec = spec;
  }

  public void init ()
  {
    rates = new ArrayList<>(spec.getRates());
    rates.sort(Comparator.comparingDouble(Rate::getTierThreshold).reversed());
  }

  TariffSpecification getSpec ()
  {
    return spec;
  }

  /**
   * The value of the highest-tier rate that applies at the hour once dayUsage kWh have been used
   * that day; 0 when none applies.
   */
  double rateValue (int hour, double dayUsage)
  {
    for (Rate rate : rates) {
      if (rate.appliesAt(hour) && rate.getTierThreshold() <= dayUsage) {
        return rate.getValue();
      }
    }
    return 0.0;
  }
}
