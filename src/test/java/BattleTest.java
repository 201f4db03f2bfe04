/*
 * Plays battles through the canvas: each test starts a mission, feeds it keys, world steps or
 * hand-placed actors, and checks the model's fields, the battle's result and the screen states
 * that follow. Actors live in the shared GameModel.actors pool and are read back with slotOf,
 * which gives the lowest slot of a type. Frame counts are exact, so a state must change on one
 * particular paint and not on the one before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** A battle as the canvas runs it: its start, keys, rules, end screens and pause menu. */
public class BattleTest extends GameHarness {

    @Before
    public void toMainMenu() throws Exception {
        start();
    }

    private int missionIndex() {
        return ((Byte) get(canvas, "missionIndex")).intValue();
    }

    @Test
    public void newMissionShowsTheStoryThenMissionZerosBriefingThenItsBattle() {
        set(canvas, "missionIndex", Byte.valueOf((byte) 3));
        // The missionIndex of 3 set above does not survive, because a new game starts at mission
        // 0.
        press(FIRE);
        assertEquals(STORY, state());
        assertEquals(0, missionIndex());
        // The story runs 67 frames and the briefing 102. The four frames after that draw the
        // battle's loading steps.
        frames(67);
        assertEquals(BRIEFING, state());
        frames(102);
        assertEquals(GAME, state());

        frames(4);
        GameView view = (GameView) get(canvas, "battleScene");
        assertEquals(0, view.level);
        assertEquals(5, view.model.bombLimit);
        assertEquals(0, view.model.timeLeft);
        assertEquals(1, view.model.bombImageSet);
    }

    @Test
    public void keysMoveTurnStrafeAndFire() {
        GameView view = battle(0);
        GameModel model = view.model;

        press(UP);
        view.tick();
        assertEquals(20, model.forwardSpeed);
        press(DOWN);
        view.tick();
        assertEquals(0, model.forwardSpeed);

        press('1');
        view.tick();
        assertTrue(model.moveX < 0);
        press('3');
        view.tick();
        assertTrue(model.moveX > 0);
        canvas.keyReleased('3');
        assertEquals(0, model.strafeX);

        press(LEFT);
        view.tick();
        assertEquals(94, model.heading);
        // Releasing LEFT zeroes turningDir at once, yet the next tick still turns the heading from
        // 94 to 97.
        canvas.keyReleased(LEFT);
        assertEquals(0, model.turningDir);
        view.tick();
        assertEquals(97, model.heading);
        press(RIGHT);
        assertEquals(4, model.turningDir);

        // '7' toggles the gun. One tick fires one type-6 shot and takes ammo from 350 to 349.
        press('7');
        view.tick();
        assertEquals(1, count(6));
        assertEquals(349, view.config.gunAmmo);
        press('7');
        assertFalse(model.gunOn);

        // After ten ticks, FIRE spawns one type-11 missile and takes missiles from 100 to 99.
        for (int i = 0; i < 10; i++) {
            view.tick();
        }
        press(FIRE);
        view.tick();
        assertEquals(1, count(11));
        assertEquals(99, view.config.missiles);
    }

    @Test
    public void missionZeroSpawnsBombsWhichShotsAndMissilesDestroyAndWhoseFireTakesArmour() {
        GameModel model = battle(0).model;
        ticks(model, 40);
        assertEquals(2, count(13));
        assertEquals(0, model.droneCount);

        GameStats bomb = GameModel.actors[slotOf(13)];
        bomb.x = 20000;
        // Each shot on the bomb takes 20 strength, from 80 down to 0, and at 0 the bomb turns into
        // type 8.
        for (int shot = 1; shot <= 5; shot++) {
            model.spawnActor(6, 0);
            GameStats s = GameModel.actors[slotOf(6)];
            s.x = bomb.x;
            s.y = bomb.y;
            s.velocityX = s.velocityY = 0;
            model.updateActor(s, 0);
            assertEquals(100 - 20 * shot, bomb.strength);
        }
        assertEquals(8, bomb.type);

        // slotOf now finds the other bomb, since the first is type 8. One missile placed on it
        // destroys it.
        int target = slotOf(13);
        bomb = GameModel.actors[target];
        model.spawnActor(11, target);
        GameStats missile = GameModel.actors[slotOf(11)];
        missile.x = bomb.x;
        missile.y = bomb.y;
        missile.velocityX = missile.velocityY = 0;
        model.updateActor(missile, 0);
        assertEquals(8, bomb.type);

        // An enemy shot from a new bomb, at distance 100, takes 25 of the 1130 armour. Debris on
        // layer 6 at screenX 0 then takes 50 more.
        model.spawnActor(13, 0);
        model.spawnActor(12, slotOf(13));
        GameStats enemyShot = GameModel.actors[slotOf(12)];
        enemyShot.distance = 100;
        model.updateActor(enemyShot, 0);
        assertEquals(1130 - 25, model.config.armour);

        model.spawnActor(10, 0);
        GameStats debris = GameModel.actors[slotOf(10)];
        debris.layer = 6;
        debris.screenX = 0;
        model.updateActor(debris, 0);
        assertEquals(1130 - 25 - 50, model.config.armour);
    }

    /** The last bomb of the target dies on the next world step. */
    private void finishBomb(GameModel model) {
        // With the count one short of bombLimit, a bomb that is already type 8 with one tick left
        // lets tickWorld meet the target.
        model.bombsDestroyed = model.bombLimit - 1;
        model.spawnActor(13, 0);
        GameStats bomb = GameModel.actors[slotOf(13)];
        bomb.type = 8;
        bomb.ticksLeft = 1;
        model.tickWorld();
    }

    @Test
    public void meetingTheKillTargetWipesToSuccessThenTheNextBriefing() {
        GameView view = battle(0);
        // 847 left of 1130 means 283 lost, which the success screen is expected to show as 25 %.
        view.config.armour = 847;
        finishBomb(view.model);
        assertEquals(6, view.result);

        frames(11);
        assertEquals(GAME, state());
        frames(1);
        assertEquals(SUCCESS, state());
        TextRecorder text = new TextRecorder();
        canvas.paint(text);
        String[] labels = (String[]) get(canvas, "successLabels");
        assertTrue(text.strings.contains(labels[0] + "5"));
        assertTrue(text.strings.contains(labels[1] + "25 %"));

        // 21 frames later the next mission's briefing shows, with missionIndex at 1.
        frames(21);
        assertEquals(BRIEFING, state());
        assertEquals(1, missionIndex());

        // After mission 5, the success screen leads to the main menu instead of a briefing.
        finishBomb(battle(5).model);
        frames(12 + 22);
        assertEquals(MAIN_MENU, state());
    }

    @Test
    public void theDroneMissionCountsDroneKillsOnTheSuccessLine() {
        GameModel model = battle(4).model;
        // Nine drones already counted plus the one finished here meets mission 4's target, so the
        // line reads 0 bombs plus 10 drones.
        model.dronesDestroyed = 9;
        model.spawnActor(14, 0);
        GameStats drone = GameModel.actors[slotOf(14)];
        drone.type = 7;
        drone.ticksLeft = 1;
        model.tickWorld();
        assertEquals(6, model.view.result);

        frames(12);
        TextRecorder text = new TextRecorder();
        canvas.paint(text);
        String[] labels = (String[]) get(canvas, "successLabels");
        assertTrue(text.strings.contains(labels[0] + "0+10"));
    }

    @Test
    public void armourGoneWipesToFailureWhichVibratesThenTheMainMenuWithMissionZeroNext() {
        GameModel model = battle(2).model;
        // One 50-point debris hit uses up the 50 armour, so tickWorld sets result 7.
        model.config.armour = 50;
        model.spawnActor(10, 0);
        GameStats debris = GameModel.actors[slotOf(10)];
        debris.layer = 6;
        debris.screenX = 0;
        model.tickWorld();
        assertEquals(7, model.view.result);

        frames(12);
        assertEquals(FAILURE, state());
        // Clearing the vibrator first shows that the failure screen starts it within two frames.
        DeviceControl.stopVibra();
        frames(2);
        assertTrue(DeviceControl.vibrating);
        frames(20);
        assertEquals(MAIN_MENU, state());
        assertEquals(0, missionIndex());
    }

    @Test
    public void pauseMenuStopsTheWorldAndContinuesSavesHelpsAndQuits() throws Exception {
        GameModel model = battle(2).model;
        // While the pause menu shows, 300 ms of the game loop leave model.tick unchanged.
        press(SOFT_LEFT);
        int tick = model.tick;
        runLoop(300);
        assertEquals(tick, model.tick);

        // FIRE on the first item continues the battle. The loop then runs in 100 ms rounds until
        // the world steps.
        press(FIRE);
        for (int i = 0; i < 100 && model.tick == tick; i++) {
            runLoop(100);
        }
        assertTrue(model.tick > tick);

        // After pauseApp and startApp, the battle comes back in its pause menu. The wait below
        // allows about five seconds.
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        for (int i = 0; i < 500 && !((Boolean) get(canvas, "inPauseMenu")).booleanValue(); i++) {
            Thread.sleep(10);
        }
        access.pauseApp();
        tick = model.tick;
        runLoop(300);
        assertEquals(tick, model.tick);
        // The second item saves the battle's mission, 2, as savedMission.
        press(DOWN, FIRE);
        assertEquals(2, ((Byte) get(canvas, "savedMission")).intValue());

        press(SOFT_LEFT, DOWN, DOWN, FIRE);
        assertEquals(HELP, state());
        press(SOFT_RIGHT);
        assertEquals(GAME, state());
        assertTrue(((Boolean) get(canvas, "inPauseMenu")).booleanValue());

        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(MAIN_MENU, state());
        assertNull(get(canvas, "battleScene"));
    }
}
