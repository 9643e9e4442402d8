/*
 * Holds one reward's install and referral timestamps, filled by RewardParser; both stay 0 unless
 * the XML sets them.
 */
package com.telvinix.flurry;

public class FlurryReward {
	private long installTime=0;
	private long referalTime=0;
	
	FlurryReward(){}
	
	public void setInstallTime(long Time){
		installTime = Time;
	}
	public void setReferalTime(long Time){
		referalTime = Time;
	}
	public long getInstallTime(){
		return installTime;
	}
	public long getReferalTime(){
		return referalTime;
	}	
}
