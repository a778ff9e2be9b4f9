// Stand-in for the shared model's Orderbook (the simulation server's model is not served by any registry).
package org.brirolor.common;

import org.brirolor.common.state.XStreamStateLoggable;

/** An order book; the broker's handler for it is empty, so it carries nothing here. */
public class Orderbook extends XStreamStateLoggable
{
}
