/*
 * Shared base for tariff generators: subclasses create, improve and evaluate tariffs, and this
 * class supplies publishing, revoking and pricing. Publishing sends a specification through the
 * broker context, opens an empty subscription map for it, and registers it with the success
 * evaluator, the tariff repository and the tracer. Revoking sends a revoke message and records the
 * spec in the evaluator and in the revoked list. Both bottom-line methods read prices and costs
 * from the wholesale strategy for the current timeslot serial number, and computeBottomLine caches
 * one value per timeslot.
 */
package edu.calvarel.brirolor.maxon16.tariff.generation;

import edu.calvarel.ifis.brirolor.tariff.TariffTracer;
import edu.calvarel.brirolor.maxon16.consumption.predictor.ConsumptionPredictor;
import edu.calvarel.brirolor.maxon16.wholesale.strategy.WholesaleStrategy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Rate;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.msg.BalancingOrder;
import org.brirolor.common.msg.EconomicControlEvent;
import org.brirolor.common.msg.TariffRevoke;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon16.DevLogger;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.PortfolioManager;

/**
 * Base class for tariff generators: publishes and revokes tariff
 * specifications and computes the bottom line used for payments.
 **/

public abstract class TariffGenerator {

	protected static Logger log = LogManager.getLogger(TariffGenerator.class);
	/**
	 * Window passed to getImbalanceCost in computeBottomlineNew: 24 * 7 = 168 timeslots.
	 */
	protected final int BALANCE_N = 24 * 7;

	protected TariffRepo tariffRepo;

	/** The broker */
	protected BrokerContext brokerContext;

	protected TimeslotRepo timeslotRepo;

	/** Customer subscriptions; one list for each tariff */
	protected HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> customerSubscriptions;

	protected WholesaleStrategy wholesaleStrategy;
	protected ConsumptionPredictor predictor;

	protected List<CustomerInfo> customers;
	private TariffTracer tracer;
	protected PortfolioManager portfolioManager;
	/**
	 * Starts empty and is handed out by reference through getOrdersToPublish, so callers share
	 * this very list.
	 */
	protected List<BalancingOrder> ordersToPublish = new LinkedList<BalancingOrder>();

	protected TariffSuccessEvaluator tariffSuccessEvaluator;
	/**
	 * Every spec passed to revokeTariff, in call order; getRevokedTariffs returns this list
	 * itself, so callers see later additions.
	 */
	protected LinkedList<TariffSpecification> revokedTariffs;

	/*
	 * Bottom line per timeslot, cached by computeBottomLine: distribution
	 * cost plus imbalance cost plus relative clearing price.
	 */
	protected HashMap<Integer, Double> bottomLines;

	protected TariffSpecification interSpec = null;
	protected TariffSpecification myStorageSpec = null;

	/**
	 * Stores the collaborators by reference, so customerSubscriptions and customers are the
	 * caller's own map and list, and builds a fresh tracer, success evaluator, revoked list and
	 * bottom-line cache.
	 */
	public TariffGenerator(TimeslotRepo timeslotRepo, TariffRepo tariffRepo,
			BrokerContext brokerContext,
			HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> customerSubscriptions,
			WholesaleStrategy wholesaleStrategy, ConsumptionPredictor predictor,
			List<CustomerInfo> customers, PortfolioManager portfolioManager) {
		this.timeslotRepo = timeslotRepo;
		this.brokerContext = brokerContext;
		this.tariffRepo = tariffRepo;
		this.customerSubscriptions = customerSubscriptions;
		this.tracer = new TariffTracer();
		this.revokedTariffs = new LinkedList<TariffSpecification>();

		this.wholesaleStrategy = wholesaleStrategy;
		this.predictor = predictor;
		this.customers = customers;
		this.portfolioManager = portfolioManager;
		this.tariffSuccessEvaluator = new TariffSuccessEvaluator();
		this.bottomLines = new HashMap<Integer, Double>();
		// setting the peak hours
		wholesaleStrategy.peaks.add(17);
		// Together with 17 above, the hours 18, 19, 7 and 15 are added to the strategy's peaks
		// each time a generator is constructed on it.
		wholesaleStrategy.peaks.add(18);
		wholesaleStrategy.peaks.add(19);
		wholesaleStrategy.peaks.add(7);
		wholesaleStrategy.peaks.add(15);

	}

	/**
	 * Sums the clearing price for the current timeslot, the imbalance cost over BALANCE_N slots
	 * capped from above at -0.003, a twelfth of the meter fee, and -0.01, then caps the sum at
	 * -0.065. Example: clearing -0.03, imbalance -0.001 (taken as -0.003), meter fee 0 gives
	 * -0.043, which becomes -0.065, and with I_AM_A_BAD_BOY set the result is -0.065 * 1.61 =
	 * -0.10465.
	 */
	protected double computeBottomlineNew() {
		// the small bottom line
		double bottomline = wholesaleStrategy.getClearingPrice(timeslotRepo
				.currentSerialNumber());
		bottomline += Math.min(wholesaleStrategy.getImbalanceCost(
				timeslotRepo.currentSerialNumber(), BALANCE_N), -0.003);
		bottomline += wholesaleStrategy.getMeterFee() / 12;
		bottomline += -0.01;
		bottomline = bottomline > -0.065 ? -0.065 : bottomline;
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "bottomline: "
				+ bottomline
				+ " Banalce:"
				+ Math.min(wholesaleStrategy.getImbalanceCost(
						timeslotRepo.currentSerialNumber(), BALANCE_N), -0.003)
				+ " Wholesale: "
				+ wholesaleStrategy.getClearingPrice(timeslotRepo
						.currentSerialNumber()) + " meterfee: "
				+ wholesaleStrategy.getMeterFee() / 5);
		// I_AM_A_BAD_BOY starts true and nothing in this class changes it, so the 1.61 factor
		// applies unless a subclass clears the flag.
		if (I_AM_A_BAD_BOY)
			return bottomline * 1.61;
		return bottomline * 1.0;
	}

	protected boolean I_AM_A_BAD_BOY = true;

	public TariffSuccessEvaluator getTariffSuccessEvaluator() {
		return tariffSuccessEvaluator;
	}

	/**
	 * Computes a value only on the first request in a timeslot: distribution cost plus the
	 * one-slot imbalance cost and relative clearing price of the previous timeslot now - 1. Later
	 * calls in the same timeslot return the cached value even if the strategy's data has changed
	 * since.
	 */
	public double computeBottomLine() {
		int now = timeslotRepo.currentSerialNumber();
		// the small bottom line
		if (!bottomLines.containsKey(now)) {
			Double bottomline = wholesaleStrategy.getDistributionCosts()
					+ wholesaleStrategy.getImbalanceCost(now - 1, 1)
					+ wholesaleStrategy.getRelativeClearingPrice(now - 1, 1);
			if (bottomline == null) {
				System.out.println("Bottomline " + now
						+ " not availabe, using now-2");
				return bottomLines.get(now - 1);
			}

			bottomLines.put(now, bottomline);
		}
		return bottomLines.get(now);
	}

	/**
	 * Sends an economic control event for the given tariff, if it is not null.
	 * 
	 * @param spec
	 * @param curtailmentRatio
	 * @param timeslot
	 */
	protected void publishEconomicControlEvent(TariffSpecification spec,
			double curtailmentRatio, int timeslot) {

		// A null spec sends nothing, so callers may pass a tariff that was never built.
		if (spec == null)
			return;
		EconomicControlEvent eve = new EconomicControlEvent(spec,
				curtailmentRatio, timeslot);

		DevLogger.systemOut(DevLogger.LOG_TARIFF, "EconomicControlEvent at " + timeslot % 24 + " ("
				+ timeslot + ")");
		brokerContext.sendMessage(eve);
	}

	/**
	 * Publishes with the I_AM_A_BAD_BOY payment adjustments enabled.
	 */
	public void publishTariff(TariffSpecification spec) {
		publishTariff(spec, false);

	}

	/**
	 * Setting doNothing to true skips only the payment adjustments; the spec is still sent and
	 * registered. The adjustments change the passed spec itself and touch only consumption specs:
	 * rate is computeBottomlineNew() * 111 / 3.12578763547987, a zero minimum duration becomes 2.5
	 * days with an early-withdraw payment of rate * 1.21258751365, and a zero signup payment
	 * becomes -rate.
	 */
	public void publishTariff(TariffSpecification spec, boolean doNothing) {
		// One day in milliseconds, 86,400,000, so 2.5 days gives 216,000,000.
		long oneDay = 1000 * 60 * 60 * 24;
		if (spec != null) {
			if (I_AM_A_BAD_BOY && !doNothing) {
				// create a 2.5 day contract with exit payment
				double rate = computeBottomlineNew() * 111/3.12578763547987;
				if (spec.getMinDuration() == 0 && spec.getPowerType().isConsumption()) {
					long minDuration = (long) (oneDay * 2.5);
					spec.withMinDuration(minDuration);
					spec.withEarlyWithdrawPayment(rate * 1.21258751365);
				}
				if (spec.getSignupPayment() == 0 && spec.getPowerType().isConsumption()) {
					spec.withSignupPayment(-rate);
				}
			}

			brokerContext.sendMessage(spec);
			// Publishing the same spec again replaces its subscription map with an empty one.
			customerSubscriptions.put(spec, new HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>());

			tariffSuccessEvaluator.addTariff(spec);
			tariffRepo.addSpecification(spec);
			tracer.addTariff(spec, TariffTracer.Type.TofU);
			DevLogger.systemOut(DevLogger.LOG_TARIFF, "Publish: " + spec + " (" + spec.getPowerType() + ")");
			for (Rate rate : spec.getRates()) {
				DevLogger.systemOut(DevLogger.LOG_TARIFF, "\t" + rate);
			}

		} else {
			DevLogger.systemOut(DevLogger.LOG_TARIFF, "Spec was null");
		}
	}

	/**
	 * Records the revocation locally before sending the message; the spec stays in
	 * customerSubscriptions and tariffRepo.
	 */
	public void revokeTariff(TariffSpecification oldc) {
		TariffRevoke revoke = new TariffRevoke(brokerContext.getBroker(), oldc);
		tariffSuccessEvaluator.revokeTariff(oldc);
		revokedTariffs.add(oldc);
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "I AM REVOKING " + oldc);
		brokerContext.sendMessage(revoke);
	}

	public List<TariffSpecification> getRevokedTariffs() {
		return revokedTariffs;
	}

	public List<BalancingOrder> getOrdersToPublish() {
		return ordersToPublish;
	}

	/**
	 * Creates the initial tariffs.
	 */
	public abstract void createInitialTariffs();

	/**
	 * Updates the tariffs.
	 */
	public abstract void improveTariffs();

	/**
	 * Check whether there is a new peak
	 */
	public abstract void checkLimits();

	/**
	 * Evaluates the current tariffs stored in the repo
	 * 
	 * @param balanceCost
	 */
	public abstract void doEvaluation(Double balanceCost);

}
