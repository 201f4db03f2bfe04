/*
 * Checks the battle world's rules in mission 0 by calling GameModel, GameStats and the view's
 * config directly, with no keys and with frames drawn only for target locking. spawn places a new
 * actor at given coordinates with no velocity. Because slotOf gives the lowest slot of a type, a
 * second actor of a type is spawned only after the first has changed type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of a battle's world that the jobs rest on, in mission 0's battle. */
public class ModelRulesTest extends GameHarness {

    private GameView view;
    private GameModel model;

    @Before
    public void startBattle() throws Exception {
        start();
        view = battle(0);
        model = view.model;
    }

    private GameStats spawn(int type, int target, int x, int y) {
        assertTrue(model.spawnActor(type, target));
        GameStats actor = GameModel.actors[slotOf(type)];
        actor.x = x;
        actor.y = y;
        actor.velocityX = actor.velocityY = 0;
        return actor;
    }

    @Test
    public void cosineFoldsEveryQuadrantOntoItsTable() {
        // The table is scaled so that cosine(0) is 64. Other angles fold into it by sign, and both
        // -60 and 420 fold to 60.
        assertEquals(64, model.cosine(0));
        assertEquals(0, model.cosine(90));
        assertEquals(-64, model.cosine(180));
        assertEquals(0, model.cosine(270));
        int first = model.cosine(60);
        assertEquals(-first, model.cosine(120));
        assertEquals(-first, model.cosine(240));
        assertEquals(first, model.cosine(300));
        assertEquals(first, model.cosine(-60));
        assertEquals(first, model.cosine(420));
    }

    @Test
    public void angleBetweenGivesTheAngleInEachQuadrant() {
        assertEquals(0, model.angleBetween(5, 0));
        assertEquals(90, model.angleBetween(0, 5));
        assertEquals(180, model.angleBetween(-5, 0));
        assertEquals(270, model.angleBetween(0, -5));
        assertEquals(45, model.angleBetween(100, 100));
        assertEquals(135, model.angleBetween(-100, 100));
        assertEquals(225, model.angleBetween(-100, -100));
        assertEquals(315, model.angleBetween(100, -100));
        // The point (100, 27) gives a shallow angle between 10 and 20 degrees, and the other
        // quadrants mirror it.
        int shallow = model.angleBetween(100, 27);
        assertTrue(shallow > 10 && shallow < 20);
        assertEquals(90 - shallow, model.angleBetween(27, 100));
        assertEquals(180 - shallow, model.angleBetween(-100, 27));
        assertEquals(360 - shallow, model.angleBetween(100, -27));
    }

    @Test
    public void applyDamageGrowsWithTheSquareOfTheHarm() {
        // Harm of 100 takes 25 armour, while harm of 10 takes none, since a tenth of the harm
        // rounds to nothing.
        view.config.applyDamage(100);
        assertEquals(1130 - 25, view.config.armour);
        view.config.applyDamage(10);
        assertEquals(1130 - 25, view.config.armour);
    }

    @Test
    public void tryCollideHitsUnder200AndKillsBombsAndDronesDifferently() {
        GameStats shot = spawn(6, 0, 0, 0);
        GameStats bomb = spawn(13, 0, 100, 100);
        bomb.ticksLeft = 0;
        // With the shot at (0,0), the drone at (150,50) is missed and the bomb at (100,99) is hit.
        // This matches a rule that the x and y distances must sum below 200: 200 misses and 199
        // hits.
        assertFalse(model.tryCollide(shot, spawn(14, 0, 150, 50)));
        bomb.y = 99;
        assertTrue(model.tryCollide(shot, bomb));
        assertEquals(100 - 20, bomb.strength);
        assertEquals(5, bomb.ticksLeft);
        assertEquals(13, bomb.type);

        // At 20 strength a hit kills. A bomb turns into type 8 with 2 ticks left, and a drone
        // turns into type 7 with 4.
        bomb.strength = 20;
        model.tryCollide(shot, bomb);
        assertEquals(8, bomb.type);
        assertEquals(2, bomb.ticksLeft);

        GameStats drone = GameModel.actors[slotOf(14)];
        drone.y = 49;
        drone.strength = 20;
        model.tryCollide(shot, drone);
        assertEquals(7, drone.type);
        assertEquals(4, drone.ticksLeft);
    }

    @Test
    public void aGuidedMissileHitsWithin300AndIsDroppedWhenItsTargetIsGone() {
        GameStats bomb = spawn(13, 0, 20000, 0);
        int target = slotOf(13);
        GameStats missile = spawn(11, target, 20000, 300);
        // At exactly 300 away the missile misses. At 299 it hits, turns into type 4 and destroys
        // the bomb.
        model.updateActor(missile, 0);
        assertEquals(11, missile.type);
        assertEquals(100, bomb.strength);

        missile.x = 20000;
        missile.y = 299;
        missile.velocityX = missile.velocityY = 0;
        model.updateActor(missile, 0);
        assertEquals(4, missile.type);
        assertEquals(8, bomb.type);

        GameStats chaser = spawn(11, target, 0, 0);
        // A missile is dropped to type 0 when its target slot has become empty, is dying (type 7),
        // or holds another type such as 12. The target is left as it was.
        bomb.type = 0;
        model.updateActor(chaser, 0);
        assertEquals(0, chaser.type);

        GameStats dying = spawn(14, 0, 0, 0);
        dying.type = 7;
        dying.ticksLeft = 4;
        GameStats late = spawn(11, slotOf(7), 0, 100);
        model.updateActor(late, 0);
        assertEquals(0, late.type);
        assertEquals(7, dying.type);
        assertEquals(4, dying.ticksLeft);

        GameStats enemyShot = spawn(12, 0, 0, 0);
        GameStats stale = spawn(11, slotOf(12), 0, 100);
        model.updateActor(stale, 0);
        assertEquals(0, stale.type);
        assertEquals(12, enemyShot.type);

        // With target -1 the missile is unguided and moves by its own velocity, 10 along x.
        GameStats unguided = spawn(11, -1, 0, 0);
        unguided.velocityX = 10;
        model.updateActor(unguided, 0);
        assertEquals(11, unguided.type);
        assertEquals(10, unguided.x);
    }

    @Test
    public void spawningKeepsTwoEnemiesAliveStopsAtTheKillLimitAndAFullPoolFiresNothing() {
        // Forty steps give two bombs and no drones. Once bombLimit equals bombCount and the pool
        // is emptied, forty more steps spawn none.
        ticks(model, 40);
        assertEquals(2, count(13));
        assertEquals(0, count(14));

        model.bombLimit = model.bombCount;
        for (int i = 0; i < GameModel.actors.length; i++) {
            GameModel.actors[i].type = 0;
        }
        model.activeActors = 0;
        ticks(model, 40);
        assertEquals(0, count(13));

        // With every slot taken, spawnActor fails, and firing the gun spends no ammo when it
        // cannot place a shot.
        for (int i = 0; i < GameModel.actors.length; i++) {
            GameModel.actors[i].type = 9;
        }
        assertFalse(model.spawnActor(6, 0));
        model.toggleFiring();
        model.updatePlayer();
        assertEquals(350, view.config.gunAmmo);
    }

    @Test
    public void theTimeLimitCountsDownEveryFourTicksAndFailsOnce() {
        // A timeLeft of 2 drops by one every four steps. The result stays 25 until timeLeft
        // reaches 0, which sets it to 7.
        model.bombImageSet = 0;
        model.timeLeft = 2;
        ticks(model, 4);
        assertEquals(1, model.timeLeft);
        assertEquals(25, view.result);
        ticks(model, 4);
        assertEquals(7, view.result);

        // With the result put back to 25, counting on past 0 to -1 does not fail again. A timeLeft
        // of 0 neither counts down nor fails.
        view.result = 25;
        ticks(model, 8);
        assertEquals(-1, model.timeLeft);
        assertEquals(25, view.result);

        model.timeLeft = 0;
        ticks(model, 8);
        assertEquals(0, model.timeLeft);
        assertEquals(25, view.result);
    }

    @Test
    public void theLockCountsDownOverFiveFramesBeforeAMissileIsGuided() {
        GameStats bomb = spawn(13, 0, 20000, 0);
        int target = slotOf(13);
        bomb.layer = 3;
        bomb.screenX = 0;
        bomb.screenY = 0;
        // Drawing the lock with the bomb on layer 3 at screen (0,0) targets it and starts
        // lockTimeLeft at 5.
        model.drawTargetLock(screen);
        assertEquals(target, model.targetedObject);
        assertEquals(5, model.lockTimeLeft);

        model.missileCooldown = 0;
        // Firing before the lock runs out gives a missile with target -1. After five more drawn
        // frames the lock reaches 0, and the next missile carries the target's slot.
        model.requestFire();
        model.updatePlayer();
        assertEquals(-1, GameModel.actors[slotOf(11)].target);
        GameModel.actors[slotOf(11)].type = 0;

        for (int frame = 0; frame < 5; frame++) {
            model.drawTargetLock(screen);
        }
        assertEquals(0, model.lockTimeLeft);
        model.missileCooldown = 0;
        model.requestFire();
        model.updatePlayer();
        assertEquals(target, GameModel.actors[slotOf(11)].target);

        bomb.screenX = 100;
        model.drawTargetLock(screen);
        assertEquals(-1, model.targetedObject);
    }
}
