/*
 * Checks the simple wholesale strategy and its cost calculator: how a need in kWh becomes MWh
 * orders, how a held market position reduces it, and how clearing prices and balancing costs are
 * averaged over windows of timeslots.
 */
package edu.calvarel.brirolor.maxon16.wholesale.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.brirolor.common.MarketPosition;
import org.brirolor.common.Order;
import org.brirolor.samplebroker.TestBroker;
import org.junit.jupiter.api.Test;

class WholesaleStrategyTest
{
  private final TestBroker broker = new TestBroker();
  private final SimpleStrategy strategy = new SimpleStrategy(broker);

  @Test
  void submitOrderSendsNothingBelowOneHundredthOneOrderUpToThreeAndThreeSteppedAbove ()
  {
    strategy.submitOrder(400, 10, 5);
    assertTrue(broker.sent.isEmpty());

    // kWh become MWh, 30 giving an order of 0.03, while the 10 above sent nothing at all.
    strategy.submitOrder(400, 30, 5);
    List<Order> orders = broker.sent(Order.class);
    assertEquals(1, orders.size());
    assertEquals(0.03, orders.get(0).getMWh(), 1e-12);
    assertTrue(orders.get(0).getLimitPrice() <= -30.505 && orders.get(0).getLimitPrice() >= -31.005);

    broker.sent.clear();
    // A need of 90 is split into three 0.03 MWh orders with limit prices 3.0 apart, and the
    // strategy keeps the last one as the order for its timeslot.
    strategy.submitOrder(401, 90, 5);
    orders = broker.sent(Order.class);
    assertEquals(3, orders.size());
    for (int i = 0; i < 3; i++) {
      assertEquals(0.03, orders.get(i).getMWh(), 1e-12);
      assertEquals(orders.get(0).getLimitPrice() + i * 3.0, orders.get(i).getLimitPrice(), 1e-9);
    }
    assertSame(orders.get(2), strategy.getLastOrder().get(401));
  }

  @Test
  void submitOrderCountsTheMarketPositionAgainstTheNeed ()
  {
    // The held 0.075 MWh is deducted from the 0.1 MWh need, leaving an order of 0.025.
    broker.broker.addMarketPosition(new MarketPosition(402, 0.075), 402);
    strategy.submitOrder(402, 100, 5);
    List<Order> orders = broker.sent(Order.class);
    assertEquals(1, orders.size());
    assertEquals(0.025, orders.get(0).getMWh(), 1e-12);
  }

  @Test
  void clearingPriceIsWeightedByAmountOverTheLast168Timeslots ()
  {
    strategy.addClearingPrice(500, -0.05, 10);
    strategy.addClearingPrice(333, -0.03, 30);
    strategy.addClearingPrice(332, -1.0, 100);
    // The window for 500 reaches back to 333 but not to 332: (-0.05 * 10 - 0.03 * 30) / 40 =
    // -0.035; a timeslot with no prices in its window gives 0.
    assertEquals(-0.035, strategy.getClearingPrice(500), 1e-12);
    assertEquals(0.0, strategy.getClearingPrice(100));
  }

  @Test
  void relativeClearingPriceCountsBootstrapAmountsAtAFifth ()
  {
    strategy.getWholesaleCostCalculator().addConsumption(360, 5.0, 100);
    strategy.addClearingPrice(360, -0.04, 100);
    strategy.addClearingPrice(359, -0.05, 50);
    // The bootstrap slot 359 counts its amount of 50 as 10 and slot 360 its 100 in full: (-4 -
    // 0.5) / 110.
    assertEquals((-0.04 * 100 - 0.05 * 10) / 110, strategy.getRelativeClearingPrice(360, 2), 1e-12);
  }

  @Test
  void costsPerKWhStopBelowTimeslot360 ()
  {
    WholesaleCostCalculator calculator = strategy.getWholesaleCostCalculator();
    calculator.addConsumption(361, 10.0, 100);
    calculator.addConsumption(359, 10.0, 100);
    strategy.addBalance(361, -2.0, -50.0);
    strategy.addBalance(359, -50.0, -50.0);
    // Only slot 361 enters the result; the entries at 359 are ignored, so their -50 does not shift
    // the -0.02.
    assertEquals(-0.02, strategy.getImbalanceCost(361, 5), 1e-12);
  }

  @Test
  void costCalculatorAddsProsumptionAndAveragesBalanceOverItsWindow ()
  {
    WholesaleCostCalculator calculator = new WholesaleCostCalculator();
    calculator.addConsumption(10, 2.0, 10);
    calculator.addConsumption(10, 1.0, 5);
    // Two consumption entries for one slot add up, to 3.0 and 15.0, and a slot with no production
    // gives 0 as its second value.
    assertEquals(3.0, calculator.getConsumption(10).first);
    assertEquals(15.0, calculator.getConsumption(10).second);
    assertEquals(0.0, calculator.getProduction(11).second);

    calculator.addBalanceCosts(7, 100, 100);
    calculator.addBalanceCosts(8, 1, 10);
    calculator.addBalanceCosts(9, 2, 10);
    calculator.addBalanceCosts(10, 9, 9);
    calculator.addBalanceCosts(10, 3, 20);
    // A window of 3 at slot 10 covers 8, 9 and 10, and the later entry for 10 takes the place of
    // the earlier: (1 * 10 + 2 * 10 + 3 * 20) / 40; slot 7 falls outside, and a window of 0 is
    // refused.
    assertEquals((10 + 20 + 60) / 40.0, calculator.getBalanceCostForKWh(10, 3), 1e-12);
    assertThrows(IllegalArgumentException.class, () -> calculator.getBalanceCostForKWh(10, 0));
  }
}
