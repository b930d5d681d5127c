package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.form.Form;
import com.meldevo.m11.components.webserver.html.form.Input;

import org.apache.commons.lang3.StringUtils;

/**
 * Apc Form derives from the main Form and provides some basic customizations that we can rely on.
 * We can rely on a hidden field being set to allow the handler to detect what form has been posted.
 */
public class ApcForm extends Form {

   /**
    * Hidden field name every ApcForm posts, letting the handler tell which form was submitted.
    */
   public static final String kFormNameKey = "ApcHiddenFormNameField";

   /**
    * Constructor.
    *
    * @param formName
    * @param action only set on the form when not blank
    */
   public ApcForm(String formName, String action) {
      // add form name as a hidden field
      Input formNameField = new Input();
      formNameField.setType("hidden");
      formNameField.setValue(formName);
      formNameField.setName(kFormNameKey);
      
      // The hidden field is added first, so it precedes any fields the caller adds.
      add (formNameField);
      setMethod("post");
      
      // A blank or null action leaves the attribute unset, so the form posts back to the current
      // URL.
      if (StringUtils.isNotBlank(action)) {
         setAction(action);
      }
   }
}
