/*
 * Publishes and adjusts a broker's consumption, interruptible, storage and production tariffs from
 * wholesale cost figures, the broker list and a bootstrapped demand profile. createInitialTariffs
 * and improveTariffs each pick between an older flat-rate path and a newer path built on
 * time-of-use tariffs, depending on PLAY_OLDSCHOOL. The time-of-use builder reads localMaxima,
 * localMinima, absoluteMax and absoluteMin, so demandPeaksBootstrap must be loaded and
 * findLocalMax and findLocalMin run before it. Those fields, the lastTimeslot, lastPublish and tic
 * counters, and livingBottomLine are shared across calls and carry the strategy from one timeslot
 * to the next. checkLimits separately moves the wholesale strategy's price limit in steps of
 * 0.005.
 */
package edu.calvarel.brirolor.maxon16.tariff.generation;

import edu.calvarel.ifis.brirolor.tariff.TariffTracer;
import edu.calvarel.brirolor.maxon16.consumption.predictor.ConsumptionPredictor;
import edu.calvarel.brirolor.maxon16.wholesale.strategy.Tuple;
import edu.calvarel.brirolor.maxon16.wholesale.strategy.WholesaleStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Rate;
import org.brirolor.common.RegulationRate;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffEvaluationHelper;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.BalancingOrder;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon16.DevLogger;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.PortfolioManager;

/**
 * Mutable strategy flags here are mostly set once by the initial-tariff methods and then read on
 * every improveTariffs call, so creating initial tariffs must come first.
 */
public class MarketShareTariffGenerator extends TariffGenerator {

	/*
	 * There are three output layers:
	 * 
	 * 1. System.out.println(...); -- important messages
	 * 
	 * 2. DevLogger.systemOut(priority,...); -- prioritized debug output
	 * 
	 * 3. log.info(...); / log.error(...); -- writes to the log file
	 */
	public int tic = 0;
	/**
	 * Set to the current serial number minus one at the start of most entry points and used as the
	 * reference timeslot for cost and market-share lookups.
	 */
	public int lastTimeslot = 0;

	// my Tariffs List
	public HashSet<TariffSpecification> allTariffs = new HashSet<TariffSpecification>();
	/**
	 * Timeslot of the last consumption-side publish; improveConsumptionTariff acts only once more
	 * than EVAL_TARIFF_STEPS timeslots have passed since this value.
	 */
	public int lastPublish;
	/**
	 * Set only by the old initial path when its production tariff is published.
	 */
	public int lastProdPublish;

	// tweak for Tariffs.
	public boolean REVOKE_DOWN_TARIFF = true;
	public boolean REVOKE_UP_TARIFF = true;
	public boolean REVOKE_DOWN_PROD_TARIFF = false;
	public boolean REVOKE_UP_PROD_TARIFF = false;
	/**
	 * Minimum gap, in timeslots, between consumption tariff changes; improveConsumptionTariff
	 * multiplies it by 4 at tics 25, 100 and 400, giving 15, then 60, 240 and 960.
	 */
	private int EVAL_TARIFF_STEPS = 15; // cons
	private int EVAL_PROD_TARIFF_STEPS = 100; // prod

	public double specialRate = -0.06;

	public double specialBottom = -0.050001;
	public double specialStep = 0.005;
	public double specialDeviation = 0.005;
	public double specialDiscount = 100; // discount should be a multitude of
											// deviation and step (rule of
											// thumb).

	public int rotateCount = 0;

	/**
	 * Early-withdraw amount that improveConsumptionTariff moves toward zero by 0.025 per step
	 * while the market share is too low and costs block a cheaper rate; it is capped at 0.0.
	 */
	public double withdrawAmount = -0.;

	/**
	 * Negative zero compares neither below nor above 0 in publishComputedTariff, so the
	 * non-aggressive old tariffs get only the long minimum duration and no early-withdraw payment.
	 */
	public double initialWithdraw = -0.;
	public int expectedTimeslots = 1800;
	/**
	 * Working consumption rate for the market-share logic; 0.0 is read as not yet set and is
	 * replaced in improveConsumptionTariff once a live consumption tariff is found.
	 */
	public double livingBottomLine = 0.0;

	// used by checkLimits()
	public int lastLimitUp = 0;
	/**
	 * Together with lastLimitUp, lets checkLimits move the wholesale limit in each direction only
	 * when more than 5 timeslots have passed since the last move that way.
	 */
	public int lastLimitDown = 0;

	/**
	 * Each defend step raises this by 5, so the required gap between defends grows 5, 10, 15 tics
	 * and so on.
	 */
	private int defend_pause = 5;
	/**
	 * Starting at -10 makes the first defend check (-10 + 5 < tic) pass for any tic above -5.
	 */
	private int defend_last_tic = -10;

	/**
	 * Enables the production tariff and adds production cost into the consumption cost bounds.
	 */
	public boolean play_production = true;
	/**
	 * Switches the old flat tariffs to a ladder of early-withdraw payments with quadratic rate
	 * offsets instead of linear ones.
	 */
	public boolean play_aggressive = false;
	public boolean play_positive = false;
	/**
	 * When set, the new initial path publishes four time-of-use tariffs and scales the market
	 * price by BROKER_FACTOR and PEAK_DEMAND_FACTOR before the interruptible tariff reads it.
	 */
	public boolean PLAY_TofU = true; // play more with consumptionTariffs;
	public boolean PLAY_FLAT = false;
	/**
	 * Chooses the old path in createInitialTariffs, improveTariffs and improveInterruptibleTariff.
	 */
	public boolean PLAY_OLDSCHOOL = false;
	private final boolean PLAY_WITH_INTERRUP = true; // you only need it, if
														// using PLAY_TofU

	public boolean singleOpponent = false;
	/**
	 * Set when any entry of the wholesale broker list equals "default broker"; with singleOpponent
	 * it selects larger balance offsets and price steps.
	 */
	public boolean defaultBroker = false; // special single opponent
	public int brokerCount = 2;

	/**
	 * Keys are the array index just after a detected peak and values the negated demand at the
	 * peak; entries are only added here, so repeated scans keep earlier ones.
	 */
	private HashMap<Integer, Double> localMaxima = new HashMap<>();
	/**
	 * Largest negated peak demand seen; divides each peak value so the busiest period gets the
	 * full factor_max.
	 */
	private double absoluteMax = Double.NEGATIVE_INFINITY;
	private int absoluteMaxTs;
	/**
	 * Keys are the index just after a detected trough, values the negated demand there; filled by
	 * findLocalMin.
	 */
	private HashMap<Integer, Double> localMinima = new HashMap<>();
	private double absoluteMin = Double.POSITIVE_INFINITY;
	private int absoluteMinTs;

	/**
	 * Passes every collaborator to TariffGenerator; no strategy state is set until the
	 * initial-tariff methods run.
	 */
	public MarketShareTariffGenerator(TimeslotRepo timeslotRepo, TariffRepo tariffRepo, BrokerContext brokerContext,
			HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> customerSubscriptions,
			WholesaleStrategy wholesaleStrategy, ConsumptionPredictor predictor, List<CustomerInfo> customers,
			PortfolioManager portfolioManager) {
		super(timeslotRepo, tariffRepo, brokerContext, customerSubscriptions, wholesaleStrategy, predictor, customers,
				portfolioManager);

	}

	/**
	 * Static, so the list is shared by every instance; both initial paths append to it and
	 * revokeInitialTariffs supersedes each entry in turn.
	 */
	public static List<TariffSpecification> initialTariffs = new ArrayList<TariffSpecification>();

	/**
	 * Creates the old initial tariffs: four flat consumption tariffs, each
	 * with an interruptible tariff, and optionally a production tariff.
	 */
	@Deprecated
	public void createOldInitTariffs() {
		// The broker count, single-opponent flag and default-broker flag are derived from the
		// wholesale strategy's broker list before any price is computed.
		lastTimeslot = timeslotRepo.currentSerialNumber() - 1;

		brokerCount = wholesaleStrategy.getBrokerListSize();
		for (String brokername : wholesaleStrategy.getBrokerList()) {
			if (brokername.equals("default broker")) {
				defaultBroker = true;
				break;
			}
		}
		// True exactly when the broker list has two entries.
		singleOpponent = (wholesaleStrategy.getBrokerListSize() == 2);
		defaultBroker = false;

		// Look for defaultBroker in Brokerset
		for (String brokername : wholesaleStrategy.getBrokerList()) {
			if (brokername.equals("default broker")) {
				defaultBroker = true;
				break;
			}
		}

		// Up to 20 brokers, production and the positive time-of-use republishing are both enabled.
		if (brokerCount <= 20) {
			play_production = true;
			play_positive = true;
		} else {
			play_production = false;
			play_positive = false;
		}

		if (singleOpponent) {
			play_aggressive = false;
			if (defaultBroker) {
				REVOKE_UP_TARIFF = true;
				play_aggressive = false;
			}
		}

		allTariffs = new HashSet<TariffSpecification>();

		double bottomline = 0.0;

		// initialize toplines:
		// Dist:
		bottomline += wholesaleStrategy.getDistributionCosts();
		// Clearing:
		bottomline += wholesaleStrategy.getClearingPrice(timeslotRepo.currentSerialNumber()); // would
																								// indicate
																								// the
																								// Earnings
		// Balance costs
		if (singleOpponent) {
			// Balance offset added to distribution cost plus clearing price: -0.245 against a lone
			// default broker, -0.035 against one other broker, -0.0175 otherwise.
			bottomline += defaultBroker ? -0.245 : -0.035;
		} else {
			bottomline += -0.0175;
		}

		String log_string = "Strategic Variables: \n\t" + "Distribution Cost: " + wholesaleStrategy.getDistributionCosts() + "\n\t" + "Clearing Price: "
				+ wholesaleStrategy.getClearingPrice(timeslotRepo.currentSerialNumber()) + "\n\t" + "Bottomline: " + bottomline + "\n\t"
				+ "Default broker in game: " + defaultBroker + "\n\t" + "Single Opponent: " + singleOpponent + "\n\t" + "Play production: " + play_production + "\n\t"
				+ "Play aggressive: " + play_aggressive + "\n\t" + "REVOKE_DOWN_TARIFF: " + REVOKE_DOWN_TARIFF + "\n\t" + "REVOKE_UP_TARIFF: " + REVOKE_UP_TARIFF + "\n\t"
				+ "REVOKE_DOWN__PROD_TARIFF: " + REVOKE_DOWN_PROD_TARIFF + "\n\t" + "REVOKE_UP_PROD_TARIFF: " + REVOKE_UP_PROD_TARIFF + "\n\t" + "EVAL_TARIFF_STEPS: "
				+ EVAL_TARIFF_STEPS + "\n\t" + "EVAL_PROD_TARIFF_STEPS: " + EVAL_PROD_TARIFF_STEPS;

		DevLogger.systemOut(DevLogger.LOG_TARIFF, log_string);
		log.info(log_string);

		TariffSpecification spec;
		// Four passes, i = 3 down to 0, each publishing a flat consumption tariff followed by an
		// interruptible one at the unshifted bottom line.
		for (int i = 3; i >= 0; i--) {

			if (play_aggressive) {
				// Aggressive: withdraw 1.5, 1.0, 0.5, 0 with rate offsets -0.0225, -0.01, -0.0025,
				// 0; otherwise offsets -0.0105, -0.007, -0.0035, 0 at the initialWithdraw amount.
				spec = publishComputedTariff(PowerType.CONSUMPTION, 0.5 * i, (bottomline + i * i * -0.0025), null);
			} else {
				spec = publishComputedTariff(PowerType.CONSUMPTION, initialWithdraw, (bottomline + i * -0.0035), null);
			}
			initialTariffs.add(spec);
			log.info("Creating initial Tariff - " + spec + " " + spec.getRates().get(0));

			createInitialInterruptibleTariff(bottomline);

		}

		lastPublish = lastTimeslot;

		if (play_production) {

			// The clearing price is negated and floored at 0.035, so a clearing price of -0.05
			// gives 0.05 and one of -0.02 gives 0.035.
			double lastClearing = Math.max(-wholesaleStrategy.getClearingPrice(lastTimeslot), 0.035);

			double distCost = 0; // there should be no wholesale fees
								 // for producers

			double bound = lastClearing - distCost - 0.00115;

			// 0.00115 is subtracted and the result capped at 0.039999: 0.05 gives bound 0.04885
			// and price 0.039999, while 0.035 gives 0.03385 unchanged.
			double price = (bound > 0.04) ? 0.039999 : bound;
			System.out.println("Production Bound/Price: " + bound + "/" + price + "[" + lastClearing + "|" + distCost + " ]");

			// The production tariff is published only when the price is not below 0.0149.
			if (!(price < 0.0149)) {
				TariffSpecification prodSpec = new TariffSpecification(brokerContext.getBroker(), PowerType.PRODUCTION);

				prodSpec.addRate(new Rate().withValue(price));
				publishTariff(prodSpec);

				System.out.println("Creating initial Production Tariffs - " + prodSpec + " " + prodSpec.getRates().get(0) + " against last (first) Clearing "
						+ lastClearing);
				lastProdPublish = lastTimeslot;
			}
		}
		return;
	}

	@Override
	public void createInitialTariffs() {
		// PLAY_OLDSCHOOL picks the flat-rate setup; otherwise the time-of-use setup runs.
		if (PLAY_OLDSCHOOL){
		createOldInitTariffs();}
		else
		{
		createInitialTestTariffs();}
	}

	/**
	 * Replaces every tariff in initialTariffs, including interruptible ones, with a flat
	 * consumption tariff carrying a -4 early-withdraw payment.
	 */
	public void revokeInitialTariffs() {
		lastTimeslot = timeslotRepo.currentSerialNumber() - 1;
		double bottomline = 0.0;
		// initialize toplines:
		// Dist:
		bottomline += wholesaleStrategy.getDistributionCosts();
		// Clearing:
		bottomline += wholesaleStrategy.getClearingPrice(lastTimeslot); // would
																		// indicate
																		// the
																		// Earnings
		// constant offset:
		bottomline += -0.015;

		TariffSpecification spec;
		int count = 0;
		for (TariffSpecification ts : initialTariffs) {

			// The rate steps down by 0.003 per entry after an initial -0.005, so the first three
			// replacements sit at bottomline -0.005, -0.008 and -0.011; publishComputedTariff
			// supersedes and revokes ts.
			spec = publishComputedTariff(PowerType.CONSUMPTION, -4., (bottomline - 0.005 + count++ * -0.003), ts);
			DevLogger.systemOut(DevLogger.LOG_TARIFF, "Revoking Tariff " + ts);
			log.info("  -> Superseded by " + spec + " " + spec.getRates().get(0));

		}

		lastPublish = lastTimeslot;

	}

	@Override
	public void checkLimits() {
		this.lastTimeslot = this.timeslotRepo.currentSerialNumber() - 1;
		// No limit changes are made before timeslot 420.
		if (this.lastTimeslot < 420) {
			return;
		}

		double balCost = wholesaleStrategy.getImbalanceCost(this.lastTimeslot, 24);
		double distCost = wholesaleStrategy.getDistributionCosts(this.lastTimeslot, 24);
		double clearCost = wholesaleStrategy.getRelativeClearingPrice(this.lastTimeslot, 24);
		// The margin-adjusted sum is only logged; the decisions below read the three cost terms
		// and the current limit directly.
		double margin =-0.0095;
		double magicNumber = balCost + distCost + clearCost + margin;

		DevLogger.systemOut(DevLogger.LOG_WC, "[" + this.timeslotRepo.currentSerialNumber() + "]" + "Checking Wholesale Limit ...: " + wholesaleStrategy.getLimit() + "[Dist:"
				+ distCost + "]" + "[Bal:" + balCost + "]" + "[Clr:" + clearCost + "]" + "[Magic:" + magicNumber + "]");

		if (!play_production) {
		}

		// that is for the short term to seek positions
		if (balCost > -0.015 && clearCost < (-0.0275) && wholesaleStrategy.getLimit() < (-0.0375) && (this.lastTimeslot - this.lastLimitDown) > 5) {
			// Applies when balancing is cheap (above -0.015), clearing is below -0.0275 and the
			// limit is below -0.0375; the limit moves 0.005 toward zero, for example -0.05 to
			// -0.045.
			wholesaleStrategy.setLimit(wholesaleStrategy.getLimit() + 0.005);
			System.out.println("Making Wholesale cheaper ..." + wholesaleStrategy.getLimit());
			this.lastLimitDown = this.lastTimeslot;
		}

		// The opposite case: expensive balancing below -0.022 with clearing above -0.0275 lowers a
		// limit still above -0.075 by 0.005.
		if (balCost < (-0.022) && clearCost > (-0.0275) && wholesaleStrategy.getLimit() > (-0.075) && (this.lastTimeslot - this.lastLimitUp) > 5) {
			wholesaleStrategy.setLimit(wholesaleStrategy.getLimit() - 0.005);
			DevLogger.systemOut(DevLogger.LOG_WHOLESALE, "Making Wholesale more expensive ..." + wholesaleStrategy.getLimit());
			this.lastLimitUp = this.lastTimeslot;
		}

	}


	/**
	 * Records each published or built spec with its kind; createTimeOfUseTariffs adds every spec
	 * it builds, including candidates that are never published.
	 */
	private TariffTracer tracer = new TariffTracer();

	/**
	 * Builds a time-of-use consumption tariff from the local demand maxima and
	 * minima, scaled around the given market price.
	 * @param marketPrice 
	 */
	private TariffSpecification createTimeOfUseTariffs(double marketPrice, double factor_max, double factor_min,
			double medium_factor) {
		// I assume that a local fit to the marketPrice will increase
		// subscription
		double touMarketPrice = marketPrice;
		// Rates are added as periods of the day, built in three passes: peaks, troughs, then
		// plain-price fills for the hours left between them.
		TariffSpecification specTOU = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION);
		// Hours already covered by a peak or trough rate; later passes use it to avoid overlapping
		// periods.
		LinkedList<Integer> usedTime = new LinkedList<>();
		// A peak whose key is already used was merged into an earlier run and is skipped.
		for (Map.Entry<Integer, Double> entrySet : localMaxima.entrySet()) {
			Integer key = entrySet.getKey();
			Double value = entrySet.getValue();
			if (usedTime.contains(key)) {
				continue;
			}
			usedTime.add(key);
			Rate touRate = new Rate();
			// A run starts one hour before its first key and extends forward while another maximum
			// lies two keys ahead; maxima at 8 and 10 give one rate from 7 to 12 priced at the
			// higher of the two.
			touRate.withDailyBegin(key - 1);
			while (localMaxima.containsKey(key + 2)) {
				key = key + 2;
				usedTime.add(key);
				value = Math.max(value, localMaxima.get(key));
			}
			touRate.withDailyEnd((key + 2) % 24);
			// Scales the market price by the run's share of absoluteMax times factor_max; with a
			// market price of -0.1, factor 1.4 and the absolute peak this is -0.14.
			double limitRate = touMarketPrice * (value * factor_max / absoluteMax);
			// Rates above the market price are pulled down to it, so with negative prices a small
			// peak (ratio 0.5 giving -0.07) is set to -0.1 rather than charged less.
			limitRate = limitRate > touMarketPrice ? touMarketPrice : limitRate;
			touRate.withValue(limitRate);
			specTOU.addRate(touRate);
		}
		// A trough is used only if its own hour is free and it is not squeezed between two used
		// hours.
		for (Map.Entry<Integer, Double> entrySet : localMinima.entrySet()) {
			Integer key = entrySet.getKey();
			Double value = entrySet.getValue();
			if (!usedTime.contains(key) && !(usedTime.contains(key + 1) && usedTime.contains(key - 1))) {
				Rate touRate = new Rate();
				// When the hour before is taken by a peak, the trough period starts after the
				// trough instead of before it.
				if (usedTime.contains(key - 1)) {
					touRate.withDailyBegin(key + 1);
				} else {
					touRate.withDailyBegin(key - 1);
				}
				usedTime.add(key);
				// A trough run grows in steps of 2 only while the hour between is still free, so
				// it cannot swallow a peak hour.
				while (localMinima.containsKey(key + 2) && !usedTime.contains(key + 1)) {
					key = key + 2;
					usedTime.add(key);
					value = Math.min(value, localMinima.get(key));
				}
				// When the following hour already belongs to a peak, the period ends at the
				// trough's own hour rather than two hours later.
				if (usedTime.contains((key + 1) % 24)) {
					touRate.withDailyEnd(key % 24);
				} else {
					touRate.withDailyEnd((key + 2) % 24);
				}
				// Equals marketPrice * value / absoluteMin / factor_min; for the deepest trough
				// with factor 3.2 and market price -0.1 this gives -0.03125.
				touRate.withValue(touMarketPrice / (absoluteMin / value) / factor_min);
				specTOU.addRate(touRate);
			}
		}
		// Sorting is not needed for the contains checks below; it orders the hours for any later
		// reader of the list.
		Collections.sort(usedTime);
		Rate touRate = new Rate();
		int LastIn = 0;
		int firstBegin = Integer.MAX_VALUE;
		// Walks the day in order; each time a used hour follows a gap, the gap from two hours
		// after the last used hour to one hour before this one gets a plain rate.
		for (int i = 0; i < 24; i++) {
			if (usedTime.contains(i)) {
				// Fill the gap between the last occupied slot and this one
				if ((LastIn != 0 || i != 0) && firstBegin != Integer.MAX_VALUE && !usedTime.contains(i - 2)
						&& !usedTime.contains(i - 1) && (LastIn + 2 != (i - 1) % 24)) {
					// Last spot was already "half occupied" by a min/max =>
					// modify begin and no need for -1
					touRate.withDailyBegin(LastIn + 2);
					// First spot is already occupied => modify end
					touRate.withDailyEnd((i - 1) % 24);
					// Gaps get the market price times medium_factor; with used hours 8 and 18 this
					// fills 10 to 17.
					touRate.withValue(touMarketPrice * medium_factor);
					specTOU.addRate(touRate);
				}
				// LastIn tracks the latest used hour and firstBegin the earliest, which the
				// wrap-around rate below needs.
				LastIn = i;
				touRate = new Rate();
				// First occupied slot is the smallest of
				// the occupied ones
				firstBegin = firstBegin > i ? i : firstBegin;
			}
		}
		touRate = new Rate();
		// Closes the day across midnight from two hours after the last used hour to one hour
		// before the first; used hours 8 and 18 give a rate from 20 to 7.
		touRate.withDailyBegin((LastIn + 2) % 24);
		// Modify end for overlap with day start
		touRate.withDailyEnd(firstBegin - 1);
		touRate.withValue(touMarketPrice * medium_factor);
		specTOU.addRate(touRate);

		tracer.addTariff(specTOU, TariffTracer.Type.TofU);
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "Publish: " + specTOU + " (" + TariffTracer.Type.TofU + ")");
		for (Rate rate : specTOU.getRates()) {
			DevLogger.systemOut(DevLogger.LOG_TARIFF, "\t" + rate);
		}
		return specTOU;
	}

	/**
	 * Default factors: peaks up to 1.4 times the market price, troughs divided by 3.2, gaps at the
	 * plain market price.
	 */
	private TariffSpecification createTimeOfUseTariffs(double marketPrice) {
		double factor_max, factor_min, medium_factor;

		factor_max = 1.4;
		factor_min = 3.2;
		medium_factor = 1.;

		return createTimeOfUseTariffs(marketPrice, factor_max, factor_min, medium_factor);
	}
	
	/**
	 * Reloads the demand profile but does not rescan it, so the rate periods come from the maxima
	 * and minima already stored; the new tariff is published without superseding anything.
	 */
	private void improveTofUTariff(double price) {
		this.lastTimeslot = this.timeslotRepo.currentSerialNumber() - 1;
		this.demandPeaksBootstrap = portfolioManager.getDemandPeaksBootstrap();
		TariffSpecification spec = createTimeOfUseTariffs(price);
		publishTariff(spec);
	}

	private void improveTofUTariff() {
		double imbalanceCosts = wholesaleStrategy.getImbalanceCost(this.lastTimeslot, 168);
		// Meter fee is spread over 168 timeslots to match the 168-slot window of the other cost
		// terms.
		double distributionCosts = wholesaleStrategy.getMeterFee() / 168.0;
		double wholesaleCosts = wholesaleStrategy.getRelativeClearingPrice(lastTimeslot, 168);
		double productionCosts = wholesaleStrategy.getProductionCost(lastTimeslot, 168);
		// TODO: introduce peak demand
		double peakDemandCosts = 0.;
		
		double bottomLine;
		
		// Production cost is included only when production is played; the peak-demand term is held
		// at 0.
		if (play_production) 
		 bottomLine = imbalanceCosts +
				       distributionCosts +
				       wholesaleCosts +
				       productionCosts +
				       peakDemandCosts;
		else 
		 bottomLine = imbalanceCosts +
				       distributionCosts +
				       wholesaleCosts +
				       peakDemandCosts;
		
		TariffSpecification spec = createTimeOfUseTariffs(bottomLine);
		publishTariff(spec);
	}

	/**
	 * Gates both calls to revokeTooCheapTariffs below.
	 */
	private boolean I_AM_NOT_A_COWARD_BUT_A_FOOL = true;
	/**
	 * Cleared after the first revoke pass past timeslot 365, or straight away when the gate above
	 * is off, so that pass runs at most once.
	 */
	private boolean FIRST_TARIFFS = true;

	/**
	 * Runs the market-share logic first, then the periodic revoke checks.
	 */
	private void newImproveTariff() {
		oldImproveTariff();

		// Every timeslot whose serial number is a multiple of 100 triggers a revoke pass.
		if (timeslotRepo.currentSerialNumber() % 100 == 0 && I_AM_NOT_A_COWARD_BUT_A_FOOL) {
			revokeTooCheapTariffs();
		}

		// The first call after timeslot 365 triggers one extra revoke pass.
		if (this.FIRST_TARIFFS && I_AM_NOT_A_COWARD_BUT_A_FOOL) {
			if (timeslotRepo.currentSerialNumber() > 365) {

				this.revokeTooCheapTariffs();

				this.FIRST_TARIFFS = false;
			}
		} else {
			this.FIRST_TARIFFS = false;
		}
	}

	/**
	 * Acts only with a known distribution share of at least 0.6667, replacing every tariff this
	 * broker holds in the repository with one more expensive time-of-use tariff.
	 */
	private void revokeTooCheapTariffs() {
		System.out.println("REVOKING!!!!!");
		Double distributionMarketShare = wholesaleStrategy.distributionMarketShare(this.lastTimeslot);
		if (distributionMarketShare != null) {

			if (distributionMarketShare >= 0.6667) {
				// Scale factor is 0.8 plus the share, so a share of 0.75 multiplies the computed
				// bottom line by 1.55.
				double factor = 0.8 + distributionMarketShare / 1.0;

				TariffSpecification t;
				t = createTimeOfUseTariffs(computeBottomlineNew() * factor);

				// Supersede all old Tariffs
				List<TariffSpecification> tariffsByBroker = tariffRepo.findTariffSpecificationsByBroker(brokerContext.getBroker());
				// The new spec lists each old id as superseded and each old spec is revoked before
				// the replacement is published.
				for (TariffSpecification myTariff : tariffsByBroker) {
					t.addSupersedes(myTariff.getId());
					revokeTariff(myTariff);
				}

				publishTariff(t);
			}
		}
	}

	/**
	 * Compares the utility of the competing consumption tariffs with our own
	 * and publishes a more expensive tariff if the best competitor is more
	 * expensive than us.
	 */
	private double myUtilityTester(Double myUtil) {

		// The smallest cost estimate among competing consumption tariffs is taken as the best
		// competitor.
		List<TariffSpecification> competingTariffs = portfolioManager.getCompetingTariffs(PowerType.CONSUMPTION);
		double factor = 1.;
		// With no competing tariffs this stays at positive infinity, so the comparison below holds
		// for any finite myUtil and getBestTariff is consulted.
		double bestCompT = Double.POSITIVE_INFINITY;
		for (TariffSpecification competingTariff : competingTariffs) {

			double competingUtil = getTariffUtil(competingTariff);

			if (competingUtil < bestCompT) {
				bestCompT = competingUtil;
				if (myUtil != null && myUtil * 0.8 > competingUtil) {
					System.out.println("\tIs better: " + competingTariff);
				}
			}

		}

		//TODO: there is a special condition, if there is only one very very cheap competitor.

		if (bestCompT > myUtil) {

			// A replacement is published only when getBestTariff finds a candidate; the returned
			// factor stays 1 in every case.
			if (getBestTariff(bestCompT) != null) {
				TariffSpecification t = getBestTariff(bestCompT);
				System.out.println("\t We should be more expensive!! We should publish: " + (t.getRates()));
				publishTariff(t);
			}
		}

		return factor;
	}

	/**
	 * Raises the price multiplier from 1.0 in steps of 0.1 and returns the last candidate whose
	 * cost estimate times 1.2 stays below bestCompT, or null if the first fails.
	 */
	private TariffSpecification getBestTariff(double bestCompT) {

		double newUtility;

		double bottomline = computeBottomlineNew();

		double i = 1.0;
		TariffSpecification tariffToPublish = null;
		do {
			// TODO: figure out how can I check, if my tariff is discounted.
			TariffSpecification newTariff = createTimeOfUseTariffs(bottomline * i);
			newUtility = getTariffUtil(newTariff);
			i += 0.1;
			// With bestCompT 100 and estimates 70, 80 and 85, the multipliers 1.0 and 1.1 pass (84
			// and 96) and 1.2 fails (102), so the 1.1 tariff is returned.
			if (newUtility * 1.2 < bestCompT) {
				tariffToPublish = newTariff;// TODO: think of minimal margin.
			} else {
				System.out.println("bad tariff: " + newTariff.getRates());
			}

		} while (newUtility * 1.2 < bestCompT);

		return tariffToPublish;
	}


	/**
	 * Market price multiplier set from the broker count in createInitialTestTariffs.
	 */
	private double BROKER_FACTOR = 1.;

	/**
	 * Smallest cost estimate among the four initial time-of-use tariffs.
	 */
	private double MY_BEST_UTIL = Double.POSITIVE_INFINITY;

	/**
	 * Second multiplier applied with BROKER_FACTOR to the initial market price and the flat bottom
	 * line.
	 */
	private double PEAK_DEMAND_FACTOR = 1.33;

	/**
	 * Cap on the initial production rate.
	 */
	private double PRODUCTION_THRESHOLD = 0.07999;
	/**
	 * Floor on the negated clearing price before the production rate is derived; lowered against a
	 * lone default broker.
	 */
	private double PRODUCTION_MINIMUM_PRICE = 0.05599;
	/**
	 * Bootstrapped demand profile from the portfolio manager; findLocalMax and findLocalMin scan
	 * it as negated values.
	 */
	double[] demandPeaksBootstrap;

	/**
	 * Creates the initial tariffs: time-of-use consumption tariffs, the
	 * storage and interruptible tariffs, a production tariff and optionally
	 * flat consumption tariffs.
	 */
	private void createInitialTestTariffs() {
		// The broker flags are rebuilt from the wholesale strategy's broker list before any prices
		// depend on them.
		lastTimeslot = timeslotRepo.currentSerialNumber() - 1;

		// !!!!! Evaluating your brokerset
		brokerCount = wholesaleStrategy.getBrokerListSize();
		singleOpponent = (wholesaleStrategy.getBrokerListSize() == 2);
		defaultBroker = false;

		// Look for defaultBroker in Brokerset
		for (String brokername : wholesaleStrategy.getBrokerList()) {
			if (brokername.equals("default broker")) {
				defaultBroker = true;
				break;
			}
		}
		//General factor for brokerMultitude
		if (brokerCount <= 4){
			// Up to 4 brokers use 1.45 and larger fields 1.25; a single opponent overrides both
			// with 1.6.
			BROKER_FACTOR = 1.45;
			}
		else
		{
			BROKER_FACTOR = 1.25;
		}
		// special for singleOpponent condition
		if (singleOpponent) {
			BROKER_FACTOR = 1.6;
			if (defaultBroker) {
				BROKER_FACTOR = 1.6;
				PRODUCTION_MINIMUM_PRICE = 0.019594;
			}
		}

		System.out.println("BrokerFaktor " + BROKER_FACTOR);
		// The profile must be loaded before the scans below, and the scans must finish before any
		// time-of-use tariff is built.
		this.demandPeaksBootstrap = portfolioManager.getDemandPeaksBootstrap();

		// find the Local Maxima and Minima to work with them later
		// NOTE: this could also take into account the yearly variations
		findLocalMax();
		// Both scans fill the shared extrema maps that createTimeOfUseTariffs reads.
		findLocalMin();

		// !!!!! Getting your Bottomlimit
		double bottomline = 0.0;

		// initialize toplines:
		// Dist:
		bottomline += wholesaleStrategy.getDistributionCosts();
		// Clearing:
		bottomline += wholesaleStrategy.getClearingPrice(this.timeslotRepo.currentSerialNumber());

		// Meter fee
		bottomline += wholesaleStrategy.getMeterFee() / 24.;

		// Base price is distribution cost plus clearing price plus one 24th of the meter fee; the
		// flat tariffs below build on bottomline, not on marketPrice.
		double marketPrice = bottomline;

		// !!!!! Time of Use Tariff
		if (PLAY_TofU) {

			// With a base of -0.1 and three brokers this gives -0.1 * 1.45 * 1.33 = -0.19285.
			marketPrice = marketPrice * BROKER_FACTOR * this.PEAK_DEMAND_FACTOR;

			// Four variants with the same market price: the default factors and then (1.6, 25,
			// 0.9), (1.5, 20, 1.0) and (1.4, 30, 1.1).
			TariffSpecification spec1 = createTimeOfUseTariffs(marketPrice);
			TariffSpecification spec2 = createTimeOfUseTariffs(marketPrice, 1.6, 25, 0.9);
			TariffSpecification spec3 = createTimeOfUseTariffs(marketPrice, 1.5, 20, 1.0);
			TariffSpecification spec4 = createTimeOfUseTariffs(marketPrice, 1.4, 30, 1.1);

			publishTariff(spec1);
			publishTariff(spec2);
			publishTariff(spec3);
			publishTariff(spec4);

			// These are stored so revokeInitialTariffs can later supersede them.
			initialTariffs.add(spec1);
			initialTariffs.add(spec2);
			initialTariffs.add(spec3);
			initialTariffs.add(spec4);

			// Each tariff's cost estimate is computed so the smallest can be kept in MY_BEST_UTIL.
			double util1 = getTariffUtil(spec1);
			double util2 = getTariffUtil(spec2);
			double util3 = getTariffUtil(spec3);
			double util4 = getTariffUtil(spec4);
			MY_BEST_UTIL = Math.min(util1, Math.min(util2, Math.min(util3, util4)));

		}

		// !!!!! Interruptible Tariff
		if (PLAY_WITH_INTERRUP) {
			// Reads the scaled market price when time-of-use is played and the plain base
			// otherwise.
			createInterruptibleConsumptionTariff(marketPrice * 1.1);
		}

		// !!!!! Production Tariff
		if (play_production) {
			// The rate is min(max(-clearing, floor) - 0.00115, threshold); a clearing price of
			// -0.06 gives 0.05885, below the 0.07999 cap.
			double lastClearing = Math.max(-wholesaleStrategy.getClearingPrice(lastTimeslot), PRODUCTION_MINIMUM_PRICE);
			double distCost = 0; // there should be no wholesale fees for
									// producers
			double bound = lastClearing - distCost - 0.00115;
			double price = (bound > PRODUCTION_THRESHOLD) ? PRODUCTION_THRESHOLD : bound;
			TariffSpecification specProd = new TariffSpecification(brokerContext.getBroker(), PowerType.PRODUCTION);

			specProd.addRate(new Rate().withValue(price));
			publishTariff(specProd);
			tracer.addTariff(specProd, TariffTracer.Type.PROD);
			DevLogger.systemOut(DevLogger.LOG_TARIFF, "Publish: " + specProd + " (" + TariffTracer.Type.PROD + ")");
			for (Rate rate : specProd.getRates()) {
				DevLogger.systemOut(DevLogger.LOG_TARIFF, "\t" + rate);
			}
		}


		// Flat tariffs start from the unscaled bottom line plus 0.02, then take the same broker
		// and peak factors.
		if (PLAY_FLAT) {
			TariffSpecification spec;
			bottomline += 0.02;
			bottomline *= BROKER_FACTOR * PEAK_DEMAND_FACTOR;
			// Two passes, i = 2 then 1.
			for (int i = 2; i > 0; i--) {

				if (play_aggressive) {
					// Aggressive offsets are -0.016 and -0.004, the normal ones below are -0.011
					// and -0.0055; a withdraw of 0.0 sets only the long minimum duration.
					spec = publishComputedTariff(PowerType.CONSUMPTION, 0.0, (bottomline + i * i * -0.004), null);
				} else {
					spec = publishComputedTariff(PowerType.CONSUMPTION, 0.0, (bottomline + i * -0.0055), null);
				}
				initialTariffs.add(spec);
				tracer.addTariff(spec, TariffTracer.Type.FLAT);
				DevLogger.systemOut(DevLogger.LOG_TARIFF, "Publish: " + spec + " (" + TariffTracer.Type.FLAT + ")");
				for (Rate rate : spec.getRates()) {
					DevLogger.systemOut(DevLogger.LOG_TARIFF, "\t" + rate);
				}
				log.info("Creating initial Tariff - " + spec + " " + spec.getRates().get(0));
			}
		}
	}

	/**
	 * Publishes a storage tariff with two regulation rates and two balancing orders, then an
	 * interruptible consumption tariff with one more order, all priced from marketPrice.
	 */
	private void createInterruptibleConsumptionTariff(double marketPrice) {

		double upRegulationFactor = 1.1;
		double downRegulationFactor = 0.9;

		// Storage tariff with regulation rates
		TariffSpecification specContStor = new TariffSpecification(brokerContext.getBroker(), PowerType.STORAGE);
		// The storage energy rate is 0.7 times the market price, so -0.2 gives -0.14.
		Rate rrRate = new Rate();
		rrRate.withValue(marketPrice * 0.7);
		specContStor.addRate(rrRate);
		RegulationRate rr = new RegulationRate();
		RegulationRate rr1 = new RegulationRate();
		// The seconds-response rate pays -1.1 and 0.3 times the market price for up and down
		// regulation; the minutes-response rate below uses -1.2 and 0.4.
		rr.withUpRegulationPayment(-marketPrice * 1.1).withDownRegulationPayment(marketPrice * 0.3)
				.withResponse(RegulationRate.ResponseTime.SECONDS);
		rr1.withUpRegulationPayment(-marketPrice * 1.2).withDownRegulationPayment(marketPrice * 0.4)
				.withResponse(RegulationRate.ResponseTime.MINUTES);
		// Both regulation rates are added to the spec before it is published.
		specContStor.addRate(rr);
		specContStor.addRate(rr1);

		publishTariff(specContStor);

		// Orders are built against the published storage spec, one with 1. at -marketPrice * 1.1
		// and one with -1. at marketPrice * 0.9.
		BalancingOrder bup = new BalancingOrder(brokerContext.getBroker(), specContStor, 1.,
				-marketPrice * upRegulationFactor);

		BalancingOrder bdown = new BalancingOrder(brokerContext.getBroker(), specContStor, -1.,
				marketPrice * downRegulationFactor);

		tracer.addTariff(specContStor, TariffTracer.Type.STOR);
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "Publish: " + specContStor + " (" + TariffTracer.Type.STOR + ")");
		for (Rate rate : specContStor.getRates()) {
			DevLogger.systemOut(DevLogger.LOG_TARIFF, "\t" + rate);
		}
		specContStor.getRegulationRates().stream().forEach(rate -> DevLogger.systemOut(DevLogger.LOG_TARIFF, "\t" + rate));
		// Each order is both recorded in the tariff repository and sent through the broker
		// context.
		tariffRepo.addBalancingOrder(bup);
		tariffRepo.addBalancingOrder(bdown);
		brokerContext.sendMessage(bdown);
		brokerContext.sendMessage(bup);
		// publish Interruptible Tariff
		TariffSpecification specInter = new TariffSpecification(brokerContext.getBroker(),
				PowerType.INTERRUPTIBLE_CONSUMPTION);
		Rate rate = new Rate();
		rate.withValue(marketPrice * 0.7);
		// Up to 90 percent of this tariff's consumption may be curtailed.
		rate.withMaxCurtailment(0.9);
		specInter.addRate(rate);
		publishTariff(specInter);

		// TODO: check if we need corresponding balancing orders for each
		// publishing of interruptables
		tracer.addTariff(specInter, TariffTracer.Type.CORR);
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "Publish: " + specInter + " (" + TariffTracer.Type.CORR + ")");
		for (Rate rate1 : specInter.getRates()) {
			DevLogger.systemOut(DevLogger.LOG_TARIFF, "\t" + rate1);
		}
		// One order with 0.5 at -0.8 times the market price, recorded and sent like the storage
		// orders.
		BalancingOrder bupInter = new BalancingOrder(brokerContext.getBroker(), specInter, 0.5,
				-marketPrice * 0.8);

		tariffRepo.addBalancingOrder(bupInter);
		brokerContext.sendMessage(bupInter);
	}
	

	/**
	 * Create a consumption tariff utility evaluation, can be used to check,
	 * whether an tariff is good.
	 */
	public double getTariffUtil(TariffSpecification spec) {

		// !!!!! Utility Values for Profit Comparison
		TariffEvaluationHelper evalH = new TariffEvaluationHelper();
		// The Tariff must be initialised before estimateCost can price it over the demand profile
		// from the first timeslot; callers here treat the smallest result as the best.
		Tariff t = new Tariff(spec);
		t.init();
		double utility = evalH.estimateCost(t, portfolioManager.getDemandPeaksBootstrap(),
				timeslotRepo.getTimeForIndex(0));

		return utility;
	}

	/**
	 * Diagnostic run: prints estimated costs for a grid of time-of-use factors and three flat
	 * reference rates, publishing nothing.
	 */
	@Override
	public void doEvaluation(Double marketPrice) {
		DevLogger.systemOut(DevLogger.LOG_TU, "starting eval");

		double bottomline = 0.0;

		// initialize toplines:
		// Dist:
		bottomline += wholesaleStrategy.getDistributionCosts();
		// Clearing:
		bottomline += wholesaleStrategy.getClearingPrice(timeslotRepo.currentSerialNumber());

		// The argument is replaced by distribution cost plus clearing price, so the value passed
		// in is never read.
		marketPrice = bottomline;
		// !!!!! Utility Values for Profit Comparison
		TariffEvaluationHelper evalH = new TariffEvaluationHelper();

		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		Tariff t;
		double[][] costs = new double[10][20];

		this.demandPeaksBootstrap = portfolioManager.getDemandPeaksBootstrap();

		// Rescanning adds to the stored maxima and minima rather than starting from empty maps.
		findLocalMax();
		findLocalMin();

		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 20; j++) {
				// Rows vary factor_max from 1.0 to 1.9 and columns factor_min from 1.0 to 2.9,
				// with medium_factor 1; each of the 200 specs is also recorded in the tracer.
				TariffSpecification spec = createTimeOfUseTariffs(marketPrice, (1 + (i * 0.1)), (1 + (j * 0.1)), 1);
				t = new Tariff(spec);
				t.init();
				double cost = evalH.estimateCost(t, portfolioManager.getDemandPeaksBootstrap(),
						timeslotRepo.getTimeForIndex(0));
				costs[i][j] = cost;
			}
		}
		// Flat references at -0.080, -0.090 and -0.100 give comparable costs for the grid.
		TariffSpecification spec = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION)
				.addRate(new Rate().withValue(-0.080));
		t = new Tariff(spec);
		t.init();
		double cost1 = evalH.estimateCost(t, portfolioManager.getDemandPeaksBootstrap(),
				timeslotRepo.getTimeForIndex(0));
		spec = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION)
				.addRate(new Rate().withValue(-0.090));
		t = new Tariff(spec);
		t.init();
		double cost2 = evalH.estimateCost(t, portfolioManager.getDemandPeaksBootstrap(),
				timeslotRepo.getTimeForIndex(0));
		spec = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION)
				.addRate(new Rate().withValue(-0.100));
		t = new Tariff(spec);
		t.init();
		double cost3 = evalH.estimateCost(t, portfolioManager.getDemandPeaksBootstrap(),
				timeslotRepo.getTimeForIndex(0));

		
		System.out.println(Arrays.deepToString(costs));
		System.out.println("cost1: " + cost1);
		System.out.println("cost2: " + cost2);
		System.out.println("cost3: " + cost3);
		DevLogger.systemOut(DevLogger.LOG_TU, "done eval");
	}

	/**
	 * Records peaks of the negated demand as a rise followed by a sufficient drop, updating
	 * absoluteMax alongside.
	 */
	private void findLocalMax() {
		// Find the peaks in the (negated) demand signal
		// TODO: check whether still correct
		double lastValue = Double.NEGATIVE_INFINITY;
		// Starting below every value makes the first element count as a rise.
		boolean goingUp = false;
		for (int i = 0; i < demandPeaksBootstrap.length; ++i) {

			// Iff the current value is above the last value => the function is
			// going up
			if (-demandPeaksBootstrap[i] > lastValue) { // Function is now going up
				// Any increase marks the series as rising.
				goingUp = true;
			} else if ((-demandPeaksBootstrap[i] < lastValue * 1.1) // Change
																		// in
																		// trend
																		// (local
																		// min/max)
					&& goingUp) { // Previously the function was going up and
									// changed to be going down now => Local max
				if (i - 1 != 0) {
					// The peak is the previous element but is stored under the current index; a
					// peak at index 0 is skipped, so with i = 1 nothing is recorded.
					localMaxima.put(i, -demandPeaksBootstrap[i - 1]);
					absoluteMax = -demandPeaksBootstrap[i - 1] > absoluteMax ? -demandPeaksBootstrap[i - 1]
							: absoluteMax;
					// Runs after absoluteMax is updated, so the test passes exactly when this peak
					// is the new maximum; the hour kept is the peak index modulo 24.
					absoluteMaxTs = -demandPeaksBootstrap[i - 1] >= absoluteMax ? (i - 1) % 24 : absoluteMaxTs;
					goingUp = false;
				}
			}
			lastValue = -demandPeaksBootstrap[i];
		}
	}

	/**
	 * Mirror of findLocalMax for troughs, but any rise after a fall counts, with no 1.1 factor.
	 */
	private void findLocalMin() {
		// Find the troughs in the (negated) demand signal
		// TODO: check whether still correct
		double lastValue = Double.POSITIVE_INFINITY;
		// Starting above every value makes the first element count as a fall.
		boolean goingDown = false;
		for (int i = 0; i < demandPeaksBootstrap.length; ++i) {
			// Iff last value was above the current value => the function is
			// going down
			if (-demandPeaksBootstrap[i] < lastValue) { // Function is now going down
				// Any decrease marks the series as falling.
				goingDown = true;
			} else if ((-demandPeaksBootstrap[i] > lastValue) // Change in trend
																// (local min/max)
					&& goingDown) { // Previously the function was going down and
									// changed to be going up now => Local min
				if (i - 1 != 0) {
					// Troughs are stored under the index after the trough; a trough at index 0 is
					// skipped as in findLocalMax.
					localMinima.put(i, -demandPeaksBootstrap[i - 1]);
					absoluteMin = -demandPeaksBootstrap[i - 1] < absoluteMin ? -demandPeaksBootstrap[i - 1]
							: absoluteMin;
					absoluteMinTs = -demandPeaksBootstrap[i - 1] <= absoluteMin ? (i - 1) % 24 : absoluteMinTs;
					goingDown = false;
				}
			}
			lastValue = -demandPeaksBootstrap[i];
		}
	}

	/**
	 * Logs the current costs and newly seen tariffs, then adjusts the
	 * consumption and production tariffs based on the last market shares.
	 */
	private void oldImproveTariff() {
		this.lastTimeslot = this.timeslotRepo.currentSerialNumber() - 1;
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "############### last TS: " + this.lastTimeslot + " ###############");
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "improveTrariffs executing in Tick " + this.tic);

		DevLogger.systemOut(DevLogger.LOG_OLD,
				" [ Dist: " + wholesaleStrategy.getDistributionCosts(timeslotRepo.currentSerialNumber()) +
						" Balance: " + wholesaleStrategy.getImbalanceCost(timeslotRepo.currentSerialNumber()) +
						" Clearing: " + wholesaleStrategy.getRelativeClearingPrice(timeslotRepo.currentSerialNumber()) + " ]");
		// tic counts calls and drives the scheduled steps in improveConsumptionTariff.
		++this.tic;

		// Either share may be null; each adjustment below runs only when its share is known.
		Double distributionMarketShare = wholesaleStrategy.distributionMarketShare(this.lastTimeslot);
		Double productionShare = wholesaleStrategy.getProductionShare(this.lastTimeslot);
		List<TariffSpecification> allTariffSpecs = tariffRepo.findAllTariffSpecifications();

		// allTariffs collects every spec ever seen in the repository; each is logged once, on
		// first sighting.
		for (TariffSpecification tariff : allTariffSpecs) {
			if (!allTariffs.contains(tariff)) {
				allTariffs.add(tariff);
				DevLogger.systemOut(DevLogger.LOG_OLD, "Tariff: " + tariff + " Rates:" + tariff.getRates() +
						" EarlyWithdrawPayment:" + tariff
								.getEarlyWithdrawPayment() + " [" + tariff.getMinDuration() + "]" + " PeriodicPayment:" +
						tariff.getPeriodicPayment() + " [ " + tariff.getPowerType() + " ]");
			}
		}

		if (distributionMarketShare != null) {
			improveConsumptionTariff(distributionMarketShare);

		}

		// Production adjustment runs only when production is played.
		if (this.play_production && productionShare != null) {
			improveProductionTariff(productionShare);

		}

		DevLogger.systemOut(DevLogger.LOG_TARIFF, "############################################\n");
		return;
	}

	/**
	 * Same switch as createInitialTariffs, so both phases follow one strategy.
	 */
	@Override
	public void improveTariffs() {
		if (PLAY_OLDSCHOOL){
			oldImproveTariff();
		}else{
			newImproveTariff();
		}
	}

	/**
	 * Builds a single-rate tariff whose contract terms depend on the sign of withdraw, then
	 * optionally supersedes and revokes an older one before publishing.
	 */
	private TariffSpecification publishComputedTariff(PowerType type, double withdraw, double value,
			TariffSpecification revoke) {
		TariffSpecification spec = new TariffSpecification(brokerContext.getBroker(), type);

		if (withdraw < 0) {
			// Negative withdraw payments come with the long minimum duration 6048000000L.
			spec.withEarlyWithdrawPayment(withdraw).withMinDuration(6048000000L);
		} else if (withdraw > 0) {
			// Positive withdraw payments come with the short minimum duration 66 * 1000.
			spec.withEarlyWithdrawPayment(withdraw).withMinDuration(66 * 1000);
		} else {
			// Zero, including -0., sets only the long minimum duration.
			spec.withMinDuration(6048000000L);
		}
		spec.addRate(new Rate().withValue(value));

		// Supersede and revoke happen before publishTariff so the new spec carries the superseded
		// id.
		if (revoke != null) {
			spec.addSupersedes(revoke.getId());
			revokeTariff(revoke);
		}
		publishTariff(spec);

		return spec;
	}

	/**
	 * Publishes an interruptible tariff at the bottom line with 50 percent curtailment, adds it to
	 * initialTariffs and sends one balancing order chosen at random.
	 */
	private void createInitialInterruptibleTariff(double bottomline) {
		TariffSpecification specInter = new TariffSpecification(brokerContext.getBroker(),
				PowerType.INTERRUPTIBLE_CONSUMPTION);
		Rate rateInter = new Rate().withValue(bottomline);
		rateInter.withMaxCurtailment(0.5);
		specInter.addRate(rateInter);
		publishTariff(specInter);
		log.info("Creating initial Tariff - " + specInter + " " + specInter.getRates().get(0));
		System.out.println("Creating initial Tariff - " + specInter + " " + specInter.getRates().get(0)
				+ " against bottomline " + bottomline);
		initialTariffs.add(specInter);
		// About half the time the order is 1.5 at 0.8 times the rate, otherwise -0.5 at -2 times
		// the rate; the order is sent but not recorded in the tariff repository.
		if (Math.random() <= 0.5) {
			BalancingOrder balanceOrder = new BalancingOrder(brokerContext.getBroker(), specInter, 1.5,
					rateInter.getValue() * 0.8);
			brokerContext.sendMessage(balanceOrder);
		} else {
			BalancingOrder balanceOrder = new BalancingOrder(brokerContext.getBroker(), specInter, -0.5,
					rateInter.getValue() * -2.);
			brokerContext.sendMessage(balanceOrder);
		}
	}

	private void improveConsumptionTariff(Double distributionMarketShare) {
		// This is only called if there is a subscription.
		List<TariffSpecification> tariffsByBroker = tariffRepo
				.findTariffSpecificationsByBroker(brokerContext.getBroker());
		double oldBottomLine = Double.NEGATIVE_INFINITY;
		@SuppressWarnings("unused")
		double oldTopLine = 0;
		TariffSpecification oldBottomTariffSpec = null;
		TariffSpecification oldTopTariffSpec = null;

		Double posn = wholesaleStrategy.getMarketPosition(lastTimeslot);
		Double balance = wholesaleStrategy.getBalanceAmount(lastTimeslot);

		Double consumption = (posn != null && balance != null) ? posn - balance : null;

		DevLogger.systemOut(DevLogger.LOG_TARIFF, this.tariffSuccessEvaluator.toString());

		// Walks this broker's tariffs newest-first, skipping revoked ones; the first live
		// consumption tariff seeds livingBottomLine when it is still 0.0.
		for (int i = tariffsByBroker.size() - 1; i >= 0; i--) {
			if (getRevokedTariffs().contains(tariffsByBroker.get(i))) {
				continue;
			}
			if (tariffsByBroker.get(i).getPowerType().isConsumption()) {
				if (this.livingBottomLine == 0.0) {
					this.livingBottomLine = oldBottomLine;
				}
			}
		}

		// Fair share is 0.8 against a lone default broker, otherwise one over the broker count
		// without the default broker; five brokers including it give 0.25.
		double fairShare = (defaultBroker && singleOpponent) ? 0.8
				: 1. / (wholesaleStrategy.getBrokerListSize() - (defaultBroker ? 1 : 0));
		// Spread is the larger of 0.07 and (9 - brokers) / 100, so it stays 0.07 for two or more
		// brokers.
		double deviation = Math.max(0.07, (8 - (wholesaleStrategy.getBrokerListSize() - 1)) / 100.);

		// With fair share 0.25 the target is 0.3, top 0.44 and bottom 0.2293; the target never
		// drops below 0.2.
		double zielShare = (fairShare * 1.2 > 0.2) ? fairShare * 1.2 : 0.2;
		double zielShareTop = zielShare + deviation * 2.0;
		double zielShareBottom = zielShare - deviation * 1.01;
		double lastShare = distributionMarketShare;

		DevLogger.systemOut(DevLogger.LOG_OLD, "Ziel/Bottom/Topshare: " + zielShare + "/" + zielShareBottom + "/" + zielShareTop + "("
				+ lastShare + ")");
		DevLogger.systemOut(DevLogger.LOG_OLD, "  LivingBottom: " + livingBottomLine);

		// At tics 18, 58, 98 and 140 with positive play, a time-of-use tariff at livingBottomLine
		// is published and the rest of the method is skipped.
		if ((this.play_positive) && ((this.tic == 18) || (this.tic == 58) || (this.tic == 98)
				|| (this.tic == 140))) {
			improveTofUTariff(livingBottomLine);
			this.lastPublish = this.lastTimeslot;
			return;

		} else {
			// Find better way to do this
			if (this.tic == 25) {
				// The evaluation gap grows at fixed tics so tariffs change less often as the game
				// goes on.
				this.EVAL_TARIFF_STEPS *= 4;
			}
			if (this.tic == 100) {
				this.EVAL_TARIFF_STEPS *= 4;
			}
			if (this.tic == 400) {
				this.EVAL_TARIFF_STEPS *= 4;
			}

			DevLogger.systemOut(DevLogger.LOG_TARIFF, "...Checking lastTimeslot(" + this.lastTimeslot + ") against lastPublish("
					+ this.lastPublish + ") [" + this.EVAL_TARIFF_STEPS + "]");

			double balCost = wholesaleStrategy.getImbalanceCost(this.lastTimeslot);
			double distCost = wholesaleStrategy.getDistributionCosts(this.lastTimeslot);
			double clearCost = wholesaleStrategy.getRelativeClearingPrice(this.lastTimeslot);
			double prodCost = play_production ? wholesaleStrategy.getProductionCost(this.lastTimeslot) : 0;

			double margin = -0.0075;

			// Cost bound for the rate: imbalance, distribution and clearing costs of the last
			// timeslot plus a -0.0075 margin, plus production cost when played.
			double magicNumber = play_production ? balCost + distCost + clearCost + margin + prodCost
					: balCost + distCost + clearCost + margin;

			// Nothing changes until the evaluation gap since the last publish has passed.
			if (this.lastTimeslot - this.lastPublish > this.EVAL_TARIFF_STEPS) {

				double withdraw = this.withdrawAmount;

				// Market share below the lower target.
				if (lastShare < zielShareBottom) {

					DevLogger.systemOut(DevLogger.LOG_TARIFF, "Ich hab zu wenig");
					// When the living rate is above the cost bound, only the early-withdraw amount
					// is eased.
					if (this.livingBottomLine > magicNumber) {
						// Moves toward zero by 0.025 and stops at 0: -0.06 becomes -0.035, -0.01
						// becomes 0.0.
						this.withdrawAmount = (withdraw + 0.025 > 0.0) ? 0.0 : withdraw + 0.025;
						DevLogger.systemOut(DevLogger.LOG_TARIFF, "LivingBottomline (" + this.livingBottomLine + ") below " +
								magicNumber + " -- don't publish");

					} else { //here we want to approach costs in steps

						// Steps the living rate up by 0.0035 but not past the cost bound: -0.1
						// with bound -0.098 gives -0.098, not -0.0965.
						double bottomline = this.livingBottomLine + 0.0035;
						this.livingBottomLine = (bottomline < magicNumber) ? bottomline : magicNumber;

						// dropping tariffs has to be tested.
						TariffSpecification revoke = (REVOKE_DOWN_TARIFF && oldTopTariffSpec != null)
								? oldTopTariffSpec
								: null;
						if (revoke != null) {
							DevLogger.systemOut(DevLogger.LOG_TARIFF, "Revoking Tariff " + oldTopTariffSpec);
						}

						double addToBottomline = 0;
						if ((rotateCount++) % 4 == 0) {
							addToBottomline = 0.00905; // turn this as var
						}

						double rate = this.livingBottomLine - addToBottomline;

						// Updating lastPublish restarts the evaluation gap.
						this.lastPublish = this.lastTimeslot;
					}
				} else if ((lastShare <= zielShare + 0.03) && (this.tic > 5) && (defend_last_tic + defend_pause) < tic
						&& tic < 55 && (this.livingBottomLine - 0.0036) <= magicNumber) {

					// Defend branch: share at most 0.03 above target, tic between 6 and 54, the
					// defend pause passed and the living rate minus 0.0036 still within the cost
					// bound.
					double addToBottomline = 0;
					if ((rotateCount++) % 4 == 0) {
						addToBottomline = 0.0036; // turn this as var
					}

					double rate = this.livingBottomLine - 0.0036 - addToBottomline;
					// The pause added to defend_last_tic grows by 5 after each defend.
					this.defend_last_tic = this.tic;
					this.defend_pause += 5;

					this.lastPublish = this.lastTimeslot;
				} else if (lastShare > zielShareTop && (tic > 30 || (singleOpponent && tic > 10)) &&
						this.livingBottomLine > -0.4) {
					// Share above the upper target, after tic 30 or after tic 10 against one
					// opponent, and with the living rate still above -0.4.
					DevLogger.systemOut(DevLogger.LOG_TARIFF, "Ich hab zu viel");

					if (singleOpponent && defaultBroker) {
						// Against a lone default broker the living rate drops by 0.0249, otherwise
						// by 0.0049.
						this.livingBottomLine -= 0.0249;
					} else {
						this.livingBottomLine -= 0.0049;
					}

					// dropping tariffs has to be tested.
					TariffSpecification revoke = ((REVOKE_UP_TARIFF || (singleOpponent && defaultBroker))
							&& oldBottomTariffSpec != null) ? oldBottomTariffSpec : null;
					if (revoke != null) {
						DevLogger.systemOut(DevLogger.LOG_TARIFF, "Revoking Tariff " + oldBottomTariffSpec);
					}

			
					this.lastPublish = this.lastTimeslot;
				}
			}

		}
	}

	private void improveProductionTariff(Double productionShare) {
	}

	/**
	 * Old path publishes a flat interruptible tariff with one balancing order; the new path reuses
	 * createInterruptibleConsumptionTariff with bottomLine as the market price.
	 */
	private void improveInterruptibleTariff(Double bottomLine) {

		if (PLAY_OLDSCHOOL) {
			TariffSpecification specInter = new TariffSpecification(brokerContext.getBroker(),
					PowerType.INTERRUPTIBLE_CONSUMPTION);
			Rate rateInter = new Rate().withValue(bottomLine);
			rateInter.withMaxCurtailment(0.5);
			specInter.addRate(rateInter);
			publishTariff(specInter);
			// Recent negative imbalance selects an order of 1.5, otherwise -0.5; both are priced
			// at 0.9 times the rate.
			if (isBalanceNegative()) {
				BalancingOrder balanceOrder = new BalancingOrder(brokerContext.getBroker(), specInter, 1.5,
						rateInter.getValue() * .9);
				brokerContext.sendMessage(balanceOrder);
			} else {
				BalancingOrder balanceOrder = new BalancingOrder(brokerContext.getBroker(), specInter, -0.5,
						rateInter.getValue() * 0.9);
				brokerContext.sendMessage(balanceOrder);
			}
		} else {
			DevLogger.systemOut(DevLogger.LOG_TU, "Improving Interuptable");
			createInterruptibleConsumptionTariff(bottomLine);

		}
	}

	/**
	 * Votes over a 24-entry window of imbalance records: negative second values count +1, all
	 * others -1.
	 */
	private boolean isBalanceNegative() {
		int wasNegative = 0;

		// The window runs from size - 25 up to but not including the last entry, so at least 25
		// records are needed or subList throws IndexOutOfBoundsException.
		for (Tuple<Double, Double> t : wholesaleStrategy.getImbalanceCosts2().subList(
				wholesaleStrategy.getImbalanceCosts2().size() - 25, wholesaleStrategy.getImbalanceCosts2().size() - 1)) {
			if (t.second < 0) {
				++wasNegative;
			} else {
				--wasNegative;
			}
		}
		// Thirteen negatives against eleven others give 2 and true; a 12-to-12 tie gives 0 and
		// false.
		return wasNegative > 0;
	}

}
