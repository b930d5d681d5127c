package com.meldevo.pcns.userinterface;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration of all the supported hyperconverged environments.
 */
public enum HyperconvergedSupport {
    /**
     * The text of each constant is matched case-insensitively by fromINISetting.
     */
    NONE("none"),NUTANIX("nutanix"), SIMPLIVITY("simplivity"), HYPERFLEX("hyperflex"), VXRAIL("vxrail");
    
    @Getter
    private String iniSetting;
    
    private HyperconvergedSupport(String iniSetting) {
        this.iniSetting = iniSetting;
    }
    
    /**
     * Loop through the enum values to find one matching a given name.
     * @param setting the name of the hyperconverged environment being search for.
     * @return the HyperconvergedSupport if found, NONE otherwise.
     */
    public static HyperconvergedSupport fromINISetting(String setting) {
        // Unknown, null or empty settings fall back to NONE, so this method never returns null.
        HyperconvergedSupport support = NONE;

        for (HyperconvergedSupport hconSupport:values()) {
            if (StringUtils.equalsIgnoreCase(hconSupport.getIniSetting(), setting)) {
                support = hconSupport;
                break;
            }
        }

        return support;
    }
}
