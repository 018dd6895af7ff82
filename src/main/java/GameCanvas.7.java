import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements GameHandler,PlayerListener
{
	private final byte gameCount;
	private int counter;
	StringBuffer barCount;
	int barColor;
	int k;
	Font smallFont;
	int[] iScreen;
	boolean play;
	public Effect current1end;
	public Effect current1;
	public SpriteState enemyHead;
	public SpriteState enemy;
	PlayerController player;
	Image images[];

	void drawSprites(Graphics g)
	{
		// enemyHead is a sentinel whose own fields are never drawn. The enemy field is reused as
		// the cursor and is null when the loop finishes.
		enemy=enemyHead.next;
		while(enemy!=null)
		{
			g.setClip(0, 0, iScreen[4], iScreen[5]) ;
			switch(enemy.spriteType)
			{
				case 2:
					switch(enemy.change)
					{
						case 1:
							if(enemy.stationary){
								g.setClip(enemy.x - enemy.vxTemp,enemy.xTemp - enemy.emmy, enemy.width ,enemy.height);
								// Frames are chosen by shifting the sheet left under a one-frame
								// clip. For example, width 16, statePha 1 and yTemp 1 shift it 48
								// px and show the fourth frame.
								g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp-enemy.statePha*2*enemy.width-enemy.yTemp*enemy.width, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							}
							else {
								g.setClip(enemy.x - enemy.vxTemp,enemy.xTemp - enemy.emmy, enemy.width ,enemy.height);
								g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp-enemy.statePha*2*enemy.width-enemy.yTemp*enemy.width, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							}
							break;
						case 5:
							drawHitEffect(g,3,enemy.x,enemy.xTemp, enemy.yTemp) ;
							// Drawing advances the hit animation, so each extra paint of the same
							// frame moves it on one step.
							enemy.yTemp++ ;
							break;
					}
					break ;
				case 3:
					switch(enemy.change)
					{
						case 1:
						case 20:
							if(enemy.stationary){
								g.setClip(enemy.x-enemy.vxTemp,enemy.xTemp-enemy.emmy,  enemy.width ,enemy.height);
								g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp-enemy.yTemp*enemy.width, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							}
							else {
								g.setClip(enemy.x-enemy.vxTemp,enemy.xTemp-enemy.emmy,  enemy.width ,enemy.height);
								g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp-enemy.yTemp*enemy.width, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							}
							break ;
						case 5:
							drawHitEffect(g,3,enemy.x,enemy.xTemp, enemy.yTemp) ;
							enemy.yTemp++ ;
							break;
					}
					break ;
				case 4:
					switch(enemy.change)
					{
						case 1:
							if(enemy.stationary){
								g.setClip(enemy.x-enemy.vxTemp,enemy.xTemp-enemy.emmy,  enemy.width ,enemy.height);
								g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							}
							else {
								g.setClip(enemy.x-enemy.vxTemp,enemy.xTemp-enemy.emmy,  enemy.width ,enemy.height);
								g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							}
							break ;
						case 5:
							drawHitEffect(g,3,enemy.x,enemy.xTemp, enemy.yTemp) ;
							enemy.yTemp++ ;
							break;
					}
					break ;
				case 5:
					switch (enemy.change){
						case 1:
							if (enemy.stationary){
								g.setClip(enemy.x-enemy.vxTemp,enemy.xTemp-enemy.emmy,  enemy.width ,enemy.height);
								g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp-enemy.width, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							}
							else {
								// shadow below, sprite lifted by yTemp
								g.setColor(0x000000);
								g.fillArc(enemy.x-enemy.vxTemp/2,enemy.xTemp+enemy.emmy-4+enemy.yTemp,enemy.vxTemp,enemy.yTemp,0,360);
								g.setClip(enemy.x-enemy.vxTemp,enemy.xTemp-enemy.emmy-enemy.yTemp,  enemy.width ,enemy.height);
								g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp-enemy.width, enemy.xTemp-enemy.emmy-enemy.yTemp, Graphics.LEFT | Graphics.TOP) ;
							}
							break ;
						case 5:
							drawHitEffect(g,4,enemy.x,enemy.xTemp, enemy.yTemp) ;
							enemy.yTemp++ ;
							break;
					}
					break ;
				case 6:
				case 7:
					switch(enemy.change)
					{
						case 1:
							// The same sheet is drawn twice: frame 0 offset by (-7, +5) and frame
							// 1 at the sprite's own place.
							g.setClip(enemy.x-enemy.vxTemp-7,enemy.xTemp-enemy.emmy+5,  enemy.width ,enemy.height);
							g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp-7, enemy.xTemp-enemy.emmy+5, Graphics.LEFT | Graphics.TOP) ;
							g.setClip(enemy.x-enemy.vxTemp,enemy.xTemp-enemy.emmy,  enemy.width ,enemy.height);
							g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp-enemy.width, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							break ;
						case 5:
							drawHitEffect(g,4,enemy.x,enemy.xTemp, enemy.yTemp) ;
							enemy.yTemp++ ;
							break;
					}
					break ;
				case 8:
					switch (enemy.change)
					{
						case 1:
							// This sprite is built from three slices of one image drawn at x-27.
							// The left slice shows columns 0 to addzombie, the middle slice shows
							// columns 19 to 35 across x-8..x+8, and the right slice shows the last
							// addzombie columns ending at column 54. For example, addzombie 19
							// gives one continuous 54-pixel picture, and addzombie 10 gives a
							// 36-pixel one with the same outer edges.
							g.setClip(enemy.x-8-enemy.addzombie,enemy.xTemp-enemy.emmy, enemy.addzombie, enemy.height);
							g.drawImage(images[enemy.songTempBoolean], enemy.x-8-enemy.addzombie, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							g.setClip(enemy.x+8,enemy.xTemp-enemy.emmy, enemy.addzombie, enemy.height);
							g.drawImage(images[enemy.songTempBoolean],enemy.x-27 - (19-enemy.addzombie),enemy.xTemp-enemy.emmy, 0);
							g.setClip(enemy.x-8,enemy.xTemp-enemy.emmy,  16, enemy.height);
							g.drawImage(images[enemy.songTempBoolean],enemy.x-27,enemy.xTemp-enemy.emmy, 0);
							// The clip is reset first so the guide lines are not cut to the
							// sprite's box.
							g.setClip(0,0,iScreen[4],iScreen[5]);
							if ((enemy.addG==2))
							{
								g.setColor(0xffff);
								g.drawLine(enemy.ax,enemy.ay,enemy.ax, iScreen[5]);
								g.drawLine(enemy.bx,enemy.ay,enemy.bx, iScreen[5]);
							}
							break ;
						case 5:
							g.setClip(enemy.x-8-enemy.addzombie,enemy.xTemp-enemy.emmy, enemy.addzombie, enemy.height);
							g.drawImage(images[enemy.songTempBoolean], enemy.x-8-enemy.addzombie, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							g.setClip(enemy.x+8,enemy.xTemp-enemy.emmy, enemy.addzombie, enemy.height);
							g.drawImage(images[enemy.songTempBoolean],enemy.x-27 - (19-enemy.addzombie),enemy.xTemp-enemy.emmy, 0);
							g.setClip(enemy.x-8,enemy.xTemp-enemy.emmy, 16, enemy.height);
							g.drawImage(images[enemy.songTempBoolean],enemy.x-27,enemy.xTemp-enemy.emmy, 0);
							break;
					}
					break;
				case 9:
					switch (enemy.change)
					{
						case 1:
							// There is no clip here, so the whole image is drawn.
							if (enemy.stationary)
								g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							else
								g.drawImage(images[enemy.songTempBoolean],enemy.x-enemy.vxTemp, enemy.xTemp-enemy.emmy, Graphics.LEFT | Graphics.TOP) ;
							if ((enemy.addG==2))
							{
								g.setColor(0xFFFF);
								g.drawLine(enemy.ax,enemy.ay,0,enemy.ay);
								g.drawLine(enemy.ax,enemy.by,0,enemy.by);
							}
							break ;
						case 5:
							enemy.yTemp++ ;
							break;
					}
					break;
			}
			g.setClip(0, 0, iScreen[4], iScreen[5]) ;
			enemy=enemy.next;
		}
		g.setClip(0, 0, iScreen[4], iScreen[5]) ;
	}

	void drawPlayer(Graphics g)
	{
		switch(player.change)
		{
			case 1:
				// while hurt, odd kky ticks draw the frames from column 8 on
				if (!player.hurt || (player.kky&0x01)==0)
				{
					if (player.vvy==0)
					{
						if (player.jjy)
						{
							g.drawImage(images[1],player.jjx-3,player.armY-3, Graphics.LEFT | Graphics.TOP);
							player.jjy=false;
						}
						g.setClip(player.x-player.ax, player.xTemp-player.gain,  player.width ,player.height);
						g.drawImage(images[0],player.x-player.ax-player.vvy*2*player.width-player.jj*16,player.xTemp-player.gain, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, iScreen[4], iScreen[5]) ;
					}
					else
					{
						g.setClip(player.x-player.ax, player.xTemp-player.gain,  player.width ,player.height);
						g.drawImage(images[0],player.x-player.ax-player.vvy*2*player.width-player.jj*16,player.xTemp-player.gain, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, iScreen[4], iScreen[5]) ;
						if (player.jjy)
						{
							g.drawImage(images[1],player.jjx-4,player.armY-3, Graphics.LEFT | Graphics.TOP);
							player.jjy=false;
						}
					}
				}
				else
				{
					if (player.vvy==0)
					{
						if (player.jjy)
						{
							g.drawImage(images[1],player.jjx-3,player.armY-3, Graphics.LEFT | Graphics.TOP);
							player.jjy=false;
						}
						g.setClip(player.x-player.ax, player.xTemp-player.gain,  player.width ,player.height);
						g.drawImage(images[0],player.x-player.ax-player.width*8-player.vvy*player.width,player.xTemp-player.gain, Graphics.LEFT | Graphics.TOP);
					}
					else
					{
						g.setClip(player.x-player.ax, player.xTemp-player.gain,  player.width ,player.height);
						g.drawImage(images[0],player.x-player.ax-player.width*8-player.vvy*player.width,player.xTemp-player.gain, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, iScreen[4], iScreen[5]) ;
						if (player.jjy)
						{
							g.drawImage(images[1],player.jjx-4,player.armY-3, Graphics.LEFT | Graphics.TOP);
							player.jjy=false;
						}
					}
				}
				break ;
			case 2:
				g.setClip(player.x-player.ax,player.xTemp-player.gain,  player.width ,player.height);
				g.drawImage(images[17],player.x-player.ax-player.width, player.xTemp-player.gain, Graphics.LEFT | Graphics.TOP) ;
				break ;
			case 4:
				if (player.vvy==0)
				{
					if (player.jjy)
					{
						g.drawImage(images[1],player.jjx-3,player.armY-3, Graphics.LEFT | Graphics.TOP);
						player.jjy=false;
					}
					g.setClip(player.x-player.ax, player.xTemp-player.gain,  player.width ,player.height);
					g.drawImage(images[0],player.x-player.ax-player.vvy*2*player.width-player.jj*16,player.xTemp-player.gain, Graphics.LEFT | Graphics.TOP);
				}
				else
				{
					g.setClip(player.x-player.ax, player.xTemp-player.gain,  player.width ,player.height);
					g.drawImage(images[0],player.x-player.ax-player.vvy*2*player.width-player.jj*16,player.xTemp-player.gain, Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, iScreen[4], iScreen[5]) ;
					if (player.jjy)
					{
						g.drawImage(images[1],player.jjx-4,player.armY-3, Graphics.LEFT | Graphics.TOP);
						player.jjy=false;
					}
				}
				break ;
			case 5:
				g.drawImage(images[14],player.x, player.xTemp, Graphics.LEFT | Graphics.TOP) ;
				break ;
		}
		g.setClip(0, 0, iScreen[4], iScreen[5]) ;
	}

	void drawEffects(Graphics g)
	{
		// current1end is a sentinel; drawing starts at the node after it.
		current1=current1end.next;
		while (current1!=null)
		{
			g.setClip(0, 0, iScreen[4], iScreen[5]) ;
			switch (current1.effectType)
			{
				case 1:
					switch(current1.change)
					{
						case 1:
							drawCircle(g,current1.x, current1.xTemp, 2, 0xFF0000,1);
							break ;
						case 2:
							drawHitEffect(g,1,current1.x,current1.xTemp, current1.yTemp) ;
							break ;
					}
					break ;
				case 2:
					if (current1.change==1)
					{
						drawMapPieces(g,current1) ;
						current1.yTemp++ ;
						// When none of the 0x40020 bits of iScreen[0] are set, yTemp jumps to 12
						// after the first frame. The piece is then drawn only 4 times (frames 0,
						// 12, 13, 14) instead of 15 before change drops to 0.
						if ((iScreen[0]&0x40020)==0)
							current1.yTemp=(byte)Math.max(12,current1.yTemp);
						if (current1.yTemp>14)
						{
							current1.change=0 ;
						}
					}
					break ;
				case 3 :
					switch (current1.change)
					{
						case 1:
							g.setClip(current1.x-5,current1.xTemp-5,10,10) ;
							g.drawImage(images[11],current1.x-5-current1.yTemp*10,current1.xTemp-5,Graphics.LEFT | Graphics.TOP) ;
							break ;
						case 2:
							drawHitEffect(g,2,current1.x,current1.xTemp, current1.yTemp) ;
							break ;
					}
					break;
				case 4:
				case 5:
					switch (current1.change)
					{
						case 1:
							drawCircle(g,current1.x, current1.xTemp, 2, 0xFFFF00,1);
							break ;
						case 2:
							drawHitEffect(g,1,current1.x,current1.xTemp, current1.yTemp) ;
							break ;
					}
					break ;
				case 6:
					switch(current1.change)
					{
						case 1:
							g.drawImage(images[23],current1.x-3,current1.xTemp-6,Graphics.LEFT | Graphics.TOP) ;
							break ;
						case 2:
							drawHitEffect(g,2,current1.x,current1.xTemp, current1.yTemp) ;
							break ;
					}
					break ;
				case 7:
					switch(current1.change)
					{
						case 1:
							switch(current1.piece)
							{
								case 0:
									// The clip covers only rows 3 to 9 of the 12-pixel-tall image
									// drawn at xTemp-6. Piece 1 shows all 12 rows.
									g.setClip(current1.x-4,current1.xTemp-3,8,6);
									g.drawImage(images[24],current1.x-4,current1.xTemp-6,Graphics.LEFT | Graphics.TOP) ;
									break ;
								case 1:
									g.setClip(current1.x-4,current1.xTemp-6,8,12);
									g.drawImage(images[24],current1.x-4,current1.xTemp-6,Graphics.LEFT | Graphics.TOP) ;
									g.setClip(current1.endX-6,current1.endY-5,13,10);
									g.drawImage(images[25],current1.endX-6-current1.subFrame*13,current1.endY-5,Graphics.LEFT | Graphics.TOP) ;
									break ;
								case 2:
									if(current1.subFrame==0)
										g.setColor(0xFF0000);
									else
										g.setColor(0xFFFF00);
									// cross-hair lines through the point
									g.drawLine(0,current1.xTemp,iScreen[4],current1.xTemp);
									g.drawLine(current1.x,0,current1.x,iScreen[5]);
									break ;
							}
							break ;
						case 2:
							drawHitEffect(g,2,current1.x,current1.xTemp, current1.yTemp) ;
							break ;
					}
					break ;
				case 8:
					switch (current1.change)
					{
						case 1:
							drawCircle(g,current1.x, current1.xTemp, 2, 0xFFFF,1);
							break ;
						case 2:
							drawHitEffect(g,1,current1.x,current1.xTemp, current1.yTemp) ;
							break ;
					}
					break ;
				case 9:
					if (current1.change==1)
					{
						g.setColor(0xFFFF) ;
						g.drawLine(current1.x,current1.xTemp,current1.endX,current1.endY);
					}
					break ;
				case 10:
					if (current1.change==1)
					{
						g.setClip(current1.x-current1.width/2,current1.xTemp-current1.height/2,
								current1.width,current1.height) ;
						g.drawImage(images[12],current1.x-current1.width/2-current1.width*2,
								current1.xTemp-current1.height/2-current1.yTemp*current1.height, Graphics.LEFT | Graphics.TOP) ;
					}
					break ;
				case 11:
					if (current1.change==1)
					{
						drawMapPieces(g,current1) ;
						// The piece is drawn at frames 0 to 14, 15 paints in all, before change
						// drops to 0.
						current1.yTemp++ ;
						if (current1.yTemp>14)
						{
							current1.change=0 ;
						}
					}
					break ;
				case 20:
				case 21:
					if (current1.change==1)
					{
						drawAltMapPieces(g,current1) ;
						// The piece is drawn at frames 0 to 6, 7 paints in all, before change
						// drops to 0.
						current1.yTemp++ ;
						if (current1.yTemp>6)
						{
							current1.change=0 ;
						}
					}
					break ;
				case 55:
					// These types advance yTemp each paint and are never ended here.
					drawHitEffect(g,1,current1.x,current1.xTemp, current1.yTemp) ;
					current1.yTemp++ ;
					break ;
				case 56:
					drawHitEffect(g,2,current1.x,current1.xTemp, current1.yTemp) ;
					current1.yTemp++ ;
					break ;
			}
			current1=current1.next;
		}
		g.setClip(0, 0, iScreen[4], iScreen[5]) ;
	}

	void drawHud(Graphics g)
	{
		g.setClip(0,iScreen[5],iScreen[4],iScreen[19]-iScreen[5]) ;
		g.setColor(0x80) ;
		g.fillRect(0,iScreen[5],iScreen[4],iScreen[19]-iScreen[5]) ;
		g.setColor(0x8080) ;
		g.drawRect(1,iScreen[5]+1,iScreen[4]-2,iScreen[19]-iScreen[5]-2) ;

		// k is a field, so this loop leaves it at 5.
		for(k=0;k<5;k++)
		{
			barColor	= 0;
			// The green part falls by 60 and the blue part by 32 per ring, from 0xFFFF at k=0 to
			// 0x0F7F at k=4. Each ring is 1 px further in.
			barColor	|= ((255 - (k*60))<<8)+(255 - (k*32));
			g.setColor(barColor) ;
			g.drawRect(k,iScreen[5]+k,iScreen[4]-1-2*k,iScreen[19]-iScreen[5]-1-2*k) ;
		}

		g.setColor(0xFF0000) ;
		// The bar width is scaled by multiplying before dividing, so integer division loses as
		// little as possible. For example, resetDelay 100 gives 29 px and resetDelay 50 gives 14
		// px.
		g.fillRect(16,iScreen[19]-25+5,player.resetDelay*29/100,4) ;

		g.setClip(17,iScreen[19]-25+15,22,4) ;

		g.setColor(0) ;
		g.fillRect(17,iScreen[19]-25+15,22,4) ;

		switch (player.resetDay)
		{
			case 1:
				// The weapon icon shows through a 22x4 window. Each resetDay moves images[12] 22
				// px further left (offsets 0, 22 and 44), and each weaponFrame moves it 5 px up.
				g.drawImage(images[12],17,iScreen[19]-25+15-player.weaponFrame*5,Graphics.LEFT | Graphics.TOP) ;
				break ;

			case 2:
				if (player.kf)
				{
					g.setColor(0xFF0000) ;
					// The fill shrinks as vvx grows and is held at zero width instead of going
					// negative.
					g.fillRect(17,iScreen[19]-25+15,Math.max(0,22-player.vvx),4) ;
				}
				else
					g.drawImage(images[12],-5,iScreen[19]-25+15-player.weaponFrame*5,Graphics.LEFT | Graphics.TOP) ;
				break ;

			case 3:
				if (player.begin)
				{
					g.setColor(0xFFFF) ;
					g.fillRect(17,iScreen[19]-25+15,Math.max(0,22-player.angale),4) ;
				}
				else
					g.drawImage(images[12],-27,iScreen[19]-25+15-player.weaponFrame*5,Graphics.LEFT | Graphics.TOP) ;
				break ;
		}

		g.setClip(0,iScreen[5],iScreen[4],iScreen[19]-iScreen[5]) ;
		g.drawImage(images[13],5,iScreen[19]-25,Graphics.LEFT | Graphics.TOP) ;

		// PRINT SCORE
		g.setColor(0xFFFF00) ;
		g.setFont(smallFont) ;
		g.drawString(barCount.toString(),60,iScreen[5]+9,Graphics.LEFT | Graphics.TOP) ;
		// This ends with the clip on the play area, not the full screen. Anything drawn into the
		// HUD band after this is clipped away until the clip is reset.
		g.setClip(0,0,iScreen[4],iScreen[5]) ;
	}

	// Check point is in a box centred on (minX, minY)
	boolean isPointInBox(int px,int py,int minX,int minY,int dX,int dY)
	{
		// The comparisons are strict, so points on the edge are outside, and dX/2 rounds down. For
		// example, minX 50 and dX 10 accept px 46 to 54 only.
		if (px>(minX-dX/2) && px<(minX+dX/2) && py>(minY-dY/2) && py<(minY+dY/2))
			return true ;
		return false ;
	}

	// Check whether two centred boxes overlap
	boolean isOverlapping(int px1,int py1,int staX,int staY,int px2,int py2,int endX,int endY)
	{
		// The comparisons are inclusive, so boxes whose edges just touch count as overlapping. For
		// example, centre 10 with width 4 and centre 16 with width 8 meet at 12 and return true.
		if (px1+staX/2>=px2-endX/2 && px2+endX/2>=px1-staX/2 && py1+staY/2>=py2-endY/2 && py2+endY/2>=py1-staY/2)
			return true ;
		return false ;
	}

	// Draws a circle, outlined when ub is 0, filled otherwise
	void drawCircle(Graphics g,int sx,int sy,int nnb,int color,int ub)
	{
		g.setColor(color) ;
		if(ub==0)
			g.drawArc(sx-nnb,sy-nnb,nnb*2,nnb*2,0,360) ;
		else
			g.fillArc(sx-nnb,sy-nnb,nnb*2,nnb*2,0,360) ;
	}
}
