/*
 * Interface for in-app purchases: three product ID getters and a purchase call that takes a
 * product ID.
 */
package com.telvonex.lab.game.managers;

public interface IAPManager
{
	String get5ID();
	String get15ID();
	String get50ID();
	void purchase(String productID);
}
