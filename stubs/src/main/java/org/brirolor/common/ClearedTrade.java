// Stand-in for the shared model's ClearedTrade (the simulation server's model is not served by any registry).
package org.brirolor.common;

import org.brirolor.common.state.XStreamStateLoggable;

/** A market clearing; the broker's handler for it is empty, so it carries nothing here. */
public class ClearedTrade extends XStreamStateLoggable
{
}
