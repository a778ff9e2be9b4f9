/*
 * Redirects System.out to a buffer and sends four messages through DevLogger.systemOut with
 * different mode masks. It then restores the console and expects exactly one line, the plain
 * LOG_TARIFF message. So the combined LOG_TARIFF | LOG_WC mask is dropped too.
 */
package org.brirolor.maxon16;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DevLoggerTest
{
  @Test
  void onlyModesWhoseBitsAllLieInModePrint ()
  {
    PrintStream console = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out));
    try {
      DevLogger.systemOut(DevLogger.LOG_TARIFF, "tariff");
      DevLogger.systemOut(DevLogger.LOG_TARIFF | DevLogger.LOG_WC, "tariff and costs");
      DevLogger.systemOut(DevLogger.LOG_WHOLESALE, "wholesale");
      DevLogger.systemOut(DevLogger.LOG_BALANCE, "balance");
    }
    finally {
      // Restored in finally so a throwing call cannot leave later tests writing into the buffer.
      System.setOut(console);
    }
    assertEquals("tariff" + System.lineSeparator(), out.toString());
  }
}
