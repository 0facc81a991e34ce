/**
 * Moves a projectile in a straight line from a sideways-offset start toward an offset target in
 * equal integer steps, and stops early at the first kind-1 sprite it reaches. The constructor
 * computes the per-step delta and runs advance once or twice. Each later advance moves one step
 * and collects up to six candidate sprites from the tiles the step touched. Once finished, each
 * advance only raises stepCount. stepCount picks animation frame 14+stepCount, while size grows
 * and kind switches from 2 to 3. isExhausted turns true at stepCount 8.
 */
public class HomingMover extends UnitBase {

    public Level world;
    public boolean finished;
    public int stepCount;
    public int totalSteps;
    public int currentStep;
    public int stepX;
    public int stepY;
    public int damage;
    public int range;
    public int heading;
    public int reverse;
    /**
     * Sized six because one step scans at most three tiles, each holding at most two sprites.
     */
    public Obstacle[] candidates;
    public int candidateCount;

    public HomingMover(Level level, int x, int y) {
        super(x, y);
        world = level;
    }

    public HomingMover(Level level, int x, int y, int targetX, int targetY, int distance, int damage, int range, int heading, int reverse) {
        super(x, y);
        int endX;
        int endY;
        // Shift start and end points sideways by a quarter of the perpendicular direction vector
        if (reverse == 0) {
            worldX += GameData.cosTable[(heading + 60) % 48] / 4;
            worldY += GameData.sinTable[(heading + 60) % 48] / 4;
            endX = targetX - GameData.cosTable[(heading + 60) % 48] / 4;
            endY = targetY - GameData.sinTable[(heading + 60) % 48] / 4;
        } else {
            worldX -= GameData.cosTable[(heading + 60) % 48] / 4;
            worldY -= GameData.sinTable[(heading + 60) % 48] / 4;
            endX = targetX + GameData.cosTable[(heading + 60) % 48] / 4;
            endY = targetY + GameData.sinTable[(heading + 60) % 48] / 4;
        }
        world = level;
        this.reverse = reverse;
        this.heading = heading;
        this.damage = damage;
        this.range = range;
        // At least one step is taken, even when distance is 0 or 1. For example, a distance of 10 gives
        // 6 steps.
        totalSteps = distance / 2 + 1;
        // Integer division drops the remainder, so the last step can land a few units short of the
        // end point.
        stepX = (endX - x) / totalSteps;
        stepY = (endY - y) / totalSteps;
        currentStep = 0;
        stepCount = 0;
        finished = false;
        candidates = new Obstacle[6];
        // The first advance can only finish through a hit, because totalSteps is at least 1; the
        // second runs only when no hit occurred.
        advance();
        if (!finished) {
            advance();
        }
    }

    public void addTileSprites(int tileX, int tileY) {
        byte tileA = GameData.tileSpriteA[tileX][tileY];
        if (tileA != -1 && world.getEnemy(tileA).getKind() == 1) {
            candidates[candidateCount++] = world.getEnemy(tileA);
        }
        byte tileB = GameData.tileSpriteB[tileX][tileY];
        if (tileB != -1 && world.getEnemy(tileB).getKind() == 1) {
            candidates[candidateCount++] = world.getEnemy(tileB);
        }
    }

    public void advance() {
        // After the last step, later calls skip movement and fall through to the stepCount
        // increment at the end.
        if (currentStep == totalSteps) {
            finished = true;
        }
        if (!finished) {
            currentStep++;
            candidateCount = 0;
            int oldX = worldX;
            int oldY = worldY;
            worldX += stepX;
            worldY += stepY;
            // One tile spans 49152 position units
            int curTileX = worldX / 49152;
            int curTileY = worldY / 49152;
            int oldTileX = oldX / 49152;
            int oldTileY = oldY / 49152;
            if (curTileX == oldTileX && curTileY == oldTileY) {
                addTileSprites(oldTileX, oldTileY);
            } else if (curTileX != oldTileX && curTileY != oldTileY) {
                int baseX = oldTileX * 49152;
                int endXTile = baseX + 49152;
                int baseY = curTileY * 49152;
                int endYTile = baseY + 49152;
                int oldMask = (oldX < baseX ? 4 : oldX >= endXTile ? 3 : 0) | (oldY < baseY ? 1 : oldY >= endYTile ? 2 : 0);
                int newMask = worldX < baseX ? 4 : (worldX >= endXTile ? 3 : 0) | (worldY < baseY ? 1 : worldY >= endYTile ? 2 : 0);
                addTileSprites(oldTileX, oldTileY);
                addTileSprites(curTileX, curTileY);
                if ((oldMask & newMask) != 0) {
                    addTileSprites(curTileX, oldTileY);
                } else {
                    addTileSprites(oldTileX, curTileY);
                }
            } else {
                addTileSprites(oldTileX, oldTileY);
                addTileSprites(curTileX, curTileY);
            }
            // Adding 48 keeps the index in 0..47 for headings down to -48.
            int headingIndex = (48 + heading) % 48;
            long dx = worldX - oldX;
            long dy = worldY - oldY;
            // Distance travelled this step, projected onto the heading direction
            long projection = (GameData.sinTable[headingIndex] * dy + GameData.cosTable[headingIndex] * dx) >> 14;
            for (int idx = candidateCount - 1; idx >= 0; idx--) {
                Obstacle candidate = candidates[idx];
                long cx = candidate.getWorldX() - oldX;
                long cy = candidate.getWorldY() - oldY;
                // A hit needs the candidate's distance along the heading to be within this step's
                // advance plus its width, and |cy| within 1.25 widths. For example, width 4096
                // allows |cy| up to 5120. Candidates behind the mover also pass the first test.
                if ((GameData.sinTable[headingIndex] * cy + GameData.cosTable[headingIndex] * cx) >> 14 <= projection + candidate.getWorldWidth() && Math.abs(cy) <= candidate.getWorldWidth() * 5 / 4) {
                    finished = true;
                    // Forces the step counter to the end and snaps onto the sprite's position, so
                    // later advances only animate.
                    currentStep = totalSteps;
                    worldX = candidate.getWorldX();
                    worldY = candidate.getWorldY();
                    stepCount++;
                    return;
                }
            }
            return;
        }
        stepCount++;
    }

    public int getBlastDamage() {
        return damage;
    }

    public int getBlastRange() {
        return range;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isExhausted() {
        // Eight post-finish advances (or seven plus the hit step) are needed before this reports
        // true.
        return finished && stepCount == 8;
    }

    public final int getWorldWidth() {
        // The box is six times larger after finishing, 24576 versus 4096 while moving.
        return finished ? 24576 : 4096;
    }

    public final int getWorldHeight() {
        return finished ? 24576 : 4096;
    }

    public final int getFrameHeight() {
        // Frame 14 while moving; once finished, the frame index follows stepCount, for example
        // stepCount 3 selects index 17.
        return finished ? UnitStats.frameHeights[14 + stepCount] : UnitStats.frameHeights[14];
    }

    public final int getFrameWidth() {
        return finished ? UnitStats.frameWidths[14 + stepCount] : UnitStats.frameWidths[14];
    }

    public final int[] getFrames() {
        return finished ? GameData.image[14 + stepCount] : GameData.image[14];
    }

    public final int getKind() {
        return finished ? 3 : 2;
    }
}
