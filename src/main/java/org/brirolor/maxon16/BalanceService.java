/*
 * Empty Spring service bean with no fields or methods.
 */
package org.brirolor.maxon16;

import org.springframework.stereotype.Service;

@Service
public class BalanceService {
}
