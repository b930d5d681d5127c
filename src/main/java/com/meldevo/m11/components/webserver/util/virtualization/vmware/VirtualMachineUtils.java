package com.meldevo.m11.components.webserver.util.virtualization.vmware;

import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.NetIpConfigInfo;
import com.vmware.vim25.NetIpConfigInfoIpAddress;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Regroup useful methods for operations on virtual machines
 * 
 */
public class VirtualMachineUtils {

    private static final Logger logger = LogManager.getLogger(VirtualMachineUtils.class);
    /**
     * Anchored and case-sensitive: "vCLS-1" matches, "vcls-1" does not.
     */
    private static final String VCLS_VM_PATTERN = "^vCLS.*";

    private Pattern vClsPattern;
    private Matcher vClsMatcher;

    /**
     * Checks if a VM is connected
     *
     * @param vm
     *            the VM to check
     * @return true if the VM is connected
     */
    public boolean isConnected(VirtualMachine vm) {
        // A null VM or runtime gives false. Any exception while reading the runtime is logged and
        // also gives false.
        boolean fConnected = false;

        // Sometimes a RuntimeException occurs here if there were issues retrieving information so catch it.
        try {
            if (vm != null && vm.getRuntime() != null) {
                logger.debug("isConnected() - VM: {}", vm.getName());

                if (vm.getRuntime().getConnectionState() == VirtualMachineConnectionState.connected) {
                    fConnected = true;

                }
                else {
                    logger.debug("isConnected() - not connected");
                }

            }
        }
        catch (RuntimeException e) {
            logger.error("isConnected() - RuntimeException: " + e);
        }
        // added this catch as getRunTime can also throw Exception
        catch (Exception e) {
            logger.error("isConnected() - Exception: " + e);
        }

        return fConnected;

    }

    public boolean isPoweredOff(@NonNull VirtualMachine vmSystem) {
        // Unlike the other checks, exceptions from reading the runtime propagate. A missing
        // runtime counts as powered off. Any state other than poweredOff, such as suspended, gives
        // false.
        boolean fPoweredOff = false;

        VirtualMachineRuntimeInfo runtimeInfo = null;

        logger.debug("isPoweredOff() - VM: {}", vmSystem.getName());

        // Get info about power state
        if (vmSystem.getRuntime() != null) {
            runtimeInfo = vmSystem.getRuntime();

            if (runtimeInfo.getPowerState().equals(VirtualMachinePowerState.poweredOff)) {
                fPoweredOff = true;
            }
        }
        else {
            // if we can't get run time, assume powered off
            fPoweredOff = true;
        }

        logger.debug("isPoweredOff() - end, VM: {}, Powered Off: {}", vmSystem.getName(), fPoweredOff);

        return fPoweredOff;
    }

    /**
     * Checks if the VM is powered on
     *
     * @param vm
     *            the VM to check
     * @return true if the VM is powered on, false otherwise.
     */
    public boolean isPoweredOn(VirtualMachine vm) {
        // True only when powered on and connected, so a powered-on but disconnected VM gives
        // false. Exceptions are logged and give false.
        boolean fPoweredOn = false;
        // Sometimes a RuntimeException occurs here if there were issues retrieving information so catch it.
        try {
            if (vm != null && vm.getRuntime() != null) {
                logger.debug("isPoweredOn() - VM: {} ", vm.getName());

                if (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn) {

                    VirtualMachineConnectionState connectionState = vm.getRuntime().getConnectionState();
                    if (connectionState == VirtualMachineConnectionState.connected) {
                        fPoweredOn = true;
                    }
                    else {
                        logger.debug("isPoweredOn() - not connected state: {} ", connectionState);
                    }
                }
                else {
                    logger.debug("isPoweredOn() - not powered on");
                }
            }
        }
        catch (RuntimeException e) {
            logger.error("isPoweredOn() - RuntimeException: " + e);
        }
        // added this catch as getRunTime can also throw Exception
        catch (Exception e) {
            logger.error("isPoweredOn() - Exception: " + e);
        }

        logger.debug("isPoweredOn() - end, result: {}", fPoweredOn);

        return fPoweredOn;
    }

    public VirtualMachine getVirtualMachineFromVMName(ServiceInstance serviceInstance, String vmName)
            throws InvalidProperty, RuntimeFault, RemoteException {
        logger.debug("getVirtualMachineFromVMName() - start, serviceInstance: {}, vmName: {}", serviceInstance, vmName);
        // Matches by name only; null when no VM has that name.
        VirtualMachine vm = (VirtualMachine) new InventoryNavigator(serviceInstance.getRootFolder())
                .searchManagedEntity("VirtualMachine", vmName);

        // VM not found
        if (vm == null) {
            logger.debug("getVirtualMachineFromVMName() - unable to find VM: {} in inventory", vmName);

        }

        logger.debug("getVirtualMachineFromVMName() - end");

        return vm;
    }

    public Set<VirtualMachine> getVirtualMachinesStartingWith(@NonNull ServiceInstance serviceInstance,
            @NonNull String startWith) throws RemoteException {
        // A HashSet, so the result has no order.
        Set<VirtualMachine> vms = new HashSet<VirtualMachine>();

        // Retrieve a full VM details from vCenter based on VM name
        logger.debug("getVirtualMachinesStartingWith() - looking for VMs beginning with {}", startWith);
        ManagedEntity[] mes = new InventoryNavigator(serviceInstance.getRootFolder())
                .searchManagedEntities("VirtualMachine");
        for (ManagedEntity me : mes) {
            VirtualMachine vm = (VirtualMachine) me;
            // Case-insensitive prefix match; a VM with a null name is skipped.
            if (StringUtils.startsWithIgnoreCase(vm.getName(), startWith)) {
                vms.add(vm);
            }
        }

        return vms;
    }

    /**
     * Retrieve IP addresses of a VM.
     * VMs should be powered on and have VMTools running, before calling this method.
     *
     * @param vm the VM to check
     * @return set of unique IP address strings
     */
    public Set<String> getIPAddressesForVM(@NonNull VirtualMachine vm) {
        // Throws IllegalStateException both when the guest reports no NICs and when no NIC yields
        // any address. Duplicate addresses across NICs collapse into one entry.
        Set<String> ipAddresses = new HashSet<>();

        logger.debug("getIPAddressesForVM() - Looking for NICs for VM: {}", vm.getName());
        GuestInfo guestInfo = vm.getGuest();
        GuestNicInfo[] nics = guestInfo.getNet();

        if (nics != null) {
            for (GuestNicInfo nicInfo : nics) {
                // Check for yet established NicInfo. If not found, skip this iteration
                if (nicInfo == null || nicInfo.getNetwork() == null) {
                    logger.debug("getIPAddressesForVM() - NIC or configured network for NIC is null {}, skipping this NIC {}", nicInfo);
                    continue;
                }
                logger.debug("getIPAddressesForVM() - Looking for IP addresses for NIC: {}", nicInfo.getNetwork());
                // NICs without a network were skipped above. A NIC without IP configuration is
                // logged and skipped without ending the loop.
                NetIpConfigInfo ipConfigInfo = nicInfo.getIpConfig();
                if (ipConfigInfo == null) {
                    logger.error("getIPAddressesForVM() - failed to retrieve IP configuration for NIC: {}", nicInfo.getNetwork());
                } else {
                    NetIpConfigInfoIpAddress[] ipAddrConfigInfo = ipConfigInfo.getIpAddress();

                    // A null address list counts as empty.
                    for (NetIpConfigInfoIpAddress ipaddressconfig : ipAddrConfigInfo != null ? ipAddrConfigInfo : new NetIpConfigInfoIpAddress[0]) {
                        logger.debug("getIPAddressesForVM() - VM: {}, IP: {}", vm.getName(), ipaddressconfig.ipAddress);
                        ipAddresses.add(ipaddressconfig.getIpAddress());
                    }
                }
            }
            // exception should be thrown if no ip address have been found for this VM
            if (ipAddresses.isEmpty()) {
                logger.debug("getIPAddressesForVM() - Failed to get IP details for any VM.");
                throw new IllegalStateException("No IP details for OVCs retrieved.");
            }

        } else {
            logger.debug("getIPAddressesForVM() - Failed to get GuestNicInfo. VM is possibly offline.");
            throw new IllegalStateException("VM is offline. Can't enumerate IP addresses.");
        }

        return ipAddresses;
    }

    /**
     * Method return true if provided IP is one of the IPs for provided VM. False, otherwise.
     *
     * @param ip supposed IP of VM
     * @param vm VM to check for IP
     * @return boolean
     */
    public boolean isVmIp(@NonNull String ip, @NonNull VirtualMachine vm) {
        boolean isVmIp = false;
        logger.debug("isVmIp() - checking VM {} for NIC with IP: {}", vm.getName(), ip);
        try {
            // Exact string match. An offline VM or one with no address gives false instead of the
            // exception.
            isVmIp = getIPAddressesForVM(vm).contains(ip);
        } catch (IllegalStateException e) {
            logger.debug("isVmIp() - VM in invalid state for checking IP address(es)", vm.getName());
        }
        return isVmIp;
    }

    /**
     * Method returns true if VM is vCLS VM and false otherwise
     *
     * @param vm the VM to check
     * @return boolean
     */
    public boolean isVClsVm(@NonNull VirtualMachine vm) {
        boolean isVclsVm = false;
        try {
            // A null name throws NullPointerException from the matcher; it is caught here and the
            // VM counts as not vCLS.
            isVclsVm = checkVCLsVmName(vm.getName());
            logger.debug("isVClsVm() - VM {} is vCLS VM: {}", vm.getName(), isVclsVm);
        } catch (NullPointerException e) {
            logger.error("isVClsVm() - failed to retrieve VM name, error: {}", e);
        }
        return isVclsVm;
    }

    /**
     * The method checks if a VM name matches the vCLS pattern
     *
     * @param vmName the VM name to check
     * @return true if the VM is a vCLS VM
     */
    public boolean checkVCLsVmName(String vmName) {
        // Compiled on the first call and kept on the instance for later calls.
        if (vClsPattern == null || vClsMatcher == null) {
            vClsPattern = Pattern.compile(VCLS_VM_PATTERN);
            vClsMatcher = vClsPattern.matcher("");
        }
        return vClsPattern.matcher(vmName).matches();
    }

    /**
     * The method filters out all VMs from the supplied list that are matching the
     * vCLS pattern
     *
     * @param vmList the original VM list
     * @return list of VMs whose names do not match the vCLS pattern
     */
    public List<VirtualMachine> filterOutVCLSVms(List<VirtualMachine> vmList) {
        logger.debug("filterOutVCLSVms() - start");
        // A null or empty list is returned as the same reference; otherwise a new list is built.
        if (vmList == null || vmList.isEmpty()) {
            logger.debug("filterOutVCLSVms() - list is null or empty");
            return vmList;
        }
        logger.debug("filterOutVCLSVms() - start, retrieved vmList of size {}", vmList.size());
        return vmList.stream()
                .filter(vm -> !isVClsVm(vm))
                .collect(Collectors.toList());
    }

    /**
     * Method filters out VMs matching the vCLS pattern from the provided list of
     * {@link PrioritizedVM} ojbects.
     *
     * @param vmList list of {@link PrioritizedVM} objects to filter out VMs from
     * @return A filtered list of {@link PrioritizedVM} objects that contain {@link VirtualMachine}
     * objects whose names do not match the vCLS pattern
     */
    public List<PrioritizedVM> filterOutVCLSVmsFromPrioritizedVMList(List<PrioritizedVM> vmList) {
        logger.debug("filterOutVCLSVmsFromPrioritizedVMList() - start");
        if (vmList == null || vmList.isEmpty()) {
            logger.debug("filterOutVCLSVmsFromPrioritizedVMList() - list is null or empty");
            return vmList;
        }
        logger.debug("filterOutVCLSVmsFromPrioritizedVMList() - start, retrieved vmList of size {}", vmList.size());
        List<PrioritizedVM> filteredList = vmList.stream()
                .filter(vm -> {
                    // Virtual apps are always kept; an entry with no VirtualMachine is dropped.
                    if (vm.isVirtualApp()) {
                        return true;
                    }
                    VirtualMachine virtualMachine = vm.getVirtualMachine();
                    if (virtualMachine == null) {
                        logger.warn("filterOutVCLSVmsFromPrioritizedVMList() - unable to retrieve VirtualMachine for {}",
                                virtualMachine);
                        return false;
                    }
                    return !isVClsVm(virtualMachine);
                }
                )
                .collect(Collectors.toList());
        return filteredList;
    }

}
