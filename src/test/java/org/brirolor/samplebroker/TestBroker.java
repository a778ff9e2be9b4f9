/*
 * Services get this object as their BrokerContext, so every message they send lands in the sent
 * list, in order, instead of going to a server. sent(type) filters that list by class, and
 * bean(type) reads from the Spring context built by services(). The static subscribedPopulations
 * hands the portfolio's counts to BrokerRunnerTest in another package.
 */
package org.brirolor.samplebroker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brirolor.common.Broker;
import org.brirolor.maxon16.ProductionManager;
import org.brirolor.maxon16.WholesaleStrategyService;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A broker context that keeps what the services send; with services(), the broker's Spring
 * services, initialized in the core's order.
 */
public class TestBroker implements BrokerContext
{
  public final Broker broker = new Broker("maxon16");
  public final List<Object> sent = new ArrayList<>();
  /**
   * Stays null until services() runs, so bean works only after that call.
   */
  public AnnotationConfigApplicationContext context;

  public TestBroker services ()
  {
    // Scans the whole org.brirolor package for Spring components.
    context = new AnnotationConfigApplicationContext("org.brirolor");
    bean(ProductionManager.class).initialize(this);
    bean(WholesaleStrategyService.class).initialize(this);
    bean(PortfolioManagerService.class).initialize(this);
    return this;
  }

  public <T> T bean (Class<T> type)
  {
    return context.getBean(type);
  }

  public <T> List<T> sent (Class<T> type)
  {
    return sent.stream().filter(type::isInstance).map(type::cast).toList();
  }

  public static Map<String, Integer> subscribedPopulations (PortfolioManagerService portfolio)
  {
    return portfolio.subscribedPopulations();
  }

  @Override
  public Broker getBroker ()
  {
    return broker;
  }

  @Override
  public String getBrokerUsername ()
  {
    return broker.getUsername();
  }

  @Override
  public void sendMessage (Object message)
  {
    sent.add(message);
  }
}
