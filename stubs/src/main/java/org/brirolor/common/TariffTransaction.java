// Stand-in for the shared model's TariffTransaction (the simulation server's model is not served by any registry).
package org.brirolor.common;

import org.brirolor.common.state.XStreamStateLoggable;

/**
 * What a tariff brought its broker in a timeslot. kWh is negative for consumption and positive for
 * production; charge is what the broker receives (negative when it pays).
 */
public class TariffTransaction extends XStreamStateLoggable
{
  public enum Type { PUBLISH, SIGNUP, WITHDRAW, CONSUME, PRODUCE }

  private final Broker broker;
  private final Type txType;
  private final Timeslot postedTimeslot;
  private final TariffSpecification tariffSpec;
  private final CustomerInfo customerInfo;
  private final int customerCount;
  private final double kWh;
  private final double charge;
  private final boolean regulation;

  public TariffTransaction (Broker broker, Type txType, int postedTimeslot, TariffSpecification tariffSpec,
                            CustomerInfo customerInfo, int customerCount, double kWh, double charge,
                            boolean regulation)
  {
    this.broker = broker;
    this.txType = txType;
    this.postedTimeslot = new Timeslot(postedTimeslot);
    this.tariffSpec = tariffSpec;
    this.customerInfo = customerInfo;
    this.customerCount = customerCount;
    this.kWh = kWh;
    this.charge = charge;
    this.regulation = regulation;
  }

  public Broker getBroker ()
  {
    return broker;
  }

  public Type getTxType ()
  {
    return txType;
  }

  public Timeslot getPostedTimeslot ()
  {
    return postedTimeslot;
  }

  public int getPostedTimeslotIndex ()
  {
    return postedTimeslot.getSerialNumber();
  }

  public TariffSpecification getTariffSpec ()
  {
    return tariffSpec;
  }

  public CustomerInfo getCustomerInfo ()
  {
    return customerInfo;
  }

  public int getCustomerCount ()
  {
    return customerCount;
  }

  public double getKWh ()
  {
    return kWh;
  }

  public double getCharge ()
  {
    return charge;
  }

  public boolean isRegulation ()
  {
    return regulation;
  }
}
