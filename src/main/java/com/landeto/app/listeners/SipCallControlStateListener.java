/*
 * Control callbacks for an ongoing SIP call: menus, speaker, mute, hold, DTMF keys, dial pad,
 * ending the call and finishing the screen, plus getActiveCall for the VSipCall in use.
 */
package com.landeto.app.listeners;

import com.zaldatia.sip.VSipCall;

public interface SipCallControlStateListener {

    public void onSipCallControlMenu();

    public void onIncomingCallControlMenu();

    public void onToggleSpeaker();

    public void onCallEndClicked(boolean isCallAccepted);

    public void onSendDtmf(int keyCode);

    public void onMicMuteToggle();

    public void onHoldToggle();

    public void onSipCallDialpadEvent(boolean showDialPad);

    public VSipCall getActiveCall();

    public void onFinishActivityEvent();
}
