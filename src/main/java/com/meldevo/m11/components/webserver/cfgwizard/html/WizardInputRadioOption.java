/*
 * Holds the data for one radio option: its Integer value, description text, thumbnail path,
 * tooltip text and enlarged image path. Fields are set only in the constructors.
 */
package com.meldevo.m11.components.webserver.cfgwizard.html;

public class WizardInputRadioOption {

	private Integer value;
	private String desc;
	private String img;
	private String imgDescription;
	private String imgEnlarged;
	
	public WizardInputRadioOption(Integer value, String desc, String img, String imgDescription) {
		super();
		this.value = value;
		this.desc = desc;
		this.img = img;
		this.imgDescription = imgDescription;
		// An empty string rather than null, so WizardInputRadio can pass it to the anchor and
		// image without a null check.
		this.imgEnlarged = "";
	}

	// This constructor supports the usage of enlarged thumbnails.
	public WizardInputRadioOption(Integer value, String desc, String img, String imgDescription, String imgEnlarged) {
		super();
		this.value = value;
		this.desc = desc;
		this.img = img;
		this.imgDescription = imgDescription;
		this.imgEnlarged = imgEnlarged;
	}

	public Integer getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}

	public String getImg() {
		return img;
	}

	public String getImgDescription() {
		return imgDescription;
	}

	public String getImgEnlarged() { 
		return imgEnlarged;
	}

	

}
