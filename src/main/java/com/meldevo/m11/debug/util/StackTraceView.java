/*
 * Swing panel showing a StackTraceDebugModel's trace in an AWT TextArea, titled "Stack Trace".
 */
package com.meldevo.m11.debug.util;

import com.meldevo.m11.debug.IDebugModel;
import com.meldevo.m11.debug.IDebugView;

import java.awt.BorderLayout;
import java.awt.TextArea;

import javax.swing.JPanel;

/**
 * <b>Class:	</b>	StackTraceView
 */

public class StackTraceView implements IDebugView
{
	private static final String kStackTraceTitle = "Stack Trace";

	private JPanel				fPanel	= new JPanel();

	private TextArea			fText	= new TextArea();

	public StackTraceView()
	{
		fPanel.setLayout(
		        new BorderLayout());
		// In the BorderLayout center, the TextArea fills the whole panel.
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
		if (aModel instanceof StackTraceDebugModel)
		{
			StackTraceDebugModel	lModel	= (StackTraceDebugModel)aModel;
			fText.setText(lModel.getStackTrace());
		}
	}

}
