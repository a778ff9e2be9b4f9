/*
 * Per-timeslot ledger of balancing costs, market positions, consumption and production, each kept
 * in a TreeMap keyed by timeslot. Balance costs and market positions are overwritten on each add,
 * while consumption and production add up charge and amount per timeslot. getBalanceCostForKWh
 * relies on the TreeMap ordering to average balancing charges over a contiguous window.
 */
package edu.calvarel.brirolor.maxon16.wholesale.strategy;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class WholesaleCostCalculator
{
	private TreeMap<Integer, Tuple<Double, Double>> balanceCosts;
	private TreeMap<Integer, Double> marketPositions;
	/**
	 * Public because SimpleStrategy.getProductionCost reads it directly.
	 */
	public TreeMap<Integer, Tuple<Double, Double>> productionCosts;
	private TreeMap<Integer, Tuple<Double, Double>> consumptionEarnings;
	
	public WholesaleCostCalculator()
	{
		balanceCosts = new TreeMap<Integer, Tuple<Double, Double>>();
		marketPositions = new TreeMap<Integer, Double>();
		productionCosts = new TreeMap<Integer, Tuple<Double, Double>>();
		consumptionEarnings = new TreeMap<Integer, Tuple<Double, Double>>();
	}
	
	public void addBalanceCosts(int timeslot, double charge, double amount)
	{
		balanceCosts.put(timeslot, new Tuple<Double, Double>(charge, amount));
	}
	
	public TreeMap<Integer, Tuple<Double, Double>> getBalanceCosts()
	{
		return balanceCosts;
	}
	
	public void addMarketPosition(int timeslot, double overallBalance)
	{
		marketPositions.put(timeslot, overallBalance);
	}
	
	public TreeMap<Integer, Double> getMarketPositions()
	{
		return marketPositions;
	}
	
	public void addConsumption(int timeslot, double charge, double amount)
	{
		addProsumption(consumptionEarnings, timeslot, charge, amount);
	}
	
	public Tuple<Double, Double> getConsumption(int timeslot)
	{
		return getProsumption(consumptionEarnings, timeslot);
	}
	
	public void addProduction(int timeslot, double charge, double amount)
	{
		addProsumption(productionCosts, timeslot, charge, amount);
	}
	public Tuple<Double, Double> getProduction(int timeslot)
	{
		return getProsumption(productionCosts, timeslot);
	}
	
	/**
	 * Adds onto any existing (charge, amount) by storing a new Tuple, so a Tuple returned earlier
	 * keeps its old values. Example: adding (2.0, 10) and then (1.5, 5) leaves (3.5, 15).
	 */
	protected void addProsumption(Map<Integer, Tuple<Double, Double>> map, int timeslot, double charge, double amount)
	{
		Tuple<Double, Double> t = map.remove(timeslot);
		if(t == null)
		{
			map.put(timeslot, new Tuple<Double, Double>(charge, amount));
		}
		else
		{
			map.put(timeslot, new Tuple<Double, Double>(t.first + charge, t.second + amount));
		}
	}	
	
	/**
	 * A missing slot is stored as (0, 0) before returning, so a read adds a key to the map and the
	 * result is never null.
	 */
	protected Tuple<Double, Double> getProsumption(Map<Integer, Tuple<Double, Double>> map, int timeslot)
	{
		if(!map.containsKey(timeslot))
		{
			map.put(timeslot, new Tuple<Double, Double>(0d, 0d));
		}
		return map.get(timeslot);
	}

	/**
	 * Amount-weighted average charge over timeslot - n + 1 through timeslot inclusive; with n = 3
	 * at 100 the window is 98 to 100. An empty window or a zero total amount gives 0.
	 */
	public Double getBalanceCostForKWh(int timeslot, int n)
	{
		NavigableMap<Integer, Tuple<Double, Double>> balanceSubTree;
		double price = 0d;
		double amount = 0d;
		balanceSubTree = balanceCosts.subMap(timeslot - n + 1, true,timeslot, true);
		for(Map.Entry<Integer, Tuple<Double, Double>> entry : balanceSubTree.entrySet())
		{
			Tuple<Double, Double> tuple = entry.getValue();
			price += tuple.first * tuple.second;
			amount += tuple.second;
		}
		return amount == 0d ? 0d : price / amount;
	}
}
