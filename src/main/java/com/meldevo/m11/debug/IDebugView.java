/*
 * Swing view contract: provides a panel and a title, and accepts a debug model.
 */
package com.meldevo.m11.debug;

import javax.swing.JPanel;

public interface  IDebugView {
  	JPanel getView();
  	String getViewTitle();
	void setViewModel(IDebugModel mdl);
}
