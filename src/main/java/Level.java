/*
 * Keeps the level's pickups, enemies and projectiles in fixed-size arrays, and uses the GameData
 * grids tileSpriteSlot, tileSpriteA and tileSpriteB to map each map cell (12*4096 units wide) to
 * indices in those arrays. Each update scans a window of cells around the player: it collects
 * nearby pickups, ticks the enemies (which clear and then re-register their cell slots), advances
 * the projectiles and applies their blasts, and fills visibleObjects. collectVisible then projects
 * visibleObjects and sorts it back to front. Weapon state is static and shared: ammo slots, a shot
 * cooldown, a switch timer that runs from -4 up to 0 and then from 4 down to 0, and a muzzle flash
 * timer. save and load handle the same field sequence in the same order, so they must change
 * together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

///////////////////////////////////////////////////
////////////////////////////////////////////////
/**
 * This class represents a level in the game. It is possible to load and save the state of the level
 * from a stream using the methods {@code load ()} and {@code save ()} of this class.
 */
public class Level
{
	/**
	 * Pickup and enemy indices must fit in the signed bytes stored in the GameData tile grids, and
	 * save writes these counts with writeByte.
	 */
	public static int pickupCapacity=75;//The max number of pick ups that the level can hold.
	public static int enemyCapacity=50;//The max number of enemies that the level can hold.
	
	public static int visibleCapacity=30;//maximum number of visible objects in view range at any moment
	public static int projectileCapacity=8;//maximum number of projectiles alive at once
	
	/**
	 * The data of every pick up in the level
	 */
	public UnitStats pickups[];
	/**
	 * The data of every enemy in the level
	 */
	public Obstacle enemies[];

	/**
	 * Array pool of visible objects, filled for every tick.
	 */
	public UnitBase visibleObjects[];
	/**
	 * The number of pick ups in the level.
	 */
	public int pickupCount=0;

	/**
	 * The number of enemies in the level.
	 */
	public int enemyCount=0;

	/**
	 * Reference to the main game object.
	 */
	public GameData game;
	/**
	 * The X and Y positions of the map cell around which objects are updated and shown.
	 */
	public int originX,originY;

	/**
	 * Reference to the buffer of the projectile currently alive.
	 */
	public HomingMover[] projectiles;
	/**
	 * The number of objects visible on the current tick.
	 */
	public int visibleCount=0;
	/**
	 * Counts the calls to update. An enemy that update has already ticked carries the count in
	 * updatedTick, so the scan skips it in a cell that it has moved into.
	 */
	public int tickCount=0;
	/**
	 * The number of live entries at the front of projectiles; update removes spent ones by
	 * swapping in the last entry.
	 */
	public int projectileCount=0;
	/////////////////////////////////////////////////////
	///////////////////////////////////////////////////
	/**
	 * Weapons Array. Per weapon: the maximum ammo, the ammo gained per refill, ..., the cooldown
	 * added per shot (column 4) and whether the fire button may be held (column 5).
	 */
	public static int weaponStats[][]={

			{ 100,     25,      -1,      1,       0,       0,     0,   25,    0,    0 },
			{ 30,     10,       -2,      2,       8,       0,     0,   50,    0,    1 },
			{ 200,     40,      -2,      2,       0,       1,     0,   12,    0,    2 },
			{ 100,    5,       -5,      5,      15,       0,     1,   20,98304,    3 },
			{ 100,    5,       -5,      5,      10,       0,     1,   12,98304,    3 } };
	/**
	 * Important weapon slots. {@code weaponSlot[][0]} is {@code -1} (not collected) or {@code 1} (collected).
	 * {@code weaponSlot[][1]} holds the ammo of every weapon.
	 */
	public static int weaponSlots[][]={{-1,0},{-1,0},{-1,0},{-1,0},{-1,0}};
	
	public static final short[] weaponIconIndex=new short[]{90,84,87,82,85};
	/**
	 * The resting screen Y of each weapon; getWeaponY moves between this and 94 while switching.
	 */
	public static final short[] weaponBaseY=new short[]{73,71,68,68+3,68+4};
	public static int currentWeapon;
	public static int pendingWeapon;
	/**
	 * Ticks left before the next shot: shoot adds the weapon's column 4, and update counts it
	 * down, clamped at 0.
	 */
	public static int cooldownTimer;
	/**
	 * Zero when idle. Negative means lowering the old weapon from -4 up to 0, where the swap
	 * happens and the timer jumps to 4; positive means raising the new weapon down to 0.
	 */
	public static int switchTimer;
	/**
	 * shoot sets this to 2 and the flash shows while it is positive. update counts it down only
	 * while it is at least -1, so it settles at -2.
	 */
	public static int flashTimer;
////////////////////////////////////////////////////
///////////////////////////////////////////////////////
	/**
	 * Constructs an empty level.
	 * @param game the main game object.
	 */
	public Level(GameData game)
	{
		
		this.game=game;
		// The arrays are sized once from the static capacities; adding past them throws
		// ArrayIndexOutOfBoundsException.
		pickups=new UnitStats[pickupCapacity];
		enemies=new Obstacle[enemyCapacity];
		visibleObjects=new UnitBase[visibleCapacity];
		projectiles=new HomingMover[projectileCapacity];
	}
	/**
	 * Save the game to the given stream. It does not save the terrain data, however.
	 * 
	 * @param os the output stream to write game data. 
	 * @throws IOException
	 */
	public void save(DataOutputStream os) throws IOException
	{
		// Counts only non-null entries below pickupCount, so the count written matches the records
		// that follow.
		int numAlive=pickupCount;
		//Pick ups
		for(int i=0;i<pickupCount;i++)
			if(pickups[i]==null)
				numAlive--;
		os.writeByte(numAlive);//Number of pick ups
		for(int i=0;i<pickupCount;i++)
		{
			if(pickups[i]!=null)
			{
				// Pickup record: int X, int Y, byte type, the order load reads them in.
				os.writeInt(pickups[i].getWorldX());
				os.writeInt(pickups[i].getWorldY());
				os.writeByte(pickups[i].getType());
			}
		}
		
		//Enemies
		numAlive=enemyCount;
		for(int i=0;i<enemyCount;i++)
			if(enemies[i]==null)
				numAlive--;
		os.writeByte(numAlive);//Number of enemies
		for(int i=0;i<enemyCount;i++)
		{
			if(enemies[i]!=null)
			{
				// Enemy record: int X and Y, then one byte each in this order; load reads them in
				// the same order. writeByte keeps only the low eight bits of each value, and
				// readByte sign-extends it on loading.
				os.writeInt(enemies[i].worldX);
				os.writeInt(enemies[i].worldY);
				os.writeByte(enemies[i].type);//Enemy Type
				os.writeByte(enemies[i].heading);//Heading
				os.writeByte(enemies[i].mode);//Mode
				os.writeByte(enemies[i].previousMode);//Previous Mode
				os.writeByte(enemies[i].pendingHeading);//Pending heading
				os.writeByte(enemies[i].moveProgress);//move progress
				os.writeByte(enemies[i].state);//State

				os.writeByte(enemies[i].health);
				os.writeByte(enemies[i].aggression);//Aggressiveness value

				os.writeByte(enemies[i].frameCounter);//Frame number
				os.writeByte(enemies[i].stunTimer);//If stunned, duration
				os.writeByte(enemies[i].explodeTimer);//If exploding, frame number
				os.writeByte(enemies[i].idleTicks);//Time idle
			}
		}
		//Projectiles
		numAlive=projectileCount;
		for(int i=0;i<projectileCount;i++)
			if(projectiles[i]==null)
				numAlive--;
		os.writeByte(numAlive);//Number of projectiles
		for(int i=0;i<projectileCount;i++)
		{
			if(projectiles[i]!=null)
			{
				// Projectile record: four ints, four bytes, two ints and a boolean, matching load.
				os.writeInt(projectiles[i].worldX);//X
				os.writeInt(projectiles[i].worldY);//Y
				os.writeInt(projectiles[i].stepX);//Step X
				os.writeInt(projectiles[i].stepY);//Step Y
				os.writeByte(projectiles[i].heading);//Heading
				os.writeByte(projectiles[i].currentStep);//Current step
				os.writeByte(projectiles[i].stepCount);//Total steps taken
				os.writeByte(projectiles[i].totalSteps);//Total steps
				os.writeInt(projectiles[i].damage);//Damage
				os.writeInt(projectiles[i].range);//Range
				os.writeBoolean(projectiles[i].finished);//finished

			}
		}
		// Weapon state comes last, after the projectile records.
		os.writeInt(cooldownTimer);
		os.writeInt(currentWeapon);//current weapon
		os.writeInt(pendingWeapon);//pending weapon
		os.writeInt(switchTimer);//Switch timer
		for(int i=0;i<weaponSlots.length;i++)
		{
			os.writeInt(weaponSlots[i][0]);//Weapon collection status
			os.writeInt(weaponSlots[i][1]);//Weapon ammo
		}
	}
	/**
	 * Load the game state from an existing save. Terrain data must be loaded separately.
	 * 
	 * @param game the main game object.
	 * @param dis the input stream to read game data from.
	 * @return a Level object with loaded data.
	 * @throws IOException
	 */
	public static Level load(GameData game,DataInputStream dis) throws IOException
	{
		// The add methods below register each object in the GameData tile grids, so those grids
		// must already match the map being loaded.
		Level ret=new Level(game);
		//Pick ups
		int count=dis.readByte();
		for(int i=0;i<count;i++)
		{
			int tempX=dis.readInt();
			int tempY=dis.readInt();
			ret.addPickup(dis.readByte(),tempX,tempY);
		}
		count=dis.readByte();
		
		//Enemies
		for(int i=0;i<count;i++)
		{
			int tempX=dis.readInt();
			int tempY=dis.readInt();
			
			int tempType=dis.readByte();
			int heading=dis.readByte();//Heading
			// Java evaluates arguments left to right, so the mode byte is read here, after the
			// heading; aggression starts at 0 and is overwritten below.
			Obstacle enemy=ret.addEnemy(tempType,tempX,tempY,dis.readByte(),heading,0);//Mode
			// The remaining fields overwrite the constructor's defaults.
			enemy.previousMode=dis.readByte();//Previous Mode
			enemy.pendingHeading=dis.readByte();//Pending Heading
			enemy.moveProgress=dis.readByte();//Move progress
			enemy.state=dis.readByte();//State
			enemy.health=dis.readByte();//Health
			enemy.aggression=dis.readByte();//Aggressiveness value

			enemy.frameCounter=dis.readByte();//Frame index
			enemy.stunTimer=dis.readByte();//If stunned, duration
			enemy.explodeTimer=dis.readByte();//Exploding duration
			enemy.idleTicks=dis.readByte();//idle Time

		}
		count=dis.readByte();
		
		//Projectiles
		for(int i=0;i<count;i++)
		{
			int tempX=dis.readInt();
			int tempY=dis.readInt();
			// The projectile is created at the saved position; its motion fields then overwrite
			// whatever the constructor set.
			HomingMover projectile=ret.addProjectile(tempX,tempY);
			
			projectile.worldX=tempX;projectile.worldY=tempY;
			projectile.stepX=dis.readInt();//Step X
			projectile.stepY=dis.readInt();//Step Y
			projectile.heading=dis.readByte();//Heading
			projectile.currentStep=dis.readByte();//Current Step
			projectile.stepCount=dis.readByte();//Steps Taken
			projectile.totalSteps=dis.readByte();//Total Steps
			projectile.damage=dis.readInt();//Damage
			projectile.range=dis.readInt();//Range
			projectile.finished=dis.readBoolean();//finished

		}
		// Clears the weapons and sets flashTimer, which is not saved, before the saved weapon
		// values overwrite the rest.
		resetWeapons();
		cooldownTimer=dis.readInt();

		currentWeapon=dis.readInt();//current weapon
		pendingWeapon=dis.readInt();//pending weapon
		switchTimer=dis.readInt();//Switch timer
		for(int i=0;i<weaponSlots.length;i++)
		{
			weaponSlots[i][0]=dis.readInt();//Weapon collection status
			weaponSlots[i][1]=dis.readInt();//Weapon ammo
		}
		return ret;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//Methods to manipulate levels
	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Adds a projectile at the specified location. If the total capacity is exceeded, the exception
	 * {@code IndexOutOfBounds} is thrown.
	 * 
	 * @return the newly created object.
	 */
	public HomingMover addProjectile(int x,int y){
		// Uses the next free slot; a ninth projectile overflows the array.
		projectiles[projectileCount]=new HomingMover(this,x,y);
		return projectiles[projectileCount++];
	}
	public HomingMover addProjectileDetailed(int x,int y,int targetX,int targetY,int distance,int damage,int range,int heading,int reverse){
		projectiles[projectileCount]=new HomingMover(this,x,y,targetX,targetY,distance,damage,range,heading,reverse);
		return projectiles[projectileCount++];
	}
	/**
	 * Adds a stat pick up of the type indicated at the indicated position. If the total capacity is
	 * exceeded, the exception {@code IndexOutOfBounds} is thrown.
	 * 
	 * @param type the type of stat pick up to be added.
	 * @return the newly created object.
	 */
	public UnitStats addPickup(int type,int cellPosX,int cellPosY)
	{
		// The pickup's cell in tileSpriteSlot points at its index. A cell holds one pickup, so a
		// second pickup added in the same cell overwrites the entry.
		int idx=pickupCount++;
		UnitStats pickup=new UnitStats(type,idx,cellPosX,cellPosY);
		pickups[idx]=pickup;
		GameData.tileSpriteSlot[cellPosX/(12*4096)][cellPosY/(12*4096)]=(byte)idx;
		return pickup;
	}
	/**
	 * Removes the indicated pick up. It is achieved by taking the pick up from the last index,
	 * moving it to the index indicated, and destroying the last object. If the indicated index is
	 * invalid, the exception {@code IndexOutOfBounds} is thrown.
	 * 
	 * @param index the pick up to remove.
	 * @exception IllegalArgumentException if the indicated index is invalid.
	 */
	public void removePickup(int index)throws IllegalArgumentException
	{
		// Swap-remove: clear the removed pickup's cell, move the last pickup into the gap and
		// repoint its cell. With 5 pickups, removing index 1 moves pickups[4] to index 1, sets its
		// cell to 1 and leaves a count of 4.
		GameData.tileSpriteSlot[pickups[index].worldX/(12*4096)][pickups[index].worldY/(12*4096)]=-1;
		pickups[index]=pickups[pickupCount-1];
		if(index!=pickupCount-1)
			GameData.tileSpriteSlot[pickups[index].worldX/(12*4096)][pickups[index].worldY/(12*4096)]=(byte)index;
		pickups[--pickupCount]=null;
	}
	/**
	 * Adds an enemy of the indicated type at the indicated position. If the total capacity
	 * of the level is exceeded, the exception {@code IndexOutOfBounds} is thrown.
	 * 
	 * @param type the type of object to be added.
	 * @return the newly created object.
	 */
	public Obstacle addEnemy(int type,int x,int y,int mode,int heading,int motion)throws IllegalArgumentException
	{
		// The enemy goes into slot A of its cell if free, otherwise into slot B, whatever B held.
		int idx=enemyCount++;
		Obstacle enemy=new Obstacle(type,idx,x,y,mode,heading,motion);
		enemies[idx]=enemy;
		if(GameData.tileSpriteA[x/(12*4096)][y/(12*4096)]==-1)
			GameData.tileSpriteA[x/(12*4096)][y/(12*4096)]=(byte)idx;
		else
			GameData.tileSpriteB[x/(12*4096)][y/(12*4096)]=(byte)idx;
		return enemy;
	}
	/**
	 * Returns the enemy with the indicated index.
	 * 
	 * @param index the index of the object to be returned.
	 * @return the indicated object.
	 */
	public Obstacle getEnemy(int index)
	{
		return enemies[index];
	}
	/**
	 * Resets the level's origin coordinates to the indicated coordinates.
	 * 
	 * @param x the X coordinate of the new origin.
	 * @param y the Y coordinate of the new origin.
	 */
	public final void setOrigin(int x,int y)
	{
		originX=x;
		originY=y;
	}
	
	/**
	 * Damages all living enemies according to their distance from the indicated point.
	 * @param x The X coordinate of the point.
	 * @param y The Y coordinate of the point.
	 * @param damage The damage at the point itself.
	 * @param weaponSpread The distance at which the damage drops to zero.
	 */
	public void reactEnemies(int x,int y,int damage,int weaponSpread){
		// Every living enemy gets applyHit, including those outside the blast whose damage is 0.
		for(int i=0;i<enemyCount;i++)
		{
			if(enemies[i].getKind()==1)
			{
				int tempX=Math.abs(enemies[i].getWorldX()-x);
				int tempY=Math.abs(enemies[i].getWorldY()-y);
				// Passes per-axis distances; computeDamage squares them.
				enemies[i].applyHit(computeDamage(tempX,tempY,damage,weaponSpread));
			}
		}
	}
	/**
	 * Returns the number of objects visible on the current tick.
	 * 
	 * @return the current number of visible objects.
	 */
	public int getVisibleCount()
	{
		return visibleCount;
	}
	/**
	 * Inflicts the player's attack with the indicated value as damage.
	 * 
	 * @param index the unique index of the object to be damaged.
	 * @param amount the amount of damage to be inflicted to the object.
	 */
	public void damageEnemy(int index,int amount)
	{
		enemies[index].applyHit(amount);
	}
	/**
	 * Rotates the object's offset from the player by the player's heading into a forward distance
	 * u and a sideways v. A forward distance u is compressed to u*16384/(|u|+16384), which is
	 * below 16384; u=16384 gives 8192. The sideways edge v minus obj.getWorldWidth() goes into
	 * startEdge and v plus it into endEdge, each scaled by (16384 - compressed depth)/16384, so
	 * sideways extent shrinks with distance.
	 */
	public void projectToScreen(UnitBase obj){
		//Project unit onto the screen space
		long dy=obj.getWorldY()-GameData.posY;
		long dx=obj.getWorldX()-GameData.posX;
		
		long u=((GameData.sinTable[GameData.heading]*dy+GameData.cosTable[GameData.heading]*dx)>>14);
		long v=((GameData.cosTable[GameData.heading]*dy-GameData.sinTable[GameData.heading]*dx)>>14);
		
		long tempV=v-obj.getWorldWidth();
		
		if(u>=0)
			obj.startEdge[1]=(int)((u*16384)/(u+16384));
		else
			obj.startEdge[1]=(int)((u*16384)/(u-16384));
		
		obj.startEdge[0]=(int)(tempV*(16384-obj.startEdge[1])>>14);

		tempV=v+obj.getWorldWidth();
		
		if(u>=0)
			obj.endEdge[1]=(int)((u*16384)/(u+16384));
		else
			obj.endEdge[1]=(int)((u*16384)/(u-16384));
		
		obj.endEdge[0]=(int)(tempV*(16384-obj.endEdge[1])>>14);
	}
	/**
	 * Returns the list of visible elements after sorting them in descending order of depth.
	 * 
	 * @return the list of objects sorted to be used in the render loop.
	 */
	public UnitBase[] collectVisible()
	{
		for(int i=0;i<visibleCount;i++){
			projectToScreen(visibleObjects[i]);
		}
		
		//Sorting draw order
		UnitBase temp=null;
		
		// A bubble sort on the mean compressed depth of the two edges, with larger values, which
		// are farther away, moved forward. It is quadratic, but there are at most visibleCapacity
		// objects.
		for(int i=1;i<visibleCount;i++)
		 for(int j=visibleCount-1;j>=i;j--)
		 {
			if(((visibleObjects[j-1].startEdge[1]+visibleObjects[j-1].endEdge[1])/2<(visibleObjects[j].startEdge[1]+visibleObjects[j].endEdge[1])/2))//farther objects first
			{
				temp=visibleObjects[j-1];
				visibleObjects[j-1]=visibleObjects[j];
				visibleObjects[j]=temp;
			}
		 }
		
		return visibleObjects;
	}
	/**
	 * Advances the level by one tick. This method updates the enemies and projectiles around the
	 * origin cell, lets the player collect nearby pick ups, applies projectile explosions and
	 * gathers the visible objects.
	 */
	public void update()
	{
		//Update regular objects
		visibleCount=0;
		tickCount++;
		// The scan window is centred on the player's current cell.
		setOrigin(GameData.cellX,GameData.cellY);
		
		/////////////////////////////////////////////////////////////////////
		/////////////////////////////////////////////////////////////////
		//Here objects are manipulated
		int xMin=Math.max(0,originX-3);int xMax=Math.min(GameData.mapWidth,originX+8-1);
		int yMin=Math.max(0,originY-3);int yMax=Math.min(GameData.mapHeight,originY+8-1);
		for(int i=xMin;i<xMax;i++)
		{
			byte[] tileSpriteSlot=GameData.tileSpriteSlot[i];
			byte[] tileSpriteA=GameData.tileSpriteA[i];
			byte[] tileSpriteB=GameData.tileSpriteB[i];
			for(int j=yMin;j<yMax;j++){
				
				int index=tileSpriteSlot[j];
				if(index>=0)//player collecting stat pickup
				{
					// A pickup is collected within 3*4096 units on both axes and only if
					// tryCollect accepts it; otherwise it is drawn.
					if(Math.abs(pickups[index].getWorldX()-GameData.posX)<3*4096&&Math.abs(pickups[index].getWorldY()-GameData.posY)<3*4096)
					{
					if(GameData.applyUpgrade(pickups[index]))
					{
						// Shows the pickup's message string, adds 15 to the score and plays tone
						// 4.
						GameData.showMessage(new String[]{Engine3D.getString(66+pickups[index].getType())},16777215);
						GameData.score+=15;
						GameData.playTone(4);
						removePickup(index);
					}else{
						visibleObjects[visibleCount++]=pickups[index];
					}
					}else{
						visibleObjects[visibleCount++]=pickups[index];
					}
				}
				
				index=tileSpriteA[j];
				if(index>=0&&enemies[index].updatedTick!=tickCount)
				{
					enemies[index].updatedTick=tickCount;
					// Clearing the slot before update lets tryMove register the enemy again in
					// whichever cell it ends up in.
					tileSpriteA[j]=-1;
					enemies[index].update();
					int x=enemies[index].getWorldX();int y=enemies[index].getWorldY();
					// Only enemies strictly between cell originX and originX+7 on both axes are
					// listed as visible; the three cells scanned behind the origin are updated but
					// not shown.
					if(x>originX*(4096*12)&&x<(originX+8-1)*(4096*12)&&y>originY*(4096*12)&&y<(originY+8-1)*(4096*12))
						visibleObjects[visibleCount++]=enemies[index];
				}
				
				index=tileSpriteB[j];
				if(index>=0&&enemies[index].updatedTick!=tickCount)
				{
					enemies[index].updatedTick=tickCount;
					tileSpriteB[j]=-1;
					enemies[index].update();
					int x=enemies[index].getWorldX();int y=enemies[index].getWorldY();
					if(x>originX*(4096*12)&&x<(originX+8-1)*(4096*12)&&y>originY*(4096*12)&&y<(originY+8-1)*(4096*12))
						visibleObjects[visibleCount++]=enemies[index];
				}
					
			}
		}
		
		for(int j=0;j<projectileCount;j++)
		{
			HomingMover m=projectiles[j];
			m.advance();
			if(m.isExhausted())//projectile is spent, remove it
			{
				// A spent projectile is swap-removed, and j is stepped back so the entry moved
				// into slot j is still processed this tick.
				projectiles[j]=projectiles[projectileCount-1];
				projectiles[--projectileCount]=null;
				j--;
			}else{
			// A finished projectile explodes: it plays tone 9 and applies distance-scaled damage
			// to every living enemy and to the player.
			if(m.isFinished())//that means its ready to explode.
				{
					GameData.playTone(9);
					//look for nearby enemies and damage them
					int tx=m.getWorldX();int ty=m.getWorldY();int damage=m.getBlastDamage();int range=m.getBlastRange();
					reactEnemies(tx,ty,damage,range);
					GameData.damage(computeDamage(Math.abs((GameData.posX-tx)),Math.abs(((GameData.posY-ty))),damage,range)
					);
				}
					int x=m.getWorldX();int y=m.getWorldY();
					if(x>originX*(4096*12)&&x<(originX+8-1)*(4096*12)&&y>originY*(4096*12)&&y<(originY+8-1)*(4096*12))
						visibleObjects[visibleCount++]=m;
			}
		}
		
		if(flashTimer>=-1)
			flashTimer--;
		cooldownTimer--;
		if(cooldownTimer<0)
		{
			cooldownTimer=0;
		}
		
		// Negative timers step up toward the swap and positive ones step down toward idle.
		if(switchTimer<0){
			stepSwitchUp();
		}else if(switchTimer>0)
			stepSwitchDown();
	}


	public static void resetWeapons(){
		for(int i=0;i<weaponSlots.length;i++){
			weaponSlots[i][0]=-1;
			weaponSlots[i][1]=0;
		}
		// After clearing, weapon 0 is unlocked and given one refill: from -1,0 to 1,25.
		refillAmmo(0);
		currentWeapon=0;
		switchTimer=0;
		pendingWeapon=-1;
		flashTimer=-50;
	}
	/**
	 * Returns true if the weapon was newly unlocked or gained ammo. Weapon 1 at 25 becomes min(30,
	 * 25+10) = 30; a full weapon that is already unlocked returns false.
	 */
	public static boolean refillAmmo(int type){
		boolean result=false;
		if(weaponSlots[type][0]==-1){
			result=true;
			weaponSlots[type][0]=1;
		}
		if(weaponSlots[type][1]!=weaponStats[type][0]){
			weaponSlots[type][1]=Math.min(weaponStats[type][0],weaponSlots[type][1]+weaponStats[type][1]);
			result=true;
		}
		return result;
	}
	/**
	 * Returns true for any unlocked weapon, even the current one, but only starts the switch timer
	 * when it differs.
	 */
	public static boolean trySelectWeapon(int weapon){
		if(isUnlocked(weapon))
		{
			if(currentWeapon!=weapon)
			{
				pendingWeapon=weapon;
				switchTimer=-4;
			}
			return true;
		}
		return false;
	}
	public static void stepSwitchDown()
	{
		switchTimer--;
	}
	public static void stepSwitchUp(){	
		switchTimer++;									//Swapping timer up towards zero
		// From -4 it takes four ticks to reach 0 and swap, then four more counting down from 4 to
		// idle.
		if(switchTimer==0)				//Timer reaching zero, swap over
		{
			switchTimer=4;
			currentWeapon=pendingWeapon;
			pendingWeapon=-1;
		}		
	}
	public static int[] getWeaponStats(int weapon)
	{
		return weaponStats[weapon];
	}
	/**
	 * Like refillAmmo but never unlocks; returns false when already full.
	 */
	public static boolean addAmmo(int weapon){
		if(weaponSlots[weapon][1]==weaponStats[weapon][0])
			return false;
		weaponSlots[weapon][1]+=weaponStats[weapon][1];	//Increasing ammo
		weaponSlots[weapon][1]=Math.min(weaponSlots[weapon][1],weaponStats[weapon][0]);
		return true;
	}
	/**
	 * Returns the current weapon held by the player.
	 * 
	 * @return the weapon index currently held by the player.
	 */
	public static int getCurrentWeapon()	{		return currentWeapon;	}
	/**
	 * Indicates whether the current weapon can be fired: no cooldown, no weapon switch in
	 * progress and ammo left.
	 * 
	 * @return {@code true} if the current weapon can be fired.
	 */
	public static boolean canFire(){
		return cooldownTimer==0&&switchTimer==0&&getAmmo(currentWeapon)>0;
	}
	/**
	 * Checks if the weapon is unlocked in the game
	 * 
	 * @param weapon the weapon index to query.
	 * 
	 * @return {@code true} if the weapon has been collected, else {@code false}
	 */
	public static boolean isUnlocked(int weapon){	
			return weaponSlots[weapon][0]==1;
	}
	/**
	 * Returns the ammo counter of the indicated weapon.
	 * 
	 * @param weapon the weapon whose ammo to be returned.
	 * @return the ammo count.
	 */
	public static int getAmmo(int weapon)	{	return weaponSlots[weapon][1];}
	public void shoot()
	{
		// Weapon 1 adds 8 ticks of cooldown. It does not check canFire itself. Fire stays held
		// only for weapons whose column 5 is 1, such as weapon 2.
		cooldownTimer+=weaponStats[currentWeapon][4];
		
		flashTimer=2;
		weaponSlots[currentWeapon][1]--;				//Decrement ammo in this weapon slot
		if(weaponStats[currentWeapon][5]!=1)
			GameData.fireHeld=false;
	}
	public static void switchWeapon()
	{
		int limiter=0;
		int pointer=currentWeapon+1;
		
		while(limiter==0)
		{
			// The modulus 5 matches the five weapon rows. The search starts at the next index and
			// wraps, so when only the current weapon is unlocked it finds itself and no switch
			// starts.
			pointer%=5;
			if(isUnlocked(pointer))	limiter=1;
			else			pointer++;
		}
		
		if(currentWeapon!=pointer)
		{
			switchTimer=-4;							//-4 to 4
			pendingWeapon=pointer;
		}
	}
	public static int computeDamage(long dx,long dy,int maxDamage,long weaponSpread){
		int damage=0;
		long dist=dx*dx+dy*dy;
		
			// Quadratic falloff in squared distance. With spread 100 and distance 50,
			// (10000-2500)/10000 leaves 75 percent, so maxDamage 40 gives 30. At or beyond the
			// spread the result is 0.
			if(dist<weaponSpread*weaponSpread)//Within circular range
				damage=(int)(maxDamage*(weaponSpread*weaponSpread-dist)/(weaponSpread*weaponSpread));//Damage
		return damage;
	}
	public static final int getWeaponIcon(){
		int icon=weaponIconIndex[currentWeapon];
		// During the flash the icon index moves three entries on.
		if(flashTimer>0)
			icon+=3;
		return icon;
	}
	public static final int getWeaponY(){
		int weaponY;
		// Lowering the old weapon goes from its base toward 94; raising the new one goes from 94
		// back to its base. For weapon 0 (base 73) at timer -2: 94 + 21*(-2)/4 = 94 - 10 = 84,
		// since Java division truncates toward zero.
		if(switchTimer<0)
			weaponY=94+((94-weaponBaseY[Level.currentWeapon])*Level.switchTimer)/4;
		else if(switchTimer>0)
			weaponY=94-((94-weaponBaseY[Level.currentWeapon])*(4-Level.switchTimer))/4;
		else
			weaponY=weaponBaseY[Level.currentWeapon];
		if(flashTimer>0)
			weaponY+=3;
		return weaponY;
	}
}
