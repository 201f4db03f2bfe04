/*
 * Builds fresh NuclearCrisis instances beside the harness's own to check what a quit leaves in the
 * "sound" record store. It also drives pause and start through MicroEmulator's MIDletAccess and
 * checks how wrapText splits lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The MIDlet: its record store, its pause and its text wrapping. */
public class MidletTest extends GameHarness {

    @Before
    public void startGame() throws Exception {
        start();
    }

    @After
    public void backToTheFirstMidlet() {
        // newStart makes other MIDlets, so the harness's MIDlet is put back as
        // NuclearCrisis.instance for later tests.
        NuclearCrisis.instance = midlet;
    }

    /** Starts the MIDlet anew, as the phone would, and stops its game thread. */
    private GameCanvas newStart() {
        NuclearCrisis started = new NuclearCrisis();
        // pauseApp stops the new MIDlet's game thread, so only the test drives its canvas.
        started.pauseApp();
        return (GameCanvas) get(started, "gameCanvas");
    }

    private static int savedMission(GameCanvas c) {
        return ((Byte) get(c, "savedMission")).intValue();
    }

    @Test
    public void quitWritesTheSettingsAndSavedMissionThatANewStartReadsBack() {
        GameCanvas quitting = newStart();
        quitting.applySettings(new int[] {1, 1, 0, 3});
        // Entering state 6 writes the three settings and the saved mission, and the next start
        // reads them back.
        quitting.setState((byte) 6);

        GameCanvas next = newStart();
        assertArrayEquals(new int[] {1, 1, 0}, next.settings);
        assertEquals(3, savedMission(next));
    }

    @Test
    public void aMissingOrShortStoreLeavesZeros() throws Exception {
        try {
            RecordStore.deleteRecordStore("sound");
        } catch (Exception e) {
            // there was none yet
        }
        GameCanvas fresh = newStart();
        assertArrayEquals(new int[] {0, 0, 0}, fresh.settings);
        assertEquals(0, savedMission(fresh));

        // Two records of "1" give the first two settings. The missing third setting and the saved
        // mission stay 0.
        RecordStore rs = RecordStore.openRecordStore("sound", true);
        rs.addRecord("1".getBytes(), 0, 1);
        rs.addRecord("1".getBytes(), 0, 1);
        rs.closeRecordStore();
        GameCanvas shortStore = newStart();
        assertArrayEquals(new int[] {1, 1, 0}, shortStore.settings);
        assertEquals(0, savedMission(shortStore));
    }

    /** As MicroEmulator's window does when it is iconified and restored. */
    @Test
    public void pauseAppStopsTheGameThreadAndStartAppStartsItAgain() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.startApp();
        Thread thread = (Thread) get(canvas, "thread");
        // By the time pauseApp returns, the thread has ended.
        access.pauseApp();
        assertFalse(thread.isAlive());

        canvas.setState(LOGO);
        // Started from LOGO, the restarted loop keeps painting until the state moves on to
        // WEBSITE.
        access.startApp();
        for (int i = 0; i < 1000 && state() == LOGO; i++) {
            Thread.sleep(10);
        }
        access.pauseApp();
        assertEquals(WEBSITE, state());
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtNewlinesAndGivesOneLineForNoText() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int w = font.stringWidth("m");
        // With a width of three 'm's, seven of them become lines of 3, 3 and 1.
        String[] lines = midlet.wrapText("mmmmmmm", 3 * w, font);
        assertArrayEquals(new String[] {"mmm", "mmm", "m"}, lines);

        // Each newline breaks a line, and two newlines in a row give an empty line.
        lines = midlet.wrapText("mm\nm\n\nm", 3 * w, font);
        assertArrayEquals(new String[] {"mm", "m", "", "m"}, lines);

        assertArrayEquals(new String[] {""}, midlet.wrapText("", 3 * w, font));

        // A width under one character still puts one character on each line.
        assertArrayEquals(new String[] {"m", "m"}, midlet.wrapText("mm", w - 1, font));
    }
}
