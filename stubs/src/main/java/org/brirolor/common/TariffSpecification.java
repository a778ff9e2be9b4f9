// Stand-in for the shared model's TariffSpecification (the simulation server's model is not served by any registry).
package org.brirolor.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.state.XStreamStateLoggable;

/**
 * The terms of a tariff as a broker publishes them. Payments and rates are seen from the customer:
 * negative when the customer pays. Equal by id; ids are unique across processes.
 */
public class TariffSpecification extends XStreamStateLoggable
{
  private static final AtomicLong nextId = new AtomicLong(ProcessHandle.current().pid() * 1_000_000L);

  private final long id = nextId.incrementAndGet();
  private final Broker broker;
  private final PowerType powerType;
  private long minDuration = 0;
  private double signupPayment = 0.0;
  private double earlyWithdrawPayment = 0.0;
  private double periodicPayment = 0.0;
  private final List<Rate> rates = new ArrayList<>();
  private final List<RegulationRate> regulationRates = new ArrayList<>();
  private final List<Long> supersedes = new ArrayList<>();

  public TariffSpecification (Broker broker, PowerType powerType)
  {
    this.broker = broker;
    this.powerType = powerType;
  }

  public long getId ()
  {
    return id;
  }

  public Broker getBroker ()
  {
    return broker;
  }

  public PowerType getPowerType ()
  {
    return powerType;
  }

  public long getMinDuration ()
  {
    return minDuration;
  }

  public TariffSpecification withMinDuration (long minDuration)
  {
    this.minDuration = minDuration;
    return this;
  }

  public double getSignupPayment ()
  {
    return signupPayment;
  }

  public TariffSpecification withSignupPayment (double signupPayment)
  {
    this.signupPayment = signupPayment;
    return this;
  }

  public double getEarlyWithdrawPayment ()
  {
    return earlyWithdrawPayment;
  }

  public TariffSpecification withEarlyWithdrawPayment (double earlyWithdrawPayment)
  {
    this.earlyWithdrawPayment = earlyWithdrawPayment;
    return this;
  }

  public double getPeriodicPayment ()
  {
    return periodicPayment;
  }

  public TariffSpecification addRate (Rate rate)
  {
    rates.add(rate);
    return this;
  }

  public TariffSpecification addRate (RegulationRate rate)
  {
    regulationRates.add(rate);
    return this;
  }

  public List<Rate> getRates ()
  {
    return rates;
  }

  public List<RegulationRate> getRegulationRates ()
  {
    return regulationRates;
  }

  public void addSupersedes (long specId)
  {
    supersedes.add(specId);
  }

  @Override
  public boolean equals (Object other)
  {
    return other instanceof TariffSpecification && ((TariffSpecification) other).id == id;
  }

  @Override
  public int hashCode ()
  {
    return Long.hashCode(id);
  }

  @Override
  public String toString ()
  {
    return "TariffSpecification " + id + " of " + broker + " (" + powerType + ")";
  }
}
