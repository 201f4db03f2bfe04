package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound API, which no registry serves. It has no audio output: it
 * keeps whether it is playing, from play until stop.
 */
public class Sound {

    public static final int SOUND_PLAYING = 1;

    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public int getState() {
        return playing ? SOUND_PLAYING : 0;
    }

    public void setGain(int gain) {
    }
}
