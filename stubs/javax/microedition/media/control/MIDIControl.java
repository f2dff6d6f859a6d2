/*
 * Stand-in for MMAPI's MIDIControl, which MicroEmulator's MMAPI lacks. Only the member the game
 * calls. MicroEmulator's players offer no such control, so getControl("MIDIControl") returns null.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Declares only shortMidiEvent; MMAPI's MIDIControl declares many more members.
 */
public interface MIDIControl extends Control {
	void shortMidiEvent(int type, int data1, int data2);
}
