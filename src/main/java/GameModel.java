/*
 * Runs a player-centred shooter world on a 128-pixel screen, using integer trigonometry in which
 * 64 stands for 1. Actors sit in a fixed pool of 18 slots and are identified by type codes, with
 * positions relative to the player. tickWorld advances and spawns actors; updatePlayer applies
 * turning, thrust, the timer and weapon fire; renderFrame draws the sky, ground, actors, target
 * lock and shake. Drawing has side effects: projectActor shifts every live actor by the player's
 * motion and stores its screen position and depth layer, which the next updateActor and
 * drawTargetLock read. Results are reported by writing view.result: 6 when a kill, bomb or
 * destination goal is met, and 7 on death or timeout.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameModel {
    public GameView view;
    public GameConfig config;
    /**
     * Shared generator for spawn positions, wandering, firing odds and explosion scatter.
     */
    public Random random = new Random();
    public String objectiveText;
    /**
     * Signed offset from heading to the destination marker, or to a drone when destinationMode is
     * 0. angleDiff keeps it in -180..180.
     */
    public int aimAngle;
    /**
     * Counted down once every 4 ticks while it is positive. Reaching 0 ends the run with result 7,
     * and a value of 0 or less means no limit.
     */
    public int timeLeft;
    /**
     * A value of 0 means no cap: spawning tests limit == 0, and the win check compares after an
     * increment, so it never matches 0.
     */
    public int bombLimit;
    public int droneLimit;
    /**
     * Above 0, resetGame places a type 9 marker at destinationX, destinationY, and drones stop
     * writing aimAngle.
     */
    public int destinationMode = 0;
    public int combatArea;
    public int bombStrength;
    public int bombShotDamage;
    /**
     * When 0, no bombs spawn; only the zero test is used here.
     */
    public int bombImageSet = 0;
    public String keycode;
    public int droneStrength;
    public int droneShotDamage;
    /**
     * When 0, no drones spawn; only the zero test is used here.
     */
    public int droneImageSet = 0;
    public String statusText;
    public int destinationX;
    public int destinationY;
    public int dronesDestroyed;
    public int bombsDestroyed;
    public int droneCount;
    public int bombCount;
    public int luck;
    public String extraText;
    /**
     * Shared by every GameModel because it is static. Slot type 0 marks a free slot, and all
     * iteration runs over MAX_ACTORS entries.
     */
    public static GameStats[] actors = new GameStats[18];
    /**
     * Count of live type 12 shots. Drones may fire only while it is below 4, bombs only while it
     * is below 2.
     */
    public int enemyShotCount = 0;
    /**
     * Counts live bombs and drones, dying ones included. It is released only when a type 7 or 8
     * countdown finishes, and new spawns stop at 2.
     */
    public int activeActors = 0;
    /**
     * Live debris pieces. tickWorld spawns a new one only while fewer than 2 are alive.
     */
    public int debrisCount = 0;
    /**
     * Slot index of the locked bomb or drone, or -1 when nothing is locked.
     */
    public int targetedObject = -1;
    /**
     * Frames the lock still needs before it completes. A missile receives the target only at 0.
     */
    public int lockTimeLeft = 0;
    /**
     * Player displacement for this tick: the heading vector times forwardSpeed, plus the strafe.
     * projectActor subtracts it from every actor.
     */
    public int moveX = 0;
    public int moveY = 0;
    public int strafeX = 0;
    public int strafeY = 0;
    public int tick = 0;
    public int turningDir = 0;
    public int accelerating = 0;
    /**
     * Degrees turned per tick, clamped to -4..4. A positive value lowers heading.
     */
    public int turnVelocity = 0;
    /**
     * Starts at 262143 and falls by moveY each tick. Each 1024 step it crosses spawns debris, and
     * groundY >> 14 lowers the horizon image.
     */
    public int groundY;
    /**
     * Frames of shake and explosion overlay left. updateShake uses one per frame, and player death
     * sets it to 1000.
     */
    public int quakeTicks = 0;
    /**
     * Degrees 0..359. At 90 the player faces +y, because sinDeg(90) is 64 and cosDeg(90) is 0.
     */
    public int heading = 90;
    public int forwardSpeed = 0;
    public int mapY = 0;
    public boolean gunOn = false;
    public boolean missileRequested = false;
    /**
     * Decremented every tick. A missile fires only once it is below 0, which is missileReload + 1
     * ticks after the previous launch.
     */
    public int missileCooldown = 0;
    /**
     * Decremented every tick. The gun fires once it is 0 or less, so shots come every gunReload
     * ticks while the trigger is on.
     */
    public int gunCooldown = 0;
    public int markOuterColor;
    public int markInnerColor;
    public int reloadTimer = 0;
    /**
     * One-entry caches for cosDeg and sinDeg. rotateX and rotateY ask for the same angle back to
     * back, so the second call returns the cached value.
     */
    public int lastCosAngle = 0;
    /**
     * These seeds must equal cosine(0) and cosine(90). A first call with angle 0 returns the cached
     * value without computing it.
     */
    public int lastCosValue = 64;
    public int lastSinAngle = 0;
    public int lastSinValue = 0;
    public int lastGroundStep = 0;
    /**
     * Alternates 0 and 1 so consecutive player shots get different lifetimes.
     */
    public int shotSide = 0;
    public String messageText;
    public int messageX;
    public int messageY;
    public int messageColor = 0;

    /**
     * angleBetween compares its 64-scaled ratio against these entries, binary-searching indices
     * 0..45 to find the angle.
     */
    public static byte[] tangentTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 0xA, 0xB, 0xC, 0xD, 0xE, 0xF, 0x11, 0x12, 0x13, 0x14, 0x16, 0x17,
            0x18, 0x19, 0x1B, 0x1C, 0x1D, 0x1F, 0x20, 0x22, 0x23, 0x24, 0x26, 0x27, 0x29, 0x2B, 0x2C, 0x2E, 0x30, 0x32,
            0x33, 0x35, 0x37, 0x39, 0x3B, 0x3D, 0x40};

    /**
     * Because actors is static, each new GameModel replaces all 18 shared slots with fresh
     * GameStats.
     */
    public GameModel(GameView view) {
        this.view = view;
        this.config = view.config;
        for (int i = 0; i < MAX_ACTORS; i++) {
            actors[i] = new GameStats();
        }
    }

    /**
     * Clears input-driven motion only. turnVelocity then decays by 1 per tick, and forwardSpeed
     * stays where it is.
     */
    public void resetControls() {
        turningDir = 0;
        accelerating = 0;
        strafeY = 0;
        strafeX = 0;
    }

    /**
     * accelerating is set after resetControls, so forwardSpeed falls by 20 per tick until it
     * reaches 0 while the shake runs.
     */
    public void onPlayerDeath() {
        quakeTicks = 1000;
        config.armour = 0;
        gunOn = false;
        this.missileRequested = false;
        view.result = 7;
        resetControls();
        accelerating = -20;
    }

    public void setTurnDirection(boolean left) {
        // turnVelocity gains this every tick, so a single tick of input already reaches the ±4
        // clamp.
        turningDir = left ? -4 : 4;
    }

    public void toggleFiring() {
        gunOn = !gunOn;
    }

    /**
     * Uses sin(a) = cos(90 - a). The cache is used only on an exact angle match.
     */
    public int sinDeg(final int angle) {
        if (angle == this.lastSinAngle) {
            return this.lastSinValue;
        }
        this.lastSinAngle = angle;
        this.lastSinValue = cosine(90 - angle);
        return this.lastSinValue;
    }

    public void drawHorizon(Graphics g) {
        // d0 is 0 at heading 90 and moves 4 pixels per degree. The image is drawn only for
        // headings 46..134, where |d0| < 180.
        int d0 = -heading * 4 + 360;

        // A starting groundY of 262143 gives an offset of 15 pixels. It falls toward 0 as groundY
        // drops.
        int d1 = groundY >> 14;
        if (d1 < 0) {
            d1 = 0;
        }

        g.setColor(0x2068FF);
        g.fillRect(0, 0, view.canvas.screenWidth, view.canvas.screenHeight);

        if (d0 > -180 && d0 < 180) {
            // The clip stays narrowed to the horizon band after this method returns; renderFrame
            // resets it before the next step.
            g.clipRect(0, 33, view.canvas.screenWidth, 35);
            g.drawImage(view.menuImages[9], -64 - d0, 33 + d1,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Rotates (x, y) by heading degrees using 64-scaled values, then shifts right by 6 to remove
     * the scale. Example: heading 90 maps (64, 0) to x = 0, and rotateY gives y = 64.
     */
    public int rotateX(int heading, int x, int y) {
        int c = cosDeg(heading);
        int s = sinDeg(heading);
        return (c * x - s * y) >> 6;
    }

    public int rotateY(int heading, int x, int y) {
        int c = cosDeg(heading);
        int s = sinDeg(heading);
        return (s * x + c * y) >> 6;
    }

    /**
     * Draws a flat ground and two receding stripes. Each stripe is a pair of depths in
     * parallaxLayers, mapped to rows below the horizon by 20000 / (depth + 100).
     */
    public void drawBackdrop(Graphics g) {
        final int grd_y = 68;
        final int grd_h = 128 - grd_y - 1;

        final int LINE_LIMIT = 100;
        final int LINE_SIZE = 2;

        g.setColor(0x666666);
        g.fillRect(0, grd_y, 128, grd_h);
        g.setColor(0xCCCCCC);

        for (int i = 0; i < LINE_SIZE; i++) {
            int x1 = parallaxLayers[i][0];
            int x2 = parallaxLayers[i][1];

            int y1, y2;
            // check to see if reach
            // the max draw y point

            if (x1 + LINE_LIMIT <= 0) {
                y1 = grd_y;
            } else {
                y1 = 20000 / (x1 + LINE_LIMIT);
            }
            if (x2 + LINE_LIMIT <= 0) {
                y2 = grd_y;
            } else {
                y2 = 20000 / (x2 + LINE_LIMIT);
            }
            // Example: x2 = 194 gives y2 = 20000 / 294 = 68. The stripe has then passed the
            // horizon row, so both edges move 2400 units further away.
            if (y2 >= grd_y) {
                parallaxLayers[i][0] += 2400;

                parallaxLayers[i][1] += 2400;
            } else {
                // The near edge is capped at 68 rows. With x1 = 0 and x2 = 600, y1 = 200 is capped
                // to 68 and y2 = 28, so a 40-row band is filled from y = 89.
                int d = 0;
                if (y1 > grd_y) {
                    d = grd_y;
                } else {
                    d = y1;
                }
                g.fillRect(0, grd_y - 7 + y2, 128, d - y2);
            }
            // Stripes move at twice the forward speed.
            parallaxLayers[i][0] -= forwardSpeed << 1;

            parallaxLayers[i][1] -= forwardSpeed << 1;
        }
    }

    public int[][] parallaxLayers = new int[3][2];

    /**
     * Stripes start 600 units deep and 1200 units apart: 0..600 and 1200..1800.
     */
    public void initBackdrop() {
        for (int i = 0; i < 2; i++) {
            parallaxLayers[i][0] = 600 * i * 2;
            parallaxLayers[i][1] = 600 * (i * 2 + 1);
        }
    }

    /**
     * The clip is reset after the steps that narrow it. drawActors must run before drawTargetLock,
     * because the lock reads the screenX, screenY and layer that projectActor stores.
     */
    public void renderFrame(Graphics g) {

        // sky & horizon
        drawHorizon(g);

        g.setClip(0, 0, 128, 128);
        drawBackdrop(g);

        // level items
        drawActors(g);

        // HUD
        g.setClip(0, 0, 128, 128);

        drawTargetLock(g);

        // border shake
        g.setClip(0, 0, 128, 128);
        updateShake(g);

        g.setClip(0, 0, 128, 128);
        updateMessage(g);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * type holds the actor type and 0 marks a free slot. ticksLeft counts down once per tick. Types
     * 6 and below vanish when it reaches zero.
     */
    public void updateActor(GameStats obj, int actor_id) {

        int type = obj.type;
        if (type == 0) {
            return;
        }

        // Runs for every live type. Types 7, 8 and 11..14 read the result below as their timer or
        // replan interval.
        obj.ticksLeft--;

        if (type <= 6 && obj.ticksLeft <= 0) {
            obj.type = 0;
            return;
        }

        // Position advances by velocity before any type logic. Even a missile without a target
        // (target -1) keeps flying straight.
        obj.x += obj.velocityX;
        obj.y += obj.velocityY;

        switch (type) {
            // player shot
            case 6:
                // Checks slots in index order, so a shot damages only the first bomb or drone
                // within range and then becomes a type 5 spark for 2 ticks. A shot that hits
                // nothing expires when its ticksLeft reaches 0.
                for (int i = 0; i < MAX_ACTORS; i++) {
                    if (actors[i].type >= 13 && tryCollide(obj, actors[i])) {
                        obj.type = 5;
                        obj.ticksLeft = 2;
                        return;
                    }
                }
                break;

            // Dying drone. When its 4-tick countdown ends, the slot is freed, the kill is counted
            // and one activeActors place is released.
            case 7:
                if (obj.ticksLeft > 0) {
                    break;
                }
                activeActors--;
                obj.type = 0;
                dronesDestroyed++;
                extraText = "+" + dronesDestroyed;
                if (droneLimit == dronesDestroyed) {
                    view.result = 6;
                }
                break;

            // Dying bomb. This works like case 7 but sets no extraText.
            case 8:
                if (obj.ticksLeft > 0) {
                    break;
                }
                activeActors--;
                obj.type = 0;
                bombsDestroyed++;
                if (bombLimit == bombsDestroyed) {
                    view.result = 6;
                }
                break;

            // Destination marker. It ends the run with result 6 once it is within Manhattan
            // distance 200 of the player, who sits at the origin; only projectActor moves it.
            case 9:
                aimAngle = angleDiff(
                        angleBetween(obj.x, obj.y), heading);

                if (Math.abs(obj.x) + Math.abs(obj.y) < 200) {
                    view.result = 6;
                }
                break;

            case 10:
                // Layer 8 means the last render put it behind the viewer, so debris the player has
                // passed is removed.
                if (obj.layer == 8) {
                    obj.type = 0;
                    debrisCount--;
                    return;
                }
                // debris close to the player
                if (obj.layer >= 6 && obj.screenX > -20 && obj.screenX < 20) {
                    quakeTicks += 2;

                    obj.type = 0;
                    debrisCount--;
                    config.armour -= 50;

                    if (config.armour <= 0) {
                        onPlayerDeath();
                    }
                }
                break;

            case 11: {
                if (obj.ticksLeft <= 0) {
                    obj.type = 0;
                    return;
                }
                // A missile launched with target -1 keeps its launch velocity until its 30 ticks
                // run out.
                int t = obj.target;
                if (t == -1) {
                    return;
                }
                GameStats tobj = actors[t];
                // Only a live bomb or drone (13, 14) is still a target. A freed slot, a dying
                // actor or a slot reused by a shot or debris drops the missile.
                if (tobj.type < 13) {
                    obj.type = 0;
                    return;
                }
                steerToward(obj, tobj.x, tobj.y);
                // A Manhattan distance under 300 counts as a hit, wider than the 200 that
                // tryCollide uses for gun shots.
                int dist = (Math.abs(obj.x - tobj.x) + Math.abs(obj.y - tobj.y));
                if (dist >= 300) {
                    break;
                }
                // Same destruction rule as tryCollide, but the target gets no 5 extra ticksLeft.
                obj.type = 4;
                obj.ticksLeft = 2;
                // Damage is read from config when the missile hits, not from obj.strength.
                tobj.strength -= config.missileDamage;
                if (tobj.strength > 0) {
                    break;
                }
                if (tobj.type == 14) {
                    tobj.type = 7;
                    tobj.ticksLeft = 4;
                    break;
                }
                tobj.type = 8;
                tobj.ticksLeft = 2;
                break;
            }

            case 12:
                if (obj.ticksLeft <= 0) {
                    obj.type = 0;
                    enemyShotCount--;
                    return;
                }

                // distance is set at spawn and refreshed by drawRadar. The shot hurts
                // the player only once it is within 150.
                if (obj.distance >= 150) {
                    break;
                }
                // Each hit adds 3 frames of shake before the damage is applied.
                quakeTicks += 3;

                config.applyDamage(obj.strength);

                if (config.armour <= 0) {
                    onPlayerDeath();
                }

                obj.type = 0;
                enemyShotCount--;
                break;

            case 13:
                if (obj.ticksLeft <= 0) {
                    // A new plan is made only when the previous one's tick count runs out.
                    // planBombMove returns the next duration.
                    obj.ticksLeft = planBombMove(obj, actor_id);
                }
                break;

            case 14:
                // With no destination mode, every live drone writes aimAngle in slot order, so the
                // drone in the highest slot wins each tick.
                if (destinationMode == 0) {
                    aimAngle = angleDiff(
                            angleBetween(obj.x, obj.y), heading);
                }
                if (obj.ticksLeft <= 0) {
                    obj.ticksLeft = planDroneMove(obj, actor_id);
                }
                break;

            default:
                break;
        }
    }

    public void requestFire() {
        missileRequested = true;
    }

    /**
     * Updates actors first, using the layers and screen positions from the last render, then may
     * spawn one bomb or drone, then debris.
     */
    public void tickWorld() {

        tick++;

        reloadTimer--;

        // update actors
        for (int ii = 0; ii < MAX_ACTORS; ii++) {

            updateActor(actors[ii], ii);
        }

        // spawn drones & bombs
        if ((tick & 3) == 0 && activeActors < 2) {
            int type = 0;

            if (droneImageSet != 0 && (Math.abs(random.nextInt() & 7)) <= 1
                    && (droneLimit == 0 || droneLimit > droneCount)) {
                type = 14;
            }
            if (bombImageSet != 0 && type != 14
                    && (bombLimit == 0 || bombLimit > bombCount)) {
                type = 13;
            }
            if (type > 0) {
                spawnActor(type, 0);
            }
        }

        // Each time groundY crosses a 1024 step, one debris piece is spawned, with at most 2 alive.
        int ground_step = groundY >> 10;

        // At heading 90 and full speed, groundY falls 100 per tick, so a step is crossed about
        // every 10 ticks.
        if (ground_step != lastGroundStep) {

            if (debrisCount < 2) {
                spawnActor(10, 0);
            }

            lastGroundStep = ground_step;
        }
    }

    /**
     * Movement uses the forwardSpeed from before this tick's acceleration, so a change in thrust
     * shows in position one tick later.
     */
    public void updatePlayer() {

        turnVelocity += turningDir;
        // With no turn input, the turn rate returns to 0 by 1 per tick.
        if (turningDir == 0) {
            if (turnVelocity > 0) {
                turnVelocity--;
            }

            if (turnVelocity < 0) {
                turnVelocity++;
            }
        }
        if (turnVelocity > 4) {
            turnVelocity = 4;
        }
        if (turnVelocity < -4) {
            turnVelocity = -4;
        }
        // One wrap in each direction is enough because heading changes by at most 4 per tick.
        heading -= turnVelocity;
        if (heading < 0) {
            heading += 360;
        }
        if (heading >= 360) {
            heading -= 360;
        }
        // Example: heading 90, forwardSpeed 100, no strafe. cos is 0 and sin is 64, so moveX = 0
        // and moveY = 6400 >> 6 = 100.
        moveX = (((cosDeg(heading) * forwardSpeed) >> 6) + strafeX);
        moveY = (((sinDeg(heading) * forwardSpeed) >> 6) + strafeY);
        groundY -= moveY;
        // Thrust of ±20 per tick reaches the 0..100 clamp within 5 ticks.
        forwardSpeed += accelerating;
        if (forwardSpeed > 100) {
            forwardSpeed = 100;
        }

        if (forwardSpeed < 0) {
            forwardSpeed = 0;
        }

        // When the count first reaches 0 it is pushed to -1, and the > 0 test then stops further
        // counting.
        if (timeLeft > 0 && (tick & 3) == 0) {
            timeLeft--;

            if (timeLeft <= 0) {
                timeLeft--;
                view.result = 7;
            }
        }

        missileCooldown--;
        gunCooldown--;
        if (gunOn) {
            // Ammo is spent only when spawnActor found a free slot, so with a full pool the shot
            // is skipped and retried next tick.
            if (gunCooldown <= 0 && config.gunAmmo > 0
                    && spawnActor(6, 0)) {
                config.gunAmmo--;
                gunCooldown = config.gunReload;
                if (reloadTimer <= 0) {
                    reloadTimer = 4;
                }
            }
            if (config.gunAmmo <= 0) {
                gunOn = false;
            }
        }

        if (this.missileRequested) {
            if (missileCooldown < 0 && config.missiles > 0) {
                int target = targetedObject;
                // A missile is guided only once the lock countdown has reached 0; otherwise it is
                // launched with target -1.
                if (targetedObject < 0 || lockTimeLeft > 0) {
                    target = -1;
                }
                if (spawnActor(11, target)) {
                    config.missiles--;
                    missileCooldown = config.missileReload;
                }
            }
            // The request is cleared even when nothing fired, so presses during cooldown or with
            // no missiles are dropped rather than queued.
            this.missileRequested = false;
        }
    }

    /**
     * Same single-entry cache scheme as sinDeg.
     */
    public int cosDeg(final int angle) {
        if (angle == this.lastCosAngle) {
            return this.lastCosValue;
        }
        this.lastCosAngle = angle;
        this.lastCosValue = cosine(angle);
        return this.lastCosValue;
    }

    /**
     * cosine folds every angle into 0..90 before indexing, so the array covers one quadrant only.
     */
    public static byte[] cosineTable = {
            64, 63, 63, 63, 63, 63, 63, 63,
            63, 63, 63, 62, 62, 62, 62, 61,
            61, 61, 60, 60, 60, 59, 59, 58,
            58, 58, 57, 57, 56, 55, 55, 54,
            54, 53, 53, 52, 51, 51, 50, 49,
            49, 48, 47, 46, 46, 45, 44, 43,
            42, 41, 41, 40, 39, 38, 37, 36,
            35, 34, 33, 32, 31, 31, 30, 29,
            28, 27, 26, 25, 23, 22, 21, 20,
            19, 18, 17, 16, 15, 14, 13, 12,
            11, 10, 8, 7, 6, 5,
            4, 3, 2, 1, 0
    };

    /**
     * Two rounds of ±360 correction bring any angle from -720 to 1079 into 0..359. Symmetry then
     * maps it onto the table. Example: 200 returns -table[20], and 300 returns table[60].
     */
    public int cosine(int angle) {
        int a = angle;
        if (a < 0) {
            a += 360;
        }
        if (a >= 360) {
            a -= 360;
        }

        if (a < 0) {
            a += 360;
        }
        if (a >= 360) {
            a -= 360;
        }

        if (a >= 0 && a < 90) {
            return cosineTable[a];
        } else if (a >= 90 && a < 180) {
            return -cosineTable[180 - a];
        } else if (a >= 180 && a < 270) {
            return -cosineTable[a - 180];
        } else {
            return cosineTable[360 - a];
        }
    }

    /**
     * Returns the direction of (ox, oy) in degrees 0..359, with 0 along +x and 90 along +y.
     * Axis-aligned vectors return early. Otherwise the 64-scaled ratio of the smaller to the
     * larger magnitude is searched in tangentTable for an angle 0..45, then mirrored into the
     * right octant and quadrant.
     */
    public int angleBetween(final int ox, final int oy) {

        int test_angle = 90;

        if (ox == 0) {
            return (oy <= 0) ? 270 : 90;
        } else if (oy == 0) {
            return (ox <= 0) ? 180 : 0;
        }

        int oxa = Math.abs(ox);
        int oya = Math.abs(oy);

        // Dividing the smaller magnitude by the larger keeps the ratio in 0..64. Both magnitudes
        // are nonzero here, so the division cannot fail.
        int tan = ((oxa > oya)) ? ((oya << 6) / oxa) : ((oxa << 6) / oya);

        // binary search of the tangent table
        int low = 0;
        int high = 45;
        if (tan < 64) {
            // Five halvings of 0..45. The result is the last midpoint tested, not low or high, so
            // precision is a few degrees.
            for (int ii = 0; ii < 5; ii++) {
                test_angle = (low + high) >> 1;
                if (tan > tangentTable[test_angle]) {
                    low = test_angle;
                } else {
                    high = test_angle;
                }
            }

        } else {
            // A ratio of 64 means equal magnitudes, which is exactly 45 degrees.
            test_angle = 45;
        }

        if (oya > oxa) {
            test_angle = 90 - test_angle;
        }

        // convert angle into appropriate quadrant

        if (ox < 0) {
            test_angle = 180 - test_angle;
        }
        if (oy < 0) {
            test_angle = 360 - test_angle;
        }
        return test_angle;
    }

    /**
     * Returns ang2 - ang1 wrapped into -180..180 for inputs in 0..359. Example: angleDiff(350, 10)
     * gives -340, which becomes 20.
     */
    public int angleDiff(int ang1, int ang2) {
        int diff = ang2 - ang1;
        if (diff > 180) {
            diff = diff - 360;
        }
        if (diff < -180) {
            diff = 360 + diff;
        }
        return diff;
    }

    /**
     * Sets a drone's velocity for its next interval and returns how many ticks that interval
     * lasts.
     */
    public int planDroneMove(GameStats obj, int actor_id) {
        int ticks;

        int angle;

        // Beyond 4000 the drone heads straight back toward the player at the origin for 20 ticks.
        if (obj.distance > 4000) {
            angle = angleBetween(
                    -obj.x, -obj.y);
            ticks = 20;
        } else {
            angle = obj.angle;

            // Wanders for 5..12 ticks. Masking with 7 gives a non-negative value even when
            // Math.abs overflows.
            ticks = (Math.abs(random.nextInt()) & 7) + 5;

            int r = Math.abs(random.nextInt() & 7);
            // Firing odds peak near distance 3500. At 3500, d = 0 and it always fires (if
            // enemyShotCount allows). At 500, d = 3000 >> 9 = 5, so only r = 5..7 fire (3 in 8).
            int d = (Math.abs(obj.distance - 3500) >> 9);

            if (r >= d) {
                if (enemyShotCount < 4) {
                    spawnActor(12, actor_id);
                }
                // A drone that fires waits 8 ticks, whether or not the shot could be spawned.
                ticks = 8;
            }

            // r also picks the turn: 8r - 28 gives -28..+28 degrees in steps of 8.
            angle += ((r << 3) - 28);
            if (angle < 0) {
                angle += 360;
            }
            if (angle >= 360) {
                angle -= 360;
            }
        }
        // The actor inherits the player's motion minus the strafe. This cancels most of the shift
        // projectActor applies, so its net drift is its own heading vector minus the strafe.
        obj.velocityX = (moveX - strafeX) + cosDeg(angle) * 2;
        obj.velocityY = (moveY - strafeY) + sinDeg(angle) * 2;

        obj.angle = angle;

        return ticks;
    }

    /**
     * Bomb counterpart of planDroneMove. It moves at half the speed (one unit vector instead of
     * two), turns -14..+14 degrees in steps of 4, waits 10 ticks after firing and allows at most 2
     * enemy shots.
     */
    public int planBombMove(GameStats obj, int actor_id) {
        int ticks;

        int angle;

        if (obj.distance > 4000) {
            angle = angleBetween(
                    -obj.x, -obj.y);
            ticks = 20;
        } else {
            ticks = (Math.abs(random.nextInt()) & 7) + 5;

            int r = Math.abs(random.nextInt() & 7);
            // The >> 8 makes the odds fall twice as fast as for drones. Distance 3000 gives d = 1
            // (7 in 8), 1500 gives d = 7 (1 in 8), and at 500 d = 11, so the bomb never fires.
            int d = (Math.abs(obj.distance - 3500) >> 8);

            if (r >= d) {
                if (enemyShotCount < 2) {
                    spawnActor(12, actor_id);
                }
                ticks = 10;
            }

            angle = obj.angle + ((r << 2) - 14);
            if (angle < 0) {
                angle += 360;
            }
            if (angle >= 360) {
                angle -= 360;
            }
        }
        obj.velocityX = (moveX - strafeX) + cosDeg(angle);
        obj.velocityY = (moveY - strafeY) + sinDeg(angle);

        obj.angle = angle;

        return ticks;
    }

    /**
     * Turns the missile 10 degrees per call toward (x, y) and sets its speed to 6 × 64 along the
     * new angle.
     */
    public void steerToward(GameStats obj, int x, int y) {
        int angle = obj.angle;
        int speed = 6;
        int ox = obj.x;
        int oy = obj.y;
        int vx = obj.velocityX;
        int vy = obj.velocityY;
        int delta = 10;
        // dot is the 2D cross product of the velocity and the offset to the target. A positive
        // value means the target lies counter-clockwise, so the angle increases; a target dead
        // ahead or behind gives 0 and turns +10.
        int dot = vx * (y - oy) - vy * (x - ox);

        if (dot < 0) {
            delta = -delta;
        }

        // angle grows by 10 each tick without wrapping. It stays inside cosine's range only
        // because a missile lives at most 30 ticks: 30 * 10 + 359 < 720.
        angle += delta;

        obj.velocityX = speed * cosDeg(angle);
        obj.velocityY = speed * sinDeg(angle);
        obj.angle = angle;
    }

    /**
     * Octagonal length estimate without square roots. Examples: (100, 0) gives (18 - 8) × 100 / 10
     * = 100; (100, 100) gives (18 - 4) × 100 / 10 = 140; (300, 400) gives (18 - 4) × 400 / 10 =
     * 560.
     */
    public int approxDistance(int dx, int dy) {
        int distance = 0;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if ((dx + dy) == 0) {
            return 0;
        }
        if (dx > dy) {
            distance = (18 - ((dx << 3) / (dx + dy))) * dx;
        } else {
            distance = (18 - ((dy << 3) / (dx + dy))) * dy;
        }
        return distance / 10;
    }

    static final int MAX_ACTORS = 18;

    /**
     * Scatters count cross markers at random offsets within ±size/2 of (x, y), alternating two
     * colour pairs. Offsets change on every call, so the explosion flickers from frame to frame.
     */
    public void drawExplosion(Graphics g, int x, int y,
            int size, int step, int count) {
        for (int i = 0; i < count; i++) {
            int dx = Math.abs(random.nextInt() % size) - (size >> 1);
            int dy = Math.abs(random.nextInt() % size) - (size >> 1);

            if ((i & 1) == 1) {
                drawCrossMarker(g, x + dx, y + dy, step,
                        0xFF5000,
                        0x800000);
            } else {
                drawCrossMarker(g, x + dx, y + dy, step,
                        0xffffff,
                        0xFFFF00);
            }
        }
    }

    /**
     * Only gun shots call this, against bombs and drones. A target that survives gains 5
     * ticksLeft, which delays its next movement plan.
     */
    public boolean tryCollide(GameStats o1, GameStats o2) {
        int d = (Math.abs(o1.x - o2.x) + Math.abs(o1.y - o2.y));
        // Manhattan distance under 200 counts as a hit. The target loses o1's strength from its own
        // strength, which acts as hit points.
        if (d < 200) {
            o2.strength -= o1.strength;
            o2.ticksLeft += 5;
            if (o2.strength <= 0) {
                if (o2.type == 14) {
                    o2.type = 7;
                    o2.ticksLeft = 4;
                } else {
                    o2.type = 8;
                    o2.ticksLeft = 2;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Projects every live actor first, which also shifts each one by the player's move, and then
     * draws them.
     */
    public void drawActors(Graphics g) {
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (actors[i].type != 0) {
                projectActor(g, actors[i]);
            }
        }

        // Actors are clipped to rows 30..119.
        g.setClip(0, 30, 128, 126 - 30 - 6);

        // draw far layers first
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < MAX_ACTORS; j++) {
                if (actors[j].type != 0) {
                    if (actors[j].layer == i) {
                        drawActor(g, actors[j]);
                    }
                }
            }

        }
    }

    /**
     * Draws a plus of shadow colour, with arms 2l long and l thick, and a centre square of side l
     * in color. Example: l = 4 gives 8×4 and 4×8 bars under a 4×4 centre.
     */
    public void drawCrossMarker(Graphics g, int x, int y,
            int l, int color, int shadow) {

        g.setColor(shadow);
        g.fillRect(x - l, y - (l >> 1), l << 1, l);
        g.fillRect(x - (l >> 1), y - l, l, l << 1);
        g.setColor(color);
        g.fillRect(x - (l >> 1), y - (l >> 1), l, l);
    }

    /**
     * The low two bits of type pick one of four two-square patterns around (px, py), drawn under
     * an inner square of side bl.
     */
    public void drawTargetMark(Graphics g, int px, int py,
            int bl, int type) {

        g.setColor(markOuterColor);

        switch (type & 3) {
            case 0:
                g.fillRect(px, py - bl, bl, bl);
                g.fillRect(px - bl, py, bl, bl);
                break;

            case 1:
                g.fillRect(px - (bl >> 1), py - bl, bl, bl);
                g.fillRect(px - (bl >> 1), py, bl, bl);
                break;

            case 2:
                g.fillRect(px - bl, py - bl, bl, bl);
                g.fillRect(px, py, bl, bl);
                break;

            case 3:
                g.fillRect(px - bl, py - (bl >> 1), bl, bl);
                g.fillRect(px, py - (bl >> 1), bl, bl);
                break;

            default:
                break;
        }

        g.setColor(markInnerColor);
        g.fillRect(px - (bl >> 1), py - (bl >> 1), bl, bl);
    }

    public void updateMessage(Graphics g) {
        if (messageColor > 0) {
            messageColor = 0;
        }
    }

    /**
     * The strafe vector uses the heading at the time of this call and does not follow later turns
     * until it is called again.
     */
    public void setStrafe(boolean left) {
        // The strafe moves sideways to the heading with a magnitude of up to 2 * 64.
        int side = left ? 90 : -90;
        int angle = heading + side;
        int speed = 2;

        strafeX = speed * cosDeg(angle);
        strafeY = speed * sinDeg(angle);
    }

    /**
     * mapY accumulates forwardSpeed and returns to 0 at a standstill. While quakeTicks is
     * positive, two explosions are drawn and one tick is used per call.
     */
    public void updateShake(Graphics g) {
        mapY += forwardSpeed;
        if (forwardSpeed == 0) {
            mapY = 0;
        }

        if (quakeTicks > 0) {
            drawExplosion(g, 64, 88, 30, 8, 4);
        }

        g.setClip(0, 0, 128, 127);
        if (quakeTicks > 0) {

            // Vibration runs only when settings[2] is 0. It starts on frames where frameCount % 15
            // is 1 and stops where frameCount % 10 is 8.
            if (view.canvas.settings[2] == 0) {
                if (view.canvas.frameCount % 15 == 1) {
                    try {
                        // Nokia UI vibration at strength 20 for 200 ms.
                        DeviceControl.startVibra(20, 200L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (view.canvas.frameCount % 10 == 8) {
                    DeviceControl.stopVibra();
                }
            }
            drawExplosion(g, 64, 50, 30, 8, 4);
            quakeTicks--;
        }
    }

    /**
     * Sets ±20 speed change per tick, applied in updatePlayer until forwardSpeed hits 0 or 100.
     */
    public void setThrust(boolean increase) {
        accelerating = increase ? 20 : -20;
    }

    /**
     * Draws a top-down radar centred at (63, 98), with the player's heading pointing up and one
     * 2×2 dot per missile, enemy shot, bomb or drone.
     */
    public void drawRadar(Graphics g) {
        int[] cols = {0xFF, 0xFF0000, 0xFFFF00, 0xFFFF00};
        GameStats o;
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (actors[i].type != 0) {
                o = actors[i];
                int type = o.type;
                int x = o.x;
                int y = o.y;

                // Rotating by 450 - heading turns the heading to straight up. Using 450 instead of
                // 90 keeps the angle positive for cosine.
                int xx = rotateX(450 - heading, x, y);
                int yy = rotateY(450 - heading, x, y);

                // This also stores the distance estimate, which case 12 reads. Only types 11..14
                // reach here, matching the 4 colours. 3584 >> 8 gives a radar radius of 14 pixels.
                if (type >= 11 && (o.distance = approxDistance(x, y)) < 3584) {
                    int mx = xx >> 8;
                    int my = yy >> 8;
                    g.setColor(cols[type - 11]);
                    g.fillRect(63 + mx, 98 - my, 2, 2);
                }
            }
        }
    }

    public void drawTargetLock(Graphics g) {
        int i = 0;
        boolean lock = false;

        // target lock over the top of the rest

        g.setColor(0xff00);
        // The bracket box slides sideways with the turn rate: hudX spans 2..58 as turnVelocity
        // spans -4..4.
        hudX = 30 + turnVelocity * 7;

        g.drawLine(hudX + 4, 30 + 5, hudX + 4 + 10, 30 + 5);
        g.drawLine(hudX + 4, 30 + 5, hudX + 4, 30 + 5 + 10);

        g.drawLine(hudX + 4, 76, hudX + 4 + 10, 76);
        g.drawLine(hudX + 4, 76, hudX + 4, 76 - 6);

        g.drawLine(hudX + 64, 30 + 5, hudX + 64 - 10, 30 + 5);
        g.drawLine(hudX + 64, 30 + 5, hudX + 64, 30 + 5 + 10);

        g.drawLine(hudX + 64, 76, hudX + 64 - 10, 76);
        g.drawLine(hudX + 64, 76, hudX + 64, 76 - 6);

        GameStats o = null;
        // A freed slot drops the lock before the scan, so a reused index is not treated as the old
        // target.
        if (targetedObject >= 0 && actors[targetedObject].type == 0) {
            targetedObject = -1;
        }

        // aim at item?
        for (i = 0; i < MAX_ACTORS; i++) {
            int type = actors[i].type;
            int layer = actors[i].layer;

            // object in range to target?
            if (type >= 13 && layer >= 1 && layer < 6) {
                int px = actors[i].screenX + 64;
                int py = 68 - actors[i].screenY;

                // The actor's screen centre must fall inside the bracket box, x in hudX..hudX + 64
                // and y in 30..97, exclusive.
                if (px > hudX && px < hudX + 64 && py > 30 && py < 30 + 67) {
                    // is it not locked
                    if (targetedObject == -1) {
                        lock = true;
                        targetedObject = i;
                        lockTimeLeft = 5;
                    } // check if aiming at locked target
                    else if (targetedObject == i) {
                        lock = true;
                        // The lock completes after the target stays in the box for 5 more frames.
                        // These are frames, not ticks.
                        if (lockTimeLeft > 0) {
                            lockTimeLeft--;
                        }
                    }
                }
            }
        }

        if (lock) {
            // draw locked target
            if (targetedObject >= 0) {
                if (lockTimeLeft == 0) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0x00ff00);
                }

                o = actors[targetedObject];

                int px = o.screenX + 64;
                int py = 68 - o.screenY;
                // The square grows with layer: layer 5 gives a 44-pixel box.
                int off = o.layer * 8 + 4;
                g.drawRect(px - (off >> 1), py - (off >> 1), off, off);
            }

        } else {
            // If the locked actor was not in the box this frame, the lock is dropped and the
            // countdown starts again from 5.
            targetedObject = -1;
        }
    }

    public int hudX;

    /**
     * Rotating by 450 - heading puts the heading along +y, which becomes depth. The +300 places
     * the eye 300 units behind the player, so an actor at the origin has z = 300.
     */
    public void projectActor(Graphics g, GameStats obj) {
        int x = obj.x;
        int y = obj.y;
        int xx = rotateX(450 - heading, x, y);
        int z;
        // Perspective projection: z is depth in front of the viewer and d = z + 100 divides the
        // offsets. For example z = 1000 gives d = 1100, screen height 20000 / 1100 = 18 and layer
        // layer = 7 - (1000 >> 9) = 6.
        int d = (z = rotateY(450 - heading, x, y) + 300) + 100;

        if (d > 0) {
            obj.screenY = 20000 / d;
            // Example: xx = 500 at d = 1100 gives screenX = 45 pixels right of centre.
            obj.screenX = xx * 100 / d;
            obj.layer = 7 - (z >> 9);
        } else {
            // behind the viewer
            obj.layer = 8;
        }

        // The shift happens here, during drawing, so each drawActors call moves the whole world
        // opposite to the player's motion.
        obj.x -= moveX;
        obj.y -= moveY;
    }

    /**
     * Draws one actor by type around screen centre x 64. Most types place it at 68 - screenY, but
     * shots, missiles, the marker and debris use their own vertical offsets.
     */
    public void drawActor(Graphics g, GameStats obj) {

        int type = obj.type;
        int px = obj.screenX;
        int py = obj.screenY;
        int layer = obj.layer;

        System.out.println("pc.enemyImg[" + layer + "]" + view.levelImages[layer]);

        switch (type) {
            case 4:
            case 7:
            case 8:
                // Explosions grow with layer. Layer 6 gives size 26, with 7 crosses of step 7, and
                // each one also sets the hit message.
                drawExplosion(g, px + 64, 68 - py, layer * 4 + 2, layer + 1,
                        layer + 1);

                showMessage(px + 44, 58 - py, 0x00ff00, "TGT HIT");
                break;

            case 5:
                drawExplosion(g, px + 64, 68 - py, layer + 2, layer + 1, 1);
                break;

            // player shot
            case 6:
                // ticksLeft picks the mark pattern, so a shot's mark changes as it counts down.
                // Its size is a quarter of screenY.
                drawTargetMark(g, px + 66, py + 57, py >> 2, obj.ticksLeft);
                break;

            case 9: {
                g.setColor(0x00ff00);
                int size = py;
                // Draws a downward triangle whose size equals screenY, so it grows as the marker
                // nears.
                int x = px + 64 - size;
                int y = py + 53 - size + 15;
                g.drawLine(x, y, x + (size << 1), y);
                g.drawLine(x, y, x + size, y + (size << 1));
                g.drawLine(x + size, y + (size << 1), x + (size << 1), y);
                break;
            }

            case 10:
                // layer is 0..6 here, so images 2..8 are used.
                g.drawImage(view.menuImages[layer + 2], px + 64, 64 + py,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 11:
                drawCrossMarker(g, px + 64, py + 58, py >> 1, 0xFFFFFF, 0x80);
                break;

            case 12:
                drawCrossMarker(g, px + 64, py + 58, py >> 2, 0xFFFF00, 0x800000);
                break;

            case 13:
                g.drawImage(view.levelImages[layer], px + 64, 68 - py,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 14:
                g.drawImage(view.levelImages[layer], px + 64, 68 - py,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;

            default:
                break;
        }
    }

    public void resetGame() {
        strafeY = 0;
        strafeX = 0;
        accelerating = 0;
        turningDir = 0;
        turnVelocity = 0;
        forwardSpeed = 0;
        moveY = 0;
        moveX = 0;
        mapY = 0;
        aimAngle = 0;
        heading = 90;
        tick = 0;
        quakeTicks = 0;
        gunOn = false;
        missileRequested = false;
        missileCooldown = 10;
        gunCooldown = 0;
        dronesDestroyed = 0;
        bombsDestroyed = 0;
        bombCount = 0;
        droneCount = 0;
        // A start of 262143 gives a horizon offset of 15. groundY >> 10 starts at 255, so the
        // first debris appears once it crosses 255 × 1024.
        groundY = 262143;
        debrisCount = 0;
        activeActors = 0;
        enemyShotCount = 0;
        messageColor = 0;
        view.result = 25;
        reloadTimer = 0;
        for (int i = 0; i < MAX_ACTORS; i++) {
            // Only type is cleared. Other fields remain until initActor overwrites the ones the
            // new type uses.
            actors[i].type = 0;
        }
        initBackdrop();
        if (destinationMode > 0) {
            spawnActor(9, 0);
        }
    }

    public void showMessage(int x, int y, int color, String text) {
        messageX = x;
        messageY = y;
        messageColor = color;
        messageText = text;
    }

    /**
     * Uses the lowest free slot. It returns false when all 18 are busy, and callers then keep
     * their ammo or missiles.
     */
    public boolean spawnActor(int type, int target) {
        int i;
        // find a free slot
        for (i = 0; i < MAX_ACTORS && actors[i].type != 0; i++) {
        }
        if (i == MAX_ACTORS) {
            return false;
        }
        initActor(actors[i], type, target);
        return true;
    }

    /**
     * type is written last, so the slot becomes live only after its fields are set. Types 9 and 10
     * leave ticksLeft as it was, which nothing reads for them.
     */
    public void initActor(GameStats obj, int type, int target) {
        // Types that don't set their own strength keep 0.
        obj.strength = 0;
        switch (type) {
            // player shot
            case 6: {
                int angle = obj.angle = heading;
                obj.velocityX = 6 * cosDeg(angle);
                obj.velocityY = 6 * sinDeg(angle);
                // The shot starts 64 units to the left of the player (heading + 90) plus one tick
                // of travel. Missiles start on the right (heading - 90).
                obj.x = cosDeg(heading + 90) + obj.velocityX;
                obj.y = sinDeg(heading + 90) + obj.velocityY;
                obj.distance = 64;
                // shotSide alternates, so consecutive shots start with 10 and 11 ticks. ticksLeft
                // also selects drawTargetMark's pattern.
                obj.ticksLeft = 10 + shotSide;
                shotSide = 1 - shotSide;
                obj.strength = config.gunDamage;
                break;
            }

            case 9:
                obj.x = destinationX;
                obj.y = destinationY;
                obj.distance = 99999;
                obj.velocityX = 0;
                obj.velocityY = 0;
                break;

            // debris
            case 10: {
                obj.strength = 50;
                // Debris appears within -15..16 degrees of the heading at 63..70 × 64 units away,
                // and only the world shift moves it.
                int angle = (random.nextInt() & 0x1f) - 15;
                int dist = (random.nextInt() & 7) + 63;
                obj.x = dist * cosDeg(angle + heading);
                obj.y = dist * sinDeg(angle + heading);
                obj.velocityY = 0;
                obj.velocityX = 0;
                obj.distance = angle;
                debrisCount++;
                break;
            }

            // guided missile
            case 11: {
                int angle = obj.angle = heading;
                obj.velocityX = 6 * cosDeg(angle);
                obj.velocityY = 6 * sinDeg(angle);
                obj.x = cosDeg(heading - 90) + obj.velocityX;
                obj.y = sinDeg(heading - 90) + obj.velocityY;
                obj.distance = 64;
                obj.target = target;
                obj.ticksLeft = 30;
                obj.strength = config.missileDamage;
                break;
            }

            // enemy shot
            case 12: {
                // target is the shooter's slot index, so the shot starts at the bomb or drone that
                // fired it.
                obj.x = actors[target].x;
                obj.y = actors[target].y;
                obj.distance = approxDistance(obj.x, obj.y);
                // Aims at (moveX, moveY). Adding the move to the velocity offsets projectActor's
                // shift, leaving a net 3 × 64 units per tick along that line.
                int angle = obj.angle = angleBetween(-obj.x + moveX, -obj.y + moveY);
                obj.velocityX = 3 * cosDeg(angle) + moveX;
                obj.velocityY = 3 * sinDeg(angle) + moveY;
                obj.ticksLeft = 30;
                // Damage comes from droneShotDamage for a drone shooter and bombShotDamage for any
                // other.
                obj.strength = actors[target].type != 14 ? bombShotDamage : droneShotDamage;
                enemyShotCount++;
                break;
            }

            case 13: {
                obj.strength = bombStrength;
                // Bombs appear within -63..64 degrees of the heading, on an ellipse 64 × 64 units
                // wide and 60 × 64 deep. They face back toward the player and first replan after 2
                // ticks.
                int angle = (random.nextInt() & 0x7f) - 63;
                obj.x = 64 * cosDeg(angle + heading);
                obj.y = 60 * sinDeg(angle + heading);
                obj.distance = angle;
                obj.velocityY = 0;
                obj.velocityX = 0;
                obj.angle = (heading + 180) % 360;
                obj.ticksLeft = 2;
                bombCount++;
                // Paired with the decrement when a type 8 countdown ends in updateActor.
                activeActors++;
                break;
            }

            case 14: {
                obj.strength = droneStrength;
                // The remainder keeps the sign, so this is -359..359. Adding heading keeps it
                // inside cosine's accepted range.
                int angle = random.nextInt() % 360;
                obj.x = 64 * cosDeg(angle + heading);
                obj.y = 60 * sinDeg(angle + heading);
                obj.distance = angle;
                obj.velocityY = 0;
                obj.velocityX = 0;
                obj.angle = heading;
                obj.ticksLeft = 2;
                droneCount++;
                activeActors++;
                break;
            }

            default:
                break;
        }
        obj.type = type;
    }
}
