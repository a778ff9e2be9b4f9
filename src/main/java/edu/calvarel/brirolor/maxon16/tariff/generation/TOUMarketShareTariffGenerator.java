/*
 * Builds and tunes a broker's tariff portfolio. At start it reads the broker list and the
 * bootstrap demand profile, derives a bottom-line price, and publishes time-of-use, tiered,
 * storage, interruptible and flat consumption tariffs. Each improveTariffs call may publish a
 * first production tariff, sends economic control events ahead of demand peak hours, then runs
 * oldImproveTariff, which compares the last distribution market share with a target band and may
 * publish new prices found by scanning a factor over the bottom line and scoring candidates with
 * getTariffUtil. findLocalMax and findLocalMin must fill the peak and low maps before
 * createTimeOfUseTariffs reads them; tic and the last-publish timeslots throttle how often tariffs
 * change.
 */
package edu.calvarel.brirolor.maxon16.tariff.generation;

import edu.calvarel.brirolor.maxon16.consumption.predictor.ConsumptionPredictor;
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
 * Uses timeslotRepo, tariffRepo, brokerContext, wholesaleStrategy, portfolioManager and
 * publishTariff from TariffGenerator; consumption prices here are built as a bottom line
 * multiplied by BROKER_FACTOR and PEAK_DEMAND_FACTOR.
 */
public class TOUMarketShareTariffGenerator extends TariffGenerator {
	
	/**
	 * Counts calls to oldImproveTariff and drives the tic-based schedule changes.
	 */
	public int tic = 0;
	/**
	 * Previous timeslot (current serial number minus one), refreshed by checkLimits and
	 * oldImproveTariff and used for the share and cost lookups.
	 */
	public int lastTimeslot = 0;
	/**
	 * Every spec seen in the repo so far; oldImproveTariff uses it so each new spec is logged
	 * once.
	 */
	public HashSet<TariffSpecification> allTariffs = new HashSet<>();
	/**
	 * Timeslot of the last consumption decision; improveConsumptionTariff acts again only once
	 * more than EVAL_TARIFF_STEPS timeslots have passed.
	 */
	public int lastPublish;
	/**
	 * Same role as lastPublish for production, checked against EVAL_PROD_TARIFF_STEPS in
	 * newImproveProductionTariff.
	 */
	public int lastProdPublish=0;
	public boolean REVOKE_DOWN_TARIFF = true;
	public boolean REVOKE_UP_TARIFF = true;
	public boolean REVOKE_DOWN_PROD_TARIFF = false;
	public boolean REVOKE_UP_PROD_TARIFF = false;
	/**
	 * When true, revokeTooCheapTariffs returns without publishing once the distribution share is
	 * above 0.8.
	 */
	public boolean DONT_REVOKE_IF_MUCH_TOO_MUCH = true;
	public boolean REVOKE_CHEAP_TARIFFS = false;
	/**
	 * Grows by tic: times 2 at tic 8, times 2 at tic 26, times 3 at tic 51, and times 5 at serial
	 * 1000, so 15 becomes 30, 60, 180 and then 900.
	 */
	private int EVAL_TARIFF_STEPS = 15;
	/**
	 * Grows only inside newImproveProductionTariff, and only when the tic check happens to run in
	 * a call whose publish gap has already passed.
	 */
	private int EVAL_PROD_TARIFF_STEPS = 15;
	public double specialRate = -0.06;
	public double specialBottom = -0.050001;
	public double specialStep = 0.005;
	public double specialDeviation = 0.005;
	public double specialDiscount = 100;
	/**
	 * Incremented in the defend branch; counts 0, 4, 8 and so on give an addToBottomline of
	 * 0.0036, all others 0.
	 */
	public int rotateCount = 0;
	public double withdrawAmount = -0.0;
	public double initialWithdraw = -0.0;
	public int expectedTimeslots = 1800;
	
	/**
	 * The defend branch of improveConsumptionTariff runs only while livingBottomLine - 0.0036 is
	 * at most the current magicNumber.
	 */
	public double livingBottomLine = 0d;
	
	/**
	 * lastLimitUp and lastLimitDown hold the timeslot of the last limit step in each direction;
	 * checkLimits needs more than 5 timeslots since then before stepping that way again.
	 */
	public int lastLimitUp = 0;
	public int lastLimitDown = 0;
	
	/**
	 * Each defend step sets defend_last_tic to tic and adds 5 to defend_pause, so the gaps between
	 * defend steps grow 5, 10, 15 tics; the start value of -10 lets the first one happen at any
	 * tic above 5.
	 */
	private int defend_pause = 5;
	private int defend_last_tic = -10;
	
	@Deprecated
	public boolean play_aggressive = false;
	@Deprecated
	public boolean play_positive = false;
	/**
	 * These flags pick which tariff families createInitialTestTariffs publishes and which extra
	 * specs fightForMoreMarketShare adds.
	 */
	public boolean PLAY_TofU = true;
	public boolean PLAY_FLAT = true;
	public boolean PLAY_OLDSCHOOL = false;
	public boolean play_stair_tariff = true;
	public boolean play_production= true;
	
	/**
	 * Also turns on the economic control events that improveTariffs sends before peak hours.
	 */
	private boolean PLAY_WITH_INTERRUP = true;
	private boolean PLAY_WITH_STORAGE = true;
	

	/**
	 * Set in createInitialTestTariffs from the wholesale strategy's broker list.
	 */
	public boolean singleOpponent = false;
	public boolean defaultBroker = false;
	public int brokerCount = 2;
	
	/**
	 * Key is the index one past a demand peak, value the peak's demand magnitude (the negated
	 * bootstrap entry at key - 1).
	 */
	private HashMap<Integer, Double> localMaxima = new HashMap<>();
	/**
	 * The largest peak found; peak rates are scaled by value / absoluteMax, so the highest peak
	 * gets the full factor_max.
	 */
	private double absoluteMax = Double.NEGATIVE_INFINITY;
	private int absoluteMaxTs;
	
	/**
	 * Same layout as localMaxima for demand lows; absoluteMin scales the low rates.
	 */
	private HashMap<Integer, Double> localMinima = new HashMap<>();
	private double absoluteMin = Double.POSITIVE_INFINITY;
	private int absoluteMinTs;
	
	
	/**
	 * Static and false here; when true, the constructor leaves only the stair and storage
	 * offerings on.
	 */
	private static boolean PLAY_GOOFY = false;

	public TOUMarketShareTariffGenerator(TimeslotRepo timeslotRepo, TariffRepo tariffRepo, BrokerContext brokerContext, HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> customerSubscriptions, WholesaleStrategy wholesaleStrategy, ConsumptionPredictor predictor, List<CustomerInfo> customers, PortfolioManager portfolioManager) {
		super(timeslotRepo, tariffRepo, brokerContext, customerSubscriptions, wholesaleStrategy, predictor, customers, portfolioManager);
		// Runs after super so that wholesaleStrategy and I_AM_A_BAD_BOY already exist when they
		// are overwritten.
		if (PLAY_GOOFY) {
			PLAY_TofU = false;
			PLAY_FLAT = false;
			play_stair_tariff = true;
			play_production=false;
			PLAY_WITH_INTERRUP=false;
			PLAY_WITH_STORAGE = true;
			this.wholesaleStrategy.SELL_ENERGY=false;
			I_AM_A_BAD_BOY = false;
		}
	}	
	
	/**
	 * Static, so it is shared by all instances; createInitialTestTariffs appends the time-of-use,
	 * stair and both flat specs, never the storage or interruptible ones.
	 */
	public static List<TariffSpecification> initialTariffs = new ArrayList<TariffSpecification>();
	
	@Override
	public void createInitialTariffs() {

		createInitialTestTariffs();
		// Recorded after publishing, so the first consumption re-evaluation waits
		// EVAL_TARIFF_STEPS timeslots from here.
		lastPublish = timeslotRepo.currentSerialNumber();
	}

	@Override
	public void checkLimits() {
		// Works on 24-timeslot cost figures ending at the previous timeslot and does nothing
		// before timeslot 420.
		lastTimeslot = timeslotRepo.currentSerialNumber() - 1;
		if (lastTimeslot<420) return;
		double balCost = wholesaleStrategy.getImbalanceCost(lastTimeslot, 24);
		double distCost = wholesaleStrategy.getDistributionCosts(lastTimeslot, 24);
		double clearCost = wholesaleStrategy.getRelativeClearingPrice(lastTimeslot, 24);
		double margin = -0.0095;
		// Only logged here; improveConsumptionTariff computes its own magicNumber with a different
		// margin.
		double magicNumber = balCost + distCost + clearCost + margin;

		DevLogger.systemOut(DevLogger.LOG_WC, "[" + timeslotRepo.currentSerialNumber() + "]" + "Checking Wholesale Limit ...: " + wholesaleStrategy.getLimit() +
				"[Dist:" + distCost + "]" +"[Bal:" + balCost + "]" +"[Clr:" + clearCost + "]" +"[Magic:" + magicNumber +"]");
		
		if (!play_production) {
		}
		// Raises the limit by 0.005 only while it is below -0.0375, so it can climb no higher than
		// about -0.0325. Example: balCost -0.01, clearCost -0.03, limit -0.05 and no raise in the
		// last 5 timeslots gives -0.045.
		if (balCost > -0.015 && clearCost < -0.0275 && wholesaleStrategy.getLimit() < -0.0375 && (lastTimeslot-lastLimitDown)>5) {
			wholesaleStrategy.setLimit(wholesaleStrategy.getLimit()+0.005);
			DevLogger.systemOut(DevLogger.LOG_TARIFF, "Making Wholesale cheaper ..." + wholesaleStrategy.getLimit());
			lastLimitDown = lastTimeslot;
		}
		// Lowers the limit by 0.005 only while it is above -0.075, so it bottoms out near -0.08.
		if (balCost < -0.022 && clearCost > -0.0275 && wholesaleStrategy.getLimit() > -0.075  && (lastTimeslot-lastLimitUp)>5) {
			wholesaleStrategy.setLimit(wholesaleStrategy.getLimit()-0.005);			
			DevLogger.systemOut(DevLogger.LOG_WHOLESALE, "Making Wholesale more expensive ..." + wholesaleStrategy.getLimit());
			lastLimitUp = lastTimeslot;
		}
	}

	
	/**
	 * Builds one consumption spec with daily rates: one rate per run of demand peaks, one per run
	 * of lows that does not collide with a peak, and medium rates over the remaining hours.
	 */
	private TariffSpecification createTimeOfUseTariffs(double marketPrice, double factor_max, double factor_min, double medium_factor) {		

		// Example: marketPrice -0.1 with BROKER_FACTOR 1.25 gives -0.1 * 1.25 * 1.3 = -0.1625.
		double touMarketPrice = marketPrice * BROKER_FACTOR * PEAK_DEMAND_FACTOR;
		
		TariffSpecification specTOU = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION);
		
		// Indices already covered by a peak or low rate; lows check it to avoid overlap and the
		// medium pass uses it to find the gaps.
		LinkedList<Integer> usedTime = new LinkedList<>();
		
		// make peaks
		for (Map.Entry<Integer, Double> entrySet : localMaxima.entrySet()) {
			Integer key = entrySet.getKey();
			Double value = entrySet.getValue();
			if (!usedTime.contains(key)){
				usedTime.add(key);
				Rate touRate = new Rate();
				touRate.withDailyBegin(key - 1);
				// Peaks two indices apart merge into one rate with the larger value; keys 8 and 10
				// give a rate from 7 to 12.
				while (localMaxima.containsKey(key + 2)) {
					key = key + 2;
					usedTime.add(key);
					value = Math.max(value, localMaxima.get(key));
				}
				touRate.withDailyEnd((key + 2) % 24);
				// The highest peak gets touMarketPrice * factor_max, e.g. -0.1625 * 1.23 = -0.2;
				// any result numerically above touMarketPrice is then replaced by touMarketPrice.
				double limitRate = touMarketPrice * (value * factor_max / absoluteMax);
				limitRate = limitRate > touMarketPrice ? touMarketPrice : limitRate;
				touRate.withValue(limitRate);
				specTOU.addRate(touRate);
			}
		}
		
		// make low
		for (Map.Entry<Integer, Double> entrySet : localMinima.entrySet()) {
			Integer key = entrySet.getKey();
			Double value = entrySet.getValue();
			// A low is skipped when its key is taken or when both neighbouring indices are taken.
			if (!usedTime.contains(key) && !(usedTime.contains(key+1) && usedTime.contains(key-1))){
				Rate touRate = new Rate();
				// If the index before the low belongs to a peak, the rate starts at key + 1 rather
				// than key - 1 so the two do not overlap.
				if (usedTime.contains(key-1)) {
					touRate.withDailyBegin(key + 1);
				} else {
					touRate.withDailyBegin(key - 1);
				}
				usedTime.add(key);
				// Lows two apart merge as peaks do, but only while the index between them is still
				// free.
				while (localMinima.containsKey(key + 2) && !usedTime.contains(key+1)) {
					key = key + 2;
					usedTime.add(key);
					value = Math.min(value, localMinima.get(key));
				}
				// Ends at key when the next index is taken, otherwise at key + 2 like the peaks.
				if (usedTime.contains((key+1)%24)) {
					touRate.withDailyEnd((key ) % 24);
				} else {
					touRate.withDailyEnd((key + 2) % 24);
				}
				
				double highNoonBonus = 1;
				// Lows whose last key is 12 or 13 are priced 16 percent higher.
				if (key==12 || key==13) highNoonBonus=1.16;
					else highNoonBonus = 1.0;
				
				// The deepest low gets touMarketPrice * factor_min, e.g. -0.1625 * 0.7 = -0.11375,
				// or -0.13195 with the noon bonus.
				touRate.withValue(touMarketPrice * (value/ absoluteMin * factor_min * highNoonBonus));
				specTOU.addRate(touRate);
			}
		}

		
		// main rate
		Collections.sort(usedTime);		
		// usedTime is sorted first so LastIn and firstBegin track blocks in hour order.
		Rate touRate = new Rate();
		int LastIn = 0;
		int firstBegin = Integer.MAX_VALUE;
		// For each used hour that starts a new block (neither of the two hours before it used)
		// after the first block, a medium rate covers LastIn + 2 up to i - 1 unless that span is
		// empty.
		for (int i = 0; i < 24; i++) {
			if (usedTime.contains(i)) {
				if (LastIn != 0 || i != 0) {
					if (firstBegin != Integer.MAX_VALUE) {
						if (!usedTime.contains(i-2) && !usedTime.contains(i-1)) {
							if (LastIn+2 != (i-1)%24) {
								touRate.withDailyBegin(LastIn + 2);
								touRate.withDailyEnd((i-1)%24);
								touRate.withValue(touMarketPrice*medium_factor);
								specTOU.addRate(touRate);
							}							
						}
					}
				}
				LastIn = i;
				// A fresh Rate each time, so every medium rate added is its own object.
				touRate = new Rate();
				firstBegin=firstBegin>i?i:firstBegin;
			}
		}
		
		// Adds the wrap-around medium rate from after the last block to before the first; LastIn
		// 20 and firstBegin 3 give a rate from 22 to 2.
		if ((LastIn + 2) % 24 != (firstBegin-1)) {
			touRate = new Rate();
			touRate.withDailyBegin((LastIn + 2) % 24);
			touRate.withDailyEnd(firstBegin-1);
			touRate.withValue(touMarketPrice*medium_factor);
			specTOU.addRate(touRate);
		}
		return specTOU;
	}
	
	
	/**
	 * Default peak, low and medium factors for the tariffs published later in the game.
	 */
	private TariffSpecification createTimeOfUseTariffs(double marketPrice) {		
		double factor_max = 1.23;
		double factor_min = 0.7;
		double medium_factor = 0.954;
		return createTimeOfUseTariffs(marketPrice, factor_max, factor_min, medium_factor);
	}
	
	
	/**
	 * Reached from improveConsumptionTariff only when play_positive is set and tic is 18, 58, 98
	 * or 140.
	 */
	private void newImproveTariff() {
		
		revokeTooCheapTariffs();
	}

	/**
	 * Finds the lowest positive utility among all non-revoked, non-interruptible consumption
	 * specs, own included, then searches downward from twice the bottom line for a flat price that
	 * scores at or below it and publishes new specs.
	 */
	private void fightForMoreMarketShare() {
		Double distributionMarketShare = wholesaleStrategy.distributionMarketShare(lastTimeslot);
		int ts = lastTimeslot - 1 ;
		while (distributionMarketShare == null && ts > 362) {
			distributionMarketShare = distributionMarketShare == null ? wholesaleStrategy.distributionMarketShare(lastTimeslot - 1) : distributionMarketShare;
			ts--;
		}
		if (ts == 362) {
			distributionMarketShare = 0d;
		}
		
		// compute smallest possible price
		double bottomline = computeBottomlineNew();

		double best_util = Double.POSITIVE_INFINITY;
		double fac_limit = 1;
		TariffSpecification myBestTariff = null;
		List<TariffSpecification> tariffsByBroker = tariffRepo.findTariffSpecificationsByPowerType(PowerType.CONSUMPTION);
		for (int i = tariffsByBroker.size() - 1; i >= 0; i--) {

		 	TariffSpecification tariff = tariffsByBroker.get(i);
			if (!getRevokedTariffs().contains(tariff)) {
				if (tariff.getPowerType().isConsumption() && !tariff.getPowerType().isInterruptible()) {
					double util = getTariffUtil(tariff);
					if (util < best_util && util > 0) {
						best_util = util;
						myBestTariff = tariff;
					}
				}
			}
		}
		TariffSpecification newTariff; double newUtility;
		double improvementFactor;
		if (I_AM_A_BAD_BOY) {improvementFactor=0.842358874;}
		else {improvementFactor = 1;}
		// fac drops by 0.005 per candidate; the loop stops once the scaled utility no longer
		// exceeds best_util or the flat rate is no longer below -0.157865865143.
		double fac=2;
		do {
			double price = bottomline * fac;
			newTariff = createFlatTariff(price);
			newUtility = getTariffUtil(newTariff);
			fac-=0.005;
		} while (newUtility*improvementFactor > best_util && newTariff.getRates().get(0).getValue()<-0.157865865143);
		// Example: best_util 100, newUtility 120 and factor 1 give 90 < 100, so the specs are
		// published.
		if (newUtility*improvementFactor*0.75 < best_util) {
			if(myBestTariff!=null) {
				DevLogger.systemOut(DevLogger.LOG_TARIFF,"improvementFactor: " + improvementFactor + " newUtility: " + newUtility + " best_util: " + best_util);
				DevLogger.systemOut(DevLogger.LOG_TARIFF,"old best: " + myBestTariff.getRates());
				DevLogger.systemOut(DevLogger.LOG_TARIFF,"publishing " + newTariff.getRates());
			}
			if (play_stair_tariff) {
				publishTariff(createStairTariff(bottomline*fac, portfolioManager.getDemandPeaksBootstrapCenter()));
			}
			if (PLAY_TofU) {
				publishTariff(createTimeOfUseTariffs(bottomline*fac));
			}
			publishTariff(newTariff);
		} else {
			DevLogger.systemOut(DevLogger.LOG_TARIFF,"improvementFactor: " + improvementFactor + " newUtility: " + newUtility + " best_util: " + best_util);
			DevLogger.systemOut(DevLogger.LOG_TARIFF,"I CAN'T KEEP THE PRICE! my price:" + newTariff.getRates() + " best tariff: " + myBestTariff.getRates());
		}
	}
	
	/**
	 * Does nothing when there is no share figure. Otherwise it finds the best positive utility
	 * among other brokers' consumption specs and among its own, then raises a flat price from the
	 * bottom line in steps of 0.005 and may publish the last candidate that still met the loop
	 * condition.
	 */
	private void revokeTooCheapTariffs() {
		Double distributionMarketShare = wholesaleStrategy.distributionMarketShare(lastTimeslot);
		if (distributionMarketShare!=null) {

			// compute smallest possible price
			double bottomline = computeBottomlineNew();
	
			double competin_best_util = Double.POSITIVE_INFINITY;
			TariffSpecification competingBestTariff = null;
			List<TariffSpecification> tariffsByBroker = tariffRepo.findTariffSpecificationsByPowerType(PowerType.CONSUMPTION);
			for (int i = tariffsByBroker.size() - 1; i >= 0; i--) {
				TariffSpecification tariff = tariffsByBroker.get(i);
				if (!getRevokedTariffs().contains(tariff) && tariff.getPowerType().isConsumption()
							&& !tariff.getPowerType().isInterruptible()
							&& !tariff.getBroker().getUsername().equals(brokerContext.getBroker().getUsername())) {
						double util = getTariffUtil(tariff);
						if (util < competin_best_util && util != 0 && util > 0) {
							competin_best_util = util;
							competingBestTariff = tariff;
						}
					}
				
			}

			// Tracks its own best and second-best positive utilities; a new best pushes the old
			// best down to second.
			TariffSpecification myBestTariff = null;
			TariffSpecification mySecondBestTariff=null;
			double best_util = Double.POSITIVE_INFINITY;
			double second_best_util = Double.POSITIVE_INFINITY;
			tariffsByBroker = tariffRepo.findTariffSpecificationsByBroker(brokerContext.getBroker());
			for (int i = tariffsByBroker.size() - 1; i >= 0; i--) {
				TariffSpecification tariff = tariffsByBroker.get(i);
				if (!getRevokedTariffs().contains(tariff)) {
					if (tariff.getPowerType().isConsumption() && !tariff.getPowerType().isInterruptible()) {
						double util = getTariffUtil(tariff);
						if (util < best_util && util != 0 && util > 0) {
							second_best_util = best_util;
							mySecondBestTariff = myBestTariff;
							best_util = util;
							myBestTariff = tariff;
						}
						if (util < second_best_util && util > best_util && util != 0 && util > 0) {
							second_best_util = util;
							mySecondBestTariff = tariff;
						}
					}
				}
			}
			
			// Fallback when none of its own specs scored positive: the last assignment comes from
			// the lowest index of at least 1 that matches, paired with the entry just before it,
			// whatever its type.
			if (myBestTariff==null) {
				tariffsByBroker = tariffRepo.findTariffSpecificationsByBroker(brokerContext.getBroker());
				for (int i = tariffsByBroker.size() - 1; i >= 0; i--) {
					TariffSpecification tariff = tariffsByBroker.get(i);
					if (!getRevokedTariffs().contains(tariff)) {
						if (tariff.getPowerType().isConsumption() && !tariff.getPowerType().isInterruptible()) {
							if (i-1>=0) {
								myBestTariff=tariff;
								mySecondBestTariff = tariffsByBroker.get(i-1);
							}
							else if (tariffsByBroker.size()==1){
								myBestTariff=tariff;
							}
						}
					}
				}
			}

			// Creating the New Tariff
			TariffSpecification newTariff; double newUtility;
			
			TariffSpecification tariffToPublish = null;
			
			// improvementFactor ends between 0.95 and 0.99: share 0.3 gives 0.7, clamped to 1.01,
			// so 0.99; share 0.63 gives 0.97; any share of 0.65 or more gives 0.95.
			double improvementFactor = 0.4 + distributionMarketShare;
			improvementFactor = improvementFactor<1.01?1.01:improvementFactor;
			improvementFactor = improvementFactor>1.05?1.05:improvementFactor;
			improvementFactor = 2-improvementFactor;

			double fac = 1;
			
			if (distributionMarketShare > 0.8D) {DevLogger.systemOut(DevLogger.LOG_TARIFF,"much too much");
				if (DONT_REVOKE_IF_MUCH_TOO_MUCH) {
				return;
				}
				// Raises fac until the candidate's utility reaches the competitor's best times the
				// factor or fac passes 5.
				do {
					newTariff = createFlatTariff( bottomline * fac );
					newUtility = getTariffUtil(newTariff);
					fac+=0.005;
					if (newUtility < competin_best_util * improvementFactor  && fac <= 5) {
						tariffToPublish = newTariff;
					}								
				} while (newUtility < competin_best_util * improvementFactor && fac <= 5);				
			} else {
				DevLogger.systemOut(DevLogger.LOG_TARIFF,"little too much");				
				// Same scan against its own best utility instead of the competitor's.
				do {
					newTariff = createFlatTariff( bottomline * fac );
					newUtility = getTariffUtil(newTariff);
					fac+=0.005;	
					if (newUtility * improvementFactor < best_util && fac <= 5) {
						tariffToPublish = newTariff;
					}
				} while (newUtility * improvementFactor < best_util && fac <= 5);				
			}
		
			// Publishes only when the final candidate scores above the competitor's best times the
			// factor; the remembered candidate is preferred over the last one tried.
			if (newUtility > competin_best_util * improvementFactor  ) {
				DevLogger.systemOut(DevLogger.LOG_TARIFF,"improvementFactor " + improvementFactor + " - newUtility " + newUtility + " - competin_best_util " + competin_best_util + " - " + myBestTariff);
				DevLogger.systemOut(DevLogger.LOG_TARIFF,"publishing " + newTariff.getRates());	
				publishTariff(tariffToPublish==null?newTariff:tariffToPublish);
			} else {
				DevLogger.systemOut(DevLogger.LOG_TARIFF,"No matter how hard I try my tariffs can't get worse. "
						+ "improvementFactor: " + improvementFactor + " - newUtility " + newUtility + " newTariff " +newTariff.getRates() + "   - competin_best_util " + competin_best_util + " myBestTariff: " +  myBestTariff );
			}
		}
	}

	/**
	 * BROKER_FACTOR and PEAK_DEMAND_FACTOR scale every consumption price builder;
	 * PRODUCTION_THRESHOLD caps production prices and PRODUCTION_MINIMUM_PRICE is the floor and
	 * the start of the production price scan.
	 */
	private double BROKER_FACTOR = 1.00;
	private double PEAK_DEMAND_FACTOR = 1.3;
	private double PRODUCTION_THRESHOLD = 0.12558579194000005;
	private double PRODUCTION_MINIMUM_PRICE = 0.026798434;

	/**
	 * Demand profile read by findLocalMax and findLocalMin; refreshed in createInitialTestTariffs
	 * and doEvaluation.
	 */
	double[] demandPeaksBootstrap;

	private void createInitialTestTariffs() {
		// how many brokers are there?
		brokerCount = wholesaleStrategy.getBrokerListSize();

		// True when the broker list has exactly two entries.
		singleOpponent = (wholesaleStrategy.getBrokerListSize() == 2);
		defaultBroker = false;

		for (String brokername : wholesaleStrategy.getBrokerList()) {
			if (brokername.equals("default broker")) {
				defaultBroker = true;
				break;
			}
		}

		// Every branch here sets BROKER_FACTOR to 1.25 and REVOKE_CHEAP_TARIFFS to false; only a
		// single opponent named default broker changes the factor to 1.90 and lowers the
		// production minimum.
		if (brokerCount <= 9) {
			BROKER_FACTOR = 1.25;
			REVOKE_CHEAP_TARIFFS = false;
		} else {
			BROKER_FACTOR = 1.25;
			REVOKE_CHEAP_TARIFFS = false;
		}

		if (brokerCount <= 5) {
			BROKER_FACTOR = 1.25;
			REVOKE_CHEAP_TARIFFS = false;
		}

		if (brokerCount <= 4) {
			BROKER_FACTOR = 1.25;
			REVOKE_CHEAP_TARIFFS = false;
		}

		if (singleOpponent) {
			BROKER_FACTOR = 1.25;
			if(defaultBroker) {
				BROKER_FACTOR = 1.90;
				PRODUCTION_MINIMUM_PRICE = 0.019594;
			}
		}

		DevLogger.systemOut(DevLogger.LOG_TARIFF, "BrokerFaktor " + BROKER_FACTOR);
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "PEAK_DEMAND_FACTOR " + PEAK_DEMAND_FACTOR);
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "REVOKE_CHEAP_TARIFFS " + REVOKE_CHEAP_TARIFFS);

		// The profile and both extreme searches must come before createTimeOfUseTariffs, which
		// reads localMaxima, localMinima, absoluteMax and absoluteMin.
		demandPeaksBootstrap = portfolioManager.getDemandPeaksBootstrap();
		findLocalMax();
		findLocalMin();

		double bottomline = computeBottomlineNew();

		double marketPrice;
		if (I_AM_A_BAD_BOY) {
			marketPrice = bottomline*1.038958471;
		} else {
			marketPrice = bottomline;
		}
		if (PLAY_TofU) {
			// The opening time-of-use spec uses 1.25, 0.7 and 0.9 rather than the defaults of the
			// one-argument overload.
			TariffSpecification spec = createTimeOfUseTariffs(marketPrice, 1.25, 0.7, 0.9);
			publishTariff( spec );
			initialTariffs.add(spec);
		}
		if (play_stair_tariff) {
			TariffSpecification centerStairTariff = createStairTariff(marketPrice, portfolioManager.getDemandPeaksBootstrapCenter());
			publishTariff( centerStairTariff  );
			initialTariffs.add(centerStairTariff);
		}
		if (PLAY_WITH_STORAGE) {
			TariffSpecification storageSpec = createStorageTariff(marketPrice);
			publishTariff(storageSpec);
			// Kept so improveTariffs can target this spec with economic control events; interSpec
			// below serves the same purpose.
			myStorageSpec = storageSpec;
		}
		if (PLAY_WITH_INTERRUP) {
			TariffSpecification interruptibleSpec = createInterruptibleConsumptionTariff(marketPrice);
			publishTariff(interruptibleSpec, true);
			interSpec = interruptibleSpec;
		}
		if (PLAY_FLAT) {
			TariffSpecification spec;
			spec = createFlatTariff( marketPrice );
			publishTariff(  spec );
			initialTariffs.add(spec);
			
			TariffSpecification specTest;
			// A second flat tariff at about 0.449 of the market price, published alongside the
			// main one.
			specTest = createFlatTariff( marketPrice*0.448954267124514 );
			publishTariff(  specTest, true);
			initialTariffs.add(specTest);
		}
	}
	
	/**
	 * Builds a four-tier consumption spec: above the 63rd percentile of usage 1.3 times the scaled
	 * price, above the mean 1.14 times, above the 17th percentile 1.01 times, and a base of 0.95
	 * times. Example: stairPrice -0.1 scales to -0.1625, giving -0.21125, -0.18525, -0.164125 and
	 * -0.154375.
	 */
	private TariffSpecification createStairTariff(double stairPrice, double[] usageData) {
		stairPrice = stairPrice * BROKER_FACTOR * PEAK_DEMAND_FACTOR;
		
		TariffSpecification stairTariff = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION);

		double mean = 0;
		// This flips the sign of the caller's data in place. It stops at the first non-negative
		// entry, yet the mean still divides by the full length.
		for (int i = 0; i < usageData.length && usageData[i]<0 ; i++) {
			usageData[i]*=-1; 
			mean+=usageData[i];
		}
		mean = mean/usageData.length;

		// Percentiles are taken after the in-place sign flip, so they see the changed entries.
		double top = quartile(usageData, 63);
		double bot = quartile(usageData, 17);
		
		Rate stairRate = new Rate();
		stairRate.withTierThreshold(top);
		stairRate.withValue(stairPrice*1.3);
		stairTariff.addRate(stairRate);
		
		Rate stairRate1 = new Rate();
		stairRate1.withTierThreshold(mean);
		stairRate1.withValue(stairPrice*1.14);
		stairTariff.addRate(stairRate1);
		
		Rate stairRate2 = new Rate();
		stairRate2.withTierThreshold(bot);
		stairRate2.withValue(stairPrice*1.01);
		stairTariff.addRate(stairRate2);
		
		Rate stairRate3 = new Rate();
		stairRate3.withValue(stairPrice*0.95);
		stairTariff.addRate(stairRate3);
		
		return stairTariff;
	}
	
    /** Returns the value at the given percentile of the data.
     * @param values Data array; it is copied and sorted, not modified.
     * @param lowerPercent Fraction in percent.
     * @return Percentile value from <code>values</code>.
     */
    public static double quartile(double[] values, double lowerPercent) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("The data array either is null or does not contain any data.");
        }

        // Rank order the values
        double[] v = new double[values.length];
        System.arraycopy(values, 0, v, 0, values.length);
        Arrays.sort(v);

        // n must stay below the array length: with 24 values, 63 gives round(15.12) = 15, while
        // 100 gives 24 and throws ArrayIndexOutOfBoundsException.
        int n = (int) Math.round(v.length * lowerPercent / 100);

        return v[n];
    }
	
	/**
	 * Price is the bottom line minus 0.00115, capped at PRODUCTION_THRESHOLD; an input of
	 * 0.0321581208 gives 0.0310081208.
	 */
	private TariffSpecification createProductionTariff(double bottomline) {
		double bound = (bottomline-0.00115);
		double price = bound>PRODUCTION_THRESHOLD?PRODUCTION_THRESHOLD:bound;
		TariffSpecification specProd = new TariffSpecification(brokerContext.getBroker(), PowerType.PRODUCTION);
		specProd.addRate(new Rate().withValue(price));
		return specProd;
	}
	

	/**
	 * With BROKER_FACTOR 1.25 the multiplier is 1.25 * 1.3 * 1.05 = 1.70625, so -0.1 becomes
	 * -0.170625.
	 */
	private TariffSpecification createFlatTariff(double bottomline) {
		bottomline = bottomline * BROKER_FACTOR * PEAK_DEMAND_FACTOR *1.05 ;
		TariffSpecification spec = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION);
		spec.addRate(new Rate().withValue(bottomline));

		return spec;
	}
	
	/**
	 * Besides the spec, registers two balancing orders with the repo and queues them in
	 * ordersToPublish, so calling this has side effects even if the spec is never published.
	 */
	private TariffSpecification createStorageTariff(double marketPrice) {
		marketPrice = I_AM_A_BAD_BOY?marketPrice*BROKER_FACTOR*PEAK_DEMAND_FACTOR/2.15:marketPrice*BROKER_FACTOR*PEAK_DEMAND_FACTOR;
		
		double upRegulationFactor = 1.1;
		double downRegulationFactor = 0.85;

		TariffSpecification specStorage = new TariffSpecification(brokerContext.getBroker(), PowerType.STORAGE);
		Rate rrRate = new Rate();
		rrRate.withValue(marketPrice*0.3);
		specStorage.addRate(rrRate);

		RegulationRate rr = new RegulationRate();
		RegulationRate rr1 = new RegulationRate();
		// Two regulation rates: a seconds response paying 0.6 and 0.5 of the scaled price, and a
		// minutes response paying 0.5 and 0.4.
		rr.withUpRegulationPayment(-marketPrice*0.6)
				.withDownRegulationPayment(marketPrice*0.5).withResponse(RegulationRate.ResponseTime.SECONDS);

		rr1.withUpRegulationPayment(-marketPrice*0.5)
				.withDownRegulationPayment(marketPrice*0.4).withResponse(RegulationRate.ResponseTime.MINUTES);

		specStorage.addRate(rr);
		specStorage.addRate(rr1);
		// Order prices come from the current clearing price: negated times 1.1 for the 1.0 order,
		// times 0.85 for the -1.0 order.
		BalancingOrder bup = new BalancingOrder(brokerContext.getBroker(), specStorage, 1.0,
				(-wholesaleStrategy.getClearingPrice(timeslotRepo.currentSerialNumber()) * upRegulationFactor));
		BalancingOrder bdown = new BalancingOrder(brokerContext.getBroker(), specStorage,
				-1.0, wholesaleStrategy.getClearingPrice(timeslotRepo.currentSerialNumber())* downRegulationFactor);
		tariffRepo.addBalancingOrder(bup);
		tariffRepo.addBalancingOrder(bdown);
		ordersToPublish.add(bup);
		ordersToPublish.add(bdown);
		return specStorage;

	}

	/**
	 * One rate at the scaled price with up to half of usage curtailable, plus a balancing order
	 * for 0.5 at 0.85 of the current clearing price, registered and queued at once.
	 */
	private TariffSpecification createInterruptibleConsumptionTariff(double marketPrice) {
		marketPrice = I_AM_A_BAD_BOY?marketPrice*BROKER_FACTOR*PEAK_DEMAND_FACTOR*0.389165477517425:marketPrice*BROKER_FACTOR*PEAK_DEMAND_FACTOR;
		TariffSpecification specInter = new TariffSpecification(brokerContext.getBroker(),
				PowerType.INTERRUPTIBLE_CONSUMPTION);
		Rate rate = new Rate();
		rate.withValue(marketPrice*1.0);
		rate.withMaxCurtailment(0.5);
		specInter.addRate(rate);

		BalancingOrder bupInter = new BalancingOrder(brokerContext.getBroker(), specInter, 0.5,
				(wholesaleStrategy.getClearingPrice(timeslotRepo.currentSerialNumber()) * 0.85));
		tariffRepo.addBalancingOrder(bupInter);
		ordersToPublish.add(bupInter);
		return specInter;
	}

	/**
	 * Scores a spec as the estimated cost of the bootstrap demand profile from timeslot index 0.
	 * Multi-rate specs whose second rate has a positive tier threshold, like the stair tariffs,
	 * score 0, which callers filtering on util > 0 skip. Any exception returns Double.MAX_VALUE.
	 */
	public double getTariffUtil(TariffSpecification spec) {
		try {
			TariffEvaluationHelper evalH = new TariffEvaluationHelper();
			Tariff t = new Tariff(spec);
			t.init();
			double utility = 0;
			if (spec.getRates().size() > 1) {
				if (spec.getRates().get(1).getTierThreshold() > 0) {
					utility = 0;
				} else {
					utility = evalH.estimateCost(t, portfolioManager.getDemandPeaksBootstrap(), timeslotRepo.getTimeForIndex(0), true);
				}
			} else {
				utility = evalH.estimateCost(t, portfolioManager.getDemandPeaksBootstrap(), timeslotRepo.getTimeForIndex(0), true);
			}
			return utility;
		} catch (Exception e) {
			System.out.println("ERROR!!!! Something is wrong here....");
			return Double.MAX_VALUE;
		}
	}

	/**
	 * Like getTariffUtil but costs the given usage array with the three-argument estimateCost and
	 * logs it first.
	 */
	public double getTariffUtilStair(TariffSpecification spec, double[] usage) {
		TariffEvaluationHelper evalH = new TariffEvaluationHelper();
		Tariff t = new Tariff(spec);
		t.init();
		double utility = 0;
		DevLogger.systemOut(DevLogger.LOG_TARIFF, Arrays.toString(usage));
		utility = evalH.estimateCost(t, usage, timeslotRepo.getTimeForIndex(0));
		return utility;
	}

	/**
	 * Replaces the given marketPrice with distribution cost plus current clearing price, costs a
	 * 10 by 20 grid of time-of-use specs (factor_max 1.0 to 1.9, factor_min 1.0 to 2.9) and three
	 * flat rates, and only logs the results.
	 */
	@Override
	public void doEvaluation(Double marketPrice) {
		
		DevLogger.systemOut(DevLogger.LOG_TU, "starting eval");
		//compute bottom
		double bottomline = 0;
		bottomline += wholesaleStrategy.getDistributionCosts();
		bottomline += wholesaleStrategy.getClearingPrice(timeslotRepo.currentSerialNumber());
		marketPrice = bottomline;
		
		TariffEvaluationHelper evalH = new TariffEvaluationHelper();
		double min =Double.POSITIVE_INFINITY;
		double max =Double.NEGATIVE_INFINITY;
		double[][] costs = new double[10][20];
		
		demandPeaksBootstrap = portfolioManager.getDemandPeaksBootstrap();
		// Runs the extreme searches again on the fresh profile, updating the maps that later
		// time-of-use specs read.
		findLocalMax();
		findLocalMin();
		
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 20; j++) {
				TariffSpecification spec = createTimeOfUseTariffs(marketPrice, i*0.1 + 1.0, j*0.1 + 1.0, 1.0);
				Tariff t = new Tariff(spec);
				t.init();
				double cost = evalH.estimateCost(t, portfolioManager.getDemandPeaksBootstrap(),
					timeslotRepo.getTimeForIndex(0));
				
				costs[i][j] = cost;
			}
		}
		
		TariffSpecification spec = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION)
				.addRate(new Rate()
				.withValue(-0.08));
		Tariff t = new Tariff(spec);
		t.init();
		double cost1 = evalH.estimateCost(t, portfolioManager.getDemandPeaksBootstrap(),
				timeslotRepo.getTimeForIndex(0));
		
		 spec = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION)
				.addRate(new Rate()
				.withValue(-0.09));
		t = new Tariff(spec);
		t.init();
		double cost2 = evalH.estimateCost(t, portfolioManager.getDemandPeaksBootstrap(),
				timeslotRepo.getTimeForIndex(0));
		
		 spec = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION)
				.addRate(new Rate()
				.withValue(-0.1));
		t = new Tariff(spec);
		t.init();
		double cost3 = evalH.estimateCost(t, portfolioManager.getDemandPeaksBootstrap(),
				timeslotRepo.getTimeForIndex(0));
		
		
		
		DevLogger.systemOut(DevLogger.LOG_TARIFF, Arrays.deepToString(costs));
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "cost1: " + cost1);
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "cost2: " + cost2);
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "cost3: " + cost3);
		
		
		DevLogger.systemOut(DevLogger.LOG_TU, "done eval");
	}

	/**
	 * Walks the negated profile; after a rise, the first entry that does not rise marks the
	 * previous index as a peak, stored under key i. Magnitudes 5, 8, 6 give localMaxima.put(2, 8).
	 * A peak at index 0 is never recorded.
	 */
	private void findLocalMax() {
		double lastValue = Double.NEGATIVE_INFINITY;
		boolean goingUp = false;
		for (int i = 0; i < demandPeaksBootstrap.length; i++) {
			
			if (-demandPeaksBootstrap[i] > lastValue) {
				goingUp=true;
			} else if (-demandPeaksBootstrap[i] < lastValue*1.1 && goingUp && i-1 != 0) {
				localMaxima.put(i, -demandPeaksBootstrap[i-1]);
				absoluteMax = -demandPeaksBootstrap[i-1]>absoluteMax?-demandPeaksBootstrap[i-1]:absoluteMax;
				absoluteMaxTs = -demandPeaksBootstrap[i-1]>=absoluteMax?(i-1)%24:absoluteMaxTs;
				goingUp = false;
			}
			
			lastValue = -demandPeaksBootstrap[i];
		}
	}

	/**
	 * Mirror of findLocalMax: after a fall, the first strict rise marks the previous index as a
	 * low, stored under key i.
	 */
	private void findLocalMin() {
		double lastValue = Double.POSITIVE_INFINITY;
		boolean goingDown = false;
		for (int i = 0; i < demandPeaksBootstrap.length; i++) {
			
			if (-demandPeaksBootstrap[i] < lastValue) {
				goingDown=true;
			} else if (-demandPeaksBootstrap[i] > lastValue && goingDown && i-1 != 0) {
				localMinima.put(i, -demandPeaksBootstrap[i-1]);
				absoluteMin = -demandPeaksBootstrap[i-1]<absoluteMin?-demandPeaksBootstrap[i-1]:absoluteMin;
				absoluteMinTs = -demandPeaksBootstrap[i-1]<=absoluteMax? (i-1) % 24:absoluteMinTs;
				goingDown = false;
			}
			
			lastValue = -demandPeaksBootstrap[i];
		}
	}

	/**
	 * Increments tic on every call, logs newly seen specs, adjusts consumption pricing from the
	 * share (0.0 when absent), and may trigger makeEverythingExpensive or a production update.
	 */
	private void oldImproveTariff() {
		
		lastTimeslot = timeslotRepo.currentSerialNumber() - 1;
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "############### last TS: " + lastTimeslot + " ###############");
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "improveTrariffs executing in Tick " + tic);
		DevLogger.systemOut(DevLogger.LOG_OLD, " [ Dist: " + wholesaleStrategy.getDistributionCosts(timeslotRepo.currentSerialNumber()) + " Balance: " + wholesaleStrategy.getImbalanceCost(timeslotRepo.currentSerialNumber())+ " Clearing: " + wholesaleStrategy.getRelativeClearingPrice(timeslotRepo.currentSerialNumber()) + " ]" );
		
		tic++;
		Double distributionMarketShare = wholesaleStrategy.distributionMarketShare(lastTimeslot);
		Double productionShare = wholesaleStrategy.getProductionShare(lastTimeslot);

		List<TariffSpecification> allTariffSpecs = tariffRepo.findAllTariffSpecifications();
		for (TariffSpecification tariff: allTariffSpecs) {
			if (!allTariffs.contains(tariff)) {
				allTariffs.add(tariff);
				DevLogger.systemOut(DevLogger.LOG_OLD, "Tariff: " + tariff + " Rates:" + tariff.getRates() 
					+ " EarlyWithdrawPayment:" + tariff.getEarlyWithdrawPayment() 
					+ " [" + tariff.getMinDuration() + "]"
					+ " PeriodicPayment:" + tariff.getPeriodicPayment() 
					+ " [ " + tariff.getPowerType() + " ]");
			}
		}
		
		if (distributionMarketShare != null) {
			improveConsumptionTariff(distributionMarketShare);
		} else {
			improveConsumptionTariff(0.0);
		}
		
		// Runs at most once, since makeEverythingExpensive sets everything_is_expensive when it
		// acts.
		if (distributionMarketShare != null && distributionMarketShare >= 0.985 && timeslotRepo.currentSerialNumber() >= 370 && !everything_is_expensive) {
			makeEverythingExpensive(computeBottomlineNew());
		}
		
		// Production updates here start only after improveTariffs has made its first production
		// publish.
		if (play_production && productionShare != null && timeslotRepo.currentSerialNumber() >= 383 && (!first_prod_publish)) {
			TariffSpecification prdSpec = newImproveProductionTariff(productionShare);
			if (prdSpec!=null) {
				publishTariff(prdSpec);
			}
		}
		
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "############################################\n");
	}
	
	
	/**
	 * Finds the other brokers' best positive-utility consumption spec; only if it belongs to
	 * default broker are all own consumption specs revoked and superseded by one spec at -0.45.
	 */
	private void makeEverythingExpensive(double bottomline) {
		TariffSpecification tariffToPublish = null;

		double improvementFactor = 1.4;
		improvementFactor = 0.95;

		double fac = 1;
		
		double competin_best_util = Double.POSITIVE_INFINITY;
		TariffSpecification competingBestTariff = null;
		List<TariffSpecification> tariffsByBroker = tariffRepo.findTariffSpecificationsByPowerType(PowerType.CONSUMPTION);
		for (int i = tariffsByBroker.size() - 1; i >= 0; i--) {
			TariffSpecification tariff = tariffsByBroker.get(i);
			if (!getRevokedTariffs().contains(tariff) && tariff.getPowerType().isConsumption()
					&& !tariff.getPowerType().isInterruptible()
					&& !tariff.getBroker().getUsername().equals(brokerContext.getBroker().getUsername())) {
				double util = getTariffUtil(tariff);
				if (util < competin_best_util && util != 0 && util > 0) {
					competin_best_util = util;
					competingBestTariff = tariff;
				}
			}				
		}

		if (competingBestTariff != null) {
			if (competingBestTariff.getBroker().getUsername().equals("default broker")) {
				// replace all own consumption tariffs by a single expensive one
				TariffSpecification spec = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION);
				spec.addRate(new Rate().withValue(-0.45));
				List<TariffSpecification> myTariffs = tariffRepo.findTariffSpecificationsByBroker(brokerContext.getBroker());
				for (TariffSpecification myTariff : myTariffs) {
					if (myTariff.getPowerType().isConsumption()) {
						spec.addSupersedes(myTariff.getId());
						revokeTariff(myTariff);
					}
				}			
				publishTariff(spec, true);
				everything_is_expensive = true;
			}
		}
	}
	
	
	private boolean everything_is_expensive = false;
	private boolean first_prod_publish=true;
		
	/**
	 * Order matters: the production and control-event steps use lastTimeslot as set by the
	 * previous oldImproveTariff or checkLimits call, and oldImproveTariff then refreshes it.
	 */
	@Override
	public  void improveTariffs(){
		
		if (play_production && timeslotRepo.currentSerialNumber() >= 365 && (first_prod_publish)) {
			Double distributionMarketShare = wholesaleStrategy
					.distributionMarketShare(lastTimeslot);
			if (distributionMarketShare != null) {
				if (distributionMarketShare > 0.15d) {
					List<TariffSpecification> tariffsByPowerType = tariffRepo
							.findTariffSpecificationsByPowerType(PowerType.PRODUCTION);
					// With exactly one production spec on the market, price from the clearing
					// price: clearing -0.05 gives 0.02, raised to the 0.026798434 floor, times
					// 1.2, then 0.00115 less in createProductionTariff.
					if (tariffsByPowerType.size() == 1) {
						double lastClearing = 
								-(wholesaleStrategy.getClearingPrice(
								timeslotRepo.currentSerialNumber()) * 0.4);
						lastClearing = Math.max(lastClearing, PRODUCTION_MINIMUM_PRICE);
						TariffSpecification specProd = createProductionTariff(
								lastClearing * 1.2);
						publishTariff(specProd);												
					} else {
						TariffSpecification prdSpec = newImproveProductionTariff(0.0);
						if (prdSpec != null) {
							publishTariff(prdSpec);
						}
					}
					// Cleared only after a share above 0.15 is seen, so this block keeps retrying
					// until then.
					first_prod_publish=false;
				}
			}
		}
		
		if (PLAY_WITH_INTERRUP) {
			for (Integer peak : wholesaleStrategy.peaks) {
				int currentTS = timeslotRepo.currentSerialNumber();
				// Two timeslots before a peak hour both specs get a 0.5 event; example: currentTS
				// 190 gives 192 % 24 = 0, matching peak hour 0.
				if ((currentTS+2)%24==peak) {
					publishEconomicControlEvent(interSpec, 0.5, currentTS+2);
					publishEconomicControlEvent(myStorageSpec, 0.5, currentTS+2);
					continue;
				}
				// Three timeslots before a peak hour the storage spec gets -0.5 events for the
				// next two timeslots.
				if (((currentTS+3)%24)==peak) {
					publishEconomicControlEvent(myStorageSpec, -0.5, currentTS+2);
					publishEconomicControlEvent(myStorageSpec, -0.5, currentTS+1);
				}
			}
		}
		

		oldImproveTariff();
	}

	/**
	 * Sets a target share band from the broker count and reacts when the last share falls outside
	 * it. Example with 4 brokers: fairShare 0.25, deviation max(0.07, 0.05) = 0.07, zielShare
	 * 0.30, top 0.4925, bottom 0.258.
	 */
	private void improveConsumptionTariff(Double distributionMarketShare) {
		
		wholesaleStrategy.getMarketPosition(lastTimeslot);
		
		wholesaleStrategy.getBalanceAmount(lastTimeslot);
		
		DevLogger.systemOut(DevLogger.LOG_TARIFF, tariffSuccessEvaluator.toString());
		
		double fairShare = 1d / wholesaleStrategy.getBrokerListSize();
		double deviation = Math.max(0.07,(8-(wholesaleStrategy.getBrokerListSize()-1))/100d);
		double zielShare = fairShare*1.2 > 0.20 ? fairShare*1.2 : 0.20;
		double zielShareTop = zielShare + deviation * 2.75 ;
		double zielShareBottom = zielShare - deviation * 0.6;
		double lastShare = distributionMarketShare;
		
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "Ziel/Bottom/Topshare: " + zielShare+ "/" + zielShareBottom + "/" +  zielShareTop  + "(" + lastShare + ")" );
		DevLogger.systemOut(DevLogger.LOG_OLD, "  LivingBottom: " + livingBottomLine);
		
		if (play_positive && (tic == 18 || tic == 58 || tic == 98 || tic == 140)) {
			newImproveTariff();
			lastPublish = lastTimeslot;
			return;
		}
		
		if (tic == 8) {
			EVAL_TARIFF_STEPS*=2;
		}
		if (tic == 26) {
			EVAL_TARIFF_STEPS*=2;
		}
		if (tic == 51) {
			EVAL_TARIFF_STEPS*=3;
		}
		// Matches only that exact serial number, so it applies once if this runs in timeslot 1000.
		if (timeslotRepo.currentSerialNumber() == 1000) {
			EVAL_TARIFF_STEPS*=5;
		}

		DevLogger.systemOut(DevLogger.LOG_TARIFF, "...Checking lastTimeslot(" + lastTimeslot + ") against lastPublish(" + lastPublish + ") ["+EVAL_TARIFF_STEPS+"] " + tic);
		
		double balCost = wholesaleStrategy.getImbalanceCost(lastTimeslot);
		double distCost = wholesaleStrategy.getDistributionCosts(lastTimeslot);
		double clearCost = wholesaleStrategy.getRelativeClearingPrice(lastTimeslot);
		double prodCost= play_production?wholesaleStrategy.getProductionCost(lastTimeslot):0D;
		double margin = -0.0075;
		// Sum of the last timeslot's imbalance, distribution and relative clearing costs plus
		// margin, with production cost added when play_production is set.
		double magicNumber = play_production?balCost + distCost + clearCost + margin + prodCost:balCost + distCost + clearCost + margin;
		
		// Acts only after more than EVAL_TARIFF_STEPS timeslots since the last decision and from
		// tic 7 on; each branch resets lastPublish.
		if (lastTimeslot-lastPublish > EVAL_TARIFF_STEPS && tic >=7 ) {
			if (lastShare < zielShareBottom) { //Ich hab zu wenig
				DevLogger.systemOut(DevLogger.LOG_TARIFF,"Ich hab zu wenig " + lastShare);
				if (play_stair_tariff || PLAY_FLAT || PLAY_TofU) {
					fightForMoreMarketShare();
				}
				lastPublish = lastTimeslot;
			} else if (lastShare <= zielShare+0.03 && tic > 5  && defend_last_tic+defend_pause < tic && tic < 55 && livingBottomLine-0.0036 <=  magicNumber) { 	
				double addToBottomline = (rotateCount++)%4==0?0.0036:0.0;
				defend_last_tic = tic; defend_pause += 5;
				lastPublish = lastTimeslot;
			} else if (lastShare >  zielShareTop) { // Ich hab zu viel
				DevLogger.systemOut(DevLogger.LOG_TARIFF,"Ich hab zu viel");
				lastPublish = lastTimeslot;
			}
		}
	}
	

	
	/**
	 * Finds the highest utility among non-revoked production specs of any broker, then, if the
	 * publish gap has passed and the share is below 0.667, scans prices upward from the minimum
	 * until one scores at least the best divided by 0.97. Returns null when no scan runs or none
	 * beats it.
	 */
	private TariffSpecification newImproveProductionTariff(Double productionShare) {

		TariffSpecification prodSpec = null;
		double bestProductionUtil = Double.NEGATIVE_INFINITY;
		TariffSpecification bestProductionTariff=null;
		List<TariffSpecification> tariffsByPowerType = tariffRepo.findTariffSpecificationsByPowerType(PowerType.PRODUCTION);
		for (int i = tariffsByPowerType.size()-1; i >= 0; i--) {
			if (!(getRevokedTariffs().contains(tariffsByPowerType.get(i)))) {
				double thisUtil = getTariffUtil(tariffsByPowerType.get(i));
				if (bestProductionUtil<thisUtil) {
					bestProductionUtil = thisUtil;
					bestProductionTariff = tariffsByPowerType.get(i);
				}
			}
		}
		
		if (lastTimeslot-lastProdPublish > EVAL_PROD_TARIFF_STEPS) {

			if (tic == 14) {
				EVAL_PROD_TARIFF_STEPS*=2;	
			}
			if (tic == 30) {
				EVAL_PROD_TARIFF_STEPS*=3;
			}
			if (tic == 25) {
				EVAL_PROD_TARIFF_STEPS*=3;
			}

			double zielShareTop = 0.900d;
			double zielShareBottom = 0.667d;
			if (productionShare > zielShareTop) {
			}
			if (productionShare < zielShareBottom) {
				
				DevLogger.systemOut(DevLogger.LOG_TARIFF, "TRYING TO IMPROVE PROD");

				double clearing = wholesaleStrategy.getClearingPrice(timeslotRepo.currentSerialNumber());
				double i=1;
				double price; double thisUtil;
				do {
					prodSpec = new TariffSpecification(brokerContext.getBroker(), PowerType.PRODUCTION);
					// Each step adds 1 percent of PRODUCTION_MINIMUM_PRICE (about 0.000268); the
					// scan stops once the price reaches PRODUCTION_THRESHOLD.
					price =  PRODUCTION_MINIMUM_PRICE*i;
					prodSpec.addRate(new Rate().withValue(price));
					thisUtil = getTariffUtil(prodSpec);
					i+=0.01;
					} while (thisUtil*0.97 <  bestProductionUtil && price<PRODUCTION_THRESHOLD);
		
				
				// Set whenever a scan runs, so a failed scan still waits out the full gap before
				// the next one.
				lastProdPublish = lastTimeslot;
				if (thisUtil*0.97 <  bestProductionUtil) {
					DevLogger.systemOut(DevLogger.LOG_TARIFF, "I can't beat the production price of "+ bestProductionTariff.getRates());
					prodSpec=null;
					}
				return prodSpec;
			}
		}
		return prodSpec;
	}
	
}
