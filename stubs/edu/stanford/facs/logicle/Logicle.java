/*
 * Stand-in for Stanford's Logicle class, which is outside code not served by any registry.
 * Written from the published definition only (Parks, Roederer and Moore 2006, "A new Logicle
 * display method avoids deceptive effects of logarithmic scaling for low signals and compensated
 * data"), with M = 4.5 decades and A = 0. Only the members called by this project are provided.
 */
package edu.stanford.facs.logicle;

/**
 * The biexponential S(x) = a e^(bx) - c e^(-dx) + f, which maps the display position x (0 to 1)
 * to a data value. It is zero at x1 = w and odd about x1, so S(x) = -S(2 x1 - x) for x below x1.
 */
public class Logicle
{
	private static final double M = 4.5;
	private static final double A = 0;

	private final double b;
	private final double d;
	private final double x1;
	// a e^(b x1) and c e^(-d x1), the two terms of S at its zero.
	private final double p;
	private final double q;

	public Logicle(double T, double W)
	{
		if (T <= 0)
			throw new LogicleParameterException("T must be positive");
		if (W < 0)
			throw new LogicleParameterException("W must not be negative");
		if (2 * W > M)
			throw new LogicleParameterException("W is too large");

		double w = W / M;
		double x2 = A / M;
		x1 = x2 + w;
		double x0 = x2 + 2 * w;
		b = (M + A) * Math.log(10);
		d = solveD(b, w);

		// The paper's relationships: c / a = e^((b + d) x0), f = c e^(-d x1) - a e^(b x1)
		// (so S(x1) = 0), and a chosen so that S(1) = T.
		double ca = Math.exp((b + d) * x0);
		double a = T / (Math.exp(b) - ca * Math.exp(-d) + ca * Math.exp(-d * x1) - Math.exp(b * x1));
		double c = ca * a;
		p = a * Math.exp(b * x1);
		q = c * Math.exp(-d * x1);
	}

	/**
	 * Solves 2 (ln d - ln b) + w (b + d) = 0 for d by bisection; the left side rises with d and
	 * the root lies in (0, b], with d = b when w = 0.
	 */
	private static double solveD(double b, double w)
	{
		if (w == 0)
			return b;
		double lo = 0;
		double hi = b;
		for (int i = 0; i < 200; i++)
		{
			double mid = (lo + hi) / 2;
			if (mid <= lo || mid >= hi)
				break;
			if (2 * (Math.log(mid) - Math.log(b)) + w * (b + mid) < 0)
				lo = mid;
			else
				hi = mid;
		}
		return (lo + hi) / 2;
	}

	/**
	 * S(x1 + t) for t >= 0. Since f = c e^(-d x1) - a e^(b x1), this equals
	 * a e^(bx) - c e^(-dx) + f, written so that nothing cancels near the zero at x1.
	 */
	private double s(double t)
	{
		return p * Math.expm1(b * t) - q * Math.expm1(-d * t);
	}

	/**
	 * Maps a display position (0 to 1) to a data value.
	 */
	public double inverse(double scale)
	{
		double t = scale - x1;
		if (t < 0)
			return -s(-t);
		return s(t);
	}

	/**
	 * Maps a data value to a display position, with scale(T) = 1 and scale(inverse(0)) = 0.
	 */
	public double scale(double value)
	{
		if (Double.isNaN(value))
			return Double.NaN;
		if (value < 0)
			return x1 - solveT(-value);
		return x1 + solveT(value);
	}

	/**
	 * Finds t >= 0 with s(t) = v >= 0 by Halley's method, falling back to bisection whenever a
	 * step leaves the bracket.
	 */
	private double solveT(double v)
	{
		if (v == 0)
			return 0;
		double lo = 0;
		double hi = 1 - x1;
		while (s(hi) < v)
		{
			lo = hi;
			hi *= 2;
		}
		// S is convex above x1, so the tangent at x1 gives a start at or above the root.
		double t = Math.min(hi, v / (b * p + d * q));
		for (int i = 0; i < 200; i++)
		{
			double eb = p * Math.exp(b * t);
			double ed = q * Math.exp(-d * t);
			double f = s(t) - v;
			if (f == 0)
				return t;
			if (f < 0)
				lo = t;
			else
				hi = t;
			double f1 = b * eb + d * ed;
			double f2 = b * b * eb - d * d * ed;
			double next = t - 2 * f * f1 / (2 * f1 * f1 - f * f2);
			if (!(next > lo && next < hi))
			{
				// A step landing just past the bracket means the root sits on its edge.
				double edge = next <= lo ? lo : hi;
				if (Math.abs(next - edge) < 1e-15)
					return edge;
				next = (lo + hi) / 2;
			}
			if (Math.abs(next - t) < 1e-15)
				return next;
			t = next;
		}
		return t;
	}
}
