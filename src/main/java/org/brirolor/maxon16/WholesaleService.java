/*
 * Exposes the wholesale strategy currently in use.
 */
package org.brirolor.maxon16;

import edu.calvarel.brirolor.maxon16.wholesale.strategy.WholesaleStrategy;

public interface WholesaleService
{
    WholesaleStrategy getStrategy ();
}
