// Stand-in for the shared model's PowerType (the simulation server's model is not served by any registry).
package org.brirolor.common.enumerations;

public enum PowerType
{
  CONSUMPTION, INTERRUPTIBLE_CONSUMPTION, STORAGE, PRODUCTION;

  public boolean isConsumption ()
  {
    return this == CONSUMPTION || this == INTERRUPTIBLE_CONSUMPTION;
  }

  public boolean isInterruptible ()
  {
    return this == INTERRUPTIBLE_CONSUMPTION;
  }

  public boolean isStorage ()
  {
    return this == STORAGE;
  }

  public boolean isProduction ()
  {
    return this == PRODUCTION;
  }
}
