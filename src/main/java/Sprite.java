public class Sprite
{
	byte kind;
	byte flags;
	byte state;
	byte phase;
	byte alpha;
	int lifetime;
	int elapsed;
	int health;
	int frameIndex;
	int frameCount;
	int offsetX;
	int offsetY;
	int width;
	int direction;
	int speed;
	int mode;
	byte energy;
	byte animFrame;
	int damage;
	int score;
	byte height;
	int targetX;
	byte layer;
	byte variant;
	byte subState;
	byte cooldown;
	int timeLeft;
	int targetY;
	byte priority;
	int slot;
	byte team;
	byte group;
	int counter;
	int counterStart;
	SpriteState owner;
	Sprite linked = null;

	public Sprite(int k)
	{
		// k is cut to a byte, so 200 is stored as -56.
		kind = (byte)k;
		state = 1;
		timeLeft = 1;
		frameCount = 3;
	}
}
