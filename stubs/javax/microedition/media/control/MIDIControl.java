/*
 * Stand-in: MicroEmulator has no MIDIControl. Only the member the game calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
    void setChannelVolume(int channel, int volume);
}
