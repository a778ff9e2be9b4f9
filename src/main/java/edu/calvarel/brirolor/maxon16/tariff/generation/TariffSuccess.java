/*
 * Running record for one tariff: the cash added per timeslot with its total, a customer count, and
 * a history of customer changes.
 */
package edu.calvarel.brirolor.maxon16.tariff.generation;

import java.util.LinkedList;
import java.util.List;

public class TariffSuccess
{
  private double cashBalance = 0d;
  private final List<Double> cashFlow = new LinkedList<Double>();
  private int customerCount = 0;
  private final List<Integer> customerDevelopment = new LinkedList<Integer>();
  /**
   * Stays -1 until addAsset is first called, then holds the timeslot of the latest asset.
   */
  private int lastCashflow = -1;
  
 /**
  * Appends the current count to customerDevelopment and resets it to zero, so the history ends
  * with the count held at revocation.
  */
 public void revokeTariff()
 {
   customerDevelopment.add(customerCount);
   customerCount = 0;
 }
  
  public void addAsset(double asset, int tsIndex)
  {
    cashFlow.add(asset);
    cashBalance += asset;
    lastCashflow = tsIndex;
  }
  
  /**
   * Adds a positive or negative change to the count and appends the change itself, not the new
   * total, to the history.
   */
  public void updateCustomer(int customer)
  {
    customerCount += customer;
    customerDevelopment.add(customer);
  }
  
  public double getCashBalance()
  {
    return cashBalance;
  }
  
  public List<Double> getCashFlow()
  {
    return cashFlow;
  }
  
  public int getCustomer()
  {
    return customerCount;
  }
  
  public List<Integer> getCustomerDevelopment()
  {
    return customerDevelopment;
  }
  
  public String toString()
  {
    return "{cash= " + cashBalance + ", customer= " + customerCount + ", last activity= " + lastCashflow + "}";
  }
}
