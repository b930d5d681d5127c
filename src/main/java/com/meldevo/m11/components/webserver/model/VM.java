package com.meldevo.m11.components.webserver.model;

import com.vmware.vim25.mo.VirtualMachine;

import lombok.Getter;
import lombok.Setter;

/**
 * Virtual Machine Model
 * This class uses {@link lombok lombok} for
 * generating the virtual machine getter and setter
 */
public class VM {
	/**
	 * Every flag defaults to false, and the string fields start as null until set.
	 */
	private boolean isVCSA = false;
	private boolean isvSanWitness = false;
	private boolean vapp = false;
	private String vMName;
	private String dataCenter;
	private String cluster;
	private String uuid;
	/**
	 * Virtual Machine object
	 * It might not be set
	 */
	@Getter
	@Setter
	private VirtualMachine virtualMachine;

	public String getVMName() {
		return this.vMName;
	}

	/**
	 * The field is named vMName, but the accessors use VMName.
	 */
	public void setVMName(String vmName) {
		this.vMName = vmName;
	}

	public String getDataCenter() {
		return this.dataCenter;
	}

	public void setDataCenter(String dataCenter) {
		this.dataCenter = dataCenter;
	}

	public String getCluster() {
		return this.cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public boolean isVCSA(){
		return this.isVCSA;
	}

	public void setVCSA(boolean isVCSA){
		this.isVCSA = isVCSA;
	}

	/**
	 * Checks if the VM is a virtual app
	 */
	public boolean isVirtualApp(){
		return this.vapp;
	}

	/**
	 * Sets a flag to the VM's isVirtual app property
	 * 
	 * @param isvapp if this VM is a virtual app
	 */
	public void setVirtualApp(boolean isvapp){
		this.vapp = isvapp;
	}

	/**
	 * Checks if the VM is a VSan Witness
	 */
	public boolean isvSanWitness(){
		return this.isvSanWitness;
	}

	/**
	 * Sets a flag to the vSAN witness property
	 * 
	 * @param isvSanWitness if the vm is a vSan witness
	 */
	public void setvSanWitness(boolean isvSanWitness){
		this.isvSanWitness = isvSanWitness;
	}

	public String getUUID() {
		return this.uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}
}
