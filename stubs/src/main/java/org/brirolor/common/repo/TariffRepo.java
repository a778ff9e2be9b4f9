// Stand-in for the shared model's TariffRepo (the simulation server's model is not served by any registry).
package org.brirolor.common.repo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.brirolor.common.Broker;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.BalancingOrder;
import org.springframework.stereotype.Repository;

/**
 * The tariff specifications the broker knows, its own and its competitors', in the order they
 * were added, and its balancing orders.
 */
@Repository
public class TariffRepo
{
  private final Map<Long, TariffSpecification> specs = new LinkedHashMap<>();
  private final List<BalancingOrder> balancingOrders = new ArrayList<>();

  public synchronized void addSpecification (TariffSpecification spec)
  {
    specs.put(spec.getId(), spec);
  }

  public synchronized List<TariffSpecification> findAllTariffSpecifications ()
  {
    return new ArrayList<>(specs.values());
  }

  public List<TariffSpecification> findTariffSpecificationsByBroker (Broker broker)
  {
    return find(spec -> spec.getBroker().getUsername().equals(broker.getUsername()));
  }

  public List<TariffSpecification> findTariffSpecificationsByPowerType (PowerType powerType)
  {
    return find(spec -> spec.getPowerType() == powerType);
  }

  public synchronized void addBalancingOrder (BalancingOrder order)
  {
    balancingOrders.add(order);
  }

  private synchronized List<TariffSpecification> find (Predicate<TariffSpecification> test)
  {
    List<TariffSpecification> result = new ArrayList<>();
    for (TariffSpecification spec : specs.values()) {
      if (test.test(spec)) {
        result.add(spec);
      }
    }
    return result;
  }
}
