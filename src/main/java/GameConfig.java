/**
 * Reactor and profile values read by the game view.
 */
public class GameConfig {
    public int currentPower;
    public int maxPower;
    public int powerLimit;
    public int coolant;
    public int pressureLimit;
    public int targetScore;
    public int backupPower;
    public int alarmLevel;
    public int reactorLimit;
    public int baseCharge;
    public int maxCharge;
    public int initialFuel;
    public int tempLimit;
    public int pulseRate;
    public int targetLevel;
    public String displayName;
    public int initialHealth;
    public int spawnRate;
    public int tickRate;
    public int stepSize;
    public int stepLimit;
    public int unitCount;
    public int scoreLimit;
    public String profileName;
    public String profileCode;
    public int startLevel;
    
    /**
     * Restores current values from their limits. After resetAll this sets currentPower to 1130,
     * powerLimit to 350 and backupPower to 100.
     */
    public void backupValues() {
        currentPower = maxPower;
        powerLimit = baseCharge;
        backupPower = alarmLevel;
    }

    public void setMiniProfile() {
        reactorLimit = 20;
        baseCharge = 350;
        tickRate = 2;
        pulseRate = 1;
        targetScore = 3000;
        displayName = "MINI MG 7=7";
    }

    public void resetAll() {
        setBaseValues();
        setLimits();
        setMiniProfile();
    }

    public void setLimits() {
        tempLimit = 100;
        alarmLevel = 100;
        stepLimit = 10;
        pressureLimit = 10;
        scoreLimit = 3200;
        profileCode = "PGM MINI SA@2";
    }

    public void setBaseValues() {
        maxPower = 1130;
        coolant = 150;
        unitCount = 1;
        maxCharge = 5000;
        profileName = "T@80 ARM MINI";
    }

    /**
     * Loss is harm squared over (2 * coolant + harm), truncated. With coolant 150, harm 100 costs
     * 10000 / 400 = 25, while harm 10 costs 100 / 310 = 0. The divisor must not be zero.
     */
    public void applyDamage(int harm) {
        currentPower -= (harm * harm) / (coolant * 2 + harm);
    }

    /**
     * A startLevel of 1 gives the lightest foreground tint in paintLoading.
     */
    public void setInitialStats() {
        initialFuel = 1000;
        targetLevel = -1;
        initialHealth = 0;
        spawnRate = 1;
        stepSize = 1;
        startLevel = 1;
    }
}
