/**
 * One actor slot of the battle's pool: its type (0 for a free slot), position, velocity and
 * countdown, and where it was last drawn.
 */
public class GameStats
{
    public int y;

    public int type;

    public int layer;

    public int distance;

    public int screenX;

    public int screenY;

    public int velocityX;

    public int velocityY;

    public int angle;

    public int target;

    public int ticksLeft;

    public int strength = 0;

    public int x;

    public GameStats()
    {
        target = ticksLeft = angle = velocityY = velocityX = screenY= screenX = distance = layer = type = y= x = 0;
    }
}
