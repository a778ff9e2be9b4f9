/*
 * Exercises the tariff generators against a test broker that records what it sends: the
 * bottom-line rate derived from the clearing price, the terms added on publishing, the
 * market-share generator's initial balancing orders, the quartile helper, the tracer and the
 * success evaluator's bookkeeping.
 */
package edu.calvarel.brirolor.maxon16.tariff.generation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.calvarel.brirolor.maxon16.consumption.predictor.MultipleLinearRegression;
import edu.calvarel.brirolor.maxon16.wholesale.strategy.SimpleStrategy;
import edu.calvarel.ifis.brirolor.tariff.TariffTracer;

import java.util.HashMap;
import java.util.List;

import org.brirolor.common.Broker;
import org.brirolor.common.Rate;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.BalancingOrder;
import org.brirolor.common.msg.TariffRevoke;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.TestBroker;
import org.brirolor.samplebroker.core.BrokerConnection;
import org.junit.jupiter.api.Test;

class TariffGeneratorTest
{
  private final TestBroker broker = new TestBroker();
  private final TimeslotRepo timeslotRepo = new TimeslotRepo();
  private final TariffRepo tariffRepo = new TariffRepo();
  private final SimpleStrategy strategy = new SimpleStrategy(broker);
  /**
   * The generator starts with no subscriptions, no customers and no portfolio manager; the
   * constructor below fixes timeslot 400 and a single clearing price there.
   */
  private final TariffGenerator generator = new TOUMarketShareTariffGenerator(timeslotRepo, tariffRepo, broker,
      new HashMap<>(), strategy, new MultipleLinearRegression(timeslotRepo), List.of(), null);

  TariffGeneratorTest ()
  {
    timeslotRepo.setCurrentTimeslot(400);
    strategy.setMeterFee(-0.12);
    strategy.addClearingPrice(400, -0.04, 100);
  }

  private TariffSpecification consumption ()
  {
    return new TariffSpecification(broker.broker, PowerType.CONSUMPTION).addRate(new Rate().withValue(-0.2));
  }

  @Test
  void bottomlineIsHeldAtOrBelowMinus0065AndScaledBy161 ()
  {
    // With only -0.04, adding the same -0.023 of charges as in the next case gives -0.063, which
    // is above -0.065, so -0.065 is used before scaling.
    assertEquals(-0.065 * 1.61, generator.computeBottomlineNew(), 1e-12);
    strategy.addClearingPrice(400, -0.16, 100);
    // A second trade of equal amount at -0.16 makes the weighted clearing price -0.1; with -0.023
    // added that is -0.123, below the cap, so it is scaled as it is.
    assertEquals((-0.1 - 0.003 - 0.01 - 0.01) * 1.61, generator.computeBottomlineNew(), 1e-12);
  }

  @Test
  void publishingAddsDurationAndPaymentsToNewConsumptionTariffsOnly ()
  {
    double rate = -0.065 * 1.61 * 111 / 3.12578763547987;
    TariffSpecification plain = consumption();
    TariffSpecification withTerms = consumption().withMinDuration(1000).withSignupPayment(2.0);
    TariffSpecification production = new TariffSpecification(broker.broker, PowerType.PRODUCTION);
    TariffSpecification asGiven = consumption();
    generator.publishTariff(plain);
    generator.publishTariff(withTerms);
    generator.publishTariff(production);
    generator.publishTariff(asGiven, true);

    // Only the plain consumption tariff receives the minimum duration, the early withdraw payment
    // and the negated signup payment; a spec that already has terms keeps them, and a production
    // spec or one published with true stays unchanged.
    assertEquals(216_000_000L, plain.getMinDuration());
    assertEquals(rate * 1.21258751365, plain.getEarlyWithdrawPayment(), 1e-12);
    assertEquals(-rate, plain.getSignupPayment(), 1e-12);
    assertEquals(1000, withTerms.getMinDuration());
    assertEquals(0.0, withTerms.getEarlyWithdrawPayment());
    assertEquals(2.0, withTerms.getSignupPayment());
    for (TariffSpecification spec : List.of(production, asGiven)) {
      assertEquals(0, spec.getMinDuration());
      assertEquals(0.0, spec.getSignupPayment());
    }
    // All four go out in publishing order and are stored; revoking then sends a TariffRevoke as
    // the fifth message and lists the spec as revoked.
    assertEquals(List.of(plain, withTerms, production, asGiven), broker.sent);
    assertEquals(4, tariffRepo.findTariffSpecificationsByBroker(broker.broker).size());

    generator.revokeTariff(plain);
    assertEquals(plain, ((TariffRevoke) broker.sent.get(4)).getTariffSpec());
    assertEquals(List.of(plain), generator.getRevokedTariffs());
  }

  @Test
  void marketShareGeneratorGivesTheInterruptibleTariffItsOwnBalancingOrder ()
  {
    new MarketShareTariffGenerator(timeslotRepo, tariffRepo, broker, new HashMap<>(), strategy,
        new MultipleLinearRegression(timeslotRepo), List.of(),
        new TestBroker().services().bean(PortfolioManagerService.class)).createInitialTariffs();
    // The orders are rendered as XML with the wire format so their power types can be checked as
    // text: two for storage and the last for interruptible consumption.
    List<String> orders = broker.sent(BalancingOrder.class).stream().map(BrokerConnection.wireFormat()::toXML).toList();
    assertEquals(3, orders.size());
    assertTrue(orders.get(0).contains("STORAGE") && orders.get(1).contains("STORAGE"));
    assertTrue(orders.get(2).contains("INTERRUPTIBLE_CONSUMPTION"), orders.get(2));
  }

  @Test
  void tracerPrintsATariffThatHasNoTransactionsYet ()
  {
    TariffTracer tracer = new TariffTracer();
    tracer.addTariff(consumption(), TariffTracer.Type.FLAT);
    assertDoesNotThrow(tracer::printTariffs);
  }

  @Test
  void quartileTakesTheRoundedRankOfASortedCopy ()
  {
    double[] values = new double[24];
    for (int i = 0; i < 24; i++) {
      values[i] = 24 - i;
    }
    // The sorted copy runs 1 to 24; 63% of 24 is 15.12, rounded to index 15 holding 16, and 17%
    // gives 4.08, index 4 holding 5; values[0] still being 24 shows the input is not sorted in
    // place.
    assertEquals(16.0, TOUMarketShareTariffGenerator.quartile(values, 63));
    assertEquals(5.0, TOUMarketShareTariffGenerator.quartile(values, 17));
    assertEquals(24.0, values[0]);
    assertThrows(IllegalArgumentException.class, () -> TOUMarketShareTariffGenerator.quartile(new double[0], 50));
  }

  @Test
  void successEvaluatorKeepsCashAndCustomersPerTariffUntilRevocation ()
  {
    TariffSuccessEvaluator evaluator = new TariffSuccessEvaluator();
    TariffSpecification spec = consumption();
    evaluator.addTariff(spec);
    evaluator.updateCustomerCounts(spec, 5);
    evaluator.updateCustomerCounts(spec, -2);
    evaluator.addAsset(spec, 12.5, 400);
    evaluator.addAsset(spec, -2.5, 401);
    evaluator.addSignUps(spec, "Home");
    // 5 - 2 = 3 customers and 12.5 - 2.5 = 10.0 cash with 401 as the last activity; revoking
    // zeroes the customers but keeps the cash.
    assertTrue(evaluator.toString().contains("{cash= 10.0, customer= 3, last activity= 401}"), evaluator.toString());
    assertTrue(evaluator.toString().contains("[Home]"));
    evaluator.revokeTariff(spec);
    assertTrue(evaluator.toString().contains("{cash= 10.0, customer= 0, last activity= 401}"), evaluator.toString());

    TariffSpecification unknown = new TariffSpecification(new Broker("other"), PowerType.CONSUMPTION);
    // A spec never added is ignored by updateCustomerCounts but makes addAsset throw.
    evaluator.updateCustomerCounts(unknown, 1);
    assertThrows(NullPointerException.class, () -> evaluator.addAsset(unknown, 1.0, 400));
  }
}
