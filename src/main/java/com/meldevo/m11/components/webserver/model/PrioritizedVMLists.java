/*
 * Groups PrioritizedVM objects into five separate lists, each created empty by the constructor and
 * reached through a getter and setter pair. Nothing here checks a VM's own priority against the
 * list it sits in; callers add to the live list a getter returns, or swap in a list of their own
 * with a setter.
 */
package com.meldevo.m11.components.webserver.model;

import java.util.ArrayList;
import java.util.List;

// lists unsorted
public class PrioritizedVMLists
{
	private List<PrioritizedVM> highPriorityVMs;
	private List<PrioritizedVM> mediumPriorityVMs;
	private List<PrioritizedVM> lowPriorityVMs;
	private List<PrioritizedVM> group1PriorityVMs;
	private List<PrioritizedVM> group2PriorityVMs;

	/**
	 * All three lists start empty.
	 */
	public PrioritizedVMLists()
	{
		// Each field gets its own ArrayList, so adding a VM to one list never changes another.
		this.highPriorityVMs = new ArrayList<PrioritizedVM>();
		this.mediumPriorityVMs = new ArrayList<PrioritizedVM>();
		this.lowPriorityVMs = new ArrayList<PrioritizedVM>();
		this.group1PriorityVMs = new ArrayList<PrioritizedVM>();
		this.group2PriorityVMs = new ArrayList<PrioritizedVM>();
	}

	public List<PrioritizedVM> getHighPriorityVMs()
	{
		return highPriorityVMs;
	}

	/**
	 * Each setter replaces the list reference; getters return the live list, not a copy.
	 */
	public void setHighPriorityVMs(List<PrioritizedVM> highPriorityVMs)
	{
		// A null argument is stored as is, so the matching getter then returns null.
		this.highPriorityVMs = highPriorityVMs;
	}

	public List<PrioritizedVM> getMediumPriorityVMs()
	{
		return mediumPriorityVMs;
	}

	public void setMediumPriorityVMs(List<PrioritizedVM> mediumPriorityVMs)
	{
		this.mediumPriorityVMs = mediumPriorityVMs;
	}

	public List<PrioritizedVM> getLowPriorityVMs()
	{
		return lowPriorityVMs;
	}

	public void setLowPriorityVMs(List<PrioritizedVM> lowPriorityVMs)
	{
		this.lowPriorityVMs = lowPriorityVMs;
	}

	public List<PrioritizedVM> getGroup1PriorityVMs()
	{
		return group1PriorityVMs;
	}

	public void setGroup1PriorityVMs(List<PrioritizedVM> group1PriorityVMs)
	{
		this.group1PriorityVMs = group1PriorityVMs;
	}

	public List<PrioritizedVM> getGroup2PriorityVMs()
	{
		// A list passed to the setter earlier is returned as the same object, so changes made
		// through either reference show in both.
		return group2PriorityVMs;
	}

	public void setGroup2PriorityVMs(List<PrioritizedVM> group2PriorityVMs)
	{
		this.group2PriorityVMs = group2PriorityVMs;
	}
}
