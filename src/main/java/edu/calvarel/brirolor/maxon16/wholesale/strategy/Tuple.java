package edu.calvarel.brirolor.maxon16.wholesale.strategy;

/**
 * An immutable pair; the strategy keeps (price, amount) and (charge, amount) in it.
 */
public class Tuple<A, B>
{
	public final A first;
	public final B second;

	public Tuple(A first, B second)
	{
		this.first = first;
		this.second = second;
	}
}
