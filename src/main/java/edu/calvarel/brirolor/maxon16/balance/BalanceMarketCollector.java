/*
 * Collects balancing-market data: balancing transactions, the imbalance per timeslot, cleared
 * trade volume summed per slot, and running totals of balance-control energy and price.
 * expectedBalance combines the predictor's total usage forecast for a slot with the volume already
 * cleared for that slot.
 */
package edu.calvarel.brirolor.maxon16.balance;

import edu.calvarel.brirolor.maxon16.consumption.predictor.ConsumptionPredictor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.brirolor.common.BalancingTransaction;
import org.brirolor.common.Timeslot;

public class BalanceMarketCollector {
		private final List<BalancingTransaction> balanceTransactions;
		private final Map<Timeslot, Double> totalBalanceSituation;
		private final Map<Integer, Double> clearedTrades;

		private double kwh;
		private double price;
		private final ConsumptionPredictor predictor;

		public BalanceMarketCollector(ConsumptionPredictor predictor) {
			totalBalanceSituation = new HashMap<>();
			balanceTransactions = new LinkedList<>();
			clearedTrades = new HashMap<>();
			kwh = 0.;
			price = 0.;
			this.predictor = predictor;
		}

		public void addBalanceTransaction(BalancingTransaction transaction) {
			balanceTransactions.add(transaction);
		}

		public void addTotalBalanceSituation(Timeslot ts, Double imbalance) {
			totalBalanceSituation.put(ts, imbalance);
		}

		/**
		 * Repeated trades for the same slot are summed. For example, calls with 3.0 and then 2.0
		 * for slot 5 leave 5.0.
		 */
		public void addClearedTrades(int ts, double kWH) {
			if (clearedTrades.containsKey(ts)) {
				clearedTrades.put(ts, clearedTrades.get(ts) + kWH);
			} else {
				clearedTrades.put(ts, kWH);
			}
		}

		public void addBalanceControlEvent(double kwh, double price) {
			// Energy is added as an absolute value, so positive and negative control events both
			// raise the total. Price keeps its sign.
			this.kwh += Math.abs(kwh);
			this.price += price;
		}

		public double expectedBalance(int ts) {
			try{
				// The result is the forecast minus the cleared volume. If the slot has no cleared
				// trades, get returns null and unboxing throws, so the catch returns 0. It does
				// the same for any exception from the predictor.
				return predictor.predictTotalUsage(ts) - clearedTrades.get(ts);
			}catch(Exception e){
				return 0.;
			}
		}
	}
