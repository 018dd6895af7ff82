public class Projectile
{
	short timer;
	byte team;
	byte state;
	byte colorIndex;
	byte direction;
	int lifetime;
	int width;
	int offsetX;
	int offsetY;
	int maxX;
	int timeLeft;
	int animFrame;
	int mode;
	int phase;
	int alpha;
	byte frameIndex;
	byte health;
	byte layer;
	byte gravity;
	byte hitBox;
	byte energy;
	int flags;
	int damage;
	int kind;
	int elapsed;
	int height;
	int speed;
	int score;
	boolean alive;

	Projectile next = null;
	public Projectile(int m)
	{
		timer = (short)m;
		speed = 1;
		frameIndex = 16;
		health = 16;
	}
}
