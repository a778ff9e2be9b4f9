/*
 * Answers price and cost queries by averaging the per-timeslot data held in its parent: clearing
 * prices, balance and distribution transactions, and consumption volumes from the cost calculator.
 * Each query looks back n timeslots ending at the given index, and the one-argument forms use
 * HORIZON. getLimitPrice returns null, and the peak flag is only stored and returned.
 */
package edu.calvarel.brirolor.maxon16.wholesale.strategy;

import java.util.List;
import java.util.Map;

import org.brirolor.samplebroker.interfaces.BrokerContext;

public class SimpleStrategy extends WholesaleStrategy
{	
	public SimpleStrategy(BrokerContext broker)
	{
		super(broker);
	}

	@Override
	public Double getLimitPrice(int timeslot, double kWh)
	{
		return null;
	}

	/**
	 * Volume-weighted mean over the 168 timeslots ending at timeslotIndex; slots without entries
	 * are skipped, and no volume at all yields 0. Example: trades (-0.04, 10) and (-0.06, 30) give
	 * (-0.4 - 1.8) / 40 = -0.055.
	 */
	@Override
	public Double getClearingPrice(int timeslotIndex)
	{
		double price = 0d;
		double amount = 0d;
		// amount-weighted average over the last 168 timeslots
		for(int i = 0; i < 168; i++)
		{
			if(clearingPrices.containsKey(timeslotIndex - i))
			{
				List<Tuple<Double, Double>> prices = clearingPrices.get(timeslotIndex - i);
				if(prices != null)
				{
					for(Tuple<Double, Double> p : prices)
					{
						price += p.first * p.second;
						amount += p.second;
					}
				}
			}		
		}

		return amount == 0d ? 0d : price / amount;
	}
			
	@Override
	public Double getRelativeClearingPrice(int timeslotIndex)
	{
		return getRelativeClearingPrice(timeslotIndex, HORIZON);
	}
	
	/**
	 * Divides trade spending by the consumption volume from the cost calculator rather than by the
	 * traded volume, adding the reduced bootstrap shares to the denominator. getConsumption stores
	 * a zero record for each slot it has not seen. Example: n = 1 at slot 400, one trade (-0.05,
	 * 20) and consumption 40 give -1.0 / 40 = -0.025.
	 */
	@Override
	public Double getRelativeClearingPrice(int timeslotIndex, int n)
	{
		int m = n;
		// n because of consumption records
		Double amount = 0d;
		double amount_bootstrap = 0;
		double amount_in_ts = 0d;
		double price = 0d;
		
		for(int i = 0; i < n; i++)
		{
			amount_in_ts = getWholesaleCostCalculator().getConsumption(timeslotIndex - i).second;
			amount += amount_in_ts;
			

			if(clearingPrices.containsKey(timeslotIndex - i))
			{
				List<Tuple<Double, Double>> prices = clearingPrices.get(timeslotIndex - i);
				if(prices != null)
				{
					for(Tuple<Double, Double> p : prices)
					{
						// bootstrap timeslots (before 360) count with a fifth of their amount
						double share = timeslotIndex - i < 360 ? p.second * 0.2 : p.second;
						price += p.first * share;
						if(timeslotIndex - i < 360) amount_bootstrap += share;
					}
				}
			}		
		}
		return amount + amount_bootstrap == 0d ? 0d : price / (amount + amount_bootstrap);
	}

	@Override
	public Double getImbalanceCost(int timeslot)
	{
		return getImbalanceCost(timeslot, HORIZON);
	}

	@Override
	public Double getImbalanceCost(int timeslotIndex, int n)
	{
		return getCosts(balanceTransactions, timeslotIndex, n,"Bal");
	}

	@Override
	public Double getProductionCost(int t)
	{
		return getProductionCost(t, HORIZON);
	}

	@Override
	public Double getProductionCost(int t, int n)
	{
		return getCosts(wholesaleCostCalculator.productionCosts, t, n,"Prod");
	}

	@Override
	public Double getDistributionCosts(int timeslot)
	{
		return getDistributionCosts(timeslot, HORIZON);
	}

	@Override
	public Double getDistributionCosts(int timeslotIndex, int n) {
		return getCosts(distTransactions, timeslotIndex, n,"Dist");
	}
	
	/**
	 * Sums the charge of each map entry over up to n slots and divides by the consumption volume
	 * over the same slots. The loop stops at the first slot below 360, so a query at 365 with n =
	 * 24 covers only 365 down to 360; no consumption yields 0.
	 */
	protected Double getCosts(Map<Integer, Tuple<Double, Double>> map, int timeslotIndex, int n, String s)
	{
		Double amount = 0d;
		Double price = 0d;
		double amount_in_ts = 0d;
		// only timeslots after the bootstrap period are considered
		for(int i = 0; i < n && (timeslotIndex - i) >= 360; i++)
		{
			amount_in_ts = getWholesaleCostCalculator().getConsumption(timeslotIndex - i).second;
			amount += amount_in_ts;
			if(map.containsKey(timeslotIndex - i))
			{
				Tuple<Double, Double> t = map.get(timeslotIndex - i);				
				price += t.first; // not multiplied by the consumption amount
			}						
		}
		return amount == 0d ? 0d : price / amount;
	}

	private boolean wasANewPeak=false;
	
	@Override
	public boolean wasANewPeak() {
		return this.wasANewPeak;
	}
	@Override
	public void setWasANewPeak(boolean b){
		wasANewPeak=b;
	}
	

}
