/*
 * Collects this broker's production kWh from tariff transactions into four maps indexed by
 * timeslot, by customer, or by both. handleMessage keeps only transactions whose broker username
 * matches the broker context and records PRODUCE ones through addProduction, which updates all
 * four maps in one call. initialize must run first, because it creates the maps and stores the
 * context that handleMessage compares against. reset empties the maps without replacing them, and
 * getTotalProduction reads the per-timeslot total divided by 1000.
 */
package org.brirolor.maxon16;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.Timeslot;
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.samplebroker.interfaces.Activatable;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.Initializable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProductionManager implements Initializable, Activatable {
    protected static Logger log = LogManager.getLogger(ProductionManager.class);

    @Autowired
    private CustomerRepo customerRepo;
    
    @Autowired
    private TimeslotRepo timeslotRepo;

    /**
     * Timeslot, then customer, to the summed amount; repeated calls for the same pair add up.
     */
    protected Map <Integer, Map <CustomerInfo, Double>> productionDataByTsAndCustomer;
    /**
     * Per-timeslot sum over all customers; this is the only map getTotalProduction reads.
     */
    protected Map <Integer, Double> productionDataByTsTotal;
    /**
     * Unlike the other maps this keeps every amount separately, in call order, so two entries for
     * the same customer and timeslot stay two list elements.
     */
    protected Map <CustomerInfo, LinkedList<Double>> productionDataByCustomer;
    /**
     * Same sums as productionDataByTsAndCustomer, indexed by customer first.
     */
    protected Map <CustomerInfo, Map <Integer, Double>> productionDataByCustomerAndTs;
    
    /**
     * Overwritten with the posted timeslot of every own tariff transaction, of any type, not only
     * PRODUCE.
     */
    private Timeslot ttxTS;
    
    private BrokerContext brokerContext; 

    
    @Override
    public void initialize (BrokerContext broker) {
        // The maps exist only after this call, so reset, addProduction or getTotalProduction
        // before initialize throw NullPointerException.
        productionDataByTsAndCustomer = new HashMap<>();
        productionDataByTsTotal = new HashMap<>();
        productionDataByCustomer = new HashMap<>();
        productionDataByCustomerAndTs = new HashMap<>();
        this.brokerContext = broker;
    }
    
    @Override
    public void activate(int timeslot) {
    }
    
    /**
     * Clears the existing map instances in place, so initialize must already have run.
     */
    public void reset(){
        productionDataByTsAndCustomer.clear();
        productionDataByTsTotal.clear();
        productionDataByCustomer.clear();
        productionDataByCustomerAndTs.clear();
    }
    
    /**
     * fuegt Produktions-Werte hinzu
     *
     * @param ts Timeslot
     * @param amount Menge in kWh
     * @param customer Kunde
     */
    public void addProduction(int ts, Double amount, CustomerInfo customer) {

        // ts -> customer -> amount
        if (productionDataByTsAndCustomer.containsKey(ts)) {
            Map<CustomerInfo, Double> custProd = productionDataByTsAndCustomer.get(ts);
            if (custProd == null) {
                custProd = new HashMap<>();            
            }
            if (custProd.containsKey(customer) && custProd.get(customer) != null) {
                custProd.put(customer, custProd.get(customer) + amount);   
            }
            else {
                custProd.put(customer, amount);
            }
        }
        else {
            Map<CustomerInfo, Double> custProd = new HashMap<>();
            custProd.put(customer, amount);
            productionDataByTsAndCustomer.put(ts, custProd);
        }

        // ts -> amount
        if (productionDataByTsTotal.get(ts) != null) {
            // Example: amounts 2.0 then 3.0 for customer A in timeslot 5 leave 5→A→5.0, total
            // 5→5.0, A→[2.0, 3.0] and A→5→5.0.
            productionDataByTsTotal.put(ts, productionDataByTsTotal.get(ts) + amount);
        }
        else {
            productionDataByTsTotal.put(ts, amount);
        }

        // customer -> amount
        if (productionDataByCustomer.get(customer) != null) {
            productionDataByCustomer.get(customer).add(amount);
        }
        else {
            LinkedList<Double> custAmount = new LinkedList<>();
            custAmount.add(amount);
            productionDataByCustomer.put(customer, custAmount);
        }

        // customer -> ts -> amount
        if (productionDataByCustomerAndTs.get(customer) != null) {
            Map <Integer, Double> custTsAmount = productionDataByCustomerAndTs.get(customer);

            if (custTsAmount.containsKey(ts) && custTsAmount.get(ts) != null) {
                custTsAmount.put(ts, custTsAmount.get(ts) + amount);
            }
            else {
                custTsAmount.put(ts, amount);
            }
        }
        else {
            Map <Integer, Double> custTsAmount = new HashMap<>();
            custTsAmount.put(ts, amount);
            productionDataByCustomerAndTs.put(customer, custTsAmount);
        }
    }
    
    /**
     *  Returns the total recorded production of a single timeslot divided by 1000, or 0 if none was recorded
     * @param timeslot timeslot index
     * @return total production
     */
    public Double getTotalProduction(int timeslot) {
        // Example: a recorded total of 2500 gives 2.5, and a timeslot with no entry gives 0.0.
        return productionDataByTsTotal.get(timeslot)!=null ? productionDataByTsTotal.get(timeslot)/1000.0:0.0;
    }
    
    public synchronized void handleMessage (TariffTransaction ttx) {
       
        // Transactions of other brokers are only logged under LOG_TARIFF and change no state.
        if(ttx.getBroker().getUsername().equals(this.brokerContext.getBrokerUsername())){
            if(TariffTransaction.Type.PRODUCE == ttx.getTxType()){
                this.addProduction(ttx.getPostedTimeslotIndex(), ttx.getKWh(), ttx.getCustomerInfo());
            }
            this.ttxTS = ttx.getPostedTimeslot();
        }
        else{
            DevLogger.systemOut(DevLogger.LOG_TARIFF, "TariffTransaction with Tariff from Broker: "+ttx.getBroker());
        }
            
    }

}
