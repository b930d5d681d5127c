package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Description:
 *	This class defines a MicroLink IFormatter interface implementation that formats objects such as Integers, Strings,
 *  etc. for objects registered to the corresponding IFormatter in the XXX()DataObjects hierarchy
 */
public class SimpleFormatter extends BaseResourceFormatter implements IFormatter
{
	/**
	 * The default template prints the value unchanged, with MessageFormat's own handling for
	 * numbers and dates.
	 */
	private static final String kDefaultSimpleTemplate = "{0}";
	private IDataObject theDataObject;
    private String theSubKey;

	/**
	 * Creates a SimpleFormatter.
	 * @param theDataObject
	 */
	public SimpleFormatter(IDataObject theDataObject)
	{
		this.theDataObject = theDataObject;
		setResourceRoot(this.theDataObject.getDataObjectName());
	}

    /**
     * Creates a SimpleFormatter using the supplied theDataObject root and the theSubKey for the template
     * @param theDataObject
     */
    public SimpleFormatter(IDataObject theDataObject, String theSubKey)
    {
        this.theDataObject = theDataObject;
        this.theSubKey = theSubKey;
        setResourceRoot(this.theDataObject.getDataObjectName());
    }

	/**
	 * Creates a SimpleFormatter using the subKey "template" for template lookups
	 * @param theOid
	 */
	public SimpleFormatter(ObjectId theOid)
	{
        // The ObjectId constructor leaves no data object, so the fixed sub key is needed to keep
        // format from calling through a null reference.
        this.theSubKey = "template";
		setResourceRoot(theOid.toString());
	}

	/**
	 * Formats the given value using the configured locale.
	 *
	 * @invocation {@link IFormatter#format(Object value) format}
	 */
	public String format(Object value) throws com.meldevo.m11.arch.FormatterException, UnsupportedLocaleException
	{
		return(format(value, DataModelRegistry.getDataModel(IPCBESettings.class).getLocale()));
	}

	/**
	 * @invocation {@link IFormatter#format(Object) format}
	 */
	public String format(Object value, Locale locale) throws com.meldevo.m11.arch.FormatterException, UnsupportedLocaleException
	{
		String result = "";

		if (null == value)
			throw new com.meldevo.m11.arch.FormatterException();

        String templateKey;

        // A sub key, when set, takes the place of the per-value template name from the data
        // object.
        if (this.theSubKey != null)
        {
            templateKey = this.theSubKey;
        }
        else
        {
            templateKey = theDataObject.getTemplateNameForValue(value);
        }

        // The value is the only argument, so the template can refer to {0} alone.
        result = MessageFormat.format(getTemplate(kDefaultSimpleTemplate, templateKey, locale), new Object[] {value});

		return(result);
	}

}
