/*
 * Builds HTML object trees for settings forms and status messages. Most builders return a
 * "labelvaluediv" row made of a "label" span and, usually, a "value" span. Input rows link the
 * label's for attribute to the control's id and add the jQuery UI class "ui-corner-all". The short
 * overloads fill in defaults and pass everything to the longest overload of their family, which
 * does all the work. The warning, error and info builders return boxes hidden with display: none,
 * so page script has to show them. Nothing is kept between calls, but some builders change
 * elements that the caller passes in.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Label;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Button;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.html.form.Option;
import com.meldevo.m11.components.webserver.html.form.Password;
import com.meldevo.m11.components.webserver.html.form.RadioButton;
import com.meldevo.m11.components.webserver.html.form.Select;
import com.meldevo.m11.components.webserver.html.form.TextInput;
import com.meldevo.m11.components.webserver.html.list.ListItem;
import com.meldevo.m11.components.webserver.html.list.UnOrderedList;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.html.util.Image;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class FormHelper {

    /**
     * Shows the current value in a disabled text input, so the user can read it but not edit it.
     * Browsers also leave disabled controls out of a form submit. Next to it sits an image link
     * whose href is "#" and whose id is changePasswordButtonId, which gives client script
     * something to bind to. The title appears as the image tooltip.
     */
    public static HTML getChangePasswordDiv(String label, String title, String changePasswordButtonId, String changePwTextFieldName,
            String changePwTextFieldValue) {
        TextInput changepwTextInput = new TextInput();
        changepwTextInput.setDisable(true);
        changepwTextInput.setValue(changePwTextFieldValue);
        changepwTextInput.setName(changePwTextFieldName);
        // The label text goes through the overload that takes a prebuilt Input. That overload
        // links the label only if the input already has an id, and this input is never given one
        // here.
        Division passwordDiv = FormHelper.createLabelTextInputValueDiv(null, label, changepwTextInput, null);

        final Anchor changepwButton = new Anchor();
        changepwButton.setId(changePasswordButtonId);
        changepwButton.setCssClass("changePasswordLink");
        changepwButton.setHypertextReference("#");

        final Image changepwImg = new Image("/images/changepw.png");
        changepwImg.setId("changePasswordImg");
        changepwImg.setCssClass("changePasswordImg");
        changepwImg.setTitle(title);
        changepwButton.add(changepwImg);

        passwordDiv.add(changepwButton);
        return passwordDiv;
    }

    /**
     * Explicit defaults of maxlength 255 and size 34 are passed, so the maxLength + 2 size rule in
     * the full builder never applies. The value is null, so the password field starts empty. The
     * id is null, so the field's id falls back to fieldName.
     */
    public static Division createPasswordDiv(final String label, final String fieldName) {
        return createLabelTextInputValueDiv(null, label, null, null, fieldName, null, 255, 34, null, true);
    }

    /**
     * Uses the same defaults as createPasswordDiv, but builds a plain text input that is prefilled
     * with value.
     */
    public static Division createInputDiv(final String value, final String label, final String fieldName) {
        return createLabelTextInputValueDiv(null, label, value, null, fieldName, null, 255, 34, null, false);
    }

    public static Division createServerIPDiv(final String value, final String label, final String fieldName) {
        String serverIpValue = value;
        // strip brackets around IPv6 addresses
        if (serverIpValue != null && serverIpValue.indexOf(':') != -1 && (serverIpValue.startsWith("[") || serverIpValue.endsWith("]"))) {
            serverIpValue = serverIpValue.replaceAll("\\[", "").replaceAll("\\]", "");
        }
        return createLabelTextInputValueDiv(null, label, serverIpValue, null, fieldName, null, 255, 34, null);
    }

    /**
     * The first text argument, inputValue, goes unescaped into the "label" span. The inputLabel
     * goes into the "value" span after escapeHtml4, so "a<b" shows as literal text (a&lt;b) and is
     * not read as markup.
     */
    public static Division createLabelValueDiv(final String divId, final String inputValue, final String inputLabel, final String units) {
        final Division labelvaluediv = new Division();
        labelvaluediv.setCssClass("labelvaluediv");
        // A divId that is null, empty or only whitespace is treated as absent, and no id is set.
        // Every row builder in this class uses the same test.
        if (divId != null && !divId.trim().isEmpty()) {
            labelvaluediv.setId(divId);
        }

        final Span span1 = new Span(inputValue);
        labelvaluediv.add(span1);
        span1.setCssClass("label");

        final Span span2 = new Span(StringEscapeUtils.escapeHtml4(inputLabel));
        labelvaluediv.add(span2);
        span2.setCssClass("value");
        if (units != null && !units.trim().isEmpty()) {
            final Span span3 = new Span(units);
            // The units span is nested inside the value span, not added beside it, so the unit
            // shows up in the same column right after the value.
            span2.add(span3);
            span3.setCssClass("unit");
        }
        return labelvaluediv;
    }

    /**
     * Wraps an Input that the caller has already built, and changes it in place by adding a class
     * and turning autocomplete off. The input must not be null, because addClass would then throw
     * a NullPointerException. Set its id before calling, since the label is linked only to an id
     * that exists at this point.
     */
    public static Division createLabelTextInputValueDiv(final String divId, final String inputValue, final Input input, final String units) {
        final Division labelvaluediv = new Division();
        labelvaluediv.setCssClass("labelvaluediv");
        if (divId != null && !divId.trim().isEmpty()) {
            labelvaluediv.setId(divId);
        }

        final Span span1 = new Span();
        labelvaluediv.add(span1);
        span1.setCssClass("label");
        final Label label = new Label(inputValue);
        span1.add(label);

        final Span span2 = new Span();
        labelvaluediv.add(span2);
        span2.setCssClass("value");
        span2.add(input);

        // Jquery UI
        input.addClass("ui-corner-all");
        input.setAutoComplete(false);

        if (input.getId() != null && !input.getId().trim().isEmpty()) {
            label.setFor(input.getId());
        }

        if (units != null && !units.trim().isEmpty()) {
            final Span span3 = new Span(units);
            span2.add(span3);
            span3.setCssClass("unit");
        }
        return labelvaluediv;
    }

    public static Division createLabelTextInputValueDiv(final String divId, final String label, final String inputValue, final String id,
            final String name, final String cssClass, final Integer maxLength, final Integer size, final String units, final String title) {
        // Passes isPassword=false, so the row always gets a plain text input. The title is passed
        // through unchanged.
        return createLabelTextInputValueDiv(divId, label, inputValue, id, name, cssClass, maxLength, size, units, false, title);
    }

    public static Division createLabelTextInputValueDiv(final String divId, final String label, final String inputValue, final String id,
            final String name, final String cssClass, final Integer maxLength, final Integer size, final String units) {
        // Passes false and a null title, so the row gets a text input with no tooltip.
        return createLabelTextInputValueDiv(divId, label, inputValue, id, name, cssClass, maxLength, size, units, false, null);
    }

    /**
     * Passes a null title and keeps the caller's choice between a password field and a text field.
     */
    public static Division createLabelTextInputValueDiv(final String divId, final String label, final String inputValue, final String id,
            final String name, final String cssClass, final Integer maxLength, final Integer size, final String units, final boolean isPassword) {
        return createLabelTextInputValueDiv(divId, label, inputValue, id, name, cssClass, maxLength, size, units, isPassword, null);
    }

    /**
     * Full builder that the shorter overloads and createPasswordDiv, createInputDiv and
     * createServerIPDiv all end in. It creates the label, then the input, links them through an
     * id, and applies styling, length limits, units and title in that order.
     */
    public static Division createLabelTextInputValueDiv(final String divId, final String label, final String inputValue, final String id,
            final String name, final String cssClass, final Integer maxLength, final Integer size, final String units, final boolean isPassword,
            final String title) {
        final Division labelvaluediv = new Division();
        labelvaluediv.setCssClass("labelvaluediv");
        if (divId != null && !divId.trim().isEmpty()) {
            labelvaluediv.setId(divId);
        }

        final Span span1 = new Span();
        labelvaluediv.add(span1);
        span1.setCssClass("label");
        final Label labelOb = new Label(label);
        span1.add(labelOb);

        final Span span2 = new Span();
        labelvaluediv.add(span2);
        span2.setCssClass("value");
        Input input;
        // Both control types are built with name, which is the key the browser submits for this
        // field.
        if (isPassword) {
            input = new Password(name);
        } else {
            input = new TextInput(name);
        }

        input.setAutoComplete(false);
        span2.add(input);
        input.setValue(inputValue);

        // If no usable id is given, the input name becomes the id, so the label is linked in every
        // case. For example, name "port" with id null gives id "port" and label for="port".
        if (id != null && !id.trim().isEmpty()) {
            input.setId(id);
            labelOb.setFor(id);
        } else {
            input.setId(name);
            labelOb.setFor(name);
        }

        // Jquery UI
        input.addClass("ui-corner-all");

        if (cssClass != null && !cssClass.trim().isEmpty()) {
            input.addClass(cssClass);
        }

        // Worked examples: maxLength 5 with size null gives maxlength "5" and size "7". maxLength
        // 5 with size 10 gives size "10". maxLength null or 0 or less sets no maxlength, and any
        // size comes only from the size argument. If maxLength is Integer.MAX_VALUE, maxLength + 2
        // wraps around to a negative number.
        if (maxLength != null && maxLength > 0) {
            input.setMaxLength(maxLength.toString());
            if (size == null) {
                input.setSize(Integer.valueOf(maxLength + 2).toString());
            }
        }
        // Runs after the derived size, so a positive size always wins. A size of 0 or less adds no
        // size attribute, and because size is not null it also blocks the derived value.
        if (size != null && size > 0) {
            input.setSize(size.toString());
        }

        if (units != null && !units.trim().isEmpty()) {
            final Span span3 = new Span(units);
            span2.add(span3);
            span3.setCssClass("unit");
        }

        if (title != null && !title.trim().isEmpty()) {
            input.setTitle(title);
        }

        return labelvaluediv;
    }

    /**
     * Unlike the other rows, this one puts the radio button and its label inside the "label" span,
     * with the label wrapped in an unclassed inner span, and adds no "value" span.
     */
    public static Division createLabelRadioButtonValueDiv(final String divId, final String inputLabel, final String inputValue, final boolean isChecked,
            final String id, final String name) {
        final Division labelvaluediv = new Division();
        labelvaluediv.setCssClass("labelvaluediv");
        if (divId != null && !divId.trim().isEmpty()) {
            labelvaluediv.setId(divId);
        }

        final Span span1 = new Span();
        labelvaluediv.add(span1);
        span1.setCssClass("label");
        final RadioButton radioButton = new RadioButton(name);
        span1.add(radioButton);

        final Span span2 = new Span();
        span1.add(span2);
        final Label label = new Label(inputLabel);
        span2.add(label);

        radioButton.setCheck(isChecked);
        radioButton.setValue(inputValue);

        // With no usable id, the radio's value becomes its id, not its name, because radios in one
        // group share a name. For example, values "dhcp" and "static" in group "mode" get the ids
        // "dhcp" and "static". Values must therefore differ across the page for the ids to stay
        // distinct.
        if (id != null && !id.trim().isEmpty()) {
            radioButton.setId(id);
            label.setFor(id);
        } else {
            radioButton.setId(inputValue);
            label.setFor(inputValue);
        }
        return labelvaluediv;
    }

    /**
     * The divLabel fills the left column. The radio button and its own inputLabel go in the value
     * span. The ids fall back to inputValue, just as in createLabelRadioButtonValueDiv.
     */
    public static Division createLabelRadioButtonLabelValueDiv(final String divId, final String divLabel, final String inputValue,
            final boolean isChecked, final String inputLabel, final String id, final String name) {
        final Division labelvaluediv = new Division();
        labelvaluediv.setCssClass("labelvaluediv");
        if (divId != null && !divId.trim().isEmpty()) {
            labelvaluediv.setId(divId);
        }

        final Span span1 = new Span();
        labelvaluediv.add(span1);
        span1.setCssClass("label");
        if (divLabel != null && !divLabel.trim().isEmpty()) {
            span1.add(new Label(divLabel));
        } else {
            // A blank divLabel is replaced with "&nbsp;" so the label column keeps its width and
            // the row stays aligned with its neighbours.
            span1.add(new Label("&nbsp;"));
        }
        final Span span2 = new Span();
        labelvaluediv.add(span2);
        span2.setCssClass("value");
        final RadioButton radioButton = new RadioButton(name);
        span2.add(radioButton);
        final Label label = new Label(inputLabel);
        span2.add(label);

        radioButton.setCheck(isChecked);
        radioButton.setValue(inputValue);

        if (id != null && !id.trim().isEmpty()) {
            radioButton.setId(id);
            label.setFor(id);
        } else {
            radioButton.setId(inputValue);
            label.setFor(inputValue);
        }
        return labelvaluediv;
    }

    public static Division createLabelCheckboxValueDiv(final String divId, final String divLabel, final boolean isChecked,
            final String id, final String name) {
        // Passes no extra CSS class and no title.
        return createLabelCheckboxValueDiv(divId, divLabel, isChecked, id, name, null, null);
    }

    public static Division createLabelCheckboxValueDiv(final String divId, final String divLabel, final boolean isChecked,
            final String id, final String name, final String title) {
        // Passes no extra CSS class but keeps the title.
        return createLabelCheckboxValueDiv(divId, divLabel, isChecked, id, name, null, title);
    }

    /**
     * The value is fixed at "on". Under HTML form rules a checked box submits name=on and an
     * unchecked box submits nothing, so the server has to read a missing parameter as false. The
     * id falls back to name if no usable id is given.
     */
    public static Division createLabelCheckboxValueDiv(final String divId, final String divLabel, final boolean isChecked,
            final String id, final String name, final String cssClass, final String title) {
        final Division labelvaluediv = new Division();
        labelvaluediv.setCssClass("labelvaluediv");
        if (divId != null && !divId.trim().isEmpty()) {
            labelvaluediv.setId(divId);
        }

        final Span span1 = new Span();
        labelvaluediv.add(span1);
        span1.setCssClass("label");
        final Label label = new Label(divLabel);
        span1.add(label);

        final Span span2 = new Span();
        labelvaluediv.add(span2);
        span2.setCssClass("value");
        final Checkbox checkbox = new Checkbox(name);
        span2.add(checkbox);
        checkbox.setCheck(isChecked);
        checkbox.setValue("on");

        if (id != null && !id.trim().isEmpty()) {
            checkbox.setId(id);
            label.setFor(id);
        } else {
            checkbox.setId(name);
            label.setFor(name);
        }
        if (cssClass != null && !cssClass.trim().isEmpty()) {
            checkbox.addClass(cssClass);
        }
        if (title != null && !title.trim().isEmpty()) {
            checkbox.setTitle(title);
        }
        return labelvaluediv;
    }

    public static Division createLabelSelectValueDiv(final String divId, final String divLabel, final String inputValue, final String id,
            final String name, final List<Option> options) {
        return createLabelSelectValueDiv(divId, divLabel, inputValue, id, name, options, null);
    }

    /**
     * The title is set on the value span, not on the select, so the tooltip covers the whole value
     * cell. The options list must not be null, and each Option is added to the select and changed
     * in place.
     */
    public static Division createLabelSelectValueDiv(final String divId, final String divLabel, final String inputValue, final String id,
            final String name, final List<Option> options, final String title) {
        final Division labelvaluediv = new Division();
        labelvaluediv.setCssClass("labelvaluediv");
        if (divId != null && !divId.trim().isEmpty()) {
            labelvaluediv.setId(divId);
        }

        final Span span1 = new Span();
        labelvaluediv.add(span1);
        span1.setCssClass("label");
        final Label label = new Label(divLabel);
        span1.add(label);

        final Span span2 = new Span();
        labelvaluediv.add(span2);
        span2.setCssClass("value");
        if (title != null && !title.trim().isEmpty()) {
            span2.setTitle(title);
        }
        final Select select = new Select(name);
        span2.add(select);

        if (id != null && !id.trim().isEmpty()) {
            select.setId(id);
            label.setFor(id);
        } else {
            select.setId(name);
            label.setFor(name);
        }
        // If inputValue is blank, no option is marked selected and the browser shows the first
        // option by default. Matching uses exact, case-sensitive equals, and every option whose
        // value matches is marked selected.
        final boolean isSelected = inputValue != null && !inputValue.trim().isEmpty();
        for (final Option option : options) {
            select.add(option);
            if (isSelected && option.getValue().equals(inputValue)) {
                option.setSelected(true);
            }
        }
        return labelvaluediv;
    }

    /**
     * The label span holds divLabel as plain text, with no Label element and no for link. A null
     * valueDiv leaves an empty value span, so the row keeps its two-column shape.
     */
    public static Division createLabelDivisionValueDiv(final String divId, final String divLabel, final Division valueDiv) {
        final Division labelvaluediv = new Division();
        labelvaluediv.setCssClass("labelvaluediv");
        if (divId != null && !divId.trim().isEmpty()) {
            labelvaluediv.setId(divId);
        }
        final Span span1 = new Span(divLabel);
        labelvaluediv.add(span1);
        span1.setCssClass("label");

        final Span span2 = new Span();
        labelvaluediv.add(span2);
        span2.setCssClass("value");
        if (valueDiv != null) {
            span2.add(valueDiv);
        }
        return labelvaluediv;
    }

    /**
     * Both spans are filled before being attached, with the label span added first so it renders
     * on the left. Neither array may be null. An empty array gives an empty span.
     */
    public static Division createLabelDivisionValueDiv(final HTML[] divLabel, final HTML[] valueDiv) {
        final Division labelvaluediv = new Division();
        labelvaluediv.setCssClass("labelvaluediv");

        final Span span1 = new Span();
        span1.setCssClass("label");
        for (final HTML label : divLabel) {
            span1.add(label);
        }

        final Span span2 = new Span();
        span2.setCssClass("value");
        for (final HTML value : valueDiv) {
            span2.add(value);
        }

        labelvaluediv.add(span1);
        labelvaluediv.add(span2);
        return labelvaluediv;
    }

    public static Division createWarningDivision(final String divId, final String warningMsg, final String cssClass) {
        // Wraps the single message in a Text node and hands it to the HTML-based overload below.
        final HTML text = new Text(warningMsg);
        return createWarningDivision(divId, text, cssClass);
    }

    /**
     * Each message becomes its own list item in a bullet list. An empty list still gives an empty
     * ul inside the warning box.
     */
    public static Division createWarningDivision(final String divId, final ArrayList<String> warningMsgs, final String cssClass) {

        final UnOrderedList warningMessagesList = new UnOrderedList();
        for (final String message : warningMsgs) {
            final ListItem listItem = new ListItem();
            final HTML text = new Text(message);
            listItem.add(text);
            warningMessagesList.add(listItem);
        }
        return createWarningDivision(divId, warningMessagesList, cssClass);
    }

    /**
     * Builds two children in order: an image container with the exclamation icon, then a message
     * container holding warningMsgs. Both containers have fixed ids, so two warning boxes on one
     * page share those ids.
     */
    public static Division createWarningDivision(final String divId, final HTML warningMsgs, final String cssClass) {
        final Division divWarning = new Division();
        divWarning.setId(divId);
        // image container
        final Division imgContainer = new Division();
        imgContainer.setId("warning-img-container");
        divWarning.add(imgContainer);
        // image
        final Image warningImage = new Image("/images/exclamation.gif");
        warningImage.setCssClass("warningImg");
        imgContainer.add(warningImage);
        // message container
        final Division msgContainer = new Division();
        msgContainer.setId("warning-msg-container");
        divWarning.add(msgContainer);
        msgContainer.add(warningMsgs);

        // A non-blank cssClass replaces "warningMsg" rather than being added to it. For example,
        // "bigWarn" gives "bigWarn ui-state-highlight ui-corner-all". A null or whitespace-only
        // cssClass keeps the default.
        String divClass = "warningMsg ui-state-highlight ui-corner-all";
        if (StringUtils.isNotBlank(cssClass)) {
            divClass = cssClass + " ui-state-highlight ui-corner-all";
        }
        divWarning.setCssClass(divClass);
        // Returned hidden, so the box stays invisible until client script changes its display
        // style.
        divWarning.setStyle("display: none;");
        return divWarning;
    }

    /**
     * Unlike the warning box, the error box holds only a text node, with no icon or containers. It
     * uses the same class-replacement rule with "ui-state-error" and starts hidden.
     */
    public static Division createErrorDivision(final String divId, final String errorMessage, final String cssClass) {
        final Division divError = new Division();
        divError.setId(divId);
        final HTML text = new Text(errorMessage);
        divError.add(text);

        String divClass = "warningMsg ui-state-error ui-corner-all";
        if (StringUtils.isNotBlank(cssClass)) {
            divClass = cssClass + " ui-state-error ui-corner-all";
        }
        divError.setCssClass(divClass);
        divError.setStyle("display: none;");
        return divError;
    }

    /**
     * Same shape as the error box, but styled with "ui-state-default". It also starts hidden.
     */
    public static Division createInfoDivision(final String divId, final String infoMessage, final String cssClass) {
        final Division divInfo = new Division();
        divInfo.setId(divId);
        final HTML text = new Text(infoMessage);
        divInfo.add(text);

        String divClass = "warningMsg ui-state-default ui-corner-all";
        if (StringUtils.isNotBlank(cssClass)) {
            divClass = cssClass + " ui-state-default ui-corner-all";
        }
        divInfo.setCssClass(divClass);
        divInfo.setStyle("display: none;");
        return divInfo;
    }

    // buttons
    // =======

    public static Division createButtonDivision(final String id, final String value) {

        // Wraps a single Button in a "buttonDiv" container. Only the id and value are set here.
        final Division divButton = new Division();
        divButton.setCssClass("buttonDiv");
        final Button button = new Button();
        button.setId(id);
        button.setValue(value);
        divButton.add(button);
        return divButton;
    }

    /**
     * Both spans get the class "label", so the value is styled like a label and not like the
     * "value" column. Neither inputLabel nor inputValue is escaped before it becomes span content.
     */
    public static Division createLabelAndReadOnlyValueDiv(final String divId, final String inputLabel, final String inputValue, final String units) {
        final Division labelvaluediv = new Division();
        labelvaluediv.setCssClass("labelvaluediv");
        if (divId != null && !divId.trim().isEmpty()) {
            labelvaluediv.setId(divId);
        }

        final Span span1 = new Span(inputLabel);
        labelvaluediv.add(span1);
        span1.setCssClass("label");

        final Span span2 = new Span(inputValue);
        labelvaluediv.add(span2);
        span2.setCssClass("label");
        // Units nest inside the value span as in the other rows. A blank units string adds
        // nothing.
        if (units != null && !units.trim().isEmpty()) {
            final Span span3 = new Span(units);
            span2.add(span3);
            span3.setCssClass("unit");
        }
        return labelvaluediv;

    }

}
