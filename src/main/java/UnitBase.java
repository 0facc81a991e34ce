public abstract class UnitBase
{
	public final int positions[] = new int[2];
	public final int offsets[] = new int[2];
    public final int slot;
    public final int type;
    public int sizeX;
    public int sizeY;

	public UnitBase( int type, int slot, int sizeX, int sizeY )
	{
		this.slot  = slot;
		this.type  = type;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
	}

	public UnitBase( int sizeX, int sizeY )	// PRO OBJEKTY BEZ TYPE
	{
		this.slot  = -1;
		this.type  = -1;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
	}

    public final int getSizeX()
    {
	  	return sizeX;
    }

    public final int getSizeY()
    {
	  	return sizeY;
    }

    public final int getSlot()
    {
	  	return slot;
    }

    public final int getType()
    {
	  	return type;
    }

    public abstract int getDamage();

    public abstract int getRange();

    public abstract int getCost();

    public abstract int getDuration();

    public abstract int[] getFrames();

    abstract public int getKind();
}
