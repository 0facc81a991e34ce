/**
 * Represents an enemy in the level. This class handles damage, health, aggression and the
 * enemy's attacks on the player.
 */
public class Obstacle extends UnitBase {
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//Data to represent the states.
	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * For every mode: the movement limit in cells (negative for none), the turn applied when the
	 * movement is blocked, and the divisor applied to the movement step.
	 */
	public static final int stateTable[][]=
			{{0,6,99,33},
					{3,24,16,45},
					{6,12,14,55},
					{-1,12,12,80}};

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//Data to use for calculating headings.
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Slope thresholds between the direction sectors, multiplied by 2^14 so as to use them in
	 * integer-arithmetic. The values are in increasing order.
	 */
	public static int[] slopeTable=new int[]
			{-249971,-82367,-48265,-33223,-24520,-18682,-14368,-10947,-8079,-5561,-3258,-1073,
					0,1073,3258,5561,8079,10947,14368,18682,24520,33223,48265,82367,249971};
	/**
	 * Turns the position found in slopeTable into a direction from 0 to 47; computeDirection adds
	 * 24 for the opposite half-plane. For dy=0 and dx>0 the slope is 0, the search stops at
	 * position 12, which maps to 24, and adding 24 gives 48, which wraps to 0.
	 */
	public static int[] sectorMap=new int[]
			{12,13,14,15,16,17,18,19,20,21,22,23,24,0,1,2,3,4,5,6,7,8,9,10,11};

	/**
	 * Per-sprite values, indexed by the sprite numbers in {@code frameIndices}.
	 */
	public static int[] worldWidths;
	/**
	 * Read by getFrameWidth. worldWidths, worldHeights and frameHeights are read by getWorldWidth,
	 * getWorldHeight and getFrameHeight, all through the sprite number that frameIndices gives for
	 * the current frame slot.
	 */
	public static int[] frameWidths;
	public static int[] worldHeights;
	public static int[] frameHeights;

	/**
	 * Indirect references to {@code GameData.spriteImages} for every possible visual state of the
	 * objects, for every type of object.
	 */
	public static byte[][] frameIndices;

	/**
	 * Advanced only in state 0. getFrameSlot uses frameCounter%6 to alternate between two sprites
	 * every three ticks.
	 */
	public int frameCounter;
	/**
	 * explodeTimer counts the ticks of state 2 and stunTimer the ticks of state 1; update resets
	 * each to 0 when its phase ends.
	 */
	public int explodeTimer,stunTimer;
	/**
	 * Incremented on every update; reaching exactly 500 restores previousMode. applyHit resets it,
	 * and considerAttack sets it to 490.
	 */
	public int idleTicks;
	/**
	 * The mode to return to once idleTicks reaches 500.
	 */
	public int previousMode;
	public int health;
	/**
	 * One of 48 steps (0 to 47), used as the index into GameData.cosTable and sinTable.
	 */
	public int heading;
	/**
	 * A heading saved by considerAttack and restored together with previousMode; -1 means none is
	 * stored.
	 */
	public int pendingHeading;
	/**
	 * Grows by cosTable[0]/divisor on each successful move. tryMove stops moving once it reaches
	 * limit*3*16384, and a blocked move resets it to 0.
	 */
	public int moveProgress;
	/**
	 * 0 is active, 1 is a four-tick pause after attacking, 2 is exploding and 3 is dead; getKind
	 * treats 2 and 3 as no longer alive.
	 */
	public int state;
	/**
	 * Decremented each update; considerAttack and fireAtTarget do nothing while it is positive.
	 */
	public int cooldown;
	/**
	 * A percent chance from 0 to 100. applyHit uses it for the chase roll, and the attack rolls
	 * use it divided by a difficulty factor.
	 */
	public int aggression;
	/**
	 * Row of stateTable. Mode 0 re-aims at the player when blocked, and mode 3 steers toward the
	 * player on every move.
	 */
	public int mode;
	/**
	 * The Level.tickCount of the last scan that updated this enemy.
	 */
	public int updatedTick;
/////////////////////////////////////////////////////////////////
	/**
	 * Constructs a new {@code Obstacle} instance that represents a given type of object at given
	 * position of the map.
	 * 
	 * @param type the type of object for it represent.
	 * 
	 * @param index the index for this object.
	 * 
	 * @param x the coordinate of this object on X-axis.
	 * 
	 * @param y the coordinate of this object on Y-axis.
	 * 
	 * @param initialMode the movement mode of this object.
	 * 
	 * @param initialHeading the heading of this object.
	 * 
	 * @param initialAggression the aggression of this object.
	 */
	public Obstacle(int type,int index,int x,int y,int initialMode,int initialHeading,int initialAggression)
	{
		super(type,index,x,y);
		previousMode=initialMode;
		mode=initialMode;
		aggression=initialAggression;
		heading=initialHeading;
		
		moveProgress=0;
		state=0;
		health=100;
		explodeTimer=0;
		stunTimer=0;
		frameCounter=0;
		cooldown=0;
		// -1 means no heading is stored; considerAttack only saves a heading while this is -1.
		pendingHeading=-1;
	}
	/**
	 * Returns the value of {@code worldWidths} for the current frame.
	 * 
	 * @return the value for the current frame.
	 */
	public final int getWorldWidth(){
		// getFrameSlot picks an entry in this type's row of frameIndices, and that sprite number
		// indexes the per-sprite table; the getters below use the same two-step lookup.
		return worldWidths[frameIndices[type][getFrameSlot()]];
	}
	/**
	 * Returns the value of {@code worldHeights} for the current frame.
	 * 
	 * @return the value for the current frame.
	 */
	public final int getWorldHeight(){
		return worldHeights[frameIndices[type][getFrameSlot()]];
	}
	/**
	 * Indicates the appropriate visual state of the object, based either on the direction it is
	 * seen from or the object's own internal state.
	 * 
	 * @return the state.
	 */
	public final int getFrameSlot(){
		switch(state)
		{
		// The 54 offset keeps the dividend positive for any heading difference from -47 to 47, so
		// the result is one of four facings times two, plus a two-step walk. With equal headings,
		// 54/12 is 4, 4%4 is 0, so the slot is 4 or 5; a difference of 12 gives 66/12, which is 5,
		// 5%4 is 1, so the slot is 6 or 7.
		case 0:return((54+GameData.heading-heading)/12%4)*2+4+(frameCounter%6<3?0:1);
		case 1:return 1;
		// explodeTimer runs from 0 to 5 before update switches to state 3, so this yields slots
		// 12, 13 and 14.
		case 2:return 12+explodeTimer/2;
		case 3:return 3;
		}
		return-1;
	}
	/**
	 * Returns the value of {@code frameHeights} for the current frame.
	 * 
	 * @return the value for the current frame.
	 */
	public final int getFrameHeight()
	{
		return frameHeights[frameIndices[type][getFrameSlot()]];
	}
	
	/**
	 * Returns the value of {@code frameWidths} for the current frame.
	 * 
	 * @return the value for the current frame.
	 */
	public final int getFrameWidth()
	{
		return frameWidths[frameIndices[type][getFrameSlot()]];
	}
	/**
	 * Returns a list of images that depict the current frame of the object.
	 * 
	 * @return the frame list.
	 */
	public final int[]getFrames(){
		return GameData.enemySprites[frameIndices[type][getFrameSlot()]];
	}
	/**
	 * Returns a value that represents the current kind of this object: {@code 1} while it is
	 * alive, {@code 0} while exploding or dead.
	 * 
	 * @return the kind of this object.
	 */
	public final int getKind(){
		return state!=3&&state!=2?1:0;
	}
	/**
	 * Applies incoming damage on the enemy.
	 * 
	 * @param damage the value of damage.
	 */
	public void applyHit(int damage)
	{
		// A bigger hit gives a longer cooldown. With damage 25 and Engine3D.difficulty 1: 25/10=2,
		// plus 1, plus 2, minus 1, gives 4 ticks.
		cooldown=(damage/10)+1+2-Engine3D.difficulty;
		health-=damage;
		idleTicks=0;
		if(damage>0)
		{
			// Only positive damage raises aggression, capped at 100. reactEnemies also calls this
			// with 0 for enemies outside the blast, which still resets the cooldown, turns the
			// enemy toward the player and re-rolls its mode.
			aggression=Math.min(aggression+(damage),100);
		}
		
		// Faces the player; computeDirection takes dy first, then dx.
		heading=computeDirection(GameData.posY-worldY,GameData.posX-worldX);
		
		// nextInt()%100 lies between -99 and 99, and its absolute value between 0 and 99, so with
		// aggression 60 there is roughly a 60 percent chance of chasing in mode 3; otherwise the
		// enemy goes to mode 0. The current mode is saved in previousMode, and idleTicks restarts
		// so the old mode returns 500 updates later. A second hit overwrites previousMode with
		// whatever mode is current.
		if(Math.abs(GameData.random.nextInt()%100)<aggression)
		{
			previousMode=mode;
			idleTicks=0;
			mode=3;
		}
		else
		{
			previousMode=mode;
			idleTicks=0;
			mode=0;
		}
		
		
		// The mode changes above still happen on the killing hit; state 2 then drives the
		// explosion frames.
		if(health<=0)
		{
			state=2;
			explodeTimer=0;
		}

	}
	/**
	 * This update function updates the current state of this object, and updates it every tick. So
	 * this function handles all visual state changes of this object.
	 */
	public void update()
	{
		//damping cooldown
		if(cooldown>0)
			cooldown--;
		
		//state handling
		switch(state)
		{
		case 0:frameCounter++;break;
		case 1:stunTimer++;
			// A pause after an attack lasts four updates, then the enemy is active again.
			if(stunTimer==4)
			{
				state=0;
				stunTimer=0;
			}
			break;
		case 2:explodeTimer++;
			// After six exploding ticks the enemy becomes dead and awards its score exactly once.
			if(explodeTimer==6)
			{
				state=3;
				explodeTimer=0;
				// With levelIndex 6 and difficulty 1: 25 + (6/3+1)*2*2 = 25 + 12 = 37 points.
				GameData.score+=25+(GameData.levelIndex/3+1)*2*(GameData.difficulty+1);
			}
			break;
		default:
			break;
		
		}

		//thinking time during attack.
		if(idleTicks++==500)
		{
			// The check fires only when idleTicks equals exactly 500, so once the counter passes
			// 500 nothing is restored until something resets it.
			if(previousMode!=mode)
			{
				mode=previousMode;
				// Restores the heading that considerAttack saved before turning to face the
				// player.
				if(pendingHeading>=0)
				{
					heading=pendingHeading;
					pendingHeading=-1;
				}
			}
		}
		
		if(!tryMove())
		{
			// tryMove also returns false in non-active states or at the movement limit. Mode 0
			// re-aims at the player; other modes turn by stateTable[mode][1] steps. In mode 1 a
			// heading of 40 becomes (48+40+24)%48 = 16. Resetting moveProgress lets movement
			// resume on the next tick.
			if(mode==0)
			{
				moveProgress=0;
				heading=computeDirection(GameData.posY-worldY,GameData.posX-worldX);
				
			}else
			{
				heading=(48+heading+stateTable[mode][1])%48;
				moveProgress=0;
			}
		}
		else
		{
			moveProgress+=GameData.cosTable[0]/stateTable[mode][2];
		}
	}
	/**
	 * This function handles the movement, and collision handling of this object. The movement is
	 * resolved with {@code GameData.resolveMove}, then the object is registered in one of the two
	 * enemy slots of the cell it ends up in.
	 * 
	 * @return {@code true} if the object has moved in the map. {@code false} otherwise.
	 */
	public boolean tryMove()
	{
	
		boolean returnValue=false;
		
		// The movement limit in cells; a negative value, as in mode 3, means no limit. It is a
		// long so the product below cannot overflow int.
		long limit=stateTable[mode][0];
		int deltaX=0,deltaY=0;
		int scale=stateTable[mode][2];
		int oldCellX,oldCellY,newCellX,newCellY,oldCellA,oldCellB,newCellA,newCellB;
		if(state==0)//only in non-attack state
		{
			// The limit is in moveProgress units: mode 2 stops at 6*3*16384 = 294912.
			if(limit>=0&&moveProgress>=limit*3*16384)//limit if required
			{
				returnValue=false;
			}
			else//within limit
			{
				
				//mode 3 always heads for the player
				if(mode==3)
				{
					heading=computeDirection(GameData.posY-worldY,GameData.posX-worldX);
				}
				// The per-axis step is the trig table value for this heading divided by the mode's
				// divisor.
				int stepX=GameData.cosTable[heading]/scale;
				int stepY=GameData.sinTable[heading]/scale;
				// A chasing enemy within 3*16384 of the player on both axes stays put, yet is
				// still reported as moved below, so update does not turn it away.
				if(mode==3&&Math.abs(GameData.posX-worldX)<=16384*3&&Math.abs(GameData.posY-worldY)<=16384*3)
				{

					returnValue=false;
				}
				else
				{
					// The result is the negation of resolveMove's return value. The displacement
					// is then read from GameData.moveDx and moveDy right after the call, so these
					// reads must stay immediately after it.
					returnValue=!GameData.resolveMove(worldX,worldY,heading,stepX,stepY,16384);
					
					deltaX=GameData.moveDx;
					deltaY=GameData.moveDy;
				}

				//mode 3 always counts as moved
				if(mode==3)
				{
					// Mode 3 never reports a blocked move, so update never applies the blocked
					// turn to a chasing enemy.
					returnValue=true;
				}
			}
		}
		else
		{
			returnValue=false;
		}

		//checking enemy collision.
		newCellX=(worldX+deltaX)/(4096*12);
		newCellY=(worldY+deltaY)/(4096*12);
		oldCellX=worldX/(4096*12);
		oldCellY=worldY/(4096*12);
		
		oldCellA=GameData.tileSpriteA[oldCellX][oldCellY];
		oldCellB=GameData.tileSpriteB[oldCellX][oldCellY];
		newCellA=GameData.tileSpriteA[newCellX][newCellY];
		newCellB=GameData.tileSpriteB[newCellX][newCellY];
		
		// Takes the first free slot of the target cell. If both slots are taken, the enemy
		// re-registers in its old cell and returns false without moving.
		if(newCellA==-1)
			GameData.tileSpriteA[newCellX][newCellY]=(byte)slot;
		else if(newCellB==-1)
			GameData.tileSpriteB[newCellX][newCellY]=(byte)slot;
		else
		{
			if(oldCellA==-1)
				GameData.tileSpriteA[oldCellX][oldCellY]=(byte)slot;
			else if(oldCellB==-1)
				GameData.tileSpriteB[oldCellX][oldCellY]=(byte)slot;
			return false;
		}
		
		
		// The position changes only after a cell slot has been claimed in the new cell.
		worldX+=deltaX;
		worldY+=deltaY;
		
		return returnValue;
	}
	
	/**
	 * When the enemy and the player face each other, it attacks with chance
	 * aggression/(4-difficulty). Otherwise, with the smaller chance aggression/(6-difficulty), it
	 * turns to face the player, saves its heading and mode, and attacks. Every attack pauses the
	 * enemy in state 1 and sets its cooldown.
	 */
	public void considerAttack()
	{
		if(cooldown>0)
			return;
		// This is zero when the player's heading minus the enemy's lies from -30 to -19 or from 18
		// to 29, that is, roughly opposite. A difference of 24 gives 102/12 = 8, and 8%4 = 0.
		if((78+GameData.heading-heading)/12%4==0)
		{
			// With aggression 60 and difficulty 1, the chance is 60/3 = 20 percent.
			if(Math.abs(GameData.random.nextInt()%100)<aggression/(4-GameData.difficulty))
			{
				//attack the player
				GameData.damage((2+Math.abs(GameData.random.nextInt()%(GameData.levelIndex/2+1)))+GameData.difficulty+(GameData.levelIndex/3));
				state=1;
				stunTimer=0;
				cooldown=3-Engine3D.difficulty;
			}
		}
		else if(Math.abs(GameData.random.nextInt()%100)<aggression/(6-GameData.difficulty)&&(54+GameData.heading-heading)/12%4!=0&&mode==previousMode&&pendingHeading==-1&&mode!=0)
		{
				//turn towards the player and attack, keeping the old heading for later.
				previousMode=mode;
				// Only taken when no earlier turn is pending (mode equals previousMode,
				// pendingHeading is -1) and the mode is not 0. The saved heading and mode come
				// back once idleTicks reaches 500.
				pendingHeading=heading;
				// Setting idleTicks to 490 means update restores the old mode and heading ten
				// updates later.
				idleTicks=500-10;
				mode=0;
				
				heading=computeDirection(GameData.posY-worldY,GameData.posX-worldX);
			GameData.damage((2+Math.abs(GameData.random.nextInt()%(GameData.levelIndex/2+1)))+GameData.difficulty+(GameData.levelIndex/3));
			state=1;
			stunTimer=0;
			cooldown=3-Engine3D.difficulty;
		}
	}
	/**
	 * Rolls aggression/(6-difficulty), then walks a probe from the enemy toward the player through
	 * resolveMove; if nothing blocks the probe, the player takes the same damage as a melee
	 * attack.
	 */
	public void fireAtTarget()
	{
		if(getKind()!=1)
			return;
		
		if(cooldown>0)
			return;
		
		if(Math.abs(GameData.random.nextInt()%100)<aggression/(6-GameData.difficulty))
		{
			//trace a line of sight towards the player.
			int angle=computeDirection(GameData.posY-worldY,GameData.posX-worldX);
			
			boolean blocked=false;

			int i=worldX;
			int j=worldY;
			
			// signX and signY hold the sign (-1, 0 or 1) of the player's offset from the probe on each
			// axis; the last* copies keep the previous step's signs.
			int lastSignX=GameData.posX-i;

			if(lastSignX!=0)
				lastSignX=Math.abs(lastSignX)/lastSignX;

			int lastSignY=GameData.posY-j;

			if(lastSignY!=0)
				lastSignY=Math.abs(lastSignY)/lastSignY;

			int signX=lastSignX;
			int signY=lastSignY;
			
			int cellSX=GameData.posX/(12*4096),cellSY=GameData.posY/(12*4096);
			
			int cellEX=i/(12*4096),cellEY=j/(12*4096);
			
			// The probe stops when it is blocked, when it reaches the player's cell, or when both
			// offset signs flip in one step, meaning it passed the player on both axes.
			while(!blocked&&(cellSX!=cellEX||cellSY!=cellEY)&&(lastSignX==signX||lastSignY==signY))
			{
				// Each probe step is a third of the trig table length, with radius 16384*3/5 =
				// 9830.
				blocked=GameData.resolveMove(i,j,angle,GameData.cosTable[angle]/3,GameData.sinTable[angle]/3,16384*3/5);
				 i+=GameData.moveDx;
				 j+=GameData.moveDy;
				
				 cellEX=i/(12*4096);cellEY=j/(12*4096);
				 lastSignX=signX;
				 signX=GameData.posX-i;

				if(signX!=0)
					signX=Math.abs(signX)/signX;

				 lastSignY=signY;
				 signY=GameData.posY-j;

				if(signY!=0)
					signY=Math.abs(signY)/signY;
			}
			
			if(!blocked)//nothing blocked the line of sight, so the player is hit
			{
				GameData.damage((2+Math.abs(GameData.random.nextInt()%(GameData.levelIndex/2+1)))+GameData.difficulty+(GameData.levelIndex/3));
				state=1;
				stunTimer=0;
				cooldown=3-Engine3D.difficulty;
			}
			

	}
}
	/**
	 * Quantises the vector (dx, dy) into one of 48 directions. It finds the sector of the scaled
	 * slope in slopeTable, maps that sector through sectorMap, and adds 24 for the opposite
	 * half-plane.
	 */
	public static int computeDirection(long dy,long dx)
	{
		int position,direction;
		position=0;
		
		direction=0;
		
		if(dx==0)
		{
			// Vertical vectors take 12 when dy>=0 and 36 otherwise; a zero vector therefore gives
			// 12.
			direction=dy>=0?12:36;
		}
		else
		{
			// Shifting by 14 bits matches the scaling of slopeTable. For dy = dx the slope is
			// 16384.
			long slope=(dy<<14)/dx;//slope scaled by 2^14
			
			//locating sector
			while(position+1<slopeTable.length)
			{
				// Stops at the first threshold that is not below the slope, or at the last index,
				// 24, if none is. A slope of 16384 passes 14368 and stops at 18682, position 19,
				// which sectorMap turns into 6; for dx=dy=-1 the slope is the same and dy<0 adds
				// 24, giving 30.
				if(slopeTable[position]>=slope)
					break;
				position++;
			}
			
			
			//deciding accordingly
			direction=sectorMap[position];
			if(dy==0)
				direction+=(dx>0?24:0);
			else
				direction+=(dy<0?24:0);
			
			
		}
		
		return(direction)%48;//trim value to 0~47
	}
}
