/**
 * Groups a set of integer counters used during game play.
 */
public class GameStats
{
    public int hits;

    public int misses;

    public int ammo;

    public int shots;

    public int kills;

    public int wave;

    public int lives;

    public int level;

    public int credits;

    public int timer;

    public int points;

    public int penalty = 0;

    public int bonus;

    public GameStats()
    {
        timer = points = credits = level = lives = wave= kills = shots = ammo = misses = hits= bonus = 0;
    }
}
