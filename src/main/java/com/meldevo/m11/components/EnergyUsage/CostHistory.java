package com.meldevo.m11.components.EnergyUsage;

import java.util.Date;

/**
 * One entry of the energy cost history: the cost per kWh that applies from its date on.
 */
public class CostHistory {

	private Date date;
	private double cost;

	/**
	 * The Date is kept as passed, so later changes to it show through getDate.
	 */
	public CostHistory(Date date, double cost) {
		this.date = date;
		this.cost = cost;
	}

	public Date getDate() {
		return date;
	}

	public double getCost() {
		return cost;
	}
}
