/*
 * Stand-in for the legacy AdMob SDK class com.google.ads.AdRequest: one ad request.
 */
package com.google.ads;

public class AdRequest
{
	/**
	 * This stub declares no constants, unlike the SDK's enum of failure reasons.
	 */
	public enum ErrorCode
	{
	}
}
