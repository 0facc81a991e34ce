/*
 * Plays level 0 and the last level through key presses on the game canvas. It then checks the
 * static game state the engine changes: position, heading, map flags, ammo, score, messages and
 * the screens that follow. Most tests run against the engine's own tick thread and poll with
 * until. Tests that need one exact tick pause first and call tick themselves. Positions are in
 * units of CELL per map cell, and teleport puts the player at a cell's centre.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Plays level 0 (tools/ResourceGenerator.java): start (1,1) facing +X; a door from (3,1) east into
 * room B, where an enemy stands at (7,1) and the blue key lies at (8,3); the blue door from (6,3)
 * south; shells at (1,3), speed boots at (2,3), the launcher at (3,3); the exit at (8,6).
 */
public class PlayTest extends MidletHarness
{
    @Test
    public void turningAndWalkingStopAtAWall() throws Exception
    {
        newGame();
        assertEquals(0, GameData.heading);
        // Held until the heading reaches 36, which the test takes as a quarter turn left from 0.
        hold(52, "a quarter turn left", () -> GameData.heading == 36);
        game.keyPressed(50);
        untilStill();
        game.keyReleased(50);
        // The walk ends with x still at the centre of column 1, 73728, and y at 0x4000, keeping
        // that clearance from y = 0.
        assertEquals(CELL + CELL / 2, GameData.posX);
        assertEquals(0x4000, GameData.posY);
    }

    @Test
    public void doorOpensWithZero() throws Exception
    {
        newGame();
        game.keyPressed(50);
        untilStill();
        // The closed door stops the walk 0x4000 + 1 short of x = 4 * CELL: 196608 - 16385 =
        // 180223.
        assertEquals(3 * CELL + CELL - 0x4000 - 1, GameData.posX);
        press(48);
        until("the door open", () -> (GameData.mapFlags[3][1] & 2) == 0);
        hold(50, "walking into room B", () -> GameData.posX > 5 * CELL);
        teleport(3, 1, 0);
        press(48);
        // A second press at the door closes it; the wait also needs no timed tile still running.
        until("the door closed", () -> (GameData.mapFlags[3][1] & 2) != 0 && GameData.timedTileCount == 0);
        assertEquals(0, GameData.wallDefs[1][1][4]);
    }

    @Test
    public void secretCellFound() throws Exception
    {
        newGame();
        teleport(8, 0, 0);
        // Walking on from (8,0) finds the secret, worth 50 points.
        hold(50, "the secret", () -> GameData.pickupsLeft == 0);
        assertEquals(50, GameData.score);
        assertEquals("Secret found!", GameData.messageLines[0]);
    }

    @Test
    public void lockedDoorNeedsItsKey() throws Exception
    {
        newGame();
        teleport(6, 3, 12);
        press(48);
        // The locked message has three lines, the third naming the key; afterwards the door stays
        // shut and no timed tile starts.
        until("the locked message", () -> GameData.messageLines != null && GameData.messageLines.length == 3);
        assertEquals("blue key", GameData.messageLines[2]);
        Thread.sleep(500);
        assertEquals(0, GameData.timedTileCount);
        assertTrue((GameData.mapFlags[6][3] & 1) != 0);
        teleport(8, 3, 12);
        // Standing on (8,3) picks up the blue key, the lowest bit of itemFlags.
        until("the blue key", () -> (GameData.itemFlags & 1) != 0);
        teleport(6, 3, 12);
        press(48);
        until("the blue door open", () -> (GameData.mapFlags[6][3] & 1) == 0);
    }

    @Test
    public void cornerOfAnOpenDoorStopsTheWalk() throws Exception
    {
        newGame();
        teleport(3, 1, 0);
        press(48);
        until("the door open", () -> (GameData.mapFlags[3][1] & 2) == 0);
        // Starts near the open door's corner at 4 * CELL + 21000, CELL + 20000 with heading 30;
        // the walk must end at x = 4 * CELL + 0x4000 = 212992, y = 0x4000.
        GameData.posX = 4 * CELL + 21000;
        GameData.posY = CELL + 20000;
        GameData.heading = 30;
        game.keyPressed(50);
        untilStill();
        game.keyReleased(50);
        assertEquals(4 * CELL + 0x4000, GameData.posX);
        assertEquals(0x4000, GameData.posY);
    }

    @Test
    public void pickupIsTaken() throws Exception
    {
        newGame();
        teleport(1, 2, 12);
        hold(50, "the shells", () -> Level.getAmmo(1) > 0);
        // The shells give 10 rounds and 15 points; pickupCount is checked only once the player
        // stands still.
        assertEquals(10, Level.getAmmo(1));
        assertEquals(15, GameData.score);
        assertEquals("Shells", GameData.messageLines[0]);
        untilStill();
        assertEquals(7, GameData.world.pickupCount);
    }

    @Test
    public void pistolKillsEnemyAndScores() throws Exception
    {
        newGame();
        teleport(4, 1, 0);
        Obstacle enemy = GameData.world.getEnemy(0);
        shootDead(enemy);
        // Bounds rather than exact values, since the number of shots depends on timing.
        assertTrue(Level.getAmmo(0) <= 21);
        assertTrue(GameData.score >= 27);
    }

    @Test
    public void enemyInViewAttacks() throws Exception
    {
        newGame();
        teleport(4, 1, 0);
        // With aggression raised to 100, the enemy in view must hit the player.
        GameData.world.getEnemy(0).aggression = 100;
        until("a hit", () -> GameData.health < 100);
    }

    @Test
    public void rocketBlastHurtsEnemy() throws Exception
    {
        newGame();
        armLauncher();
        teleport(4, 1, 0);
        Thread.sleep(300);
        Obstacle enemy = GameData.world.getEnemy(0);
        // Held until the launcher's ammo falls below 5, so one rocket is fired; its blast must
        // hurt the enemy, and the rocket must then leave the projectile list.
        hold(53, "a rocket", () -> Level.getAmmo(3) < 5);
        until("the blast", () -> enemy.health < 100);
        until("the rocket spent", () -> GameData.world.projectileCount == 0);
    }

    @Test
    public void rocketAimedAtAFarWallFliesToIt() throws Exception
    {
        newGame();
        armLauncher();
        // Pausing stops the engine's ticks, so the single direct tick below decides the launch.
        pause();
        GameData.posX = 4 * CELL + 0x4000;
        GameData.posY = 0x4000;
        GameData.heading = 5;
        game.keyPressed(53);
        game.tick();
        HomingMover rocket = GameData.world.projectiles[0];
        // Heading 5 is slightly off the x axis, so both steps of the rocket aimed at the far wall
        // are positive.
        assertTrue(rocket.stepX > 0 && rocket.stepY > 0);
    }

    @Test
    public void oneTickMovesEachUnitOnce() throws Exception
    {
        newGame();
        pause();
        teleport(1, 1, 0);
        Obstacle enemy = GameData.world.getEnemy(0);
        // Moves the enemy's marker in tileSpriteA from its old cell to (6,1), the column its new x
        // lies in.
        GameData.tileSpriteA[enemy.getWorldX() / CELL][enemy.getWorldY() / CELL] = -1;
        GameData.tileSpriteA[6][1] = 0;
        enemy.worldX = 7 * CELL - 500;
        enemy.worldY = CELL + CELL / 2;
        enemy.heading = 0;
        enemy.mode = 1;
        HomingMover rocket = GameData.world.addProjectileDetailed(GameData.posX, GameData.posY, 7 * CELL, GameData.posY, 49, 10, 98304, 0, 0);
        game.tick();
        // One tick moves the enemy once, from 7 * CELL - 500 to 7 * CELL + 524, a step of 1024;
        // the rocket added before the tick is at step 3.
        assertEquals(7 * CELL + 524, enemy.getWorldX());
        assertEquals(3, rocket.currentStep);
    }

    @Test
    public void itemToggledWithHashAndDigit() throws Exception
    {
        newGame();
        teleport(2, 3, 0);
        until("the speed boots", () -> GameData.hasItem(2));
        press(35);
        press(51);
        // # then 3 toggles the boots on, halving the speed divisor; toggling them off restores
        // divisor 3 and clears inventory[2][1].
        assertEquals(2, GameData.speedDivisor);
        assertEquals(2, GameData.turnStep);
        // The boots' timer in inventory[2][0] falling below 600 shows they are running.
        until("the boots wearing off", () -> GameData.inventory[2][0] < 600);
        press(35);
        press(51);
        assertEquals(3, GameData.speedDivisor);
        assertEquals(0, GameData.inventory[2][1]);
    }

    @Test
    public void minimapToggledWithOne() throws Exception
    {
        newGame();
        assertFalse(GameData.mapVisible);
        press(49);
        assertTrue(GameData.mapVisible);
        press(49);
        assertFalse(GameData.mapVisible);
    }

    @Test
    public void exitStartsTheNextLevel() throws Exception
    {
        newGame();
        finishLevel();
        assertEquals(1, GameData.levelIndex);
        assertEquals(1, Engine3D.levelReached);
        assertEquals(1, engine.level);
    }

    @Test
    public void newGameOffersTheLevelReached() throws Exception
    {
        newGame();
        finishLevel();
        GameData second = game;
        game.keyPressed(-6);
        choose(menu("Engine3D"), "New game");
        MenuList levels = menu("New game");
        assertArrayEquals(new String[] {"Level 1: Entrance", "Level 2: Cellars"}, entries(levels));
        choose(levels, "Level 2: Cellars");
        until("level 2 anew", () -> current() instanceof GameData && current() != second && GameData.state == 1);
        assertEquals(1, GameData.levelIndex);
    }

    @Test
    public void lastLevelExitEndsTheGame() throws Exception
    {
        // levelReached 8 unlocks the ninth level without playing the others.
        Engine3D.levelReached = 8;
        choose(menu("Engine3D"), "New game");
        choose(menu("New game"), "Level 9: Command centre");
        game = waitFor(GameData.class);
        until("play", () -> GameData.state == 1);
        assertEquals(8, GameData.levelIndex);
        teleport(0, 4, 0);
        press(48);
        // Keeps pressing # until the end splash replaces the canvas, as finishLevel does for the
        // next level.
        until("the end screen", () -> {
            game.keyPressed(35);
            return current() instanceof SplashCanvas;
        });
        SplashCanvas end = (SplashCanvas)current();
        end.keyPressed(53);
        assertArrayEquals(new String[] {"New game", "Game", "Options", "Help", "About", "Exit"}, entries(menu("Engine3D")));
    }

    @Test
    public void deathReturnsToMainMenu() throws Exception
    {
        newGame();
        // 150 damage from full health, 100, kills the player at once: state 3 and the death
        // message.
        GameData.damage(150);
        assertEquals(3, GameData.state);
        assertEquals("You were killed", GameData.messageLines[0]);
        assertEquals("New game", entries(menu("Engine3D"))[0]);
        // The death path clears the MIDlet's game, so getHasScreen is false.
        assertFalse(engine.getHasScreen());
    }

    @Test
    public void menuThenContinueResumes() throws Exception
    {
        newGame();
        teleport(2, 2, 5);
        game.keyPressed(-6);
        choose(menu("Engine3D"), "Continue");
        // Continue returns to the same canvas object, with position and heading unchanged.
        assertSame(game, waitFor(GameData.class));
        assertEquals(1, GameData.state);
        assertEquals(5, GameData.heading);
        assertEquals(2 * CELL + CELL / 2, GameData.posX);
    }
}
