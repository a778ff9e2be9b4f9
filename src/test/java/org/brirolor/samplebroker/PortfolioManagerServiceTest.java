/*
 * Builds PortfolioManagerService in a fresh Spring context. The constructor feeds it 14 days of
 * hourly bootstrap usage for two consumers and one producer, so every test starts from the same
 * history. The tests check the per-hour demand peaks and centers derived from it, and how signups,
 * withdrawals and usage change subscriptions and the consumption predictor. They also check which
 * tariffs count as competing and what a first and a later activation send through TestBroker.
 */
package org.brirolor.samplebroker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.brirolor.common.Broker;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.BalancingOrder;
import org.brirolor.common.msg.CustomerBootstrapData;
import org.brirolor.common.msg.EconomicControlEvent;
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon16.WholesaleStrategyService;
import org.junit.jupiter.api.Test;

class PortfolioManagerServiceTest
{
  private final TestBroker broker = new TestBroker().services();
  private final PortfolioManagerService portfolio = broker.bean(PortfolioManagerService.class);
  private final CustomerInfo home = new CustomerInfo("Home", 2, PowerType.CONSUMPTION);
  private final CustomerInfo shop = new CustomerInfo("Shop", 1, PowerType.CONSUMPTION);
  private final CustomerInfo solar = new CustomerInfo("Solar", 4, PowerType.PRODUCTION);

  /** Home uses h + d kWh in hour h of bootstrap day d, the shop 1 kWh an hour, the solar park makes 8. */
  PortfolioManagerServiceTest ()
  {
    double[][] usage = new double[3][336];
    for (int i = 0; i < 336; i++) {
      // With hour h = i % 24 and day d = i / 24, home uses h + d kWh; for example i = 169 gives h
      // = 1, d = 7 and -8.
      usage[0][i] = -(i % 24) - i / 24;
      usage[1][i] = -1;
      // Positive for production; the demand figures checked below leave the solar park out.
      usage[2][i] = 8;
    }
    List<CustomerInfo> customers = List.of(home, shop, solar);
    for (int c = 0; c < 3; c++) {
      // Each customer is added to the repo before its bootstrap data is handled.
      broker.bean(CustomerRepo.class).add(customers.get(c));
      portfolio.handleMessage(new CustomerBootstrapData(customers.get(c).getName(), usage[c]));
    }
  }

  private TariffTransaction transaction (TariffTransaction.Type type, TariffSpecification spec, CustomerInfo customer,
                                         int count, double kWh)
  {
    return new TariffTransaction(broker.broker, type, 400, spec, customer, count, kWh, 0, false);
  }

  @Test
  void bootstrapDemandPeaksAndCenterSumTheConsumersPerHourOfDay ()
  {
    double[] peaks = portfolio.getDemandPeaksBootstrap();
    double[] center = portfolio.getDemandPeaksBootstrapCenter();
    for (int hour = 0; hour < 24; hour++) {
      // The peak for hour h is home's largest usage, on day 13, -(h + 13), plus the shop's -1;
      // hour 0 gives -14.
      assertEquals(-(hour + 13) - 1, peaks[hour], 1e-9);
      // The center is home's mean over days 0 to 13, -(h + 6.5), plus the shop's -1.
      assertEquals(-(hour + 6.5) - 1, center[hour], 1e-9);
    }
    // Writing into the returned array must not change what the service reports next.
    peaks[0] = 99;
    assertEquals(-14.0, portfolio.getDemandPeaksBootstrap()[0], 1e-9);
    // Training data for timeslot 25, hour 1, are home's bootstrap timeslots 1 and 169, a week
    // apart, per member: -1 / 2 = -0.5 and -8 / 2 = -4.
    assertEquals(List.of(-0.5, -4.0), portfolio.consumptionPredictor.getTrainDataToTimeofDay(25, "Home"));
  }

  @Test
  void subscriptionsFollowSignupsAndWithdrawalsAndUsageFeedsThePredictorPerMember ()
  {
    TariffSpecification spec = new TariffSpecification(broker.broker, PowerType.CONSUMPTION);
    portfolio.handleMessage(transaction(TariffTransaction.Type.SIGNUP, spec, home, 2, 0));
    portfolio.handleMessage(transaction(TariffTransaction.Type.SIGNUP, spec, shop, 1, 0));
    assertEquals(Map.of("Home", 2, "Shop", 1), portfolio.subscribedPopulations());
    // -10 kWh over 2 members is stored as -5 per member, appended last for timeslot 400.
    portfolio.handleMessage(transaction(TariffTransaction.Type.CONSUME, spec, home, 2, -10));
    List<Double> observed = portfolio.consumptionPredictor.getTrainDataToTimeofDay(400, "Home");
    assertEquals(-5.0, observed.get(observed.size() - 1));
    // Withdrawing all members leaves the name in the map with 0 rather than removing it.
    portfolio.handleMessage(transaction(TariffTransaction.Type.WITHDRAW, spec, home, 2, 0));
    assertEquals(Map.of("Home", 0, "Shop", 1), portfolio.subscribedPopulations());
  }

  @Test
  void onlyOtherBrokersTariffsCompete ()
  {
    TariffSpecification theirs = new TariffSpecification(new Broker("other"), PowerType.CONSUMPTION);
    // Only another broker's tariff arriving as a message is listed. Our own, whether handled as a
    // message or added to the repo, is not.
    portfolio.handleMessage(theirs);
    portfolio.handleMessage(new TariffSpecification(broker.broker, PowerType.CONSUMPTION));
    broker.bean(TariffRepo.class).addSpecification(new TariffSpecification(broker.broker, PowerType.CONSUMPTION));
    assertEquals(List.of(theirs), portfolio.getCompetingTariffs(PowerType.CONSUMPTION));
    // No competitor published a production tariff, so the result is an empty list.
    assertEquals(List.of(), portfolio.getCompetingTariffs(PowerType.PRODUCTION));
  }

  @Test
  void theFirstActivationPublishesTheInitialTariffsThenTheirOrdersAndLaterOnesImproveThem ()
  {
    Properties properties = new Properties();
    properties.setProperty("distributionutility.distributionUtilityService.mSmall", "-0.015");
    properties.setProperty("tariffmarket.tariffMarketService.publicationFee", "-100");
    // Game properties reach the wholesale service before the first activation.
    broker.bean(WholesaleStrategyService.class).handleMessage(properties);
    TimeslotRepo timeslotRepo = broker.bean(TimeslotRepo.class);
    timeslotRepo.setCurrentTimeslot(360);
    // The first activation, in 360, publishes six specifications in exactly this order of power
    // types.
    portfolio.activate(360);
    List<TariffSpecification> specs = broker.sent(TariffSpecification.class);
    assertEquals(List.of(PowerType.CONSUMPTION, PowerType.CONSUMPTION, PowerType.STORAGE,
                         PowerType.INTERRUPTIBLE_CONSUMPTION, PowerType.CONSUMPTION, PowerType.CONSUMPTION),
                 specs.stream().map(TariffSpecification::getPowerType).toList());
    assertEquals(3, broker.sent(BalancingOrder.class).size());
    // The three balancing orders are sent after the last specification.
    assertTrue(broker.sent.indexOf(specs.get(5)) < broker.sent.indexOf(broker.sent(BalancingOrder.class).get(0)));

    broker.sent.clear();
    timeslotRepo.setCurrentTimeslot(365);
    portfolio.activate(365);
    // A later activation, in 365, sends two economic control events and no new tariff.
    assertEquals(2, broker.sent(EconomicControlEvent.class).size());
    assertEquals(List.of(), broker.sent(TariffSpecification.class));
  }
}
