/**
 * Field record chained through next. The constructor stores its argument as a short type, sets
 * status 1 and makes a 16 by 16 hit box.
 */
public class Projectile
{
	short type;
	byte team;
	byte state;
	byte colorIndex;
	byte direction;
	int lifetime;
	int x;
	int y;
	int offsetY;
	int maxX;
	int timeLeft;
	int block;
	int mode;
	int countdown;
	int period;
	byte hitWidth;
	byte hitHeight;
	byte layer;
	byte boxHeight;
	byte frame;
	byte energy;
	int column;
	int boxWidth;
	int kind;
	int beamLength;
	int row;
	int status;
	int score;
	boolean beamOn;

	Projectile next = null;
	public Projectile(int m)
	{
		type = (short)m;
		status = 1;
		hitWidth = 16;
		hitHeight = 16;
	}
}
