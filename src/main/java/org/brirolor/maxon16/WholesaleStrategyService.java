/*
 * Drives wholesale trading for the broker through a WholesaleStrategy. initialize builds a
 * SimpleStrategy from the broker context, resets ProductionManager and hands it to the strategy;
 * this must happen before activate or any handler, since they all dereference strategy. Each
 * activate registers the PortfolioManager's needed kWh for every enabled timeslot as a prediction,
 * scales it by a factor based on the current timeslot and distance ahead, and submits an order.
 * The message handlers feed market, balancing, tariff, distribution, capacity and bootstrap data
 * into the strategy and its WholesaleCostCalculator. Several of them turn MWh into kWh and per-MWh
 * prices into per-kWh prices.
 */
package org.brirolor.maxon16;

import edu.calvarel.brirolor.maxon16.wholesale.strategy.SimpleStrategy;
import edu.calvarel.brirolor.maxon16.wholesale.strategy.WholesaleStrategy;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.brirolor.common.BalancingTransaction;
import org.brirolor.common.CapacityTransaction;
import org.brirolor.common.ClearedTrade;
import org.brirolor.common.Competition;
import org.brirolor.common.DistributionTransaction;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.MarketTransaction;
import org.brirolor.common.Order;
import org.brirolor.common.Orderbook;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.Timeslot;
import org.brirolor.common.msg.DistributionReport;
import org.brirolor.common.msg.MarketBootstrapData;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.interfaces.Activatable;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.Initializable;
import org.brirolor.samplebroker.interfaces.PortfolioManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *
 * Gets forecasted consumption for every enabled timeslot from the PortfolioManager
 * and places orders for wholesale market.
 *
 *
 */
@Service
public class WholesaleStrategyService  implements WholesaleService, Initializable,  Activatable
{

    protected final static Logger log = LogManager.getLogger(WholesaleStrategyService.class);
    /**
     * Null until initialize runs, so getStrategy returns null before then.
     */
    private WholesaleStrategy strategy;


    @Override
    public WholesaleStrategy getStrategy ()
    {
        return strategy;
    }

    @Autowired
    private TimeslotRepo timeslotRepo;

    @Autowired
    private PortfolioManager portfolioManager;

    @Autowired
    private ProductionManager productionManager;

    @Autowired
    private PortfolioManagerService portfolioManagerService;




    @Override
    public void initialize(BrokerContext broker)
    {
        strategy = new SimpleStrategy(broker);
        // Requires ProductionManager.initialize to have run first, since reset clears maps that
        // initialize creates.
        productionManager.reset();
        strategy.setProductionManager(productionManager);
    }

    private   HashMap <String, double[]> peakUsages = new HashMap<String, double[]>();
    /**
     * Holds the peak timeslot index of the latest capacity transaction.
     */
    private int lastPeakDemandCharge;

    @Override
    public void activate(int timeslotIndex)
    {
        
        
        // The repository's current serial number drives the dump check and the order distances;
        // timeslotIndex only serves as the prediction key.
        int currentTimeslot = timeslotRepo.currentSerialNumber();
        //Daten speichern
        int storeDataTS = 1680;
        // The dump happens only in this one timeslot and rewrites usage-data.txt in the working
        // directory, covering timeslots 24 through 1680 inclusive.
        if (currentTimeslot == storeDataTS) {
            try {
                PrintWriter writer = new PrintWriter("usage-data.txt", "UTF-8");
                writer.println("Total Consumption:");
                for (int i=24; i<=storeDataTS;i++) {
                    writer.print("["+i+"]"+this.portfolioManagerService.consumptionPredictor.getTotalConsumption(i)+"|");
                }
                writer.println("\nTotal Production:");
                for (int i=24; i<=storeDataTS;i++) {
                    writer.print("["+i+"]"+this.portfolioManagerService.consumptionPredictor.getTotalProduction(i)+"|");
                }
                writer.println("");
                writer.close();
            } catch (FileNotFoundException ex) {
                // File and encoding errors are logged through java.util.logging at SEVERE, and
                // trading continues.
                java.util.logging.Logger.getLogger(WholesaleStrategyService.class.getName()).log(Level.SEVERE, null, ex);
            } catch (UnsupportedEncodingException ex) {
                java.util.logging.Logger.getLogger(WholesaleStrategyService.class.getName()).log(Level.SEVERE, null, ex);
            }
            }
        double[] predicts = portfolioManager.getPredictions(timeslotIndex);
        String s = "[";
        if (predicts!=null) {
                for (double d : predicts) {
                    s+= d+"|";
                }
            }
            s +="]";
        for (Timeslot timeslot : timeslotRepo.enabledTimeslots()) {

            //holt nötige Energiemenge
            double neededKWh =  portfolioManager.myCollectUsage(timeslot);
            // Registered before scaling, so the stored prediction is the unscaled need.
            portfolioManager.registerPrediction(timeslotIndex, timeslot.getSerialNumber(), neededKWh);



            // the next three timeslots are ordered in full, later ones scaled down from timeslot 410 on
            double factor = 1.0;
            // Example: at current timeslot 420 an order for 425 is 5 ahead and gets 0.9, so 100
            // kWh becomes 90; at 500 it gets 0.85; before 410 every timeslot keeps 1.0.
            if (currentTimeslot+3 == timeslot.getSerialNumber() ||
                    currentTimeslot+2 == timeslot.getSerialNumber() ||
                    currentTimeslot+1 == timeslot.getSerialNumber()) {
                factor = 1.0;
            }
            else {
                if (currentTimeslot >= 410) {
                    if (currentTimeslot < 470) {
                        factor = 0.9;
                    }
                    else {
                        factor = 0.85;
                    }

                }
            }


            neededKWh = neededKWh * factor;



            // The last argument is the distance ahead, e.g. 425 - 420 = 5.
            this.strategy.submitOrder(timeslot.getSerialNumber(), neededKWh, timeslot.getSerialNumber()-currentTimeslot);
        }
    }
    
    
    public void handleMessage(Properties serverProps) {

        String smallMeterFee = serverProps.getProperty("distributionutility.distributionUtilityService.mSmall");
        String publicationFee = serverProps.getProperty("tariffmarket.tariffMarketService.publicationFee");
        // A missing property makes new Double throw; if the meter fee is missing, neither fee is
        // set.
        this.strategy.setMeterFee(new Double(smallMeterFee));
        this.strategy.setPublicationFee(new Double(publicationFee));
    }
    
    
    public synchronized void handleMessage(Orderbook orderbook)
    {
    }

    public void handleMessage(Competition comp)
    {

        // Every broker in the competition is added to the strategy's list, including duplicates if
        // the message repeats.
        for(String broker : comp.getBrokers())
        {
            strategy.addToBrokerList(broker);
            System.out.println("Broker join Competition: " + broker);
        }
    }

    public synchronized void handleMessage(MarketTransaction tx)
    {
        if(tx.getMWh() > 0)
        {
            
            // Converts units for the strategy: price 40 per MWh and 2 MWh become 0.04 per kWh and
            // 2000 kWh.
            strategy.addClearingPrice(tx.getTimeslotIndex(), tx.getPrice() / 1000d, tx.getMWh() * 1000d);
            Order lastTry = strategy.getLastOrder().get(tx.getTimeslotIndex());
            if(lastTry == null)
            {
                log.error("order corresponding to market tx " + tx
                        + " is null");
            }
            else if (tx.getMWh() == lastTry.getMWh())
            // the transaction covers the whole last order, so it was fully accepted
            {
                // Only an exact double match clears the stored order; a partial fill leaves it in
                // place.
                strategy.getLastOrder().put(tx.getTimeslotIndex(), null);
            }
        }
        else if (tx.getMWh()==0) {
            // With MODE set to LOG_TARIFF (8), 100 & 8 is 0, not 100, so systemOut prints nothing
            // here. Negative MWh transactions record nothing.
            DevLogger.systemOut(DevLogger.LOG_WHOLESALE, "Trade didn't clear for ts: " + tx.getTimeslotIndex() );
        }
    }

    
    
    public synchronized void handleMessage(BalancingTransaction tx)
    {
        log.info("Balancing tx: " + tx.getCharge());
        // The amount goes in as kWh/1000, while addBalance receives the raw charge and kWh.
        this.strategy.addBalanceAmount(tx.getPostedTimeslotIndex(), tx.getKWh()/1000d);
        this.strategy.addBalance(tx.getPostedTimeslotIndex(), tx.getCharge(), tx.getKWh());

        
        Double posn = this.strategy.getMarketPosition(tx.getPostedTimeslotIndex());
        Double balance = this.strategy.getBalanceAmount(tx.getPostedTimeslotIndex());

        if (posn == null)
        {
            System.out.println("\t ERROR!!this.strategy.getMarketPosition(tx.getPostedTimeslotIndex()) is null - TS: " + tx.getPostedTimeslotIndex());
        }

        if (balance == null)
        {
            System.out.println("\t ERROR!!this.strategy.getBalanceAmount(tx.getPostedTimeslotIndex())is null");
        }
        
        if (posn !=null && balance !=null )
        {
            // Cost per unit of the gap between market position and balanced amount: charge -50,
            // position 3 and balance 1 give -0.05 / 2 = -0.025.
            strategy.addImbalanceCosts(tx.getCharge()/1000d / (posn-balance));
            strategy.addImbalanceCosts(tx.getCharge()/1000d / (posn-balance), posn-balance);
        }
        else
        {
            // When either value is missing, a fixed -0.005 is recorded instead.
            strategy.addImbalanceCosts(-5d/1000d);
        }

        strategy.getWholesaleCostCalculator().addBalanceCosts(tx.getPostedTimeslotIndex(), tx.getCharge(), tx.getKWh());
        
        // A zero balance or zero charge matches no branch. LOG_BALANCE is 22, and 22 & 8 is 0, so
        // the current MODE prints none of these.
        if(balance < 0d && tx.getCharge() < 0d){
            DevLogger.systemOut(DevLogger.LOG_BALANCE, "Negative Menge "+balance+" und negative Cashflow "+tx.getCharge());
        }else if(balance > 0d && tx.getCharge() > 0d){
            DevLogger.systemOut(DevLogger.LOG_BALANCE, "Positive Menge "+balance+" und positiver Cashflow "+tx.getCharge());
        }else if(balance > 0d && tx.getCharge() < 0d){
            DevLogger.systemOut(DevLogger.LOG_BALANCE, "Positive Menge "+balance+" und negativer Cashflow "+tx.getCharge());
        }else if(balance < 0d && tx.getCharge() > 0d){
            DevLogger.systemOut(DevLogger.LOG_BALANCE, "Negative Menge "+balance+" und positiver Cashflow "+tx.getCharge());
        }
    }

    public synchronized void handleMessage(MarketPosition posn)
    {
        // Overall balance arrives in MWh and is stored in kWh, e.g. 1.5 becomes 1500.
        strategy.getWholesaleCostCalculator().addMarketPosition(posn.getTimeslotIndex(), posn.getOverallBalance()*1000d);
    }

    
    public synchronized void handleMessage(TariffTransaction ttx)
    {
        // Transactions with neither charge nor energy are ignored entirely.
        if (ttx.getCharge()==0 && ttx.getKWh()==0) { return; }
        
        if ((ttx.getTxType() == TariffTransaction.Type.PRODUCE) &&
                !ttx.isRegulation()) {
            this.strategy.getWholesaleCostCalculator().addProduction(ttx.getPostedTimeslotIndex(), ttx.getCharge(), ttx.getKWh());
        }
        
        if ((ttx.getTxType() == TariffTransaction.Type.CONSUME || ttx.getTxType() == TariffTransaction.Type.WITHDRAW) &&
                !ttx.isRegulation()) {
            // kWh is negated before it reaches the calculator; charge is passed unchanged.
            this.strategy.getWholesaleCostCalculator().addConsumption(ttx.getPostedTimeslotIndex(), ttx.getCharge(), -ttx.getKWh());
        }

        if (ttx.isRegulation()) {
            // Regulation transactions go only into peakDemandPrice, never into production or
            // consumption.
            this.peakDemandPrice += ttx.getCharge();
        }
    }

    public synchronized void handleMessage(ClearedTrade ct)
    {
    }
    
    public synchronized void handleMessage(DistributionTransaction dt)
    {
        log.info("Distribution tx: " + dt.getCharge());
        strategy.addDistributionCharge(dt.getPostedTimeslotIndex(), dt.getCharge(), dt.getKWh());
    }

    public synchronized void handleMessage(CapacityTransaction dt)
    {
        // The capacity charge is negated and added to the same peakDemandPrice total as regulation
        // charges.
        peakDemandPrice += -dt.getCharge();
        lastPeakDemandCharge = dt.getPeakTimeslot();
        strategy.setWasANewPeak(true);
        DevLogger.systemOut(DevLogger.LOG_TARIFF, "Peak at: " + (dt.getPeakTimeslot() % 24)+ " Cost: "+dt.getCharge() + " - " + dt.getPeakTimeslot());
        // Stores the peak timeslot's remainder modulo 24, once per value; timeslot 50 adds 2.
        if (!strategy.peaks.contains((dt.getPeakTimeslot()%24))) {
            strategy.peaks.add((dt.getPeakTimeslot()%24));
        }
    }
    
    /**
     * Running total of regulation tariff charges and negated capacity charges, starting at 0.
     */
    private double peakDemandPrice = 0;
    
    public void handleMessage(MarketBootstrapData data)
    {
        System.out.println("handleMessage for MarketBootstrapDate called in WholesaleStrategyService!");
        // Bootstrap entry i is credited to timeslot 24+i. Entries with zero MWh are skipped, and
        // an exception from one entry, such as a shorter MWh array, is printed while the loop goes
        // on.
        for(int i = 0; i < data.getMarketPrice().length; i++){
            try{
                if(data.getMwh()[i] != 0.0) {
                strategy.addClearingPrice(24+i, data.getMarketPrice()[i]/1000d, data.getMwh()[i]*1000d);
                }
            }
            catch(Exception e){
                System.out.println(e.getMessage());
            }
        }
        
        
    }
    
    
    public void handleMessage(DistributionReport dr)
    {
      // Totals are credited to the repository's current serial number; the strategy gets them
      // divided by 1000, the predictor gets raw values.
      strategy.addTotalDistConsumption(timeslotRepo.currentSerialNumber(), dr.getTotalConsumption()/1000d);
      portfolioManagerService.consumptionPredictor.addToTotalConsumption(timeslotRepo.currentSerialNumber(), dr.getTotalConsumption());
      
      strategy.addTotalDistProduction(timeslotRepo.currentSerialNumber(), dr.getTotalProduction()/1000d);
      portfolioManagerService.consumptionPredictor.addToTotalProduction(timeslotRepo.currentSerialNumber(), dr.getTotalProduction());
    }
    
    
}
