/**
 * Field record chained through linked, with an owner SpriteState. The constructor narrows its
 * argument to a byte kind and starts with state 1, power 1 and frameCount 3.
 */
public class Sprite
{
	byte kind;
	byte flags;
	byte state;
	byte phase;
	byte drawWidth;
	int originY;
	int x;
	int hitHeight;
	int dx;
	int frameCount;
	int aimX;
	int y;
	int aimY;
	int dy;
	int originX;
	int drawHeight;
	byte energy;
	byte direction;
	int damage;
	int life;
	byte step;
	int targetX;
	byte mode;
	byte variant;
	byte subState;
	byte cooldown;
	int power;
	int targetY;
	byte frame;
	int hitWidth;
	byte axis;
	byte group;
	int counter;
	int counterStart;
	SpriteState owner;
	Sprite linked = null;

	public Sprite(int k)
	{
		kind = (byte)k;
		state = 1;
		power = 1;
		frameCount = 3;
	}
}
