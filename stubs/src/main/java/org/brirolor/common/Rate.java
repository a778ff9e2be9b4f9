// Stand-in for the shared model's Rate (the simulation server's model is not served by any registry).
package org.brirolor.common;

/**
 * A price per kWh, negative when the customer pays. It applies from dailyBegin up to (not
 * including) dailyEnd, wrapping past midnight, or all day when they are not set; and once the
 * day's usage has reached its tier threshold.
 */
public class Rate
{
  private double value = 0.0;
  private int dailyBegin = -1;
  private int dailyEnd = -1;
  private double maxCurtailment = 0.0;
  private double tierThreshold = 0.0;

  public Rate withValue (double value)
  {
    this.value = value;
    return this;
  }

  public Rate withDailyBegin (int hour)
  {
    this.dailyBegin = hour;
    return this;
  }

  public Rate withDailyEnd (int hour)
  {
    this.dailyEnd = hour;
    return this;
  }

  public Rate withMaxCurtailment (double ratio)
  {
    this.maxCurtailment = ratio;
    return this;
  }

  public Rate withTierThreshold (double kWh)
  {
    this.tierThreshold = kWh;
    return this;
  }

  public double getValue ()
  {
    return value;
  }

  public double getTierThreshold ()
  {
    return tierThreshold;
  }

  boolean appliesAt (int hour)
  {
    if (dailyBegin < 0 || dailyEnd < 0) {
      return true;
    }
    return dailyBegin <= dailyEnd ? hour >= dailyBegin && hour < dailyEnd
                                  : hour >= dailyBegin || hour < dailyEnd;
  }

  @Override
  public String toString ()
  {
    return "Rate " + value + (dailyBegin < 0 ? "" : " " + dailyBegin + "-" + dailyEnd)
        + (tierThreshold > 0 ? " from " + tierThreshold + " kWh" : "")
        + (maxCurtailment > 0 ? " curtail " + maxCurtailment : "");
  }
}
