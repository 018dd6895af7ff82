public class SpriteState {
	short posX;
	int kind;
	byte state;
	byte flag;
	byte delay;
	int frames;
	int energyLevel;
	int index;
	int limit;
	int tick;
	byte alpha;
	byte gravity;
	byte mirror;
	byte cooldown;
	byte count;
	int pivotX;
	int startX;
	int stepX;
	int xOffset;
	int scoreBonus;
	int team;
	byte next;
	byte alive;
	boolean visible;
	int maxHealth;
	int targetLevel;
	byte direction;
	byte layer;
	byte height;
	byte phase;
	byte level;
	boolean hidden;
	boolean active;
	int score;
	int health;
	int priority;
	int gauge;
	byte slot;
	byte variant;
	int bonus;
	int timer;
	int radius;
	byte anchor;
	byte owner;
	int damage;
	byte unitLayer;
	int beamOffset;
	byte timeLeft;
	SpriteState linked = null;

	public SpriteState(int k)
	{
		// The byte cast comes first, so k = 200 gives posX -56, not 200.
		posX = (short)(byte)k;
		state = 1;
		delay = 0;
		maxHealth = 100;
		gauge = 15;
		priority = 15;
		health = 15;
		height = 1;
	}

	void setState(int s)
	{
		// s is cut to a byte; 300 is stored as 44.
		state = (byte)s;
	}
}
