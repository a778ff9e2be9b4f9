// Stand-in for the shared model's CustomerRepo (the simulation server's model is not served by any registry).
package org.brirolor.common.repo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brirolor.common.CustomerInfo;
import org.springframework.stereotype.Repository;

/**
 * The game's customers by name.
 */
@Repository
public class CustomerRepo
{
  private final Map<String, CustomerInfo> customers = new LinkedHashMap<>();

  public synchronized void add (CustomerInfo customer)
  {
    customers.put(customer.getName(), customer);
  }

  public synchronized CustomerInfo findByName (String name)
  {
    return customers.get(name);
  }

  public synchronized List<CustomerInfo> list ()
  {
    return new ArrayList<>(customers.values());
  }
}
