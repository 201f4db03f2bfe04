import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the NuclearCrisis MIDlet once in MicroEmulator's Headless, stops its game thread, and
 * then lets a test give the keys and draw the frames itself.
 */
public class GameHarness {

    static final byte LOGO = 1, LOADING = 2, MAIN_MENU = 3, GAME = 4, CREDITS = 5, HELP = 7,
            OPTIONS = 8, BRIEFING = 9, FAILURE = 10, SUCCESS = 11, STORY = 12, WEBSITE = 13;

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static NuclearCrisis midlet;
    static GameCanvas canvas;
    static Graphics screen;

    /** The canvas at the main menu, unpaused, with the settings and the saved mission at 0. */
    static GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--resizableDevice", "128", "128", "--rms", "memory",
                    "--appclassloader", "system", "NuclearCrisis"});
            for (int i = 0; i < 3000 && !(current() instanceof GameCanvas); i++) {
                Thread.sleep(20);
            }
            midlet = NuclearCrisis.instance;
            canvas = (GameCanvas) current();
            midlet.pauseApp();
            screen = Image.createImage(128, 128).getGraphics();
            frames(100);
        }
        NuclearCrisis.instance = midlet;
        canvas.applySettings(new int[4]);
        set(canvas, "inPauseMenu", Boolean.FALSE);
        canvas.setState(MAIN_MENU);
        return canvas;
    }

    private static Object current() {
        return NuclearCrisis.instance == null ? null : Display.getDisplay(NuclearCrisis.instance).getCurrent();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(screen);
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
        }
    }

    static int state() {
        return ((Byte) get(canvas, "state")).intValue();
    }

    /** Starts the battle of a mission and draws its four loading steps, so play is next. */
    static GameView battle(int mission) {
        set(canvas, "missionIndex", Byte.valueOf((byte) mission));
        canvas.startBattle();
        frames(4);
        return (GameView) get(canvas, "battleScene");
    }

    /** One world step, as GameView.tick takes it, without its pause. */
    static void ticks(GameModel model, int n) {
        for (int i = 0; i < n; i++) {
            model.tickWorld();
            model.updatePlayer();
        }
    }

    static int count(int type) {
        int n = 0;
        for (int i = 0; i < GameModel.actors.length; i++) {
            if (GameModel.actors[i].type == type) {
                n++;
            }
        }
        return n;
    }

    static int slotOf(int type) {
        for (int i = 0; i < GameModel.actors.length; i++) {
            if (GameModel.actors[i].type == type) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the canvas's own game loop in a thread for a while, then stops it with stopThread. */
    static void runLoop(long millis) throws InterruptedException {
        canvas.startThread();
        Thread.sleep(millis);
        canvas.stopThread();
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws nothing; keeps the strings that a frame draws. */
    static class TextRecorder extends Graphics {
        final Vector<String> strings = new Vector<String>();

        public void setColor(int rgb) {
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }

        public void drawString(String s, int x, int y, int anchor) {
            strings.addElement(s);
        }
    }
}
