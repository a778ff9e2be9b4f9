/*
 * Runs BrokerRunner end to end. One test feeds it bad command lines and an unreachable server
 * address and captures what it prints. The other two play a short game against a local
 * SimulationServer on a second thread. They compare what the server received and holds with what
 * the runner's broker, tariff repo and portfolio kept, and check the first tariffs under the
 * default and the marketShare tariff generator.
 */
package org.brirolor.samplebroker.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.brirolor.common.Broker;
import org.brirolor.common.Order;
import org.brirolor.common.Rate;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.TestBroker;
import org.brirolor.server.SimulationServer;
import org.junit.jupiter.api.Test;

class BrokerRunnerTest
{
  private String runWithOutput (String... args)
  {
    PrintStream console = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Restored in finally so a throwing processCmdLine cannot leave System.out redirected.
    System.setOut(new PrintStream(out));
    try {
      new BrokerRunner().processCmdLine(args);
    }
    finally {
      System.setOut(console);
    }
    return out.toString();
  }

  @Test
  void badOptionsPrintTheUsageAndAMissingServerOneLine () throws Exception
  {
    // An unknown option, a server without a port, a name without a value and a port that is not a
    // number must each print the usage.
    for (String[] args : List.of(new String[] { "--bogus" }, new String[] { "--server", "localhost" },
                                 new String[] { "--name" }, new String[] { "--server", "localhost:port" })) {
      assertTrue(runWithOutput(args).startsWith("Usage: "), String.join(" ", args));
    }
    int port;
    // Binding port 0 yields a free port, and closing it at once leaves nothing listening there.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    String output = runWithOutput("--server", "localhost:" + port);
    assertTrue(output.startsWith("Cannot reach the server at localhost:" + port), output);
    // The failure is reported in a single line, with nothing printed after it.
    assertEquals(1, output.lines().count());
  }

  /** Plays a short game against the stand-in server and compares what both ends kept. */
  private BrokerRunner play (SimulationServer server) throws Exception
  {
    // The server runs on a second thread so it can serve while processCmdLine runs on this one.
    FutureTask<Void> game = new FutureTask<>(() -> {
      server.run();
      return null;
    });
    new Thread(game).start();
    BrokerRunner runner = new BrokerRunner();
    runner.processCmdLine(new String[] { "--server", "localhost:" + server.getPort(), "--name", "tester" });
    // Waits at most 10 seconds; an exception from server.run surfaces here wrapped in an
    // ExecutionException.
    game.get(10, TimeUnit.SECONDS);

    List<Order> orders = server.received.stream().filter(Order.class::isInstance).map(Order.class::cast).toList();
    assertFalse(orders.isEmpty());
    // Every order must carry the broker name given by --name.
    assertTrue(orders.stream().allMatch(order -> order.getBroker().getUsername().equals("tester")));

    Broker broker = runner.connection.getBroker();
    Set<Long> published = server.received.stream().filter(TariffSpecification.class::isInstance)
        .map(spec -> ((TariffSpecification) spec).getId()).collect(Collectors.toSet());
    Set<Long> kept = runner.context.getBean(TariffRepo.class).findTariffSpecificationsByBroker(broker).stream()
        .map(TariffSpecification::getId).collect(Collectors.toSet());
    // Each tariff ID the server received must be in the runner's repo for its broker, and there
    // must be at least one.
    assertTrue(kept.containsAll(published) && !published.isEmpty());

    assertFalse(server.positions.isEmpty());
    // For every timeslot the server recorded, the broker's position must match within 1e-9 MWh.
    server.positions.forEach((timeslot, mWh) ->
        assertEquals(mWh, broker.findMarketPositionByTimeslot(timeslot).getOverallBalance(), 1e-9));

    Map<String, Integer> subscribed =
        TestBroker.subscribedPopulations(runner.context.getBean(PortfolioManagerService.class));
    assertFalse(subscribed.isEmpty());
    // For each customer, the server's member counts on tester's tariffs are summed and compared
    // with the portfolio's count, taken as 0 when it has none.
    runner.context.getBean(CustomerRepo.class).list().forEach(customer ->
        assertEquals(server.subscriptions.get(customer.getName()).entrySet().stream()
                         .filter(members -> members.getKey().getBroker().getUsername().equals("tester"))
                         .mapToInt(Map.Entry::getValue).sum(),
                     subscribed.getOrDefault(customer.getName(), 0), customer.getName()));
    return runner;
  }

  /** The tariffs published in timeslot 360, before the broker had customers to order energy for. */
  private List<TariffSpecification> initialTariffs (SimulationServer server)
  {
    // takeWhile stops at the first Order, so only messages sent before any order count.
    return server.received.stream().takeWhile(message -> !(message instanceof Order))
        .filter(TariffSpecification.class::isInstance).map(TariffSpecification.class::cast).toList();
  }

  @Test
  void aGameWithTheTimeOfUseGenerator () throws Exception
  {
    SimulationServer server = new SimulationServer(0, 30, 20);
    play(server);
    List<TariffSpecification> initial = initialTariffs(server);
    // The default generator offers tiered rates and a storage tariff but no production tariff.
    assertTrue(initial.stream().anyMatch(spec -> spec.getRates().stream().anyMatch(rate -> rate.getTierThreshold() > 0)));
    assertTrue(initial.stream().anyMatch(spec -> spec.getPowerType() == PowerType.STORAGE));
    assertTrue(initial.stream().noneMatch(spec -> spec.getPowerType() == PowerType.PRODUCTION));
  }

  @Test
  void aGameWithTheMarketShareGenerator () throws Exception
  {
    // Selects the other generator; cleared in finally so later tests get the default again.
    System.setProperty("maxon16.tariffGenerator", "marketShare");
    try {
      SimulationServer server = new SimulationServer(0, 30, 20);
      play(server);
      List<TariffSpecification> initial = initialTariffs(server);
      assertTrue(initial.stream().anyMatch(spec -> spec.getPowerType() == PowerType.PRODUCTION));
      // Under marketShare there is a production tariff, and no rate has a tier threshold.
      assertTrue(initial.stream().flatMap(spec -> spec.getRates().stream()).mapToDouble(Rate::getTierThreshold)
                     .allMatch(threshold -> threshold == 0));
    }
    finally {
      System.clearProperty("maxon16.tariffGenerator");
    }
  }
}
