/*
 * Holds one virtual machine's name, data center, cluster, UUID and three boolean flags as a
 * mutable bean, each getter returning what its setter last stored, unchecked.
 */
package com.meldevo.m11.components.webserver.model;

public class VM {

    /**
     * All three flags start false, so a VM whose setters are never called reports none of them.
     */
    private boolean isVCSA = false;

    private boolean isvSanWitness = false;
    
	private boolean vapp = false;

	/**
	 * The string fields stay null until set, and their getters return null then.
	 */
	private String vMName;

	private String dataCenter;

	private String cluster;

	private String uuid;

	public String getVMName() {
		return this.vMName;
	}

	public void setVMName(final String vMName) {
		this.vMName = vMName;
	}	
	
	public String getDataCenter() {
		return this.dataCenter;
	}

	public void setDataCenter(final String dataCenter) {
		this.dataCenter = dataCenter;
	}
	
	public String getCluster() {
		return this.cluster;
	}

	public void setCluster(final String cluster) {
		this.cluster = cluster;
	}
	
	public boolean isVCSA() {
	    return isVCSA;
	}
	
	public void setVCSA(final boolean vcsa) {
	    this.isVCSA = vcsa;
	}
	
	/**
	 * Reads the vapp field, as setVirtualApp writes it.
	 */
	public boolean isVirtualApp(){
		return vapp;
	}

	public void setVirtualApp(final boolean vApp){
		this.vapp = vApp;
	}

    public boolean isvSanWitness() {
        return isvSanWitness;
    }

    public void setvSanWitness(boolean vSanWitness) {
        this.isvSanWitness = vSanWitness;
    }

    public String getUUID() {
        return uuid;
    }

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}
}
