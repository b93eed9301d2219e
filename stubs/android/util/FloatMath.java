package android.util;

/**
 * Stand-in for FloatMath, which older Android versions had and newer ones dropped: float math
 * done through java.lang.Math.
 */
public class FloatMath {
	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
