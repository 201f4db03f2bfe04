/*
 * Runs one battle level as a step counter advanced by paint calls, all inside the loading state.
 * Steps 0 to 3 configure the model and load images, one step per paint, each drawing a banner
 * whose trailing dots grow. Step 4 is play: keyPressed, keyReleased and tick act only then, and
 * each paint renders the world, radar and HUD. Steps 5 and 6 run a closing wipe and pass the
 * outcome to the canvas. The view owns config, shares itself with the model, and caches the last
 * HUD values so unchanged parts are not redrawn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView {

    /**
     * Selects what paint draws; values other than the two constants below draw nothing.
     */
    protected int screenState = 0;
    private final int STATE_BLANK = 8;
    /**
     * Step counter for paintLoading; play happens at step 4.
     */
    private int loadStep = 0;
    private final int STATE_LOADING_RESOURCE = 25;
    public GameConfig config = null;
    public GameCanvas canvas = null;
    public GameModel model = null;
    protected Image[] menuImages = null;
    protected Image[] levelImages = null;
    public int result = 0;
    /**
     * Last values drawn by paintHud. A part is redrawn only when its new value differs from the
     * cached one, and resetHud sets these before each HUD pass.
     */
    public int lastTimeLeft;
    public int lastAngle;
    public int lastArmour;
    public int lastGunAmmo;
    public int lastMissiles;
    public int lastBombsDestroyed;
    public int lastDronesDestroyed;
    /**
     * Chooses the setupLevel case; set once here and not changed by the shown code.
     */
    public int level;
    /**
     * Set at the end of play and read in step 6 to choose the success or failure state.
     */
    private boolean cleared;

    public GameView(GameCanvas canvas, int level) {
        this.canvas = canvas;
        config = new GameConfig();
        // Config is filled before the model is built, so the model receives a view whose config
        // already holds its limits.
        reloadConfig();
        model = new GameModel(this);
        levelImages = new Image[7];
        menuImages = new Image[10];
        screenState = STATE_LOADING_RESOURCE;
        loadStep = 0;
        this.level = level;
        cleared = false;
    }

    /**
     * setInitialStats sets the start values such as startLevel 1, and resetAll sets the armour,
     * gun and missile limits that refill copies into current values.
     */
    public void reloadConfig() {
        config.setInitialStats();
        config.resetAll();
    }

    public void paint(Graphics g) {
        switch (screenState) {
            case STATE_LOADING_RESOURCE:
                paintLoading(g);
                break;
            case STATE_BLANK:
                paintBlank(g);
                break;
        }
    }

    /**
     * Sets level-specific model values for levels 0 to 5. Other levels change none of these
     * fields. For example, level 3 is the only one with destinationMode 1, which turns the HUD aim
     * arrow green.
     */
    public void setupLevel() {
        switch ( level )
        {
          case 0:
              model.timeLeft = 0;
                model.bombLimit = 5;
                model.droneLimit = 0;
                model.destinationMode = 0;
                model.combatArea = 2000;
                model.objectiveText = null;
                model.bombStrength = 100;
                model.bombShotDamage = 100;
                model.bombImageSet = 1;
                model.keycode = null;
                model.droneStrength = 0;
                model.droneShotDamage = 0;
                model.droneImageSet = 0;
                model.destinationX = 0;
                model.destinationY = 0;
                model.statusText = "";
                model.luck = 0;
                break;
            case 1 :
                model.timeLeft = 0;
                model.bombLimit = 15;
                model.droneLimit = 0;
                model.destinationMode = 0;
                model.combatArea = 2500;
                model.objectiveText = null;
                model.bombStrength = 100;
                model.bombShotDamage = 100;
                model.bombImageSet = 1;
                model.keycode = null;
                model.droneStrength = 0;
                model.droneShotDamage = 0;
                model.droneImageSet = 0;
                model.destinationX = 0;
                model.destinationY = 0;
                model.statusText = "";
                model.luck = 0;
                break;
            case 2 :
               model.timeLeft = 0;
                model.bombLimit = 15;
                model.droneLimit = 0;
                model.destinationMode = 0;
                model.combatArea = 80000;
                model.objectiveText = null;
                model.bombStrength = 120;
                model.bombShotDamage = 200;
                model.bombImageSet = 2;
                model.keycode = null;
                model.droneStrength = 0;
                model.droneShotDamage = 0;
                model.droneImageSet = 0;
                model.destinationX = 20000;
                model.destinationY = 30000;
                model.statusText = "";
                model.luck = 0;
                break;
            case 3 :
                model.timeLeft = 0;
                model.bombLimit = 20;
                model.droneLimit = 0;
                model.destinationMode = 1;
                model.combatArea = 30000;
                model.objectiveText = null;
                model.bombStrength = 150;
                model.bombShotDamage = 300;
                model.bombImageSet = 2;
                model.keycode = null;
                model.droneStrength = 0;
                model.droneShotDamage = 0;
                model.droneImageSet = 0;
                model.destinationX = 45000;
                model.destinationY = 22000;
                model.statusText = "";
                model.luck = 0;
                break;
            case 4 : 
                model.timeLeft = 0;
                model.bombLimit = 0;
                model.droneLimit = 10;
                model.destinationMode = 0;
                model.combatArea = 80000;
                model.objectiveText = null;
                model.bombStrength = 0;
                model.bombShotDamage = 0;
                model.bombImageSet = 0;
                model.keycode = null;
                model.droneStrength = 350;
                model.droneShotDamage = 450;
                model.droneImageSet = 4;
                model.destinationX = 0;
                model.destinationY = 0;
                model.statusText = "";
                model.luck = 0;
                break;
            case 5 :
                model.timeLeft = 0;
                model.bombLimit = 20;
                model.droneLimit = 8;
                model.statusText = "";
                model.destinationMode = 0;
                // Level 5 is the only case with a combatArea of 0; the other levels range from
                // 2000 to 80000.
                model.combatArea = 0;
                model.objectiveText = null;
                model.bombStrength = 350;
                model.bombShotDamage = 400;
                model.bombImageSet = 3;
                model.keycode = null;
                model.droneStrength = 600;
                model.droneShotDamage = 800;
                model.droneImageSet = 4;
                model.destinationX = 0;
                model.destinationY = 0;
                model.luck = 0;
                break;
        }
    }

    public void paintLoading(Graphics g) {
        switch (loadStep) {
            case 0:
                // Refills current values from their maxima before the level starts. The
                // droneImageSet of 1 survives only if setupLevel matches no case.
                config.refill();
                model.droneImageSet = 1;
                setupLevel();
                // resetGame runs after setupLevel, so it sees this level's limits and strengths.
                model.resetGame();
                canvas.paintBanner(g, "\u6e38\u620F\u52A0\u8F7D\u4E2D", false);
                loadStep++;
                break;
            case 1:
                // Files are named from the set and slot, so set 2, slot 3 loads "/a23.gif". A
                // failed load is printed and leaves that slot as it was.
                if (model.bombImageSet != 0) {
                    for (int i = 0; i < levelImages.length; i++) {
                        try {
                            levelImages[i] = Image.createImage("/a" + model.bombImageSet + i + ".gif");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                canvas.paintBanner(g, "\u6e38\u620F\u52A0\u8F7D\u4E2D.", false);
                loadStep++;
                break;
            case 2:
                // This fills the same levelImages slots as step 1, so when both sets are nonzero
                // the drone set replaces the bomb images.
                if (model.droneImageSet != 0) {
                    for (int i = 0; i < levelImages.length; i++) {
                        try {
                            levelImages[i] = Image.createImage("/a" + model.droneImageSet + i + ".gif");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                canvas.paintBanner(g, "\u6e38\u620F\u52A0\u8F7D\u4E2D..", false);
                loadStep++;
                break;
            case 3:
                // Loads "/main0.gif" through "/main9.gif", one per slot of menuImages.
                for (int i = 0; i < menuImages.length; i++) {
                    try {
                        menuImages[i] = Image.createImage("/main" + i + ".gif");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                canvas.paintBanner(g, "\u6e38\u620F\u52A0\u8F7D\u4E2D...", false);
                // With the startLevel of 1 from setInitialStats, the inner colour is 0xFF0000 plus
                // 6 * 9252 = 55512.
                if (config.startLevel == 7) {
                    model.markOuterColor = 255;
                    model.markInnerColor = 0x00FFFFFF;
                } else {
                    model.markOuterColor = 0x00FFFFFF;
                    model.markInnerColor = 0x00FF0000 + (7 - config.startLevel) * 9252;
                }
                loadStep++;
                break;
            case 4:
                // Step 4 repeats on every paint during play: world, seat overlay, radar, then the
                // HUD.
                g.setClip(0, 0, 128, 127);
                model.renderFrame(g);
                g.drawImage(canvas.seatImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                model.drawRadar(g);
                // resetHud clears the cache before paintHud, so each part whose value differs from
                // the reset value is redrawn over the fresh frame.
                resetHud(g);
                g.setClip(0, 0, 128, 30);
                paintHud(g);
                // Play ends on the first paint where result is not 25. frameCount is zeroed here
                // because step 5 uses it as the wipe's progress.
                if (result != 25) {
                    loadStep = 5;
                    canvas.frameCount = 0;
                    cleared = result == 6;
                }
                break;
            case 5:
                // Ten horizontal bands close in: even bands grow from the left, odd bands from the
                // right, each frameCount * screenWidth / 10 wide. With width 128 and frameCount 3,
                // each band is 38 pixels. Band heights are differences of scaled bounds, so the
                // bands tile the screen even when its height is not a multiple of 10. The fill
                // colour is whichever was last set.
                for (int i = 0; i < 10; i++) {
                    if (i % 2 == 0) {
                        g.fillRect(0, canvas.screenHeight * i / 10, canvas.frameCount * canvas.screenWidth / 10, canvas.screenHeight * (i + 1) / 10 - canvas.screenHeight * i / 10);
                    } else {
                        g.fillRect(canvas.screenWidth - canvas.frameCount * canvas.screenWidth / 10, canvas.screenHeight * i / 10, canvas.frameCount * canvas.screenWidth / 10, canvas.screenHeight * (i + 1) / 10 - canvas.screenHeight * i / 10);
                    }
                }
                // The wipe covers the full width at frameCount 10, when step 6 takes over.
                if (canvas.frameCount == 10) {
                    loadStep = 6;
                }
                break;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                // Both image arrays are dropped before leaving the level view.
                releaseImages();
                if (cleared) {
                    canvas.setState(canvas.stateSuccess);
                } else {
                    canvas.setState(canvas.stateFailure);
                }
                break;
        }
    }

    private void releaseImages() {
        levelImages = null;
        menuImages = null;
    }

    /**
     * The clip is widened to the full screen here, so the HUD can draw below the 30-pixel clip set
     * in step 4.
     */
    public void paintHud(Graphics g) {
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        if (model.timeLeft != lastTimeLeft) {
            lastTimeLeft = model.timeLeft;
            // A time of zero or less is not drawn. The number is green and turns red below 30.
            if (lastTimeLeft > 0) {
                g.setColor(0xFF00);
                if (lastTimeLeft < 30) {
                    g.setColor(0xFF0000);
                }
                g.drawString(Integer.toString(model.timeLeft), 113, 38, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The arithmetic shift divides aimAngle by 4, rounding toward negative infinity, so -5 becomes
        // -2.
        int aim = model.aimAngle >> 2;
        if (aim != lastAngle) {
            lastAngle = aim;
            int halfHeight = 5;
            int cX = 72;
            int cY = 24;
            // Past plus or minus 15 the tip is clamped and the arrow narrows. For a value of 40,
            // halfHeight is 5 - 40/15 = 3 and the tip x is 72 + 15 = 87.
            if(Math.abs(aim) > 15)
            {
                halfHeight = 5 - Math.abs(aim)/15;
                if(aim > 15)
                    aim = 15;
                if(aim < -15)
                    aim = -15;
            }
            aim += cX;
            g.setColor(model.destinationMode > 0 ? 0x00FF00 : 0x00FF0000);
            // The base is a vertical line at x 72, drawn 10 pixels lower, so it spans y 29 to 39
            // at halfHeight 5. Two lines join its ends to the tip at (aim, 34). For -20,
            // halfHeight is 5 - 20/15 = 4 and the tip x is 72 - 15 = 57.
            g.drawLine(cX ,(cY-halfHeight) + 10, cX ,(cY+halfHeight) + 10);
            g.drawLine(cX ,(cY-halfHeight) + 10, aim,  cY + 10);
            g.drawLine(cX,(cY+halfHeight) + 10, aim, cY + 10);
        }
        
        // A bar whose maximum is zero keeps the previously computed value
        int armourWidth = aim;
        if (config.maxArmour != 0) {
            // Bars are up to 32 pixels wide. Armour 565 of 1130 gives 565 * 32 / 1130 = 16.
            armourWidth = config.armour * 32 / config.maxArmour;
        }
        if (lastArmour != armourWidth) {
            lastArmour = armourWidth;
            g.setColor(0);
            // The full 32-by-2 slot is blacked out first, so a shorter bar leaves no trace of the
            // longer one. Below 6 pixels the bar turns red.
            g.fillRect(22, 8, 32, 2);
            g.setColor(armourWidth < 6 ? 0x00ff0000 : 0x0000ff00);
            g.fillRect(22, 8, armourWidth, 2);
        }

        int gunAmmoWidth = armourWidth;
        if (config.maxGunAmmo != 0) {
            gunAmmoWidth = config.gunAmmo * 32 / config.maxGunAmmo;
        }
        if (gunAmmoWidth != lastGunAmmo) {
            lastGunAmmo = gunAmmoWidth;
            g.setColor(0);
            // Same bar scheme as armour, one row lower at y 14.
            g.fillRect(22, 14, 32, 2);
            g.setColor(gunAmmoWidth < 6 ? 0x00ff0000 : 0x0000ff00);
            g.fillRect(22, 14, gunAmmoWidth, 2);
        }
            
        
        int missilesWidth = gunAmmoWidth;
        if (config.maxMissiles != 0) {
            missilesWidth = config.missiles * 32/config.maxMissiles;
        }
        if (missilesWidth != lastMissiles) {
            lastMissiles = missilesWidth;
            g.setColor(0);
            // Same bar scheme again, at y 21.
            g.fillRect(22, 21, 32, 2);
            g.setColor(missilesWidth < 6 ? 0x00ff0000 : 0x0000ff00);
            g.fillRect(22, 21, missilesWidth, 2);
        }
        if (model.bombsDestroyed != lastBombsDestroyed || model.dronesDestroyed != lastDronesDestroyed) {
            String t = Integer.toString(model.bombsDestroyed);
            // Drone kills are appended only when the level has a drone image set, giving text like
            // "3+2".
            if (model.droneImageSet > 0) {
              t = t + "+" + model.dronesDestroyed;
            }
            // Kills show at the top right, bombs then drones, as on the success screen.
            g.setColor(0xFF00);
            g.drawString(t, 113, 8, Graphics.HCENTER | Graphics.TOP);
            lastBombsDestroyed = model.bombsDestroyed;
            lastDronesDestroyed = model.dronesDestroyed;
        }
    }

    /**
     * Graphics is unused. The kill counters are set to -1 so that any count of zero or more
     * differs and the kill text is redrawn.
     */
    public void resetHud(Graphics g) {
        lastTimeLeft = 0;
        lastAngle = 0;
        lastArmour = 0;
        lastGunAmmo = 0;
        lastMissiles = 0;
        lastBombsDestroyed = -1;
        lastDronesDestroyed = -1;
    }

    public void paintBlank(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    /**
     * Keys act only during play (step 4). The keypad map is: 2/8 thrust, 1/3 sideways, 4/6 turn, 7
     * machine gun, 5/9 missile.
     */
    public void keyPressed(int keyCode, int action) {
        switch (screenState) {
            case STATE_LOADING_RESOURCE:
                if (loadStep == 4) {
                    // Numeric keypad codes are checked first, and the inner switch sees only codes
                    // that match none of them.
                    switch (keyCode) {
                        case Canvas.KEY_NUM2:
                            model.setThrust( true );
                            break;

                        case Canvas.KEY_NUM8:
                            model.setThrust( false );
                            break;

                        case Canvas.KEY_NUM1:
                            model.setStrafe( true );
                            break;

                        case Canvas.KEY_NUM3:
                            model.setStrafe( false );
                            break;

                        case Canvas.KEY_NUM4:
                            model.setTurnDirection( true );
                            break;

                        case Canvas.KEY_NUM6:
                            model.setTurnDirection( false );
                            break;

                        case Canvas.KEY_NUM7:
                            model.toggleFiring();
                            break;

                        case Canvas.KEY_NUM5:
                        case Canvas.KEY_NUM9:
                            model.requestFire();
                            break;

                        default:
                            // device key codes for the direction and fire keys
                            switch (keyCode) {
                                case -1:
                                    model.setThrust( true );
                                    break;

                                case -2:
                                    model.setThrust( false );
                                    break;

                                case -3:
                                    model.setTurnDirection( true );
                                    break;

                                case -4:
                                    model.setTurnDirection( false );
                                    break;

                                case -5:
                                    model.requestFire();
                                    break;

                                default:
                                    break;
                            }
                    }
                }
                break;

            case STATE_BLANK:

                // In the blank state, a key advances the step counter only once loading has begun.
                if (loadStep > 0) {
                    loadStep++;
                }
                break;
        }
    }

    public void keyReleased(int keyCode, int action) {
        // Any key release during play clears every control, even while another key is still held.
        if (screenState == STATE_LOADING_RESOURCE && loadStep == 4) {
            model.resetControls();
        }
    }

    /**
     * The model advances before updatePlayer on each play tick. The sleep is 80 ms in the loading
     * state, play included, and 30 ms otherwise. An interrupt only shortens that one pause.
     */
    public void tick() {
        if (screenState == STATE_LOADING_RESOURCE && loadStep == 4) {
            model.tickWorld();
            model.updatePlayer();
        }
        try {
                if (screenState == STATE_LOADING_RESOURCE) {
                    Thread.sleep(80);
                } else {
                    Thread.sleep(30);
                }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
