/*
 * Holds an IntervalType and an integer interval; the no-argument constructor leaves type null and
 * interval -1.
 */
package com.elmeza.radiolight;

class Interval {
	
	public enum IntervalType { AD_FLIP, AD_MAX };
	IntervalType type = null;
	int interval = -1;
	
	public Interval() { }
	
	public Interval(IntervalType type, int interval) { 
		this.type = type;
		this.interval = interval;
	}
	
	public IntervalType getType() {
		return type;
	}
	public void setType(IntervalType type) {
		this.type = type;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
}
