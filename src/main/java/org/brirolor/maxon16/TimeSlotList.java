/*
 * ArrayList of Double that adds no members of its own.
 */
package org.brirolor.maxon16;

import java.util.ArrayList;

public class TimeSlotList extends ArrayList<Double>
{
}
