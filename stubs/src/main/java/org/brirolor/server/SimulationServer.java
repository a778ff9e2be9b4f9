// Stand-in for the simulation server (the game's host, which this project does not rebuild): a plain
// game for one broker, computed from its inputs and a seeded Random, so that the broker can be run.
package org.brirolor.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.brirolor.common.BalancingTransaction;
import org.brirolor.common.Broker;
import org.brirolor.common.CapacityTransaction;
import org.brirolor.common.Competition;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.DistributionTransaction;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.MarketTransaction;
import org.brirolor.common.Order;
import org.brirolor.common.Rate;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffEvaluationHelper;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.CustomerBootstrapData;
import org.brirolor.common.msg.DistributionReport;
import org.brirolor.common.msg.MarketBootstrapData;
import org.brirolor.common.msg.SimEnd;
import org.brirolor.common.msg.TariffRevoke;
import org.brirolor.common.msg.TimeslotComplete;
import org.brirolor.common.msg.TimeslotUpdate;
import org.brirolor.samplebroker.core.BrokerConnection;

/**
 * Waits on localhost for one broker, sends it the game's start, plays the timeslots from 360 on
 * and ends with SimEnd, closing once the broker has closed (or after 10 s). Customers split their
 * members among the tariffs of their power type, the cheaper for their day taking the larger part;
 * the broker's orders clear when their limit allows at the timeslot's price; its imbalance is
 * settled at prices worse than the market's.
 */
public class SimulationServer
{
  private static final String USAGE = "Usage: SimulationServer [--port N] [--timeslots N] [--slot-ms M]";
  private static final int FIRST_TIMESLOT = 360;
  private static final int BOOTSTRAP_START = 24;
  private static final long SEED = 42;
  private static final long HOUR_MS = 3_600_000L;

  /** A customer model: kWh per member and hour, shaped by a base plus bell curves at its peak hours. */
  private record SimCustomer(CustomerInfo info, int key, double kWh, double weekend, double base, int... peaks) { }

  private final List<SimCustomer> customers = List.of(
      new SimCustomer(new CustomerInfo("Village@1", 300, PowerType.CONSUMPTION), 1, 0.6, 1.15, 0.4, 7, 19),
      new SimCustomer(new CustomerInfo("OfficeComplex@1", 40, PowerType.CONSUMPTION), 2, 4.0, 0.3, 0.2, 10, 15),
      new SimCustomer(new CustomerInfo("Apartments@1", 150, PowerType.CONSUMPTION), 3, 0.5, 1.1, 0.5, 8, 20),
      new SimCustomer(new CustomerInfo("SolarFarm@1", 60, PowerType.PRODUCTION), 4, 1.5, 1.0, 0.0, 12));

  private final Broker defaultBroker = new Broker("default broker");
  private final Properties properties = new Properties();
  private final TariffEvaluationHelper helper = new TariffEvaluationHelper();
  private final ServerSocket listener;
  private final int timeslots;
  private final long slotMs;

  private Broker broker;
  private ObjectOutputStream out;
  private final BlockingQueue<Object> inbox = new LinkedBlockingQueue<>();
  private final Map<TariffSpecification, Tariff> market = new LinkedHashMap<>();
  /** When members of a customer last joined one of the broker's tariffs, by customer name and tariff id. */
  private final Map<String, Integer> joinedAt = new HashMap<>();
  private final List<Order> orders = new ArrayList<>();
  private final Map<Integer, Double> brokerConsumption = new HashMap<>();

  /** What the broker sent, in order. */
  public final List<Object> received = Collections.synchronizedList(new ArrayList<>());
  /** The broker's market position per timeslot, MWh. */
  public final Map<Integer, Double> positions = new HashMap<>();
  /** Each customer's members per tariff, by customer name. */
  public final Map<String, Map<TariffSpecification, Integer>> subscriptions = new HashMap<>();

  public SimulationServer (int port, int timeslots, long slotMs) throws IOException
  {
    this.listener = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    this.timeslots = timeslots;
    this.slotMs = slotMs;
    properties.setProperty("distributionutility.distributionUtilityService.mSmall", "-0.015");
    properties.setProperty("tariffmarket.tariffMarketService.publicationFee", "-100.0");
    properties.setProperty("distributionutility.distributionUtilityService.distributionFee", "-0.015");
    properties.setProperty("distributionutility.distributionUtilityService.capacityFee", "-0.5");
    properties.setProperty("balancingmarket.balancingMarketService.deficitFactor", "1.5");
    properties.setProperty("balancingmarket.balancingMarketService.surplusFactor", "0.5");
  }

  public static void main (String[] args) throws IOException, InterruptedException
  {
    int[] values = { 9876, 400, 100 };
    List<String> options = List.of("--port", "--timeslots", "--slot-ms");
    SimulationServer server = null;
    try {
      for (int i = 0; i < args.length; i += 2) {
        int value = Integer.parseInt(args[i + 1]);
        if (!options.contains(args[i]) || value < 0) {
          throw new IllegalArgumentException(args[i]);
        }
        values[options.indexOf(args[i])] = value;
      }
      server = new SimulationServer(values[0], values[1], values[2]);
    }
    catch (RuntimeException e) {
      System.out.println(USAGE);
      System.exit(2);
    }
    System.out.println("Waiting for a broker on port " + server.getPort());
    server.run();
  }

  public int getPort ()
  {
    return listener.getLocalPort();
  }

  public void run () throws IOException, InterruptedException
  {
    try (ServerSocket serverSocket = listener; Socket socket = serverSocket.accept()) {
      ObjectInputStream in = BrokerConnection.wireFormat().createObjectInputStream(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      broker = new Broker((String) in.readObject());
      System.out.println("Broker " + broker.getUsername() + " logged in");
      out = BrokerConnection.wireFormat().createObjectOutputStream(
          new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), "messages");
      Thread reader = new Thread(() -> read(in), "broker-reader");
      reader.setDaemon(true);
      reader.start();
      login();
      for (int t = FIRST_TIMESLOT; t < FIRST_TIMESLOT + timeslots; t++) {
        timeslot(t);
        Thread.sleep(slotMs);
      }
      send(new SimEnd());
      reader.join(10_000);
      System.out.println("Game over after " + timeslots + " timeslots");
    }
    catch (ClassNotFoundException e) {
      throw new IOException("The broker did not log in with its name", e);
    }
  }

  private void read (ObjectInputStream in)
  {
    try {
      while (true) {
        Object message = in.readObject();
        received.add(message);
        inbox.add(message);
      }
    }
    catch (IOException | ClassNotFoundException | RuntimeException e) {
      // the connection is closed
    }
  }

  private void send (Object message) throws IOException
  {
    out.writeObject(message);
    out.flush();
  }

  private void login () throws IOException
  {
    send(new Competition(List.of(defaultBroker.getUsername(), broker.getUsername()),
        customers.stream().map(SimCustomer::info).toList()));
    send(properties);
    int slots = FIRST_TIMESLOT - BOOTSTRAP_START;
    double[] mwh = new double[slots];
    double[] prices = new double[slots];
    for (SimCustomer customer : customers) {
      double[] usage = new double[slots];
      for (int i = 0; i < slots; i++) {
        usage[i] = usage(customer, BOOTSTRAP_START + i);
        mwh[i] += Math.max(0, -usage[i]) / 1000;
      }
      send(new CustomerBootstrapData(customer.info().getName(), usage));
    }
    for (int i = 0; i < slots; i++) {
      prices[i] = -price(BOOTSTRAP_START + i);
    }
    send(new MarketBootstrapData(mwh, prices));
    TariffSpecification consumption = new TariffSpecification(defaultBroker, PowerType.CONSUMPTION)
        .addRate(new Rate().withValue(-0.25));
    TariffSpecification production = new TariffSpecification(defaultBroker, PowerType.PRODUCTION)
        .addRate(new Rate().withValue(0.015));
    for (TariffSpecification spec : List.of(consumption, production)) {
      offer(spec);
      send(spec);
    }
    chooseTariffs(FIRST_TIMESLOT);
  }

  /**
   * Timeslot t: the broker's messages of t-1 are taken up, then timeslot t is settled: its usage,
   * the orders cleared, and the broker's imbalance, distribution and (weekly) capacity charged.
   */
  private void timeslot (int t) throws IOException
  {
    send(new TimeslotUpdate(t));
    boolean tariffsChanged = false;
    for (Object message = inbox.poll(); message != null; message = inbox.poll()) {
      if (message instanceof Order order) {
        orders.add(order);
      }
      else if (message instanceof TariffSpecification spec) {
        offer(spec);
        send(new TariffTransaction(broker, TariffTransaction.Type.PUBLISH, t, spec, null, 0, 0,
            fee("tariffmarket.tariffMarketService.publicationFee"), false));
        tariffsChanged = true;
      }
      else if (message instanceof TariffRevoke revoke) {
        tariffsChanged |= market.remove(revoke.getTariffSpec()) != null;
      }
    }
    if (tariffsChanged) {
      chooseTariffs(t);
    }

    double totalConsumption = 0;
    double totalProduction = 0;
    double brokerNet = 0;
    double brokerUse = 0;
    for (SimCustomer customer : customers) {
      double kWh = usage(customer, t);
      totalConsumption += Math.max(0, -kWh);
      totalProduction += Math.max(0, kWh);
      for (Map.Entry<TariffSpecification, Integer> members
          : subscriptions.getOrDefault(customer.info().getName(), Map.of()).entrySet()) {
        TariffSpecification spec = members.getKey();
        if (isBrokers(spec) && members.getValue() > 0) {
          double share = kWh * members.getValue() / customer.info().getPopulation();
          brokerNet += share;
          brokerUse += Math.max(0, -share);
          send(new TariffTransaction(broker, kWh < 0 ? TariffTransaction.Type.CONSUME : TariffTransaction.Type.PRODUCE,
              t, spec, customer.info(), members.getValue(), share, charge(customer, spec, t, members.getValue()), false));
        }
      }
    }
    clearOrders(t);

    double imbalance = positions.getOrDefault(t, 0.0) * 1000 + brokerNet;
    double factor = fee(imbalance < 0 ? "balancingmarket.balancingMarketService.deficitFactor"
                                      : "balancingmarket.balancingMarketService.surplusFactor");
    send(new BalancingTransaction(t, imbalance, imbalance * price(t) / 1000 * factor));
    send(new DistributionTransaction(t, brokerUse,
        brokerUse * fee("distributionutility.distributionUtilityService.distributionFee")));
    send(new DistributionReport(totalConsumption, totalProduction));
    brokerConsumption.put(t, brokerUse);
    if ((t + 1) % 168 == 0) {
      int peak = t;
      for (int ts = t - 167; ts <= t; ts++) {
        if (brokerConsumption.getOrDefault(ts, 0.0) > brokerConsumption.getOrDefault(peak, 0.0)) {
          peak = ts;
        }
      }
      send(new CapacityTransaction(peak, brokerConsumption.getOrDefault(peak, 0.0)
          * fee("distributionutility.distributionUtilityService.capacityFee")));
    }
    send(new TimeslotComplete(t));
  }

  /**
   * Orders for the timeslots still traded (t to t+23) clear in full when their limit allows at
   * the timeslot's price; the others lapse.
   */
  private void clearOrders (int t) throws IOException
  {
    Map<Integer, Double> changed = new TreeMap<>();
    for (Order order : orders) {
      int ts = order.getTimeslotIndex();
      double price = price(ts);
      boolean buy = order.getMWh() > 0;
      Double limit = order.getLimitPrice();
      if (ts >= t && ts < t + 24 && (limit == null || (buy ? -limit >= price : limit <= price))) {
        send(new MarketTransaction(ts, order.getMWh(), buy ? -price : price));
        changed.put(ts, positions.merge(ts, order.getMWh(), Double::sum));
      }
    }
    orders.clear();
    for (Map.Entry<Integer, Double> position : changed.entrySet()) {
      send(new MarketPosition(position.getKey(), position.getValue()));
    }
  }

  /**
   * Each customer splits its members among the tariffs of its power type by their score for its
   * day (minus the cost for consumers, the income for producers): a tariff keeps the weight
   * exp(-10 x (best - score) / |best|), the rounding remainder goes to the best. The broker hears
   * of the members that move to or from its tariffs.
   */
  private void chooseTariffs (int t) throws IOException
  {
    for (SimCustomer customer : customers) {
      CustomerInfo info = customer.info();
      double sign = info.getPowerType().isProduction() ? 1 : -1;
      double[] day = new double[24];
      for (int h = 0; h < 24; h++) {
        day[h] = expected(customer, h);
      }
      Map<TariffSpecification, Double> scores = new LinkedHashMap<>();
      market.forEach((spec, tariff) -> {
        if (spec.getPowerType() == info.getPowerType()) {
          scores.put(spec, sign * helper.estimateCost(tariff, day, new Timeslot(0).getStartInstant(), true));
        }
      });
      if (scores.isEmpty()) {
        continue;
      }
      TariffSpecification bestSpec = Collections.max(scores.entrySet(), Map.Entry.comparingByValue()).getKey();
      double best = scores.get(bestSpec);
      Map<TariffSpecification, Double> weights = new LinkedHashMap<>();
      scores.forEach((spec, score) -> weights.put(spec, Math.exp(-10 * (best - score) / Math.max(Math.abs(best), 1e-9))));
      double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
      int population = info.getPopulation();
      Map<TariffSpecification, Integer> members = new LinkedHashMap<>();
      weights.forEach((spec, weight) -> members.put(spec, (int) (population * weight / total)));
      members.merge(bestSpec, population - members.values().stream().mapToInt(Integer::intValue).sum(), Integer::sum);

      Map<TariffSpecification, Integer> before = subscriptions.getOrDefault(info.getName(), Map.of());
      subscriptions.put(info.getName(), members);
      for (TariffSpecification spec : before.keySet()) {
        int moved = before.get(spec) - members.getOrDefault(spec, 0);
        if (isBrokers(spec) && moved > 0) {
          boolean early = market.containsKey(spec)
              && (t - joinedAt.get(info.getName() + spec.getId())) * HOUR_MS < spec.getMinDuration();
          send(new TariffTransaction(broker, TariffTransaction.Type.WITHDRAW, t, spec, info, moved, 0,
              early ? -spec.getEarlyWithdrawPayment() * moved : 0, false));
        }
      }
      for (TariffSpecification spec : members.keySet()) {
        int moved = members.get(spec) - before.getOrDefault(spec, 0);
        if (isBrokers(spec) && moved > 0) {
          joinedAt.put(info.getName() + spec.getId(), t);
          send(new TariffTransaction(broker, TariffTransaction.Type.SIGNUP, t, spec, info, moved, 0,
              -spec.getSignupPayment() * moved, false));
        }
      }
    }
  }

  /** Puts a tariff on the market, ready for pricing. */
  private void offer (TariffSpecification spec)
  {
    Tariff tariff = new Tariff(spec);
    tariff.init();
    market.put(spec, tariff);
  }

  private boolean isBrokers (TariffSpecification spec)
  {
    return spec != null && spec.getBroker().getUsername().equals(broker.getUsername());
  }

  /**
   * What the broker receives for the usage of a customer's members on a tariff in timeslot ts:
   * the tariff's price of this hour, given each member's usage earlier that day (for tiers).
   */
  private double charge (SimCustomer customer, TariffSpecification spec, int ts, int members)
  {
    int dayStart = ts - ts % 24;
    double[] day = new double[ts - dayStart + 1];
    for (int i = 0; i < day.length; i++) {
      day[i] = usage(customer, dayStart + i) / customer.info().getPopulation();
    }
    Tariff tariff = market.get(spec);
    double cost = helper.estimateCost(tariff, day, new Timeslot(dayStart).getStartInstant())
        - helper.estimateCost(tariff, Arrays.copyOf(day, day.length - 1), new Timeslot(dayStart).getStartInstant());
    return (customer.info().getPowerType().isProduction() ? -cost : cost) * members;
  }

  /** kWh per member in timeslot ts without noise: negative for consumption, positive for production. */
  private double expected (SimCustomer customer, int ts)
  {
    int hour = ts % 24;
    double shape = customer.base();
    for (int peak : customer.peaks()) {
      shape += Math.exp(-(hour - peak) * (hour - peak) / 8.0);
    }
    double weekend = ts / 24 % 7 >= 5 ? customer.weekend() : 1.0;
    return (customer.info().getPowerType().isProduction() ? 1 : -1) * customer.kWh() * shape * weekend;
  }

  /** kWh of all the customer's members in timeslot ts. */
  private double usage (SimCustomer customer, int ts)
  {
    return expected(customer, ts) * (1 + 0.1 * noise(customer.key(), ts)) * customer.info().getPopulation();
  }

  /** The wholesale price per MWh in timeslot ts: about 16 at night to 44 in the afternoon. */
  private double price (int ts)
  {
    return 30 - 14 * Math.cos(2 * Math.PI * (ts % 24 - 2) / 24) + 2 * noise(0, ts);
  }

  private double noise (int key, int ts)
  {
    return new Random(SEED * 1_000_003L + key * 8_191L + ts).nextGaussian();
  }

  private double fee (String key)
  {
    return Double.parseDouble(properties.getProperty(key));
  }
}
