/**
 * Moving object that travels from a start point toward an end point in fixed steps and stops early
 * when it reaches a collidable object. Each advance moves one step, gathers kind-1 objects from
 * the grid cells the step crosses into hits, and tests them against the forward distance along
 * angle. A hit snaps the walker onto that object and marks it finished. Once finished, further
 * advance calls only count up stepCount, which selects later entries from the shared sprite tables
 * and, at 8, makes isFullyExtended true.
 */
public class Walker extends Body {
	public Level world;
	public boolean finished;
	public int stepCount, totalSteps, currentStep;
	public int stepX, stepY, height, speed, angle, side;
	/**
	 * Six slots suffice because a step calls collectNeighbors at most three times and each call
	 * adds at most two objects.
	 */
	public Collider hits[]; // array of possible collisions
	public int hitCount;

	public Walker(Level state, int startX, int startY) {
  	super(startX, startY);
  	world = state;
  }
	
	// spawn a moving object
	public Walker(Level state, int sX, int sY, int eX, int eY, int objectDim, int h, int spd, int ang, int direction) {
  	super(sX, sY);
  	
  	int eh, ek;
  	
  	// shift start and end point sideways by a quarter of the direction vector
  	if (direction == 0) {
	  	// (ang + 60) % 48 is a quarter turn on in the 48-entry tables, so start and end are shifted
	  	// by a quarter of that perpendicular table vector, to one side for direction 0 and to the
	  	// other side otherwise.
	  	x += GameScreen.cosTable[(ang + 60) % 48] / 4;
	  	y += GameScreen.sinTable[(ang + 60) % 48] / 4;
  		eh = eX - GameScreen.cosTable[(ang + 60) % 48] / 4;
	  	ek = eY - GameScreen.sinTable[(ang + 60) % 48] / 4;
  	}
  	else {
  		x -= GameScreen.cosTable[(ang + 60) % 48] / 4;
	  	y -= GameScreen.sinTable[(ang + 60) % 48] / 4;
  		eh = eX + GameScreen.cosTable[(ang + 60) % 48] / 4;
	  	ek = eY + GameScreen.sinTable[(ang + 60) % 48] / 4;
  	}
  	
  	world = state;
		side = direction;
  	
  	angle = ang;
  	height = h;
  	speed = spd;
  	
		// For example, objectDim 10 gives 6 steps, and a path 60000 units long gives stepX 10000.
		// The division truncates, so the last step can fall short of the end point.
		totalSteps = objectDim / 2 + 1; // divide path to smaller steps
		stepX = (eh - sX)/totalSteps; // calculate length of a step
		stepY = (ek - sY)/totalSteps;
		currentStep = 0;
		stepCount = 0;
		
		finished = false;
		hits = new Collider[6];
		
		// advance to next position (walk a step)
		advance();
		// A second step follows only when the first step did not already hit something.
		if (!finished)
			advance();
  }
	
	public void collectNeighbors(int i, int j) { // add objects in specified cell to a list of possible collisions
		// Each cell has two slots holding an object index, with -1 meaning empty. Only objects
		// whose getKind is 1 are collected.
		byte idx = GameScreen.cellSpriteB[i][j];
  	if (idx != -1 && world.getObject(idx).getKind() == 1)
			hits[hitCount++] = world.getObject(idx);
		idx = GameScreen.cellSpriteC[i][j];
  	if (idx != -1 && world.getObject(idx).getKind() == 1)
  		hits[hitCount++] = world.getObject(idx);
   } 
	
	// walk a step
	public void advance() {
		// check if this step is last
		if (currentStep == totalSteps)
			finished = true;
		
		// After the last step or after a hit, advance only increments stepCount.
		if (!finished) {
			currentStep++;
			hitCount = 0; // clear hit list
	
			int oldX = x;
			int oldY = y;
			x += stepX;
			y += stepY;
			
			// collect objects from the cells the step passes through
			int i2 = x / 49152; // compute grid position of new location
			int j2 = y / 49152;
			int i1 = oldX / 49152;
			int j1 = oldY / 49152;
			if (i2 == i1 && j2 == j1) // if same cell
				collectNeighbors(i1, j1);
			else
			if (i2 != i1 && j2 != j1) { // if moved diagonally to another cell
				// A diagonal cell change also passes through one corner cell. Region codes for
				// both endpoints, taken against the start column and the end row, decide which
				// corner cell that is.
				int left = i1 * 49152;
				int right = left + 49152;
				int front = j2 * 49152;
				int back = front + 49152;

				int newX = x;
				int newY = y;
				
				// check in which of the cells lies start and end point
				int region1 = (oldX < left ? 4 : oldX >= right ? 3 : 0) |
				(oldY < front ? 1 : oldY >= back ? 2 : 0);
				int region2 = newX < left ? 4 : (newX >= right ? 3 : 0) |
				(newY < front ? 1 : newY >= back ? 2 : 0);
					
				// add all three to list (for diagonal movement)
				collectNeighbors(i1, j1);
				// If the two region codes share a bit, cell (i2, j1) is added; otherwise cell (i1,
				// j2) is added.
				collectNeighbors(i2, j2);
	
				// add necessary neighbour
				if ((region1 & region2) != 0)
					collectNeighbors(i2, j1); 
				else
					collectNeighbors(i1, j2);
			}
			else {
				collectNeighbors(i1, j1);
				collectNeighbors(i2, j2);
			}
			
			// check each item for collision
			int angl = (48 + angle) % 48;
			long deltaX = x - oldX;
	    long deltaY = y - oldY;
			// Projection of the step onto the facing direction, shifted by 14 bits like the object
			// projections below, so that both are compared on the same scale.
			long forward = (GameScreen.cosTable[angl] * deltaX + GameScreen.sinTable[angl] * deltaY) >> 14;
			
			int n = hitCount - 1;
			for (; n >= 0; n--) {
				Collider cb = hits[n];
	
		   	// An object counts as hit when its projection from the step's start is at most the
		   	// step's projection plus its getMaxSize, and its y offset is within 5/4 of that size;
		   	// for example, size 100 allows |deltaY| up to 125.
		   	deltaX = cb.getX() - oldX;
		    deltaY = cb.getY() - oldY;
				
				// delta are distances between item and char positions
				if (((GameScreen.cosTable[angl] * deltaX + GameScreen.sinTable[angl] * deltaY) >> 14) <= forward + cb.getMaxSize() &&
						Math.abs(deltaY) <= cb.getMaxSize() * 5/4) {
					// Snapping onto the object and forcing currentStep to totalSteps ends the
					// walk; this hit counts as the first finished step.
					finished = true; // item hit
					currentStep = totalSteps;
					x = cb.getX();
					y = cb.getY();
					stepCount++;
					return;
				}
			}
			return;
		}
		
		stepCount++;
	}
	
	public int getHeight() { return height; }
	public int getSpeed() { return speed; }
	public boolean isFinished() { return finished; }
	
	/**
	 * True once stepCount reaches exactly 8 after the walk has ended.
	 */
	public boolean isFullyExtended() { return finished && stepCount == 8; }
	
	public final int getMaxSize() { return (finished ? 0x6000 : 0x1000); }
	
  public final int getExtent() {
  	return (finished ? 0x6000 : 0x1000);
  }
	
	public final int getCount() {
  	// A finished walker reads the entry at 14 plus stepCount, so each further advance moves to the
  	// next entry; a moving walker always uses entry 14.
  	return (finished ? ActorInfo.counts[14 + stepCount] :
  										 ActorInfo.counts[14]); }
	public final int getDuration() {
  	return (finished ? ActorInfo.durations[14 + stepCount] :
  										 ActorInfo.durations[14]); }
  public final int getKind() {
  	return (finished ? 3 : 2);
  }
  
  public final short[] getFrames() {
  	return (finished ? GameScreen.spriteImages[14 + stepCount] :
  							  			 GameScreen.spriteImages[14]);
  }
}
