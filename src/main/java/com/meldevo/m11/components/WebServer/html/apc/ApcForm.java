package com.meldevo.m11.components.WebServer.html.apc;

import com.meldevo.m11.components.WebServer.html.form.Form;
import com.meldevo.m11.components.WebServer.html.form.Input;

/**
 * <B>ApcForm.java</B> adds the hidden field to the form so that the
 * calling name can be checked.
 */
public class ApcForm extends Form {

    /**
     * The is the key name that is used as the hidden field name that
     * will contain the name of the form.
     * '<HTML>
     * <BODY>
     * <%= new ApcForm("FormName", "Action").toHTML(PageContext) %>
     * </BODY>
     * </HTML>
     * '
     */
    public static final String kFormNameKey = "ApcHiddenFormNameField";

    // C O N S T R U C T O R S
    public ApcForm(String name, String action) {
        super();

        // The hidden field posts the form's name under kFormNameKey, so the receiving handler can
        // tell which form submitted the request.
        Input hidden = new Input();
        hidden.setType("hidden");
        hidden.setValue(name);
        // this value can be retrieved using the String constant
        // kFormNameKey
        hidden.setName(kFormNameKey);
        add(hidden);

        // POST is fixed for every ApcForm; callers only choose the action.
        setMethod("POST");
        setAction(action);
    }
}
