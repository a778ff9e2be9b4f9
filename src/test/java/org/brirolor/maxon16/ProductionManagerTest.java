/*
 * Feeds ProductionManager four tariff transactions for timeslot 400. It checks that only PRODUCE
 * transactions of its own broker are summed and converted from kWh to MWh, and that an untouched
 * timeslot reads as zero.
 */
package org.brirolor.maxon16;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.brirolor.common.Broker;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.samplebroker.TestBroker;
import org.junit.jupiter.api.Test;

class ProductionManagerTest
{
  @Test
  void ownProductionIsSummedPerTimeslotInMWhAndOtherTransactionsIgnored ()
  {
    TestBroker broker = new TestBroker();
    ProductionManager manager = new ProductionManager();
    manager.initialize(broker);
    CustomerInfo solar = new CustomerInfo("Solar", 5, PowerType.PRODUCTION);
    TariffSpecification spec = new TariffSpecification(broker.broker, PowerType.PRODUCTION);
    Broker other = new Broker("other");
    // 300 kWh here plus 200 kWh on the next line make 500 kWh, which getTotalProduction reports as
    // 0.5 MWh.
    manager.handleMessage(new TariffTransaction(broker.broker, TariffTransaction.Type.PRODUCE, 400, spec, solar, 5, 300, -6, false));
    manager.handleMessage(new TariffTransaction(broker.broker, TariffTransaction.Type.PRODUCE, 400, spec, solar, 5, 200, -4, false));
    // Same type and timeslot but another broker, so its 900 kWh must not enter the sum.
    manager.handleMessage(new TariffTransaction(other, TariffTransaction.Type.PRODUCE, 400, spec, solar, 5, 900, -9, false));
    // Own broker but CONSUME, so it is also left out of the sum.
    manager.handleMessage(new TariffTransaction(broker.broker, TariffTransaction.Type.CONSUME, 400, spec, solar, 5, -900, 9, false));
    assertEquals(0.5, manager.getTotalProduction(400), 1e-12);
    assertEquals(0.0, manager.getTotalProduction(401));
  }
}
