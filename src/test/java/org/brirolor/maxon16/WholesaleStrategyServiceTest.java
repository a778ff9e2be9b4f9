/*
 * Drives WholesaleStrategyService inside a fresh Spring context of the broker's services and
 * inspects the WholesaleStrategy it holds. Orders are read back from what TestBroker recorded as
 * sent. ordersIn clears that record, sets the current timeslot and then activates, so each call
 * sees only its own orders. The tests cover the ordering horizon and amounts and surplus selling.
 * They also cover how market, balancing, capacity and bootstrap messages update the strategy's
 * records, and the usage-data file written at timeslot 1680.
 */
package org.brirolor.maxon16;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.calvarel.brirolor.maxon16.wholesale.strategy.WholesaleStrategy;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.brirolor.common.BalancingTransaction;
import org.brirolor.common.CapacityTransaction;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.MarketTransaction;
import org.brirolor.common.Order;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.CustomerBootstrapData;
import org.brirolor.common.msg.DistributionReport;
import org.brirolor.common.msg.MarketBootstrapData;
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.TestBroker;
import org.junit.jupiter.api.Test;

class WholesaleStrategyServiceTest
{
  /**
   * JUnit makes a new instance per test method, so each test gets its own Spring context and
   * strategy state.
   */
  private final TestBroker broker = new TestBroker().services();
  private final WholesaleStrategyService service = broker.bean(WholesaleStrategyService.class);
  /**
   * Tests change this object's public fields, such as SELL_ENERGY, directly.
   */
  private final WholesaleStrategy strategy = service.getStrategy();
  private final TimeslotRepo timeslotRepo = broker.bean(TimeslotRepo.class);

  /** A customer of 600 members that each used 1 kWh in every bootstrap hour, all subscribed to us. */
  private void subscribeSteadyCustomer ()
  {
    CustomerInfo customer = new CustomerInfo("Steady", 600, PowerType.CONSUMPTION);
    broker.bean(CustomerRepo.class).add(customer);
    PortfolioManagerService portfolio = broker.bean(PortfolioManagerService.class);
    // 336 hourly entries make 14 days; -600 kWh each hour is 1 kWh per member, negative for
    // consumption.
    double[] usage = new double[336];
    Arrays.fill(usage, -600);
    portfolio.handleMessage(new CustomerBootstrapData("Steady", usage));
    // Signs up all 600 members to one of our consumption tariffs in timeslot 390, before any
    // activation.
    portfolio.handleMessage(new TariffTransaction(broker.broker, TariffTransaction.Type.SIGNUP, 390,
        new TariffSpecification(broker.broker, PowerType.CONSUMPTION), customer, 600, 0, 0, false));
  }

  /** MWh ordered per timeslot when activated in timeslot now. */
  private Map<Integer, Double> ordersIn (int now)
  {
    broker.sent.clear();
    timeslotRepo.setCurrentTimeslot(now);
    service.activate(now);
    Map<Integer, Double> ordered = new TreeMap<>();
    // Several orders for one timeslot are summed, so the map holds the net MWh per timeslot.
    broker.sent(Order.class).forEach(order -> ordered.merge(order.getTimeslotIndex(), order.getMWh(), Double::sum));
    return ordered;
  }

  @Test
  void activateOrdersThePredictedNeedForTheNext24TimeslotsScaledFrom410 ()
  {
    subscribeSteadyCustomer();
    // Activated in 400: 24 timeslots, each ordered at 0.6 MWh, the 600 members' 600 kWh per hour.
    Map<Integer, Double> ordered = ordersIn(400);
    assertEquals(24, ordered.size());
    ordered.values().forEach(mWh -> assertEquals(0.6, mWh, 1e-9));
    // Activation also leaves a prediction stored for timeslot 424, the far end of the horizon.
    assertNotNull(broker.bean(PortfolioManagerService.class).getPredictions(424));

    ordered = ordersIn(420);
    // Timeslot 423 still gets the full 0.6 MWh, while 424 gets 0.54, that is 0.6 × 0.9.
    assertEquals(0.6, ordered.get(423), 1e-9);
    assertEquals(0.54, ordered.get(424), 1e-9);
    // Further on, timeslot 494 from activation in 470 gets 0.51, that is 0.6 × 0.85.
    assertEquals(0.51, ordersIn(470).get(494), 1e-9);
  }

  @Test
  void activateSellsASurplusOnlyUpToTwelveTimeslotsAhead ()
  {
    subscribeSteadyCustomer();
    for (int timeslot = 401; timeslot <= 424; timeslot++) {
      // Holds 1 MWh in each of the 24 timeslots against a need of 0.6 MWh, a surplus of 0.4 MWh
      // each.
      broker.broker.addMarketPosition(new MarketPosition(timeslot, 1.0), timeslot);
    }
    strategy.SELL_ENERGY = true;
    Map<Integer, Double> ordered = ordersIn(400);
    // Only 12 timeslots get orders; 413 and later keep their surplus.
    assertEquals(12, ordered.size());
    // The sell order is negative and covers 0.33 of the 0.4 MWh surplus: -0.132 MWh.
    assertEquals(-0.4 * 0.33, ordered.get(412), 1e-9);
    assertNull(ordered.get(413));
  }

  @Test
  void aMarketTransactionThatFillsTheLastOrderClearsIt ()
  {
    strategy.submitOrder(450, 20, 5);
    Order order = strategy.getLastOrder().get(450);
    // Only half the order's amount clears, so the order stays recorded as the last one for 450.
    service.handleMessage(new MarketTransaction(450, order.getMWh() / 2, -30.0));
    assertEquals(order, strategy.getLastOrder().get(450));
    // Once the full amount clears, the last order for 450 is removed.
    service.handleMessage(new MarketTransaction(450, order.getMWh(), -30.0));
    assertNull(strategy.getLastOrder().get(450));
    // The second clearing entry stores the price of -30 per MWh as -0.03, a thousandth of it.
    assertEquals(-0.03, strategy.getClearingPriceToTimeslot(450).get(1).first, 1e-12);
    assertEquals(20.0, strategy.getClearingPriceToTimeslot(450).get(1).second, 1e-9);
  }

  @Test
  void balancingCostIsTheChargePerMWhOfPositionLessBalanceOrAFixedCostWithoutPosition ()
  {
    broker.broker.addMarketPosition(new MarketPosition(400, 0.5), 400);
    // Short by 200 kWh in 400 and charged -14, so the balance is -0.2 MWh. The cost is -14 / 1000
    // divided by 0.5 - (-0.2) = 0.7 MWh, giving -0.02.
    service.handleMessage(new BalancingTransaction(400, -200, -14.0));
    assertEquals(-0.2, strategy.getBalanceAmount(400), 1e-12);
    assertEquals(-0.014 / 0.7, strategy.getImbalanceCosts().get(0), 1e-12);
    assertEquals(0.7, strategy.getImbalanceCosts2().get(0).second, 1e-12);

    // Timeslot 401 has no position, so the recorded cost is -0.005 whatever the charge of 2.
    service.handleMessage(new BalancingTransaction(401, 100, 2.0));
    assertEquals(-0.005, strategy.getImbalanceCosts().get(1), 1e-12);
  }

  @Test
  void capacityPeaksAreKeptOnceAsHourOfDay ()
  {
    // 365 and 389 are 24 timeslots apart and both fall on hour 5 of the day (365 = 15 × 24 + 5),
    // so hour 5 is kept once.
    service.handleMessage(new CapacityTransaction(365, -50));
    service.handleMessage(new CapacityTransaction(389, -60));
    assertEquals(1, strategy.peaks.stream().filter(hour -> hour == 5).count());
    assertTrue(strategy.wasANewPeak());
  }

  @Test
  void marketBootstrapEntryIBelongsToTimeslot24PlusIAndEmptyEntriesAreSkipped ()
  {
    // Entries 0, 1 and 2 map to timeslots 24, 25 and 26, and entry 1 with 0.0 MWh is skipped. 0.5
    // MWh at -30 becomes -0.03 with an amount of 500.
    service.handleMessage(new MarketBootstrapData(new double[] { 0.5, 0.0, 0.2 }, new double[] { -30, -40, -50 }));
    assertEquals(-0.03, strategy.getClearingPriceToTimeslot(24).get(0).first, 1e-12);
    assertEquals(500.0, strategy.getClearingPriceToTimeslot(24).get(0).second, 1e-9);
    assertNull(strategy.getClearingPriceToTimeslot(25));
    assertEquals(-0.05, strategy.getClearingPriceToTimeslot(26).get(0).first, 1e-12);
  }

  @Test
  void usageDataIsWrittenAtTimeslot1680 () throws Exception
  {
    File file = new File("usage-data.txt");
    // Removes a file left by an earlier run so the existence check below is meaningful.
    file.delete();
    timeslotRepo.setCurrentTimeslot(400);
    // Recorded under the current timeslot, which is why 400 is set just above.
    service.handleMessage(new DistributionReport(1234.0, 56.0));
    // Activating in 1679 must not yet write the file; activating in 1680 does.
    ordersIn(1679);
    assertFalse(file.exists());
    ordersIn(1680);
    String data = Files.readString(file.toPath());
    file.delete();
    // The file opens with the consumption heading and timeslot 24, which has no data and prints
    // null.
    assertTrue(data.startsWith("Total Consumption:\n[24]null|"), data.substring(0, 40));
    // Timeslot 400 carries the report's two values, and the list runs up to 1680.
    assertTrue(data.contains("[400]1234.0|") && data.contains("[400]56.0|") && data.contains("[1680]null|"));
  }
}
