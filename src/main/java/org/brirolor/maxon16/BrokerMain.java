/*
 * Entry point: hands the command-line arguments to BrokerRunner, then ends the JVM with status 0.
 */
package org.brirolor.maxon16;

import org.brirolor.samplebroker.core.BrokerRunner;

public class BrokerMain {
  public static void main (String[] args)
  {
    BrokerRunner brokerRunner = new BrokerRunner();
    brokerRunner.processCmdLine(args);
    // Exits with status 0 even when processCmdLine returns after a failure, and stops any threads
    // still running.
    System.exit(0);
  }
}
