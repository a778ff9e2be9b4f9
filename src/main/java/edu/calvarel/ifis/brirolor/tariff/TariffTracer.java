/*
 * Tracks, for each tariff specification, its type, the charges and energy summed from tariff
 * transactions, its subscriber count and its subscriber names, and prints one summary line per
 * registered tariff. Callers register tariffs with addTariff and feed transactions into the three
 * handlers. printTariffs lists only tariffs passed to addTariff, showing null in any column a
 * tariff never received. A withdrawal requires that the tariff already had a subscription.
 */
package edu.calvarel.ifis.brirolor.tariff;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;

/**
 * All maps are keyed by the TariffSpecification object, so lookups depend on its equals and
 * hashCode.
 */
public class TariffTracer {

	public enum Type{
		FLAT,
		TIER,
		TofU,
		CORR,
		COBO,
		PROD,
		STOR
	}
	
	/**
	 * Only tariffs in this map are printed. The other maps can hold tariffs that were never added
	 * here.
	 */
	private HashMap<TariffSpecification, Type> activeTariffs = new HashMap<>();
	private HashMap<TariffSpecification, Double> tariffCharges = new HashMap<TariffSpecification, Double>();
	private HashMap<TariffSpecification, Integer> tariffSubscribers = new HashMap<TariffSpecification, Integer>();
	private HashMap<TariffSpecification, Set<String>> tariffSubscriberNames = new HashMap<TariffSpecification, Set<String>>();
	private HashMap<TariffSpecification, Double> tariffEnergyTurnover = new HashMap<TariffSpecification, Double>();

	
	
	public void addTariff(TariffSpecification spec, Type type){
		activeTariffs.put(spec,type);
	}

	public void handleTariffTransaction(TariffTransaction trans) {
		// Charges and energy are always put together, so a key present in tariffCharges is also in
		// tariffEnergyTurnover, and the second get finds a value.
		if (tariffCharges.containsKey(trans.getTariffSpec())){
			tariffCharges.put(trans.getTariffSpec(), tariffCharges.get(trans.getTariffSpec()) + trans.getCharge());
			tariffEnergyTurnover.put(trans.getTariffSpec(), tariffEnergyTurnover.get(trans.getTariffSpec()) + trans.getKWh());
		}
		else {
			tariffCharges.put(trans.getTariffSpec(), trans.getCharge());
			tariffEnergyTurnover.put(trans.getTariffSpec(), trans.getKWh());
		}
	}

	public void handleSubscribeCustomers(TariffTransaction trans) {
		// The count grows by the transaction's customer count, while names form a set. A customer
		// subscribing twice therefore adds to the count but appears once.
		if (tariffSubscribers.containsKey(trans.getTariffSpec())){
			tariffSubscriberNames.get(trans.getTariffSpec()).add(trans.getCustomerInfo().getName());
			tariffSubscribers.put(trans.getTariffSpec(), tariffSubscribers.get(trans.getTariffSpec()) + trans.getCustomerCount());
		}
		else {
			System.out.println("Now there are customers in Tariff: " + trans.getTariffSpec()+ " - (" + trans.getCustomerCount()+")");
			tariffSubscribers.put(trans.getTariffSpec(), trans.getCustomerCount());
			// The name set is created with the first subscription. Later subscriptions expect it
			// to be present.
			tariffSubscriberNames.put(trans.getTariffSpec(), new HashSet<String>());
			tariffSubscriberNames.get(trans.getTariffSpec()).add(trans.getCustomerInfo().getName());
		}
	}

	public void handleWithdrawCustomers(TariffTransaction trans) {
		if (tariffSubscribers.containsKey(trans.getTariffSpec())){
			// Subtracts the withdrawn count. Names remain in the name set after a withdrawal.
			tariffSubscribers.put(trans.getTariffSpec(), tariffSubscribers.get(trans.getTariffSpec()) + (-1 * trans.getCustomerCount()));
		}
		else {
			// A withdrawal for a tariff with no earlier subscription prints a message and throws.
			System.out.println("ERROR UNKNOWN TARIFF");
			throw new RuntimeException("");
		}	
	}

	public void printTariffs() {
		// Iteration follows the HashMap, so tariffs are printed in no fixed order.
		for (Map.Entry<TariffSpecification, Type> entrySet : activeTariffs.entrySet()) {
			TariffSpecification key = entrySet.getKey();
			Type value = entrySet.getValue();
			// The price per kWh is charge divided by negated energy. For example, a charge of 12.0
			// and energy of -100 kWh gives 0.12; a tariff without transactions shows null.
			System.out.println(key.getId() + " ("+value+")" + "\t amount of subcribers: "+ tariffSubscribers.get(key)+"\t total money made: " + tariffCharges.get(key) + "\t total energy revenue: " +tariffEnergyTurnover.get(key) +"(" + (tariffCharges.containsKey(key) ? tariffCharges.get(key)/(-tariffEnergyTurnover.get(key)) : null)+ " €/kWh)"+ "\t customernames: " + tariffSubscriberNames.get(key));
		}
		System.out.println(" # # # # # # # # # # # # # # # # # # # # # # #\n");
	}

}
