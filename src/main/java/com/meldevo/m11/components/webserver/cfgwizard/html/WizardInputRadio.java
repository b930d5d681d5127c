/*
 * Renders a group of radio buttons, one per option added, in insertion order. Each option gets a
 * div holding the button and its description, plus an optional thumbnail anchor wrapping both a
 * small image and an enlarged one. A button is checked when its Integer value, as text, matches
 * the session value's toString, so the session may hold either an Integer or a String.
 */
package com.meldevo.m11.components.webserver.cfgwizard.html;

import com.meldevo.m11.components.webserver.html.HTMLwithId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.html.form.RadioButton;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.html.util.Image;

import java.util.Vector;

public class WizardInputRadio extends WizardInput {


	/**
	 * Filled through addOption before rendering; the order here is the display order.
	 */
	private Vector<WizardInputRadioOption> options = new Vector();

	private String note;

	public WizardInputRadio(String inputId, String label, String validationNote, String note) {
		super(inputId, label, validationNote, note);
		this.note = note;
	}

	protected HTMLwithId setInput(PageContext context) {
		HTMLwithId input;
		
		input = new Division();

		String value = null;
		Object sessionValue = context.getSession().getAttribute(inputId);
		// A missing session value leaves value null, so no button is checked.
		if (sessionValue != null) {
			value = sessionValue.toString();
		}
		for (WizardInputRadioOption wiro : options) {
			Division divRadio = new Division();
			divRadio.setCssClass(inputId+"_div");

			Input radio = new RadioButton();
			radio.setName(inputId);
			radio.setTitle(wiro.getImgDescription());
			// The description text is used as the element id, so two options with the same
			// description get the same id.
			radio.setId(wiro.getDesc());
			// For example, a session value of Integer 2 and an option value of 2 both give "2", so
			// that button is checked.
			radio.setCheck(wiro.getValue().toString().equals(value));
			radio.setValue(wiro.getValue().toString());
			
			divRadio.add(radio);

			Division divRadioText = new Division();
			divRadioText.setCssClass(inputId+"_text");
			divRadioText.add(new Text(wiro.getDesc()));
			divRadio.add(divRadioText);


			Image img = null;
			// The thumbnail block is built only when img is non-blank after trimming.
			if(wiro.getImg() != null && ! wiro.getImg().trim().isEmpty()){
				Anchor a = new Anchor();
				a.setCssClass("thumbnail");

				img = new Image(wiro.getImg());
				img.setCssClass(inputId + "_img");
				// With inputId "UpsConfig" and value 2, the ids are UpsConfig_img2 and
				// UpsConfig_img2_lb.
				String thumbnailId = inputId + "_img" + wiro.getValue();
				img.setId(thumbnailId);
				// The anchor name is the enlarged image path; with the four-argument option this
				// is "", and an Image("") is still added.
				a.setName(wiro.getImgEnlarged());
				a.add(img);

				Image imgEnlarged = new Image(wiro.getImgEnlarged());
				imgEnlarged.setCssClass("lightboximg");
				imgEnlarged.setId(thumbnailId + "_lb");
				imgEnlarged.setTitle(wiro.getDesc());
				a.add(imgEnlarged);

				divRadio.add(a);
			}


			((Division) input).add(divRadio);
		}
		return input;
	}

	/**
	 * Leaves the enlarged image path as "".
	 */
	public void addOption(Integer value, String desc, String img, String imgDescription) {

		this.options.add(new WizardInputRadioOption(value, desc, img, imgDescription));
	}

	public void addOption(Integer value, String desc, String img, String imgDescription, String imgEnlarged) {

		this.options.add(new WizardInputRadioOption(value, desc, img, imgDescription, imgEnlarged));
	}
}
