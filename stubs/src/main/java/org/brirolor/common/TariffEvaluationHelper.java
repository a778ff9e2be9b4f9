// Stand-in for the shared model's TariffEvaluationHelper (the simulation server's model is not served by any registry).
package org.brirolor.common;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

/**
 * Prices a usage profile under a tariff: the sum of usage[i] times the rate that applies at hour
 * start + i. A consumption profile (negative kWh) on consumption rates (negative) costs a
 * positive amount; a production profile on production rates earns a positive amount.
 */
public class TariffEvaluationHelper
{
  public double estimateCost (Tariff tariff, double[] usage, Instant start)
  {
    return estimateCost(tariff, usage, start, false);
  }

  /**
   * With includePeriodicPayment, each hour also costs the spec's periodic payment (negative
   * when the customer pays, so it raises the cost).
   */
  public double estimateCost (Tariff tariff, double[] usage, Instant start, boolean includePeriodicPayment)
  {
    double cost = 0.0;
    double dayUsage = 0.0;
    for (int i = 0; i < usage.length; i++) {
      int hour = start.plus(Duration.ofHours(i)).atZone(ZoneOffset.UTC).getHour();
      if (hour == 0) {
        dayUsage = 0.0;
      }
      cost += usage[i] * tariff.rateValue(hour, dayUsage);
      dayUsage += Math.abs(usage[i]);
      if (includePeriodicPayment) {
        cost -= tariff.getSpec().getPeriodicPayment();
      }
    }
    return cost;
  }
}
