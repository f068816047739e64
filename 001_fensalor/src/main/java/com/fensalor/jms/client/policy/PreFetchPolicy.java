package com.fensalor.jms.client.policy;

/**
 * The <code>PreFetchPolicy</code> defined the pre fetch settings.
 */
public class PreFetchPolicy {
	/** The defalt fetch window.  */
	public static final int DEF_FETCH_WINDOW = 0;
	/**
	 * This is the default fraction of the window used to derive the low water mark.
	 */
	public static final float DEF_FETCH_FACTOR = 0.5f;
	
	// Number of messages that can be pre-fetched
	private final int window;
	// Multiples of the window size
	private final float factor;
	// Low water mark
	private final int threshold;
	
	/**
	 * Defined with the window size and factor.
	 * 
	 * @param window
	 * 			Number of messages that can be pre-fetched.
	 * @param factor
	 * 			Multiples of the window size.
	 */
	public PreFetchPolicy(int window, float factor) {
		// The factor must lie in (0, 1], so the threshold never exceeds the window.
		if (factor <= 0f || factor > 1f) {
			throw new IllegalArgumentException("The factor scope: 0 < factor <= 1");
		}
		
		this.window = (window < 0 ? 0 : window);
		this.factor = factor;
		// The raw window argument is used here, not the clamped one, so a negative window yields a
		// negative or zero threshold. Otherwise the result is truncated: a window of 5 with factor
		// 0.5 gives 2.
		this.threshold = (int) ((float) window * factor);
	}
	
	/**
	 * Defined with the window size.
	 * 
	 * @param window
	 * 			Number of messages that can be pre-fetched.
	 */
	public PreFetchPolicy(int window) {
		this(window, PreFetchPolicy.DEF_FETCH_FACTOR);
	}

	/**
	 * @return the window
	 */
	public int getWindow() {
		return window;
	}

	/**
	 * @return the factor
	 */
	public float getFactor() {
		return factor;
	}

	/**
	 * @return the threshold
	 */
	public int getThreshold() {
		return threshold;
	}
}
