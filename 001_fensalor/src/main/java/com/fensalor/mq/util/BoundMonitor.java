package com.fensalor.mq.util;

/**
 * bound monitor is used to monitor if the current status has broken the bound.
 */
public class BoundMonitor {
	private final long hight;
	private final long low;
	public static final int BREAK_NON = 0;
	public static final int BREAK_HIGHT = 1;
	public static final int BREAK_LOW = 2;
	
	private long current;
	
	public BoundMonitor(long current, long max, int hightPercent, int lowPercent){
		// A negative percent disables that bound; e.g. max 1000, high 80, low 20 gives hight 800
		// and low 200.
		this.low = lowPercent < 0 ? Long.MIN_VALUE:max * lowPercent / 100;
		this.hight = hightPercent < 0 ? Long.MAX_VALUE:max * hightPercent / 100;
		// Needs hight above low, so the two percents must differ and max must be positive unless a
		// bound is disabled.
		if(hight <= low){
			throw new IllegalArgumentException(String.format("max(%d)*hightPercent(%d) <= max(%d)*lowPercent(%d)", 
					max, hightPercent, max, lowPercent));
		}
		this.current = current;
	}
	
	/**
	 * check if it break the bound of hight or low.
	 * 
	 * @param current the current reading.
	 * @return 0 if no bound broken; 1 if break the hight bound; 2 if break the low bound.
	 */
	public int breakBound(long current){
		long old = this.current;
		this.current = current;
		// Reports only the crossing: 700 then 850 with hight 800 gives BREAK_HIGHT, a further 900
		// gives BREAK_NON.
		if(this.current >= hight){
			if(old < hight)
				return BREAK_HIGHT;
			return BREAK_NON;
		}
		
		if(this.current <= low){
			if(old > low)
				return BREAK_LOW;
			return BREAK_NON;
		}
		
		return BREAK_NON;
	}
	
	public static final BoundMonitor NonBoundMonitor = new NonBoundMonitor();
	final private static class NonBoundMonitor extends BoundMonitor{

		public NonBoundMonitor() {
			// Both percents negative make the bounds Long.MIN_VALUE and Long.MAX_VALUE, so the
			// check in the constructor passes.
			super(0, 0, -1, -1);
		}

		@Override
		public int breakBound(long current) {
			return BREAK_NON;
		}
		
	}
}
