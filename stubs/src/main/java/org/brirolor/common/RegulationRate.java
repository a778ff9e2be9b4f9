// Stand-in for the shared model's RegulationRate (the simulation server's model is not served by any registry).
package org.brirolor.common;

/**
 * What a broker pays for up- and down-regulation of a storage tariff, and how fast it responds.
 */
public class RegulationRate
{
  public enum ResponseTime { SECONDS, MINUTES }

  private double upRegulationPayment = 0.0;
  private double downRegulationPayment = 0.0;
  private ResponseTime response = ResponseTime.MINUTES;

  public RegulationRate withUpRegulationPayment (double payment)
  {
    this.upRegulationPayment = payment;
    return this;
  }

  public RegulationRate withDownRegulationPayment (double payment)
  {
    this.downRegulationPayment = payment;
    return this;
  }

  public RegulationRate withResponse (ResponseTime response)
  {
    this.response = response;
    return this;
  }

  @Override
  public String toString ()
  {
    return "RegulationRate up " + upRegulationPayment + " down " + downRegulationPayment + " " + response;
  }
}
