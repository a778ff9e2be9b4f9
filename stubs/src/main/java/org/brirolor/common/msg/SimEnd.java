// Stand-in for the shared model's SimEnd (the simulation server's model is not served by any registry).
package org.brirolor.common.msg;

import org.brirolor.common.state.XStreamStateLoggable;

/** The game is over; the server closes the connection after it. */
public class SimEnd extends XStreamStateLoggable
{
}
