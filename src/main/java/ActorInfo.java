/**
 * Actor whose size, count, duration and frames all come from shared static tables. lookupIndex
 * maps the actor's type to a table slot, and each getter reads its table at that slot. The tables
 * are static and shared by every actor, so they must be filled before any getter is called.
 */
public class ActorInfo extends Body {
	
	public ActorInfo(int type, int x, int y, int z) {
  	super(type, x, y, z);
  }
  
  /**
   * Parallel tables indexed by lookupIndex; getMaxSize reads offsetsX and getExtent reads
   * offsetsY.
   */
  public static short[] durations, counts, offsetsX, offsetsY;
  
  public final int getMaxSize() {
  	return offsetsX[lookupIndex(type)];
  }
  public final int getExtent() {
  	return offsetsY[lookupIndex(type)];
  }
  
  // maps an actor type to its index in the sprite tables
  public static final int lookupIndex(int n) {
  	int idx;
  	switch (n) {
	  	case 0: idx = 10; break;
	  	case 1: idx = 11; break;
	  	case 2: idx = 12; break;
	  	case 3: idx = 13; break;
	  	case 4: idx = 23; break;
	  	case 5: idx = 24; break;
	  	case 7: idx = 2; break;
	  	case 8: idx = 4; break;
	  	case 9: idx = 6; break;
			case 10: idx = 8; break;
	  	case 11: idx = 1; break;
	  	case 12: idx = 3; break;
	  	case 13: idx = 5; break;
	  	case 14: idx = 7; break;
	  	case 15: idx = 9; break;
	  	case 16: idx = 26; break;
	  	case 17: idx = 30; break;
	  	case 18: idx = 32; break;
	  	case 19: idx = 28; break;
	  	case 20: idx = 40; break;
	  	case 21: idx = 41; break;
	  	case 22: idx = 42; break;
      default: idx = -1;
  	}
  	return idx;
  }
  
  public final int getCount() {
  	return counts[lookupIndex(type)];
  }
  
  public final int getDuration() {
  	return durations[lookupIndex(type)];
  }
  
  public final int getKind() {
  	// Always 0, unlike Walker, whose kind is 2 or 3.
  	return 0;
  }
  
  public final short[] getFrames() {
  	return GameScreen.spriteImages[lookupIndex(type)];
  }
}
