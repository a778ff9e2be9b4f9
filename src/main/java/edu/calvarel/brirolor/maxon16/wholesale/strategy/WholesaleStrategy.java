/*
 * Serves as the base class for wholesale trading. It records per-timeslot data that callers push
 * in through the add and set methods: balancing amounts and transactions, distribution totals and
 * charges, clearing prices and imbalance costs. Getters and subclasses read these back. Orders go
 * out through the broker context, sized by subtracting the broker's current market position from
 * the need in kWh. Market shares are derived from the stored totals and from the production
 * manager, which must be set with setProductionManager or production counts as zero.
 */
package edu.calvarel.brirolor.maxon16.wholesale.strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.Order;
import org.brirolor.maxon16.DevLogger;
import org.brirolor.maxon16.ProductionManager;
import org.brirolor.samplebroker.interfaces.BrokerContext;

public abstract class WholesaleStrategy {
    protected static final Logger log = LogManager.getLogger(WholesaleStrategy.class);
    /**
     * Only when true may submitOrder turn a surplus into a sell order; otherwise a surplus
     * produces no order at all.
     */
    public boolean SELL_ENERGY = false;
    /**
     * Base limit price per kWh. submitOrder scales it by 1000 and subtracts up to 0.0005 of random
     * noise first, so the default gives limits between -31.005 and -30.505.
     */
    private double LIMIT = -0.030505;
    private double LIMIT_STEP = 0.003;
    protected int HORIZON = 96;
    protected final ArrayList<String> brokerList;
    protected final BrokerContext broker;
    protected ProductionManager productionManager;
    protected final WholesaleCostCalculator wholesaleCostCalculator;
    /**
     * Keyed by timeslot; holds only the most recently sent buy order for each slot, since every
     * send overwrites it.
     */
    protected final HashMap<Integer, Order> lastOrder;
    protected final HashMap<Integer, Order> lastSellOrder;
    protected final HashMap<Integer, Double> balanceAmount;
    protected Map<Integer, Tuple<Double, Double>> balanceTransactions;
    public final HashMap<Integer, Double> totalDistConsumption;
    public final HashMap<Integer, Double> totalDistProduction;
    protected Map<Integer, Tuple<Double, Double>> distTransactions;
    protected final List<Double> imbalanceCosts;
    protected final List<Tuple<Double, Double>> imbalanceCosts2;
    protected Double distributionCosts;
    protected Double publicationFee;
    protected Double meterFee;
    /**
     * Per timeslot, a list of (price, kWh) tuples appended in arrival order.
     */
    protected Map<Integer, List<Tuple<Double, Double>>> clearingPrices;
    /**
     * Outer key is weekday 1..7 and inner key is hour 0..23, both derived from the timeslot number
     * in addClearingPrice.
     */
    protected Map<Integer, Map<Integer, List<Tuple<Double, Double>>>> clearingPricesByWeekdayAndHour;
    /**
     * Flat list of price divided by kWh across all timeslots, in arrival order.
     */
    protected List<Double> clearingPrices3;
    public List<Integer> peaks = new LinkedList<>();

    /**
     * Every map and list starts empty, while productionManager, the fees and distributionCosts
     * stay null until their setters run.
     */
    public WholesaleStrategy(BrokerContext broker) {
        this.broker = broker;
        lastOrder = new HashMap<>();
        lastSellOrder = new HashMap<>();
        balanceAmount = new HashMap<>();
        balanceTransactions = new HashMap<>();
        distTransactions = new HashMap<>();
        totalDistConsumption = new HashMap<>();
        totalDistProduction = new HashMap<>();
        imbalanceCosts = new LinkedList<>();
        clearingPrices = new HashMap<>();
        clearingPricesByWeekdayAndHour = new HashMap<>();
        clearingPrices3 = new LinkedList<>();
        brokerList = new ArrayList<>();
        imbalanceCosts2 = new ArrayList<>();
        wholesaleCostCalculator = new WholesaleCostCalculator();
    }

    public WholesaleCostCalculator getWholesaleCostCalculator() {
        return wholesaleCostCalculator;
    }

    public void setProductionManager(ProductionManager productionManager) {
        this.productionManager = productionManager;
    }

    public HashMap<Integer, Order> getLastOrder() {
        return lastOrder;
    }

    public Double getPublicationFee() {
        return publicationFee;
    }

    public void setPublicationFee(Double publicationFee) {
        this.publicationFee = publicationFee;
    }

    public void addToBrokerList(String name) {
        brokerList.add(name);
    }

    public int getBrokerListSize() {
        return brokerList.size();
    }

    public ArrayList<String> getBrokerList() {
        return brokerList;
    }

    public double getLimit() {
        return LIMIT;
    }

    public void setLimit(double limit) {
        this.LIMIT = limit;
    }

    /**
     * A later call for the same timeslot replaces the earlier amount; getBalanceAmount returns
     * null for a slot never added.
     */
    public void addBalanceAmount(Integer timeslot, Double amount) {
        balanceAmount.put(timeslot, amount);
    }

    public Double getBalanceAmount(Integer timeslot) {
        return balanceAmount.get(timeslot);
    }

    /**
     * Stored as a (price, amount) tuple, one per timeslot, with later calls replacing earlier
     * ones.
     */
    public void addBalance(Integer timeslot, Double price, Double amount) {
        Tuple<Double, Double> t = new Tuple<>(price, amount);
        balanceTransactions.put(timeslot, t);
    }

    public Tuple<Double, Double> getBalance(Integer timeslot) {
        return balanceTransactions.get(timeslot);
    }

    public void addDistributionCharge(Integer timeslot, Double price, Double amount) {
        Tuple<Double, Double> t = new Tuple<>(price, amount);
        distTransactions.put(timeslot, t);
    }

    public Tuple<Double, Double> getDistribution(Integer timeslot) {
        return distTransactions.get(timeslot);
    }

    public void addTotalDistConsumption(Integer timeslot, Double amount) {
        totalDistConsumption.put(timeslot, amount);
    }

    public Double getTotalDistConsumption(Integer timeslot) {
        // Falls back to 0.0 for an unknown timeslot, unlike getTotalDistProduction and
        // getBalanceAmount, which return null.
        if (totalDistConsumption.containsKey(timeslot))
            return totalDistConsumption.get(timeslot);
        else
            return 0.0;
    }

    public void addTotalDistProduction(Integer timeslot, Double amount) {
        totalDistProduction.put(timeslot, amount);
    }

    public Double getTotalDistProduction(Integer timeslot) {
        return totalDistProduction.get(timeslot);
    }

    public void addImbalanceCosts(Double costs) {
        imbalanceCosts.add(costs);
    }

    /**
     * Feeds imbalanceCosts2 as (price, amount) tuples, a separate list from the single-value
     * overload above.
     */
    public void addImbalanceCosts(Double price, Double amount) {
        imbalanceCosts2.add(new Tuple(price, amount));
    }

    public void submitUnlimitedOrder(int timeslot, double neededKWh, int lookAhead) {
        // Converts kWh to MWh and sends a null limit price, which the log reports as unlimited;
        // the order is recorded in lastOrder before sending.
        double neededMWh = neededKWh / 1000;
        Order order = new Order(broker.getBroker(), timeslot, neededMWh, null);
        lastOrder.put(timeslot, order);
        broker.sendMessage(order);
        log.info("new order for " + neededMWh + " UNLIMITED for timeslot " + timeslot);
    }

    public void submitOrder(int timeslot, double neededKWh, int lookAhead) {
        // Drawn once per call, so all three split orders share the same random offset before their
        // steps are added.
        Double limitPrice = ((LIMIT - 0.0005 * Math.random()) * 1000);
        double neededMWh = neededKWh / 1000;
        // Existing holdings reduce the need, for example 2000 kWh needed with 0.5 MWh already held
        // leaves 1.5 MWh to buy.
        Double posn = getMarketPosition(timeslot);
        if (posn != null)
            neededMWh -= posn.doubleValue();

        // sometime I need to make money by selling power
        if (neededMWh <= -0.1 && SELL_ENERGY && lookAhead < 13) { // we have a lot of power to sell
            // Price per kWh depends on how close delivery is: lookAhead below 3 uses the lower
            // price, 3 to 12 the higher. It is then scaled to per MWh, so lookAhead 5 gives
            // 39.9985.
            double magicPrice = (lookAhead < 3 ? 0.0361997 : 0.0399985);
            magicPrice *= 1000.0;
            // Offers a third of the surplus as a negative quantity, for example -1.2 MWh becomes
            // -0.396.
            Order order = new Order(broker.getBroker(), timeslot, (neededMWh * 0.33), magicPrice);
            if (Math.abs(neededMWh*0.33)>.01){
                lastSellOrder.put(timeslot, order);
                broker.sendMessage(order);
                DevLogger.systemOut(DevLogger.LOG_TARIFF, "selling: " + neededMWh + " at " + magicPrice + " in timeslot " + timeslot + "(" + lookAhead + ")");
                log.info("selling: " + neededMWh + " at " + magicPrice + " in timeslot " + timeslot + "(" + lookAhead + ")");   
            }
            // Returns whether or not the order was sent, so a surplus in this branch never reaches
            // the buy branches.
            return;
        }
        // Needs up to 0.01 MWh, including surpluses when selling is off or lookAhead is 13 or
        // more, send no order and only log.
        if (neededMWh <= 0.01) {
            DevLogger.systemOut(DevLogger.LOG_WHOLESALE, "no power required in timeslot " + timeslot);
            
        } else if (neededMWh / 3 <= 0.01) {
            DevLogger.systemOut(DevLogger.LOG_WHOLESALE, "no power required in timeslot " + timeslot);
            Order order = new Order(broker.getBroker(), timeslot, neededMWh, limitPrice);
            lastOrder.put(timeslot, order);
            broker.sendMessage(order);
            DevLogger.systemOut(DevLogger.LOG_WHOLESALE, "new order for " + neededMWh + " at " + limitPrice + " in timeslot " + timeslot);
            log.info("new order for " + neededMWh/3 + " at " + limitPrice + " in timeslot " + timeslot);
        } else {
            // split the amount into three orders with stepwise higher limit prices
            for (int i = 0; i < 3; i++) {
                // Example: 0.9 MWh becomes three 0.3 MWh orders at limitPrice, limitPrice + 3 and
                // limitPrice + 6 (LIMIT_STEP is per kWh, the limit price per MWh).
                Order order = new Order(broker.getBroker(), timeslot, neededMWh / 3, limitPrice + i * LIMIT_STEP * 1000);
                // Each put replaces the previous one, so lastOrder ends up holding the third,
                // highest-priced order.
                lastOrder.put(timeslot, order);
                broker.sendMessage(order);
                DevLogger.systemOut(DevLogger.LOG_WHOLESALE, "new order for " + neededMWh / 3 + " at " + (limitPrice+ i * LIMIT_STEP * 1000) + " in timeslot " + timeslot);
                log.info("new order for " + neededMWh / 3 + " at " + (limitPrice+ i * LIMIT_STEP * 1000) + " in timeslot " + timeslot);
            }
        }
    }

    /**
     * Returns the broker's overall balance for the slot, or null when it holds no position there;
     * submitOrder subtracts it from a quantity in MWh.
     */
    public synchronized Double getMarketPosition(int timeslot) {
        MarketPosition posn = broker.getBroker().findMarketPositionByTimeslot(timeslot);
        if (posn == null) {
            DevLogger.systemOut(DevLogger.LOG_CH, "Posn for TS: " + timeslot + " is null- returning null");
        }
        return posn != null ? posn.getOverallBalance() : null;
    }

    /**
     * Files each clearing into three places. For example, timeslot 50 gives weekday 50/24 = 2,
     * then 2 % 7 + 1 = 3, and hour 50 % 24 = 2.
     */
    public void addClearingPrice(int timeslot, double price, double kwh) {
        if (clearingPrices.containsKey(timeslot)) {
            clearingPrices.get(timeslot).add(new Tuple(price,kwh));
        } else {
            clearingPrices.put(timeslot, new LinkedList<Tuple<Double, Double>>());
            clearingPrices.get(timeslot).add(new Tuple(price,kwh));
        }

        // grouped by day of week (1..7) and hour of day
        if(clearingPricesByWeekdayAndHour.get(timeslot/24%7+1)==null)
        {
            clearingPricesByWeekdayAndHour.put(timeslot/24%7+1,new HashMap<Integer, List<Tuple<Double, Double>>>());
        }
        if(clearingPricesByWeekdayAndHour.get(timeslot/24%7+1).get(timeslot%24)==null)
        {
            clearingPricesByWeekdayAndHour.get(timeslot/24%7+1).put(timeslot%24,new LinkedList<Tuple<Double, Double>>());
        }
        clearingPricesByWeekdayAndHour.get(timeslot/24%7+1).get(timeslot%24).add(new Tuple(price, kwh));
        // A kWh of zero makes this double division produce infinity or NaN rather than throw.
        clearingPrices3.add(price/kwh);
    }
    
    public List<Tuple<Double, Double>> getClearingPriceToTimeslot(int timeslot) {
        return clearingPrices.get(timeslot);
    }
    
    public List<Tuple<Double, Double>> getClearingPriceToSlotInWeek(int timeslot) {
        // Throws NullPointerException if no clearing price was ever added for that weekday, and
        // returns null if the weekday exists but the hour does not.
        return clearingPricesByWeekdayAndHour.get(timeslot/24%7+1).get(timeslot%24);
    }

    public void setDistributionCosts(Double distributionCosts) {
        // Adds 0.005 to the given value; a null argument throws NullPointerException when unboxed.
        this.distributionCosts = (distributionCosts + 0.005);
    }

    @Deprecated
    public Double getDistributionCosts() {
        // Returns 0.0 regardless of what setDistributionCosts stored, since the distributionCosts
        // field is not read here.
        return 0.0;
    }

    public Double getMeterFee() {
        return meterFee;
    }

    public void setMeterFee(Double fee) {
        this.meterFee = fee;
    }

    public List<Double> getImbalanceCosts() {
        return imbalanceCosts;
    }

    public Map<Integer, List<Tuple<Double, Double>>> getClearingPrices() {
        return clearingPrices;
    }

    /**
     * Estimates own consumption as market position minus balancing amount plus own production,
     * then divides it by the distribution total. Returns null when any input is missing and 0.0
     * when the estimate is negative.
     */
    public Double distributionMarketShare(int timeslot) {
        DevLogger.systemOut(DevLogger.LOG_TARIFF, "For TS: " + timeslot + " MarketPosition: " + getMarketPosition(timeslot) + " Balance: " + getBalanceAmount(timeslot) + " Distribution Total: " + getTotalDistConsumption(timeslot) + " Production: " + getProduction(timeslot));

        if (getMarketPosition(timeslot) != null && getBalanceAmount(timeslot) != null && getTotalDistConsumption(timeslot) != null && getProduction(timeslot) != null) {
            double consumption = getMarketPosition(timeslot) - getBalanceAmount(timeslot) + getProduction(timeslot);
            DevLogger.systemOut(DevLogger.LOG_TARIFF, "Computed consumption: " + wholesaleCostCalculator.getConsumption(timeslot).second);

            DevLogger.systemOut(DevLogger.LOG_TARIFF, "Maxon Consumption: " + consumption + "/ TotalDistConsumption: " + getTotalDistConsumption(timeslot) + " (" + ((consumption / getTotalDistConsumption(timeslot))*100) + "%)");
            // For example, position 5, balance 1 and production 2 give 6, and a total of 30 gives
            // 0.2. A total of 0.0 yields infinity or NaN.
            return (consumption < 0) ? 0.0 : consumption / getTotalDistConsumption(timeslot);
        } else {
            return null;
        }
    }
    
    public Double getProductionShare (int timeslot) {
        // Divides own production by the distribution total production, returning null if either is
        // missing; with no production manager the share is 0 whenever the total is known.
        if (getProduction(timeslot) != null && getTotalDistProduction(timeslot) != null) {
            DevLogger.systemOut(DevLogger.LOG_TARIFF, "ProductionShare: " + (getProduction(timeslot)/getTotalDistProduction(timeslot)));
            return getProduction(timeslot)/getTotalDistProduction(timeslot);
        } else {
            DevLogger.systemOut(DevLogger.LOG_TARIFF, "For TS: " + timeslot + " Production: " + getProduction(timeslot) + " TotalProduction: " + getTotalDistProduction(timeslot));
            return null;
        }
    }
    
    private Double getProduction(int timeslot) {
        // Zero when setProductionManager was never called, so callers get 0.0 rather than null in
        // that case.
        return (productionManager != null) ? productionManager.getTotalProduction(timeslot) : 0.0;
    }

    /**
     * None of the abstract methods below is called inside this class; subclasses supply them for
     * outside callers.
     */
    public abstract Double getLimitPrice(int timeslot, double limit);

    public abstract Double getRelativeClearingPrice(int timeslot);

    public abstract Double getRelativeClearingPrice(int timeslot, int lookAhead);

    public abstract Double getClearingPrice(int timeslot);

    public abstract Double getImbalanceCost(int timeslot);

    public abstract Double getImbalanceCost(int timeslot, int lookAhead);

    public abstract Double getProductionCost(int timeslot);

    public abstract Double getProductionCost(int timeslot, int lookAhead);

    public abstract Double getDistributionCosts(int timeslot, int lookAhead);

    public List<Tuple<Double, Double>> getImbalanceCosts2() {
        return imbalanceCosts2;
    }

    public abstract boolean wasANewPeak();
    
    public abstract void setWasANewPeak(boolean newPeak);

    public abstract Double getDistributionCosts(int timeslot);
    
}
