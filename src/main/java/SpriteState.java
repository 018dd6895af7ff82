/**
 * Field record chained through linked. The constructor starts with state 1, health 100, countdown
 * 1, and 15 for each of bulletDamage, flameDamage and homingDamage. setState narrows its argument
 * to a byte, so values outside -128 to 127 wrap as they do for type.
 */
public class SpriteState {
	short type;
	int beamX;
	byte state;
	byte moveDirection;
	byte step;
	int beamY;
	int beamX2;
	int targetY;
	int targetX;
	int width;
	byte image;
	byte halfHeight;
	byte halfWidth;
	byte facing;
	byte count;
	int y;
	int startX;
	int stepX;
	int height;
	int spreadStep;
	int beamY2;
	byte next;
	byte frame;
	boolean reloading;
	int health;
	int targetLevel;
	byte direction;
	byte layer;
	byte countdown;
	byte phase;
	byte level;
	boolean hurt;
	boolean active;
	int spread;
	int bulletDamage;
	int flameDamage;
	int homingDamage;
	byte slot;
	byte speed;
	int bonus;
	int timer;
	int x;
	byte hitWidth;
	byte hitHeight;
	int reloadTimer;
	byte hurtTimer;
	int beamOffset;
	byte timeLeft;
	SpriteState linked = null;

	public SpriteState(int k)
	{
		// The byte cast comes first, so k = 200 gives type -56, not 200.
		type = (byte)k;
		state = 1;
		step = 0;
		health = 100;
		homingDamage = 15;
		flameDamage = 15;
		bulletDamage = 15;
		countdown = 1;
	}

	void setState(int s)
	{
		state = (byte)s;
	}
}
