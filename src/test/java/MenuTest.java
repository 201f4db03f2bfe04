/*
 * Walks the canvas through its intro and its menus with keys and painted frames, and checks the
 * state, menuCursor and other private fields through reflection. Menu items are chosen by how many
 * DOWN presses come before FIRE, so reordering the items breaks these tests. Help and About are
 * checked against a 128-pixel screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** The intro and the menus of the canvas, outside a battle. */
public class MenuTest extends GameHarness {

    @Before
    public void toMainMenu() throws Exception {
        start();
    }

    private int cursor() {
        return ((Integer) get(canvas, "menuCursor")).intValue();
    }

    @Test
    public void introGoesLogoWebsiteLoadingMenuAndAKeySkipsToLoading() {
        // The logo stays for 30 frames and gives way on the 31st. The website page then lasts 30
        // paints and loading lasts 11.
        canvas.setState(LOGO);
        frames(30);
        assertEquals(LOGO, state());
        frames(1);
        assertEquals(WEBSITE, state());
        frames(30);
        assertEquals(LOADING, state());
        frames(10);
        assertEquals(LOADING, state());
        frames(1);
        assertEquals(MAIN_MENU, state());

        // Any key, FIRE or UP, skips the logo or the website straight to loading.
        canvas.setState(LOGO);
        press(FIRE);
        assertEquals(LOADING, state());
        canvas.setState(WEBSITE);
        press(UP);
        assertEquals(LOADING, state());

        canvas.setState(WEBSITE);
        set(canvas, "siteLogo", null); // as a logo that fails to load leaves it
        frames(31);
        assertEquals(LOADING, state());
    }

    @Test
    public void mainMenuCursorMovesOverSixItemsAndStopsAtBothEnds() {
        // The cursor clamps at 0 and at 5, so seven presses either way stop at an end.
        press(UP);
        assertEquals(0, cursor());
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, cursor());
        press(UP, UP, UP, UP, UP, UP, UP);
        assertEquals(0, cursor());
    }

    @Test
    public void continueStartsTheBriefingOfTheSavedMission() {
        // The fourth value given to applySettings becomes the saved mission. DOWN then FIRE picks
        // the second item, Continue.
        canvas.applySettings(new int[] {0, 0, 0, 3});
        press(DOWN, FIRE);
        assertEquals(BRIEFING, state());
        assertEquals(3, ((Byte) get(canvas, "missionIndex")).intValue());
    }

    @Test
    public void optionsToggleSoundBacklightAndVibration() {
        Sound menuTune = ((Sound[]) get(canvas, "sounds"))[0];
        assertEquals(Sound.SOUND_PLAYING, menuTune.getState());
        // Options is the third item. FIRE on its first line toggles settings[0] and stops or
        // restarts the menu tune.
        press(DOWN, DOWN, FIRE);
        assertEquals(OPTIONS, state());

        press(FIRE);
        assertEquals(1, canvas.settings[0]);
        assertFalse(menuTune.getState() == Sound.SOUND_PLAYING);
        press(FIRE);
        assertEquals(0, canvas.settings[0]);
        assertEquals(Sound.SOUND_PLAYING, menuTune.getState());

        // Backlight setting 1 sets the light level to 50, and setting 0 puts it back to 100.
        press(DOWN, FIRE);
        assertEquals(1, canvas.settings[1]);
        assertEquals(50, DeviceControl.lightLevel);
        press(FIRE);
        assertEquals(0, canvas.settings[1]);
        assertEquals(100, DeviceControl.lightLevel);

        press(DOWN, FIRE);
        assertEquals(1, canvas.settings[2]);
        press(FIRE);
        assertEquals(0, canvas.settings[2]);

        press(SOFT_RIGHT);
        assertEquals(MAIN_MENU, state());
    }

    @Test
    public void helpShowsFourTopicsWrappedToTheScreenAndPagedByKeys() {
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(HELP, state());
        // There are four topics: four DOWNs leave the cursor clamped at 3, and three UPs return to
        // the first topic, which FIRE opens.
        press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(3, cursor());
        press(UP, UP, UP, FIRE);

        String[] lines = (String[]) get(canvas, "pageLines");
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < lines.length; i++) {
            // Every wrapped line must fit 128 pixels less a margin of 5 on each side, which is 118
            // pixels.
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 128 - 2 * 5);
        }
        int perPage = ((Integer) get(canvas, "linesPerPage")).intValue();
        // The first topic spans more than two pages, and its first page ends at linesPerPage.
        assertTrue(lines.length > 2 * perPage);
        assertEquals(perPage, ((Integer) get(canvas, "pageEnd")).intValue());

        press(DOWN);
        assertEquals(perPage, ((Integer) get(canvas, "pageStart")).intValue());
        press(UP);
        assertEquals(0, ((Integer) get(canvas, "pageStart")).intValue());
        press(FIRE);
        assertEquals(perPage, ((Integer) get(canvas, "pageStart")).intValue());

        // The first SOFT_RIGHT leaves the text for the topic list (textMode 0), and the second
        // leaves Help.
        press(SOFT_RIGHT);
        assertEquals(0, ((Integer) get(canvas, "textMode")).intValue());
        assertEquals(HELP, state());
        press(SOFT_RIGHT);
        assertEquals(MAIN_MENU, state());
    }

    @Test
    public void helpPagingStopsAtTheFirstAndLastPageAndFireOnTheLastGoesBack() {
        press(DOWN, DOWN, DOWN, FIRE, FIRE);
        String[] lines = (String[]) get(canvas, "pageLines");
        press(UP);
        assertEquals(0, ((Integer) get(canvas, "pageStart")).intValue());

        // One DOWN per line is more than enough to reach the last page, which ends at
        // lines.length.
        for (int i = 0; i < lines.length; i++) {
            press(DOWN);
        }
        int start = ((Integer) get(canvas, "pageStart")).intValue();
        assertEquals(lines.length, ((Integer) get(canvas, "pageEnd")).intValue());
        assertTrue(start < lines.length);
        // Past the last page, DOWN changes nothing, and FIRE there returns to the topic list.
        press(DOWN);
        assertEquals(start, ((Integer) get(canvas, "pageStart")).intValue());

        press(FIRE);
        assertEquals(0, ((Integer) get(canvas, "textMode")).intValue());
    }

    @Test
    public void aboutScrollsTheCreditsUpAndStartsAgainFromTheBottom() {
        // About is the fifth item. Its credits use an 8 ms frameDelay, against the menu's 50.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(CREDITS, state());
        assertEquals(8L, ((Long) get(canvas, "frameDelay")).longValue());
        int height = ((Integer) get(canvas, "creditHeight")).intValue();
        assertEquals(128, ((Integer) get(canvas, "creditScroll")).intValue());

        // creditScroll starts at 128 and falls by one per frame. After 128 + height frames it
        // reaches -height, and the next frame wraps it back to 128.
        frames(128 + height);
        assertEquals(-height, ((Integer) get(canvas, "creditScroll")).intValue());
        frames(1);
        assertEquals(128, ((Integer) get(canvas, "creditScroll")).intValue());

        press(SOFT_RIGHT);
        assertEquals(MAIN_MENU, state());
        assertEquals(50L, ((Long) get(canvas, "frameDelay")).longValue());
    }
}
