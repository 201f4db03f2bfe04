/**
 * The vehicle's armour, machine gun and missile values, read by the game view.
 */
public class GameConfig {
    public int armour;
    public int maxArmour;
    public int gunAmmo;
    public int armourRating;
    public int pressureLimit;
    public int targetScore;
    public int missiles;
    public int maxMissiles;
    public int gunDamage;
    public int maxGunAmmo;
    public int maxCharge;
    public int initialFuel;
    public int missileDamage;
    public int pulseRate;
    public int targetLevel;
    public String displayName;
    public int initialHealth;
    public int spawnRate;
    public int gunReload;
    public int stepSize;
    public int missileReload;
    public int unitCount;
    public int scoreLimit;
    public String profileName;
    public String profileCode;
    public int startLevel;
    
    /**
     * Restores current values from their limits. After resetAll this sets armour to 1130,
     * gunAmmo to 350 and missiles to 100.
     */
    public void refill() {
        armour = maxArmour;
        gunAmmo = maxGunAmmo;
        missiles = maxMissiles;
    }

    public void setGun() {
        gunDamage = 20;
        maxGunAmmo = 350;
        gunReload = 2;
        pulseRate = 1;
        targetScore = 3000;
        displayName = "MINI MG 7=7";
    }

    public void resetAll() {
        setArmour();
        setMissiles();
        setGun();
    }

    public void setMissiles() {
        missileDamage = 100;
        maxMissiles = 100;
        missileReload = 10;
        pressureLimit = 10;
        scoreLimit = 3200;
        profileCode = "PGM MINI SA@2";
    }

    public void setArmour() {
        maxArmour = 1130;
        armourRating = 150;
        unitCount = 1;
        maxCharge = 5000;
        profileName = "T@80 ARM MINI";
    }

    /**
     * Loss is harm squared over (2 * armourRating + harm), truncated. With armourRating 150, harm
     * 100 costs 10000 / 400 = 25, while harm 10 costs 100 / 310 = 0. The divisor must not be zero.
     */
    public void applyDamage(int harm) {
        armour -= (harm * harm) / (armourRating * 2 + harm);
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
