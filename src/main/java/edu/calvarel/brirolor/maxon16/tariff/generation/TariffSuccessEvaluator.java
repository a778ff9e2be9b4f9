/*
 * Keeps a TariffSuccess record for each registered tariff, plus the names of customers who signed
 * up, and renders all of it as a report. addTariff registers consumption, storage and production
 * specs in both the record map and the id-ordered index; specs of any other kind are registered in
 * neither. Later calls look the spec up in the record map, so addAsset needs a registered spec,
 * while updateCustomerCounts and revokeTariff pass over unknown ones. Sign-up names are tracked
 * separately and need no prior registration.
 */
package edu.calvarel.brirolor.maxon16.tariff.generation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.maxon16.DevLogger;

public class TariffSuccessEvaluator
{
  private final TreeMap<Long, TariffSpecification> tariffIndex;
  private final Map<TariffSpecification, TariffSuccess> tariffs = new HashMap<TariffSpecification, TariffSuccess>();
  private final Map<TariffSpecification, List<String>> tariffCustomer;
  
  
  public TariffSuccessEvaluator()
  {
    tariffIndex = new TreeMap<Long, TariffSpecification>();
    tariffCustomer = new HashMap<TariffSpecification, List<String>>();
  }
  
  public void addTariff(TariffSpecification spec)
  {    
    if (spec.getPowerType().isConsumption()) {
          tariffs.put(spec,  new TariffSuccess());
          tariffIndex.put(spec.getId(), spec);
    } else if (spec.getPowerType().isStorage()) {
      tariffs.put(spec,  new TariffSuccess());
      tariffIndex.put(spec.getId(), spec);
    } else if (spec.getPowerType().isProduction()) {
        tariffs.put(spec,  new TariffSuccess());
        tariffIndex.put(spec.getId(), spec);
      }
  }
  
  public void addAsset(TariffSpecification spec, double asset, int tsIndex)
  {
    tariffs.get(spec).addAsset(asset, tsIndex);
  }
  
  /**
   * Names are kept in arrival order with duplicates, and a spec gets its list on its first
   * sign-up.
   */
  public void addSignUps(TariffSpecification spec, String name)
  {
    if(tariffCustomer.containsKey(spec)){
      tariffCustomer.get(spec).add(name);
    }else
    {
      tariffCustomer.put(spec, new LinkedList<String>());
      tariffCustomer.get(spec).add(name);
    }
   
  }
  
  public void updateCustomerCounts(TariffSpecification spec, int count)
  {
    if(tariffs.containsKey(spec))
    {
      tariffs.get(spec).updateCustomer(count);
    }
    else
    {
      // Only the exact PRODUCTION type is passed over silently; any other unknown spec is logged.
      if (!spec.getPowerType().equals(PowerType.PRODUCTION)){
        DevLogger.systemOut(DevLogger.LOG_TU,"Spec not found: " + spec);
      }
    }
  }
  
  public void revokeTariff(TariffSpecification spec)
  {
    if (tariffs.get(spec) != null)
      tariffs.get(spec).revokeTariff();
  }
  
  public String toString()
  {
    String s = "Tariff success: \n";
    TariffSpecification spec;
    TariffSuccess value;
    // Walking tariffIndex rather than tariffs orders the lines by ascending spec id; a spec with
    // no sign-ups shows null for its customer list.
    for (Map.Entry<Long, TariffSpecification> entry : tariffIndex.entrySet())
    {
      spec = entry.getValue();
      value = tariffs.get(spec);
      s += "  " + spec.getId() + " / " + value + "(" + spec.getPowerType() + ")" + "/" + spec.getRates() 
      +" signupPayment: "+spec.getSignupPayment()+"/ withdraw: "+spec.getEarlyWithdrawPayment()+" minDuration: "+spec.getMinDuration()+"\t "+tariffCustomer.get(spec)+"\n";
          
    }
    return s;
  }
}
