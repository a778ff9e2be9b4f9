/*
 * Tracks which customers are subscribed to which of the broker's tariffs, feeds per-member usage
 * from bootstrap data and tariff transactions into a consumption predictor, and keeps hourly
 * bootstrap demand totals for the tariff side. initialize must run before any message arrives,
 * since it builds the predictor and a tariff generator that shares the subscription map and this
 * service. Transactions update both the subscription records and the generator's success
 * evaluator. Each activate publishes or improves tariffs and then sends the generator's balancing
 * orders.
 */
package org.brirolor.samplebroker;

import edu.calvarel.brirolor.maxon16.consumption.predictor.ConsumptionPredictor;
import edu.calvarel.brirolor.maxon16.consumption.predictor.MultipleLinearRegression;
import edu.calvarel.brirolor.maxon16.tariff.generation.MarketShareTariffGenerator;
import edu.calvarel.brirolor.maxon16.tariff.generation.TOUMarketShareTariffGenerator;
import edu.calvarel.brirolor.maxon16.tariff.generation.TariffGenerator;
import edu.calvarel.brirolor.maxon16.tariff.generation.TariffSuccessEvaluator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.BalancingOrder;
import org.brirolor.common.msg.CustomerBootstrapData;
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon16.WholesaleService;
import org.brirolor.samplebroker.interfaces.Activatable;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.Initializable;
import org.brirolor.samplebroker.interfaces.PortfolioManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the broker's customers and their subscriptions, predicts their usage, and drives the
 * tariff generator once per timeslot.
 */
@Service
public class PortfolioManagerService implements PortfolioManager, Initializable, Activatable
{
  @Autowired
  private TimeslotRepo timeslotRepo;

  @Autowired
  private TariffRepo tariffRepo;

  @Autowired
  private CustomerRepo customerRepo;

  @Autowired
  private WholesaleService wholesaleService;

  /**
   * Created anew by initialize; the generator keeps the instance it was given there, so assigning
   * another predictor to this field afterwards would leave the two apart.
   */
  public ConsumptionPredictor consumptionPredictor;

  private BrokerContext brokerContext;
  private TariffGenerator tariffGenerator;
  /**
   * False until the first activate after initialize, which publishes the initial tariffs; later
   * timeslots only improve them.
   */
  private boolean initialTariffsPublished;

  /** spec -> customer -> record; the generator adds a map for each spec it publishes. */
  private final HashMap<TariffSpecification, HashMap<CustomerInfo, CustomerRecord>> customerSubscriptions = new HashMap<>();

  /** Consumption of all consumption customers per bootstrap timeslot; entry i is timeslot 24 + i. */
  private double[] bootstrapDemand = new double[0];

  /**
   * A customer and the part of its population subscribed to one tariff.
   */
  public static class CustomerRecord
  {
    final CustomerInfo customer;
    /**
     * Raised by SIGNUP and lowered by WITHDRAW transactions, starting from 0 when the record is
     * created on first use.
     */
    int subscribedPopulation = 0;

    CustomerRecord (CustomerInfo customer)
    {
      this.customer = customer;
    }
  }

  @Override
  public void initialize (BrokerContext context)
  {
    brokerContext = context;
    consumptionPredictor = new MultipleLinearRegression(timeslotRepo);
    // Clearing state lets a repeated initialize start from nothing, and the generator built below
    // receives this same map instance, so it sees every later subscription change.
    customerSubscriptions.clear();
    bootstrapDemand = new double[0];
    initialTariffsPublished = false;
    // Any other value of the property, including none, selects the time-of-use generator; the
    // predictor must already exist here because both generators are handed it.
    if ("marketShare".equals(System.getProperty("maxon16.tariffGenerator"))) {
      tariffGenerator = new MarketShareTariffGenerator(timeslotRepo, tariffRepo, context, customerSubscriptions,
          wholesaleService.getStrategy(), consumptionPredictor, customerRepo.list(), this);
    }
    else {
      tariffGenerator = new TOUMarketShareTariffGenerator(timeslotRepo, tariffRepo, context, customerSubscriptions,
          wholesaleService.getStrategy(), consumptionPredictor, customerRepo.list(), this);
    }
  }

  public void handleMessage (CustomerBootstrapData data)
  {
    CustomerInfo customer = customerRepo.findByName(data.getCustomerName());
    double[] usage = data.getNetUsage();
    // Sized to the longest usage series seen so far; index i always stands for timeslot 24 + i, as
    // in the predictor call below.
    if (bootstrapDemand.length < usage.length) {
      bootstrapDemand = new double[usage.length];
    }
    for (int i = 0; i < usage.length; i++) {
      // Every customer's data reaches the predictor per member, e.g. 120 kWh for a population of
      // 40 gives 3, while only consumption customers add their full usage to the demand totals.
      consumptionPredictor.addBootstrapData(customer, usage[i] / customer.getPopulation(), 24 + i);
      if (customer.getPowerType().isConsumption()) {
        bootstrapDemand[i] += usage[i];
      }
    }
  }

  /**
   * Another broker's tariff; the server does not send back our own.
   */
  public void handleMessage (TariffSpecification spec)
  {
    // Our own specs are left out, so specs arriving this way add only competitors' tariffs to the
    // repository.
    if (!spec.getBroker().getUsername().equals(brokerContext.getBrokerUsername())) {
      tariffRepo.addSpecification(spec);
    }
  }

  public void handleMessage (TariffTransaction ttx)
  {
    TariffSpecification spec = ttx.getTariffSpec();
    TariffSuccessEvaluator evaluator = tariffGenerator.getTariffSuccessEvaluator();
    switch (ttx.getTxType()) {
      case SIGNUP -> {
        record(spec, ttx.getCustomerInfo()).subscribedPopulation += ttx.getCustomerCount();
        evaluator.updateCustomerCounts(spec, ttx.getCustomerCount());
        evaluator.addSignUps(spec, ttx.getCustomerInfo().getName());
      }
      case WITHDRAW -> {
        record(spec, ttx.getCustomerInfo()).subscribedPopulation -= ttx.getCustomerCount();
        evaluator.updateCustomerCounts(spec, -ttx.getCustomerCount());
      }
      // Usage is divided by the population subscribed to this spec so the predictor again sees
      // per-member kWh, e.g. -300 kWh over 100 members gives -3.
      case CONSUME, PRODUCE -> consumptionPredictor.addCustomerData(ttx.getCustomerInfo(),
          ttx.getKWh() / record(spec, ttx.getCustomerInfo()).subscribedPopulation, ttx.getPostedTimeslot());
      default -> { }
    }
    // A nonzero charge from any transaction type, signups and withdrawals included, is booked to
    // the tariff's cash in the evaluator at its posted timeslot.
    if (ttx.getCharge() != 0) {
      evaluator.addAsset(spec, ttx.getCharge(), ttx.getPostedTimeslotIndex());
    }
  }

  private CustomerRecord record (TariffSpecification spec, CustomerInfo customer)
  {
    // Both map levels are created on first use, so an unseen spec or customer starts a record with
    // population 0.
    return customerSubscriptions.computeIfAbsent(spec, s -> new HashMap<>())
        .computeIfAbsent(customer, CustomerRecord::new);
  }

  @Override
  public double myCollectUsage (Timeslot timeslot)
  {
    return consumptionPredictor.computeTotalNeededEnergy(subscribedPopulations(), timeslot);
  }

  /** Customer name -> members subscribed to any of our tariffs. */
  Map<String, Integer> subscribedPopulations ()
  {
    Map<String, Integer> populations = new HashMap<>();
    // A customer on several of our tariffs is summed by name, e.g. 30 members on one and 20 on
    // another give 50.
    for (HashMap<CustomerInfo, CustomerRecord> records : customerSubscriptions.values()) {
      for (CustomerRecord record : records.values()) {
        populations.merge(record.customer.getName(), record.subscribedPopulation, Integer::sum);
      }
    }
    return populations;
  }

  @Override
  public void registerPrediction (int inTimeslot, int forTimeslot, double kWh)
  {
    consumptionPredictor.registerPrediction(inTimeslot, forTimeslot, kWh);
  }

  @Override
  public double[] getPredictions (int forTimeslot)
  {
    return consumptionPredictor.getPredictions(forTimeslot);
  }

  @Override
  public double[] getDemandPeaksBootstrap ()
  {
    double[] peaks = new double[24];
    for (int i = 0; i < bootstrapDemand.length; i++) {
      // Bootstrap consumption is negative, so the minimum is the largest demand, and an hour with
      // no negative value stays at the starting 0. Because entry i is timeslot 24 + i, i % 24 is
      // the hour, e.g. entries 0 and 24 both fall on hour 0.
      peaks[i % 24] = Math.min(peaks[i % 24], bootstrapDemand[i]);
    }
    return peaks;
  }

  @Override
  public double[] getDemandPeaksBootstrapCenter ()
  {
    double[] center = new double[24];
    // Integer division counts whole days, e.g. 336 entries give 14; hour 0 with -5 and -8 over 2
    // days comes out as -6.5.
    double days = bootstrapDemand.length / 24;
    for (int i = 0; i < bootstrapDemand.length; i++) {
      center[i % 24] += bootstrapDemand[i] / days;
    }
    return center;
  }

  @Override
  public List<TariffSpecification> getCompetingTariffs (PowerType powerType)
  {
    return tariffRepo.findTariffSpecificationsByPowerType(powerType).stream()
        .filter(spec -> !spec.getBroker().getUsername().equals(brokerContext.getBrokerUsername()))
        .toList();
  }

  @Override
  public void activate (int timeslotIndex)
  {
    // The first activation creates the initial tariffs and evaluates them against this timeslot's
    // imbalance cost; every later one revises the existing tariffs instead.
    if (!initialTariffsPublished) {
      tariffGenerator.createInitialTariffs();
      tariffGenerator.doEvaluation(wholesaleService.getStrategy().getImbalanceCost(timeslotIndex));
      initialTariffsPublished = true;
    }
    else {
      tariffGenerator.improveTariffs();
    }
    // Limits are checked after either branch, and only then are the queued balancing orders sent.
    tariffGenerator.checkLimits();
    List<BalancingOrder> orders = tariffGenerator.getOrdersToPublish();
    for (BalancingOrder order : orders) {
      brokerContext.sendMessage(order);
    }
    orders.clear();
  }
}
