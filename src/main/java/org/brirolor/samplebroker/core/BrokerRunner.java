/*
 * Parses the command line, builds the Spring context holding all services, connects to the server,
 * and reads messages until the game ends or the connection closes. Each message first updates the
 * timeslot repository, the customer repository or the broker's market positions, then goes to
 * every service with a public handleMessage for its exact class. A TimeslotComplete finally
 * activates each Activatable service. Initialization, dispatch and activation all follow the
 * service order fixed by ORDER.
 */
package org.brirolor.samplebroker.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.brirolor.common.Competition;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.msg.SimEnd;
import org.brirolor.common.msg.TimeslotComplete;
import org.brirolor.common.msg.TimeslotUpdate;
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon16.ProductionManager;
import org.brirolor.maxon16.WholesaleStrategyService;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.interfaces.Activatable;
import org.brirolor.samplebroker.interfaces.Initializable;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Service;

import com.thoughtworks.xstream.io.StreamException;

/**
 * Starts the broker: its services, its connection to the server, and the loop that hands each
 * message of the game to the services and activates them once per timeslot.
 */
public class BrokerRunner
{
  private static final Logger log = LogManager.getLogger(BrokerRunner.class);
  private static final String USAGE = "Usage: java -jar maxon16.jar [--server HOST:PORT] [--name NAME]";

  /** The services are initialized and activated in this order; the others come first. */
  private static final List<Class<?>> ORDER =
      List.of(ProductionManager.class, WholesaleStrategyService.class, PortfolioManagerService.class);

  AnnotationConfigApplicationContext context;
  BrokerConnection connection;

  public void processCmdLine (String[] args)
  {
    String server = "localhost:9876";
    String name = "maxon16";
    // Arguments are read in pairs; an unknown flag or a flag without a value, e.g. --name alone,
    // prints the usage and stops without connecting.
    for (int i = 0; i < args.length; i += 2) {
      if (i + 1 < args.length && args[i].equals("--server")) {
        server = args[i + 1];
      }
      else if (i + 1 < args.length && args[i].equals("--name")) {
        name = args[i + 1];
      }
      else {
        System.out.println(USAGE);
        return;
      }
    }
    String[] hostPort = server.split(":");
    // A host that itself contains a colon splits into more than two parts and is refused here.
    if (hostPort.length != 2 || !hostPort[1].matches("\\d{1,5}") || name.isBlank()) {
      System.out.println(USAGE);
      return;
    }

    context = new AnnotationConfigApplicationContext("org.brirolor");
    List<Object> services = new ArrayList<>(context.getBeansWithAnnotation(Service.class).values());
    // Classes missing from ORDER get index -1 and sort first; List.sort is stable, so they keep
    // the order the context returned them in.
    services.sort(Comparator.comparingInt(service -> ORDER.indexOf(service.getClass())));

    Socket socket;
    try {
      socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
    }
    catch (IOException e) {
      System.out.println("Cannot reach the server at " + server + ": " + e.getMessage());
      return;
    }
    // The socket closes when the game loop returns or fails; the connection, which sends the
    // username, exists before any initialize call, so every service gets a context that can
    // already send.
    try (socket) {
      connection = new BrokerConnection(name, socket);
      for (Object service : services) {
        if (service instanceof Initializable initializable) {
          initializable.initialize(connection);
        }
      }
      run(BrokerConnection.wireFormat().createObjectInputStream(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)), services);
    }
    catch (IOException e) {
      log.error("The connection to the server failed", e);
    }
  }

  private void run (ObjectInputStream in, List<Object> services) throws IOException
  {
    TimeslotRepo timeslotRepo = context.getBean(TimeslotRepo.class);
    CustomerRepo customerRepo = context.getBean(CustomerRepo.class);
    while (true) {
      Object message;
      try {
        message = in.readObject();
      }
      catch (EOFException | StreamException e) {
        log.info("The server closed the connection");
        return;
      }
      catch (ClassNotFoundException e) {
        log.error("Unknown message from the server", e);
        continue;
      }
      if (message instanceof SimEnd) {
        log.info("The game is over");
        return;
      }
      // Repositories and market positions change before dispatch so that handlers of this same
      // message already see the new state.
      if (message instanceof TimeslotUpdate update) {
        timeslotRepo.setCurrentTimeslot(update.getTimeslotIndex());
      }
      else if (message instanceof Competition competition) {
        competition.getCustomers().forEach(customerRepo::add);
      }
      else if (message instanceof MarketPosition posn) {
        connection.getBroker().addMarketPosition(posn, posn.getTimeslotIndex());
      }
      for (Object service : services) {
        try {
          // getMethod finds only a public method whose parameter type is exactly the message's
          // runtime class, so a handler declared for a superclass or interface is not called.
          Method handler = service.getClass().getMethod("handleMessage", message.getClass());
          handler.invoke(service, message);
        }
        catch (NoSuchMethodException e) {
          // this service does not take this kind of message
        }
        catch (InvocationTargetException | IllegalAccessException | RuntimeException e) {
          // The handler's own exception is unwrapped for the log; a failing service is logged and
          // the remaining services still get the message.
          Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
          log.error(service.getClass().getSimpleName() + " failed on " + message.getClass().getSimpleName()
              + ": " + cause, cause);
        }
      }
      // Activation follows the dispatch of the TimeslotComplete itself, in the same service order,
      // and one service failing does not stop the rest.
      if (message instanceof TimeslotComplete complete) {
        for (Object service : services) {
          try {
            if (service instanceof Activatable activatable) {
              activatable.activate(complete.getTimeslotIndex());
            }
          }
          catch (RuntimeException e) {
            log.error(service.getClass().getSimpleName() + " failed in timeslot " + complete.getTimeslotIndex()
                + ": " + e, e);
          }
        }
      }
    }
  }
}
