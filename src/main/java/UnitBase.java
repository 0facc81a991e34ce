/**
 * Holds a game unit's world position together with a fixed slot and type, and leaves its sizes,
 * frame data and kind to subclasses. The four-argument constructor sets every field; the
 * two-argument one sets slot and type to -1.
 */
public abstract class UnitBase
{
	public final int startEdge[] = new int[2];
	public final int endEdge[] = new int[2];
    public final int slot;
    public final int type;
    public int worldX;
    public int worldY;

	public UnitBase( int type, int slot, int worldX, int worldY )
	{
		this.slot  = slot;
		this.type  = type;
		this.worldX = worldX;
		this.worldY = worldY;
	}

	public UnitBase( int worldX, int worldY )	// PRO OBJEKTY BEZ TYPE
	{
		this.slot  = -1;
		this.type  = -1;
		this.worldX = worldX;
		this.worldY = worldY;
	}

    public final int getWorldX()
    {
	  	return worldX;
    }

    public final int getWorldY()
    {
	  	return worldY;
    }

    public final int getSlot()
    {
	  	return slot;
    }

    public final int getType()
    {
	  	return type;
    }

    public abstract int getWorldWidth();

    public abstract int getWorldHeight();

    public abstract int getFrameHeight();

    public abstract int getFrameWidth();

    public abstract int[] getFrames();

    abstract public int getKind();
}
