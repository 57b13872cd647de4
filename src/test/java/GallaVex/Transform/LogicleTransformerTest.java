/*
 * Checks, for each index into the W table, that a transformer built over RANGE puts display
 * position 0 at the tabulated fraction of the range and inverts its own scale.
 */
package GallaVex.Transform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogicleTransformerTest
{
	private static final long RANGE = 262144;

	@Test
	public void matchesZeroRangesAndInverts()
	{
		for (int i = 0; i < LogicleTransformer.W_Values.length; i++)
		{
			LogicleTransformer lt = LogicleTransformer.getLogicleTransformer(RANGE, i);
			// The table is given to 9 decimal places.
			assertEquals("index " + i, LogicleTransformer.Zero_Ranges[i], lt.inverse(0) / RANGE, 1e-9);
			// The range top must map to exactly 1, and 0, 0.3 and 0.75 must survive an
			// inverse-then-scale round trip.
			assertEquals("index " + i, 1, lt.scale(RANGE), 1e-12);
			for (double x : new double[] { 0, 0.3, 0.75 })
				assertEquals("index " + i, x, lt.scale(lt.inverse(x)), 1e-12);
		}
	}
}
