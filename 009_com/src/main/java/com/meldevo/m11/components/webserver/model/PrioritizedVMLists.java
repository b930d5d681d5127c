package com.meldevo.m11.components.webserver.model;

import java.util.ArrayList;

// lists unsorted
public class PrioritizedVMLists
{
	private ArrayList<PrioritizedVM> highPriorityVMs;
	private ArrayList<PrioritizedVM> mediumPriorityVMs;
	private ArrayList<PrioritizedVM> lowPriorityVMs;
	private ArrayList<PrioritizedVM> group1PriorityVMs;
	private ArrayList<PrioritizedVM> group2PriorityVMs;

	/**
	 * All three lists start empty.
	 */
	public PrioritizedVMLists()
	{
		this.highPriorityVMs = new ArrayList<PrioritizedVM>();
		this.mediumPriorityVMs = new ArrayList<PrioritizedVM>();
		this.lowPriorityVMs = new ArrayList<PrioritizedVM>();
		this.group1PriorityVMs = new ArrayList<PrioritizedVM>();
		this.group2PriorityVMs = new ArrayList<PrioritizedVM>();
	}

	public ArrayList<PrioritizedVM> getHighPriorityVMs()
	{
		return highPriorityVMs;
	}

	/**
	 * Each setter replaces the list reference; getters return the live list, not a copy.
	 */
	public void setHighPriorityVMs(ArrayList<PrioritizedVM> highPriorityVMs)
	{
		this.highPriorityVMs = highPriorityVMs;
	}

	public ArrayList<PrioritizedVM> getMediumPriorityVMs()
	{
		return mediumPriorityVMs;
	}

	public void setMediumPriorityVMs(ArrayList<PrioritizedVM> mediumPriorityVMs)
	{
		this.mediumPriorityVMs = mediumPriorityVMs;
	}

	public ArrayList<PrioritizedVM> getLowPriorityVMs()
	{
		return lowPriorityVMs;
	}

	public void setLowPriorityVMs(ArrayList<PrioritizedVM> lowPriorityVMs)
	{
		this.lowPriorityVMs = lowPriorityVMs;
	}

	public ArrayList<PrioritizedVM> getGroup1PriorityVMs()
	{
		return group1PriorityVMs;
	}

	public void setGroup1PriorityVMs(ArrayList<PrioritizedVM> group1PriorityVMs)
	{
		this.group1PriorityVMs = group1PriorityVMs;
	}

	public ArrayList<PrioritizedVM> getGroup2PriorityVMs()
	{
		return group2PriorityVMs;
	}

	public void setGroup2PriorityVMs(ArrayList<PrioritizedVM> group2PriorityVMs)
	{
		this.group2PriorityVMs = group2PriorityVMs;
	}
}
