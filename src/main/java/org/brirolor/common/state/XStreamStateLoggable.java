package org.brirolor.common.state;

/**
 * Base class whose readResolve hands back the same instance after XStream deserialization.
 */
public class XStreamStateLoggable
{
    // Called by XStream after deserialization; the StateLogging aspect records the new state here
    protected Object readResolve ()
    {
      return this;
    }
}
