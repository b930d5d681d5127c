/*
 * Radio button form value with a group name and a checked flag. The full constructor sets the CSS
 * class, read-only state and value before checked.
 */
package com.meldevo.m11.components.http.servlet.helper;

public class RadioButtonValue extends Value {

	private boolean checked;
	private String name;

	public RadioButtonValue(String id, String name, boolean isReadonly, String disabled, String value, boolean checked) {
		super(id);
		this.name = name;
		// The disabled argument is a CSS class name, not a flag; null adds no class.
		if (null != disabled) {
			this.addcssClass(disabled);
		}
		setReadOnly(isReadonly);
		setValue(value);
		this.checked = checked;
	}

	public RadioButtonValue() {
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public boolean isRadioButtonValue() {
		return true;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return this.checked;
	}
}
