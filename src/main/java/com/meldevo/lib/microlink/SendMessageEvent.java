/*
 * Carries a MicroLinkSetMessage inside a QEvent built from the given sig, returned unchanged by
 * getSetMessage.
 */
package com.meldevo.lib.microlink;

import com.melrerio.qf.QEvent;

public class SendMessageEvent extends QEvent {
	private MicroLinkSetMessage theSetMsg;
	
	public SendMessageEvent (int sig, MicroLinkSetMessage setMsg) {
		super(sig);
		theSetMsg = setMsg;
	}
	
	public MicroLinkSetMessage getSetMessage() {
		return theSetMsg;
	}
}
