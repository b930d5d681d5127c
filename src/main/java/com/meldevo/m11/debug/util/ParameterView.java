/*
 * Swing panel showing a ParameterDebugModel's report in an AWT TextArea, titled "Parameter Info".
 */
package com.meldevo.m11.debug.util;

import com.meldevo.m11.debug.IDebugModel;
import com.meldevo.m11.debug.IDebugView;

import java.awt.BorderLayout;
import java.awt.TextArea;

import javax.swing.JPanel;

/**
 * <b>Class:	</b>	ParameterView
 */

public class ParameterView implements IDebugView
{
	private static final String kStackTraceTitle = "Parameter Info";

	private JPanel				fPanel	= new JPanel();

	private TextArea			fText	= new TextArea();

	public ParameterView()
	{
		// Putting the TextArea in the BorderLayout center lets it fill the whole panel.
		fPanel.setLayout(
		        new BorderLayout());
		fPanel.add(fText, BorderLayout.CENTER);
	}

	/**
	 * @see com.meldevo.m11.debug.IDebugView#getView()
	 */
	public JPanel getView()
	{
		return fPanel;
	}

	public String getViewTitle()
	{
		return kStackTraceTitle;
	}

	/**
	 * @see com.meldevo.m11.debug.IDebugView#setViewModel(com.meldevo.m11.debug.IDebugModel)
	 */
	public void setViewModel(IDebugModel aModel)
	{
		// Any other model type, or null, is ignored, and the current text stays shown.
		if (aModel instanceof ParameterDebugModel)
		{
			ParameterDebugModel	lModel	= (ParameterDebugModel)aModel;
			fText.setText(lModel.getReport());
		}
	}

}
