// Stand-in for the shared model's CustomerInfo (the simulation server's model is not served by any registry).
package org.brirolor.common;

import org.brirolor.common.enumerations.PowerType;

/**
 * A customer model: a name, how many members it stands for, and its power type. Equal by name.
 */
public class CustomerInfo
{
  private final String name;
  private final int population;
  private final PowerType powerType;

  public CustomerInfo (String name, int population, PowerType powerType)
  {
    this.name = name;
    this.population = population;
    this.powerType = powerType;
  }

  public String getName ()
  {
    return name;
  }

  public int getPopulation ()
  {
    return population;
  }

  public PowerType getPowerType ()
  {
    return powerType;
  }

  @Override
  public boolean equals (Object other)
  {
    return other instanceof CustomerInfo && ((CustomerInfo) other).name.equals(name);
  }

  @Override
  public int hashCode ()
  {
    return name.hashCode();
  }

  @Override
  public String toString ()
  {
    return name;
  }
}
