package com.meldevo.m11.components.webserver.model;

import com.meldevo.m11.components.stdpowersource.CommunicationsStatusLogEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings for one UPS group: its NMCs, hosts with their outlet groups, command file options and
 * per-section SSH action flags.
 */
public class UPSSetup implements Serializable {

	private static final long serialVersionUID = -2864804488892427243L;

	/**
	 * Logger
	 */
	private static final Logger logger = LogManager.getLogger(UPSSetup.class);

	/**
	 * number of the group
	 */
	private int groupNo;

	/**
	 * HTML-escaped name of the group
	 */
	private String nameEsc;

	/**
	 * name of the group
	 */
	private String name;

	/**
	 * name of the NMC IP addresses (usually only one, but can be multiple with redundancy)
	 */
	private List<String> NMCList = new ArrayList<String>();

	/**
	 * how many UPS are needed to power the hosts
	 */
	private int upsRequiredForLoad = 1;

	/**
	 * whether command file support is enabled
	 */
	private boolean cmdFileEnabled;
	
	/**
	 * the path to the command file
	 */
	private String cmdFilePath;
	
	private int cmdFileDuration;
	
	private int cmdFileDelay = 0;

	private boolean executeCommandFileAfterHostShutdown = false;

	/**
	 * whether the local machine should enter/be included in the shutdown sequence
	 */
	private boolean localMachineShutdownEnabled = true;

	/**
	 * whether the virtual hosts should be started, shut down, or migrated
	 */
	private boolean virtualHostsShutdownEnabled = false;

	/**
	 * whether shutdown is enabled when power redundancy is lost
	 */
	private boolean redundancyLostShutdownEnabled;	
	
	private Boolean turnOffUps = false;

	private Boolean turnOffSOG = false;
	
	private VMSettings vmSettings = new VMSettings();

	private Map<String, Boolean> sshSettings = new HashMap<String, Boolean>();

	/**
	 * A linked hash map of host IP (or Hostname) and their mapped outlet groups
	 * This maintains the insertion order of the hosts
	 * If a host IP (or hostname) has been added with {@code null} value,
	 * it will not be assigned to any outlet groups
	 */
	private LinkedHashMap<String, Integer> HostList = new LinkedHashMap<String, Integer>();

	/**
	 * List of NMC's and their comm failed or not
	 */
	private List<CommunicationsStatusLogEntry> logs;

	/**
	 * List of NMC's which have outlet groups
	 */
	private List<String> NMCWithOGList = new ArrayList<String>();

	private Boolean configMixed = false;

	public UPSSetup() {		
		logs = new ArrayList<CommunicationsStatusLogEntry>();
	}

	public String getName() {
		return name;
	}

	public String getNameEsc() {
		return nameEsc;
	}

	public void setName(String name) {
		this.name = name;
		// The escaped copy is kept in step with name only through this setter.
		this.nameEsc = StringEscapeUtils.escapeHtml4(name);
	}	

	public List<String> getNMCList() {
		return NMCList;
	}

	/**
	 * Duplicates are not filtered, so adding the same NMC twice counts as two UPS.
	 */
	public void addNMC(String NMC) {
		NMCList.add(NMC);
	}	

	public int getUpsRequiredForLoad() {
		return upsRequiredForLoad;
	}

	/**
	 * @return number of redundant UPS (total UPS - required UPS), or 0 if there are
	 *         fewer UPS than required
	 */
	public int getNumberOfRedundantUPS() {

		// Never negative: 3 UPS with 2 required gives 1, and 1 UPS with 2 required gives 0.
		int redundantUPS = 0;

		int totalUPSInGrp = getTotalNumberOfUPS();	    

		if(totalUPSInGrp >= upsRequiredForLoad){
			redundantUPS = totalUPSInGrp - upsRequiredForLoad;
		}

		return redundantUPS;
	}

	public void setUpsRequiredForLoad(int upsRequiredForLoad) {
		this.upsRequiredForLoad = upsRequiredForLoad;
	}

	public boolean getCmdFileEnabled() {
		return cmdFileEnabled;
	}

	public void setCmdFileEnabled(boolean cmdFileEnabled) {
		this.cmdFileEnabled = cmdFileEnabled;
	}

	/**
	 * @return the cmdFilePath
	 */
	public String getCmdFilePath() {
		return cmdFilePath;
	}

	/**
	 * @param cmdFilePath the cmdFilePath to set
	 */
	public void setCmdFilePath(String cmdFilePath) {
		this.cmdFilePath = cmdFilePath;
	}

	public int getCmdFileDuration() {
		return cmdFileDuration;
	}

	/**
	 * @param cmdFileDuration the cmdFileDuration to set
	 */
	public void setCmdFileDuration(int cmdFileDuration) {
		this.cmdFileDuration = cmdFileDuration;
	}

	public int getCmdFileDelay() {
		return cmdFileDelay;
	}


	public void setCmdFileDelay(int cmdFileDelay) {
		this.cmdFileDelay = cmdFileDelay;
	}

	public boolean isExecuteCommandFileAfterHostShutdown() {
		return executeCommandFileAfterHostShutdown;
	}

	public void setExecuteCommandFileAfterHostShutdown(boolean executeCommandFileAfterHostShutdown) {
		this.executeCommandFileAfterHostShutdown = executeCommandFileAfterHostShutdown;
	}

	public boolean getLocalMachineShutdownEnabled() {
		return localMachineShutdownEnabled;
	}

	public void setLocalMachineShutdownEnabled(boolean localMachineShutdownEnabled) {
		this.localMachineShutdownEnabled = localMachineShutdownEnabled;
	}

	public boolean isVirtualHostsShutdownEnabled() {
		return virtualHostsShutdownEnabled;
	}

	public void setVirtualHostsShutdownEnabled(boolean virtualHostsShutdownEnabled) {
		this.virtualHostsShutdownEnabled = virtualHostsShutdownEnabled;
	}

	public VMSettings getVMSettings() {
		return vmSettings;
	}

	public boolean getRedundancyLostShutdownEnabled() {
		return this.redundancyLostShutdownEnabled;
	}

	public void setRedundancyLostShutdownEnabled(boolean redundancyLostShutdownEnabled) {
		this.redundancyLostShutdownEnabled = redundancyLostShutdownEnabled;
	}    

	/**
	 * @return count of UPS in the system
	 */
	public int getTotalNumberOfUPS() {

		int ups = 0;

		// NMCList is initialised at construction, so this is null only if it was replaced by
		// reflection or deserialization.
		if(NMCList != null){
			ups = NMCList.size();
		}

		return ups;
	}

	/**
	 * Checks if given NMC IP is contained in a
	 * UPS group
	 * @param NMC
	 * @return
	 */
	public Boolean containsNMC(String NMC){
		return this.NMCList.contains(NMC);
	}

	/**
	 * Returns the index of the log entry with the same IP, or -1
	 * @param entry
	 * @return
	 */
	public Integer getIndexEntry(CommunicationsStatusLogEntry entry){

		int result = -1;
		int index = 0;
		//Find entry if it exists
		for(CommunicationsStatusLogEntry e: logs){
			// Throws NullPointerException if the given entry has a null IP; a log entry with a
			// null IP only matches by equals from the given side.
			if(entry.getIp().equals(e.getIp())){
				return index;
			}
			index++;
		}

		return result;
	}

	/**
	 * Replaces the log entry with the same IP, or adds it
	 * @param entry
	 */
	public void addEntry(CommunicationsStatusLogEntry entry){

		// Keeps at most one entry per IP as long as entries are only added here.
		int index = getIndexEntry(entry);

		// A non-negative index already means the list is non-empty, so the size check adds
		// nothing.
		if(index != -1  && logs.size() > 0){
			logs.set(index, entry);
		} else {		
			logs.add(entry);			
		}			
	}	

	public List<CommunicationsStatusLogEntry> getNMCsWithStatus(){	    
		return logs;
	}

	/**
	 * @param groupNo
	 */
	public void setGroup(int groupNo){	    
		this.groupNo = groupNo;
	}

	public int getGroup(){	    
		return this.groupNo;
	}    

	/**
	 * @param turnOffUps
	 */
	public Boolean getTurnOffUps() {
		return turnOffUps;
	}

	/**
	 * @param turnOffUps
	 */
	public void setTurnOffUps(Boolean turnOffUps) {
		this.turnOffUps = turnOffUps;
	}
	
	/**
	 * Get turn Off SOG Settings
	 * @return TURN_OFF_SOG
	 */
	public Boolean getTurnOffSOG() {
		return turnOffSOG;
	}

	/**
	 * Set the turn off SOG setting
	 * @param turnOffOGs
	 */
	public void setTurnOffSOG(Boolean turnOffOGs) {
		this.turnOffSOG = turnOffOGs;
	}

	/**
	 * @param NMC_IP
	 */
	public void addNMCWithOG(String NMC_IP){
		// Keeps the list free of duplicates, unlike NMCList.
		if(!this.NMCWithOGList.contains(NMC_IP)) {
			this.NMCWithOGList.add(NMC_IP);
		}
	}

	/**
	 * @param ip
	 */
	public Boolean hasOutletGroups(String ip){
		return this.NMCWithOGList.contains(ip);
	}

	public Boolean hasSetupNMCSWithOG(){
		return (this.NMCWithOGList.size() > 0);
	}

	public Boolean isConfigMixed() {
		return this.configMixed;
	}

	/**
	 * @param set
	 */
	public void setConfigMixed(boolean set) {
		this.configMixed = set;
	}

	/**
	 * Returns set of all host IP's present in this group
	 */
   public LinkedHashSet<String> getHosts() {
       // Returns a copy, so changes to the set do not affect the group, but it still keeps
       // insertion order.
       return new LinkedHashSet<>(HostList.keySet());
   }

	/**
	 * Returns a linked hash map of host IP's and their
	 * mapped outlet groups
	 * If a host is not present in any outlet groups,
	 * the corresponding value would be {@code null}
	 */
   public Map<String, Integer> getHostsMap() {
       // Returns the live map, so callers can change the hosts of this group through it.
       return HostList;
   }

	/**
	 * Returns the hosts mapped to the given outlet group
	 * @param outlet outlet group number
	 */
	public LinkedHashSet<String> getHosts(int outlet){	    
		logger.debug("getHosts:" + outlet);
		LinkedHashSet<String> rhosts = new LinkedHashSet<String>();
		for (Map.Entry<String, Integer> entry : this.HostList.entrySet()) {
			// Hosts mapped to null belong to no outlet group and are skipped; the null check stops
			// auto-unboxing from throwing.
			if(entry.getValue() != null && outlet == entry.getValue()){
				rhosts.add(entry.getKey());
			}
		}
		return rhosts;
	}

	/**
	 * Checks if any of the host in this UPS group
	 * has any outlet group mapping
	 * @return
	 */
	public boolean hasHostsOnOutlets(){
		for (Map.Entry<String, Integer> entry : this.HostList.entrySet()) {
			if(entry.getValue() != null){
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a host IP with it's mapped outlet group
	 * If host is not associated with any outlet group,
	 * it's value would default to null
	 * @param host
	 * @param outlet group number
	 */
	public void addHost(String host, Integer outlet) {
		// Adding a host that already exists replaces its outlet and keeps its first insertion
		// position.
		this.HostList.put(host, outlet);
	}

	/**
	 * Puts (or updates existing) a section-id -> bool
	 * value which represents SSH action execution
	 * @param sectionName section id
	 * @param value boolean
	 */
	public void setSSHSetting(String sectionName, Boolean value) {
		if(StringUtils.isEmpty(sectionName)) {
			throw new IllegalArgumentException("Section name can't be null or empty");
		}
		this.sshSettings.put(sectionName, value);
	}

	/**
	 * Sets the entire SSH settings Map
	 * @param map SSH Settings map
	 */
	public void setSSHSettings(Map<String, Boolean> map) {
		// Copies the map, so later changes to the caller's map do not reach this group; a null map
		// throws NullPointerException.
		this.sshSettings = new HashMap<String, Boolean>(map);
	}

	/**
	 * Gets a copy of all SSH settings
	 * @return -- Map of boolean values against section id
	 */
	public Map<String, Boolean> getSSHSettings(){
		return new HashMap<String, Boolean>(this.sshSettings);
	}

	/**
	 * Gets SSH settings for given section name
	 * @param sectionName SSH Setting Section id
	 * @return SSH Setting boolean value
	 */
	public boolean getSSHSetting(String sectionName) {
		// Unboxing throws NullPointerException when the section is missing or was stored with a
		// null value.
		return this.sshSettings.get(sectionName);
	}

	/**
	 * Removes SSH Settings for given section name
	 * @param sectionName section id to remove
	 */
	public void removeSSHSetting(String sectionName) {
		this.sshSettings.remove(sectionName);
	}

    @Override
    public String toString() {
        // Shows the raw name, not the HTML-escaped one.
        return groupNo + ":" + name + " NMCs:" + NMCList + " Hosts:" + HostList;
    }
}
