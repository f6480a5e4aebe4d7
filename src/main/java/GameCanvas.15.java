import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[] frameIds;
	private static byte[] dropChances;
	private static byte[] thresholds;
	private static byte[] intervals;
	private static int[] frameTable;
	static short[] bonusTable2;
	static short[] animFrames;
	static short[] colTable;
	static short[] actorData;
	static int gameState;
	static boolean running = true;
	static Graphics graphics = null;
	private static byte[] keyStates;
	static long frameTick = 0L;
	static int[][] cachedRects;
	static short[][] objectData;
	static short[][] spawnTables;
	private static short[][] markerData;
	static boolean paused;
	static Sprite[] sprites;
	static int offsetX;
	static int offsetY;
		public static boolean gameOver;
	static Actor player;
	static Actor activeSprite;
	static Actor actorD;
	static Actor actorE;
	static int stageIndex;
	private static byte difficultyIndex;
	static boolean gameOver2;
	static boolean bonusActive;
	static int actorSlot;
	final static int LIST_ACTIVE = 0;
	final static int LIST_ENEMY = 2;
	final static int LIST_OBSTACLE = 3;
	static final int[] actorOrder;
	static final int[] spawnPoints;
	static final int SCREEN_W = 176;
	static final int SCREEN_H = 180;
	static Sprite font;
	public static int redrawFlags;
	public static int bgIndex;
	public static boolean animating;
	static short[] bonusData;
	static final short[] bonusTable;
	static boolean confirmed;
	static boolean cutscene;
	private static Actor hoverTarget;
	private static int miniMapW;
	private static int miniMapH;
	private static int camX;
	private static int camY;
	private static int camW;
	private static int camH;
	private static Actor cursorTarget;
	private static int[] pixelBuffer;
	private static final Actor[] actorPool;
	private static int particleCount;
	static final Actor[] actorLists;
	private static int[] counts;
	private static int[] killCounts;
	private static final int TICK = 125;
	private static int spawnCooldown;
	private static int timerA;
	private static int timerB;
	private static int spawnDelay;
	private static int maxEnemies;
	private static int aggression;
	private static int spawnCounter2;
	private static Image offscreenImage;
	static Graphics backBuffer;
	static int scrollX2;
	static int scrollY2;
	static int scrollX3;
	static int scrollY3;
	static Actor focus;
private static void drawDirectionArrow(int i, int j, int relx, int rely, int color, int gapX, int gapY, int size, int label, boolean arrowboxes)
	{

		int dx = i;
		int dy = j;
		int l = Math.abs(dx)+Math.abs(dy); 
		// Scales the direction so that |tx|+|ty| is about 100.
		int ty = dy*100/l;
		int tx = dx*100/l;
		i = tx; j = ty;
		int t=Math.abs(i)+Math.abs(j); if (t==0) t=1;
		// One-pixel offset for the doubled line, taken across the direction. For i=0, j=100 it
		// gives sx=1, sy=0.
		int sx= (( (Math.abs(j)<<1) -1)/(t+1));
		int sy= (( (Math.abs(i)<<1) )/(t+1));
		int ax1 = i*Math.abs(i); 
		int ay1 = j*Math.abs(j);
		int at = Math.abs(ax1)+Math.abs(ay1); if (at==0) at=1;
		// Builds a length-100 direction vector, halved into bx/by. For i=100, j=0 it gives ax=199
		// and bx=99. For i=j=50 it gives bx=by=74.
		int ax = (i*100*t/(at+1));
		int ay = (j*100*t/(at+1));		
		ax+=(i*100)/t;
		ay+=(j*100)/t;
		int bx=ax/2;
		int by=ay/2;
		
		
		if (arrowboxes)
		{
			graphics.setColor(color);
			for (int k = -(size-1); k < (size); k++)
			{
				int lengthfactor = ((size-1)-Math.abs(k));
				int ix=-(k*by)/2;
				int iy=(k*bx)/2;
				
				int x1= relx+(ix+bx*(gapX+5))/100; 
				int y1= rely+(iy+by*(gapY+5))/100;
				int x2= relx+(ix+bx*(gapX+5+(lengthfactor)))/100; 
				int y2= rely+(iy+by*(gapY+5+(lengthfactor)))/100;
				graphics.drawLine(x1+sx,y1+sy,x2+sx,y2+sy);
				graphics.drawLine(x1,y1,x2,y2);
			}		
			// Halves each channel. Clearing each low bit first stops it shifting into the next
			// channel, so 0xff8040 becomes 0x7f4020.
			graphics.setColor((color&0xfefefe)>>1);  
		} else graphics.setColor(0);
		
		
		int x1= relx+(-(by*(-size))/2+bx*(gapX+5))/100; 
		int y1= rely+((bx*(-size))/2+by*(gapY+5))/100; 
		int x2= relx+(-(by*(size))/2+bx*(gapX+5))/100; 
		int y2= rely+((bx*(size))/2+by*(gapY+5))/100; 
		
		int x = relx+(bx*(gapX+5+(size+1)))/100; 
		int y = rely+(by*(gapY+5+(size+1)))/100;
		graphics.drawLine(x,y,x1,y1);
		graphics.drawLine(x,y,x2,y2);
		graphics.drawLine(x+sx,y+sy,x1+sx,y1+sy);
		graphics.drawLine(x+sx,y+sy,x2+sx,y2+sy);
		
		
		if (!arrowboxes) {
		
		graphics.setColor(color);
		x--;y--;x1--;y1--;x2--;y2--;
		graphics.drawLine(x,y,x1,y1);
		graphics.drawLine(x,y,x2,y2);
		graphics.drawLine(x+sx,y+sy,x1+sx,y1+sy);
		graphics.drawLine(x+sx,y+sy,x2+sx,y2+sy);
		}
		
		
		if (label!=-1) {
		int rg = 0;
		int anchor=0;
		// The anchor sits on the side facing the arrow, so the label is drawn beyond the tip.
		if (i==0)
		{ 
			anchor |= Graphics.HCENTER;
		} else {
			
			if (i<0) { anchor |=Graphics.RIGHT; }
			else {  anchor|=Graphics.LEFT; }
			 }
		
		if (j==0)
		{ 
			anchor|=Graphics.VCENTER;
		} else {
			
			if (j<0) { anchor|=Graphics.BOTTOM; }
			else {  anchor|=Graphics.TOP; }
			 }
	    
		font.drawString(graphics,label+"",x,y,anchor );
		}
		
	}
	private static void drawCrosshair(){
		backBuffer.setColor(0xff0000);
		backBuffer.drawLine((miniMapW/2),(miniMapH/2),(miniMapW/2),(miniMapH/2));
	}
	private static void detectTargetColor(Actor next){
		offscreenImage.getRGB(pixelBuffer,0,1,(miniMapW/2),(miniMapW/2),1,1);
		// Compares colours as the device shows them, because getRGB returns display colours. The
		// red crosshair and the grey are not taken as a hit.
		int avoid=backBuffer.getDisplayColor(0xff0000);
		int avoid2=backBuffer.getDisplayColor(0x646464);
		int found=pixelBuffer[0]&0xffffff;
		if (found!=avoid && found!=avoid2) cursorTarget=next;
	}
	private static void updateActors() {
		Actor next;
		paused = false;
		// Culling runs only when the cooldown reaches zero. At 125 per tick from 300 it goes 175,
		// 50, -75, so culling happens every third tick.
		spawnCooldown -= TICK;
		killCounts[0] = 0;
		killCounts[1] = 0;
		for (int i = 0; i < 5; i++) {
			Actor curr = actorLists[i];
			while (curr != null) {
				// next is taken before update or release, because releaseActor unlinks curr and
				// moves it to the pool.
				next = curr.next;
				curr.update();
				if ((curr.flags & 0x20) != 0 && curr.attrs[0] != 6 && curr.attrs[0] != 4
						&& !gameOver2 && !bonusActive) {
					// Rebuilt every pass. Slot 0 counts flagged type-9 actors, and spawnEnemy
					// reads it for its ratio.
					killCounts[(curr.attrs[0] == 9) ? 0 : 1]++;
					if (isActorVisible(curr)) paused = true;
				}
				if (curr.attrs[9] != 0)
					directionOf(curr.attrs[10], curr.attrs[9]);
				if (spawnCooldown <= 0 && curr.attrs[0] != 0 && (curr.stats[1] <= 0 || curr.stats[0] > 0) && (curr.flags & 0x800) == 0 && curr.attrs[6] != 2 && curr.attrs[6] != 3 && (curr.flags & 0x800000) == 0) {
					if (curr.spawnRef == -1) {
						int distance;
						if (cutscene) {
							// 45056 and 46080 are SCREEN_W and SCREEN_H shifted left by 8. The
							// result is a squared pixel distance on the same scale as the
							// frameTable threshold.
							distance = ((curr.x - (scrollX3 + 45056)) >> 8);
							int disty = ((curr.y - (scrollY3 + 46080)) >> 8);
							distance = distance * distance + disty * disty;
						} else distance = player.distanceTo(curr);
						if (distance > frameTable[i] && !gameOver) {
							releaseActor(i, curr);
						}
					} else {
						// The high 16 bits hold a spawn-point cell. The actor is dropped once that
						// cell is no longer one of the four current spawnPoints.
						int id = curr.spawnRef >> 16;
						boolean containsid = false;
						for (int j = 0; !containsid && j < 4; j++) {
							if (spawnPoints[j] == id) containsid = true;
						}
						if (!containsid) {
							releaseActor(i, curr);
						}
					}
				}
				curr = next;
			}
		}
		if (spawnCooldown <= 0) spawnCooldown = 300;
	}
	private static void drawMapObjects(int index, int x, int y) {
		if (objectData != null && objectData[index] != null) {
			short[] data = objectData[index];
			// Records are 5 shorts: x, y, animation id and flags. Flag bit 2 marks objects drawn
			// on this pass.
			for (int k = 0; k < data.length; k += 5) {
				int ox = data[k] + x;
				int oy = data[k + 1] + y;
				if (isOnScreen(ox, oy) && (data[k + 3] & 2) != 0) {
					int sx = ox + offsetX;
					int sy = oy + offsetY;
					sprites[16].drawAnimFrame(graphics, data[k + 2], sprites[16].frameAt(data[k + 2], frameTick), sx, sy, 0, 0, 0);
				}
			}
		}
		if (markerData != null && markerData[index] != null) {
			short[] data = markerData[index];
			for (int k = 0; k < data.length; k += 3) {
				int ox = data[k] + x;
				int oy = data[k + 1] + y;
				if (isOnScreen(ox, oy)) {
					int sx = ox + offsetX;
					int sy = oy + offsetY;
					// two frames per marker, the second one when its state matches the switch
					int frame = 3 + (data[k + 2] << 1);
					if (Actor.switchState == ((data[k + 2] & 1) == 0)) frame++;
					sprites[16].drawFrame(graphics, frame, sx, sy, 0, 0, 0);
				}
			}
		}
	}
	private static void drawOverlayObjects(int index, int layer, int x, int y) {
		if (objectData != null && objectData[index] != null) {
			short[] data = objectData[index];
			for (int k = 0; k < data.length; k += 5) {
				int ox = data[k] + x;
				int oy = data[k + 1] + y;
				// bits 3..10 of the flags hold the layer, 0 means every layer
				if (ox - 25 <= scrollX2 + SCREEN_W && oy - 75 <= scrollY2 + SCREEN_H + 12 && ox + 25 >= scrollX2 && oy + 75 >= scrollY2
						&& ((data[k + 3] >> 3 & 0xff) == 0 || (data[k + 3] >> 3 & 0xff) == layer + 1)
						&& (data[k + 3] & 4) != 0 && data[k + 2] != 9 && data[k + 2] != 12) {
					int sx = ox + offsetX;
					int sy = oy + offsetY;
					sprites[16].drawAnimFrame(graphics, data[k + 2], sprites[16].frameAt(data[k + 2], frameTick), sx, sy, 0, 0, 0);
				}
			}
		}
	}
	private static void drawRegions() {
		if (confirmed) return;
		if (cachedRects == null) return;
		int[] rects = cachedRects[actorSlot];
		if (rects == null) return;
		for (int k = 0; k < rects.length; k += 5) {
			// The counter advances for every rect, even off-screen ones.
			rects[k + 3]++;
			int rx = rects[k];
			int ry = rects[k + 1];
			int w = rects[k + 4] & 0xffff;
			int h = rects[k + 4] >>> 16;
			int sx = rx + offsetX;
			int sy = ry + offsetY;
			// Rects that end above y 12 are not drawn.
			if (sx <= SCREEN_W && sx + w >= 0 && sy <= SCREEN_H && sy + h >= 12) {
				graphics.setColor(0xff0000);
				graphics.drawRect(sx, sy, w, h);
			}
		}
	}
	private static void releaseAllActors() {
		for (int i = 0; i < 5; i++) {
			Actor next;
			// next is saved first because releaseActor relinks curr.
			for (Actor curr = actorLists[i]; curr != null; curr = next) {
				next = curr.next;
				releaseActor(i, curr);
			}
			actorLists[i] = null;
		}
	}
	static Actor allocActor(int f) {
		Actor actor;
		// Returns null when the pool is empty. Otherwise it pops the top of the pool stack and
		// pushes the actor onto the front of list f.
		if (particleCount <= 0) return null;
		particleCount--;
		counts[f]++;
		actor = actorPool[particleCount];
		actorPool[particleCount] = null;
		actor.next = actorLists[f];
		actorLists[f] = actor;
		if (actor.next != null) actor.next.prev = actor;
		return actor;
	}
	static void recycleActor(int index, Actor at, int f) {
		// Always unlinks from LIST_ENEMY and links onto LIST_ACTIVE, whatever index or f is
		// passed.
		if (at == actorLists[LIST_ENEMY]) {
			actorLists[LIST_ENEMY] = at.next;
			if (actorLists[LIST_ENEMY] != null) actorLists[LIST_ENEMY].prev = null;
		} else {
			at.prev.next = at.next;
			if (at.next != null) at.next.prev = at.prev;
		}
		counts[LIST_ENEMY]--;
		counts[LIST_ACTIVE]++;
		at.next = actorLists[LIST_ACTIVE];
		at.prev = null;
		actorLists[LIST_ACTIVE] = at;
		if (at.next != null) at.next.prev = at;
	}
	static void releaseActor(int index, Actor at) {
		if (at == activeSprite) {
			activeSprite = null;
		}
		if (at == actorD) actorD = null;
		if (at == actorE) actorE = null;
		if (at == hoverTarget) hoverTarget = null;
		if (at == focus) focus = player;
		// The links are read here, before reset is called.
		if (at == actorLists[index]) {
			actorLists[index] = at.next;
			if (actorLists[index] != null) actorLists[index].prev = null;
		} else {
			at.prev.next = at.next;
			if (at.next != null) at.next.prev = at.prev;
		}
		at.reset();
		counts[index]--;
		actorPool[particleCount] = at;
		particleCount++;
	}
	private static Actor findNearestTarget(int x, int y) {
		Actor curr = actorLists[LIST_OBSTACLE];
		Actor min = null;
		int dist = 1296 * 4;
		while (curr != null) {
			int dx;
			// Only actors strictly closer than 5184 are taken. A distance of 0 is skipped.
			if ((curr.flags & 4) == 0 && curr.stats[0] > 0 && (dx = curr.distanceTo(player)) > 0 && dx < dist) {
				dist = dx;
				min = curr;
			}
			curr = curr.next;
		}
		return min;
	}
	private static boolean isInDirection(Actor from, Actor t, int dir) {
		int diffX = t.x - from.x;
		int diffY = t.y - from.y;
		// Sixteen steps: 0 is +x, 4 is -y, 8 is -x and 12 is +y. Each case is a half-plane test,
		// and the odd steps use slopes of 2, 1 and 1/2.
		switch (dir) {
			case 0:
				if (diffX > 0) return true;
				break;
			case 1:
				if (diffY < diffX * 2) return true;
				break;
			case 2:
				if (diffY < diffX * 1) return true;
				break;
			case 3:
				if (diffY * 2 < diffX) return true;
				break;
			case 4:
				if (diffY < 0) return true;
				break;
			case 5:
				if (diffY * 2 < -diffX) return true;
				break;
			case 6:
				if (diffY < -diffX) return true;
				break;
			case 7:
				if (diffY < diffX * -2) return true;
				break;
			case 8:
				if (diffX < 0) return true;
				break;
			case 9:
				if (diffY > diffX * 2) return true;
				break;
			case 10:
				if (diffY > diffX * 1) return true;
				break;
			case 11:
				if (diffY * 2 > diffX * 1) return true;
				break;
			case 12:
				if (diffY > 0) return true;
				break;
			case 13:
				if (diffY * 2 > -diffX) return true;
				break;
			case 14:
				if (diffY > -diffX) return true;
				break;
			case 15:
				if (diffY > 2 * -diffX) return true;
				break;
		}
		return false;
	}
	private static Actor findTarget(Actor from, int filter, int maxdist) {
		Actor curr;
		Actor found = null;
		int mindist = maxdist;
		int highpri = 0;
		byte angle = from.attrs[1];
		int dir;
		if (from.attrs[0] == 4) {
			if (keyStates[6] > 0) player.attrs[5] = 6; 
			dir = (angle % 15);
		} else dir = player.getDirection() << 2;
		// Scans the enemy list, then the obstacle list. A hit in the enemy list returns before the
		// obstacles are scanned.
		for (int i = LIST_ENEMY; i != 4; i++) {
			for (curr = actorLists[i]; curr != null; curr = curr.next) {
				if (curr.stats[0] > 0 && (curr.attrs[0] != 11)) {
					int type = curr.flags;
					if (!(from == player && (curr.attrs[6] == 2 || curr.attrs[6] == 3 || (curr.flags & 0x800000) != 0))) {
						if (!(stageIndex == 0 && (type & 0x20) != 0 && found != null && (found.flags & 0x20) == 0)) {
							// skip candidates below the priority class already found
							switch (highpri) {
								case 0:
									break;
								case 1:
									if (curr.attrs[6] > 4) break;
									if ((type & 0x20) != 0) break;
									if ((type & 0x800) == 0) continue;
									break;
								case 2:
									if ((type & 0x20) != 0) break;
									if ((type & 0x800) == 0) continue;
									break;
								case 3:
									if ((type & 0x800) == 0) continue;
									break;
								default:
									continue;
							}
							if (isInDirection(from, curr, dir)) {
								// Distance is measured from the player, not from the caller.
								int dx = curr.distanceTo(player);
								if (dx > 0 && dx < maxdist) {
									if (dx < mindist || (found != null && (found.flags & 0x20) != 0 && stageIndex == 0)
											|| (curr.attrs[6] > 4 && highpri < 1)
											) {
										if (stageIndex != 0 && (type & 0x20) != 0) {
											if (highpri > 2 || dx > mindist) continue;
											highpri = 2;
										} else if ((type & 0x800) != 0) {
											if (highpri > 3 || dx > mindist) continue;
											highpri = 3;
										} else if (curr.attrs[6] > 4) {
											if (highpri > 1 || dx > mindist) continue;
											highpri = 1;
										}
										found = curr;
										mindist = dx;
									}
								}
							}
						}
					}
				}
			}
			if (found != null) return found;
		}
		// activeSprite replaces the result when it lies in the direction and is closer to the
		// player.
		if (activeSprite != null && activeSprite.stats[0] > 0) {
			if (!isInDirection(from, activeSprite, dir)) {
			} else if (found != null) {
				if (found.distanceTo(player) > activeSprite.distanceTo(player)) {
					found = activeSprite;
				}
			} else found = activeSprite;
		}
		return found;
	}
	private static boolean isOnScreen(int xa, int ya) {
		if (!cutscene) {
			// Allows 25 px horizontally and 75 px vertically. The cutscene camera is in 8.8 fixed
			// point.
			if ((xa + 25 > scrollX2 && ya + 75 > scrollY2
					&& xa - 25 < scrollX2 + SCREEN_W
					&& ya - 75 < scrollY2 + SCREEN_H))
				return true;
		} else if ((xa + 25 > ((scrollX3 + camX) >> 8)
				&& ya + 75 > ((scrollY3 + camY) >> 8)
				&& xa - 25 < ((scrollX3 + camX + camW) >> 8)
				&& ya - 75 < ((scrollY3 + camY + camH) >> 8)))
			return true;
		return false;
	}
	private static void updateTimers() {
		timerA -= TICK;
		if (timerA <= 0) {
			int et = 0;
			spawnEnemy();
			timerA = 500 + randomRange(0, 500);
		}
		timerB -= TICK;
		if (timerB <= 0) {
			int i = 0;
			// Up to three waves, stopping at the first one that fails.
			while (i < 3 && spawnWave()) {
				i++;
			}
			timerB = 300 + randomRange(0, 1000);
		}
		spawnDelay -= TICK;
		// spawnDelay cycles from +interval*1000 down to -interval*1000 ms. With an interval of 5,
		// spawnEnemy sees it positive for 5 s out of every 10.
		if (spawnDelay < -intervals[stageIndex] * 1000) {
			spawnDelay = intervals[stageIndex] * 1000;
		}
	}
	private static boolean isInsideSpawnZone(int x1, int y1, int x2, int y2) {
		Actor ba = actorLists[LIST_OBSTACLE];
		int bx = 0;
		int by = 0;
		int bx2 = 0;
		int by2 = 0;
		while (ba != null) {
			bx = ba.x - ba.stats[2];
			by = ba.y - ba.stats[3];
			bx2 = bx + ba.stats[4];
			by2 = by + ba.stats[5];
			// Box edges are inclusive. stats[2] and stats[3] offset the box from the actor's
			// position, and stats[4] and stats[5] give its size.
			if (x1 <= bx2 && x2 >= bx && y1 <= by2 && y2 >= by) {
				return true;
			}
			ba = ba.next;
		}
		return false;
	}
	private static boolean spawnEnemy() {
		int maxEnemies;
		if ((maxEnemies = GameCanvas.maxEnemies - counts[LIST_ENEMY]) > 0) {
			int logics = 0;
			int npt = randomRange(0, 4);
			int ipt = actorOrder[npt];
			if (spawnTables[ipt] == null) {
				ipt = actorSlot;
				if (spawnTables[ipt] == null) return false;
			}
			int sx = cellToX(spawnPoints[npt]) << 8; 
			int sy = cellToY(spawnPoints[npt]) << 8;
			int cnt = spawnTables[ipt].length / 5;
			if (cnt == 0) return false;
			int pick = randomRange(0, cnt);
			int px = 0;
			int py = 0;
			int dist;
			do {
				pick++;
				pick %= cnt;
				px = Actor.spawnPointX(ipt, pick) + sx;
				py = Actor.spawnPointY(ipt, pick) + sy;
				if (cutscene) {
					dist = ((px >> 8) - (scrollX3 + 45056 >> 8));
					int disty = ((py >> 8) - (scrollY3 + 46080 >> 8));
					dist = dist * dist + disty * disty;
				} else dist = player.distanceToPoint(px, py);
			} while (logics++ < cnt &&
					(isVisiblePoint(px - 3 * 1024, py - 6 * 1024) ||
							isVisiblePoint(px + 3 * 1024, py) || dist < 0 || dist > frameTable[LIST_ENEMY] * 12));
			// Gives up when every entry was rejected.
			if (logics >= cnt) return false;
			int ex = Actor.spawnPointX(ipt, pick) + sx;
			int ey = Actor.spawnPointY(ipt, pick) + sy;
			// Spawns with flag 0x20 are allowed only while spawnDelay is positive and flagged
			// type-9 actors make up no more than aggression percent of the enemy list. For
			// example, 2 of 8 gives 25, which passes when aggression is 30. The count is checked
			// first so the division never sees zero.
			boolean lowHealth = spawnDelay > 0 && counts[LIST_ENEMY] != 0 && killCounts[0] * 100 / counts[LIST_ENEMY] <= aggression;
			// Positions are 8.8 fixed point, so this jitters by -3 to +4 pixels.
			ex += randomRange(-768, 1024);
			ey += randomRange(-768, 1024);
			if (isInsideSpawnZone(ex, ey, ex, ey)) return false;
			Actor spawned = allocActor(LIST_ENEMY);
			initEnemy(spawned, ex, ey, lowHealth, -1);
			spawned.setSpawnPoint(ipt, pick);
			spawned.setHeading(randomRange(0, 4) << 2);
			return false;
		}
		return false;
	}
	static void initEnemy(Actor e, int x, int y, boolean lowHealth, int id) {
		int score = 0;
		boolean isUFO = false;
		if (lowHealth) {
			score = 1;
		} else if (randomRange(0, 100) > 40) {
			score = 0;
		} else { score = 2; isUFO = true;}
		e.init((byte) 9, x >> 8, y >> 8, sprites[2], score,
				(byte) 1, 1, frameIds[score], 85,
				35, -1);
		// Stages 0–2 get level 1, stage 3 gets 2, and later stages get 4. attrs[8] is one below.
		if (lowHealth) {
			e.flags |= 0x20;
			if (stageIndex < 3) {
				e.attrs[3] = 1;
			} else if (stageIndex == 3) e.attrs[3] = 2;
			else e.attrs[3] = 4;
			e.attrs[8] = (byte)(e.attrs[3]-1); 
		} else {
			if (isUFO) {
				e.attrs[3] = 0;
				if (randomRange(0, 100) < 60)
					e.attrs[8] = (byte) (randomRange(6, 8));
				return;
			}
			int rand = randomRange(0, 100);
			byte dif = 0;
			spawnCounter2++;
			// Every 20th regular spawn skips the weighted pick and gets level 3 with flag 0x20000.
			if ((spawnCounter2>=20)) {
				dif = 3;
				e.flags|=0x20000;
				spawnCounter2=0;
			} else {
				// Maps difficultyIndex, read as a percentage, onto a table slot. With a 10-entry
				// table and difficultyIndex 45, slot 4 is used.
				if (rand < thresholds[difficultyIndex * thresholds.length / 100]) {
					e.setMode((byte) 7, player);
					// Rerolling from dropChances[0] upward means the first subtraction still
					// leaves the roll non-negative, so bucket 0 is never picked for these enemies.
					rand = randomRange(dropChances[0], 100);
				}
				// Weighted pick: the roll is reduced by each dropChances entry until it goes
				// negative, then stepped back one. With entries {50, 30, 20} and a roll of 60, it
				// goes 60→10→-20, dif ends at 2 and becomes 1.
				while (rand >= 0) {
					rand -= dropChances[dif];
					dif++;
				}
				if (dif > 0) dif--;
			}
			e.attrs[3] = dif;
			if (randomRange(0, 100) < 60) {
				if (randomRange(0, 100) < 50 && dif > 0) {
					e.attrs[8] = (byte) (dif - 1);
				} else e.attrs[8] = (byte) (randomRange(6, 8));
			}
		}
	}
}
