/*
 * Calls the level rules directly on the shipped level data, without key presses. Right after
 * starting the game, destroyApp stops the run loop so it cannot change the statics during a test.
 * load sets currentLevel and builds a fresh LevelScene from the resource /d/<level>, and each test
 * loads again before it checks anything.
 */
package nuts;

import static nuts.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, called directly on the shipped levels with the loop stopped. */
public class RulesTest
{
   @BeforeClass
   public static void startAndStopTheLoop()
   {
      start();
      midlet.destroyApp(true);
   }

   static InputStream bytes(String text)
   {
      return new ByteArrayInputStream(text.getBytes());
   }

   static LevelScene load(int level)
   {
      NutsCanvas.currentLevel = level;
      LevelScene world = new LevelScene();
      world.loadLevel(LevelScene.class.getResourceAsStream("/d/" + level));
      return world;
   }

   @Test(timeout = 10000)
   public void readersFollowTheDataLayouts()
   {
      // The readers share one stream, each read going on from where the last stopped, so the
      // asserts below must follow the order of the text.
      InputStream in = bytes("  -12 7\r\n1-2\n\"a b\" x\"y\" \"s\" 2 1 6 0 2 -6 0 ");
      assertEquals(-12, Utils.readInt(in));
      assertEquals(7, Utils.readInt(in));
      assertEquals('\n', Utils.readByte(in));
      assertEquals(-12, Utils.readInt(in));
      assertEquals("a b", Utils.readString(in));
      assertEquals("", Utils.readString(in));
      assertEquals("y", Utils.readString(in));
      FrameSequence sequence = Utils.readSequence(in);
      assertArrayEquals(new int[] {0, 1}, sequence.frameIndices);
      assertArrayEquals(new int[] {6, -6}, sequence.moveX);
      // readShort reads the low byte first: 0x34 then 0x12 give 0x1234.
      assertEquals(0x1234, Utils.readShort(new ByteArrayInputStream(new byte[] {0x34, 0x12})));
      // A number that ends the data, with nothing after it, is still read.
      assertEquals("a number at the end of the data", 5, Utils.readInt(bytes("5")));
   }

   @Test
   public void packFlagsSetsOneBitEachAndNeverClears()
   {
      LevelData type = new LevelData("box");
      type.flagSolid = true;
      type.flagLocked = true;
      // Two flags set two bits that add up to 65.
      type.packFlags();
      assertEquals(65, type.flags);
      type.flagSolid = false;
      type.flagSpecial = true;
      type.packFlags();
      // Clearing flagSolid does not remove its bit from flags; setting flagSpecial adds 1024.
      assertEquals(65 + 1024, type.flags);
   }

   @Test
   public void cellsTakeTheirStatesFromTheFlagTables()
   {
      load(2);
      CellState wall = LevelScene.tileAt(0, 0), ground = LevelScene.tileAt(3, 3),
         pit = LevelScene.tileAt(2, 6), water = LevelScene.tileAt(6, 3);
      // A wall has none of the four states set, while ground is both blocked and targeted.
      assertFalse(wall.blocked || wall.targeted || wall.hidden || wall.marked);
      assertTrue(ground.blocked && ground.targeted);
      // Pit and water are both blocked and not targeted; only the type, 3 for water, tells them
      // apart.
      assertTrue(pit.blocked && !pit.targeted && pit.type != 3);
      assertTrue(water.blocked && !water.targeted && water.type == 3);
      load(1);
      CellState hole = LevelScene.tileAt(2, 6);
      // The hole in level 1 is marked and hidden, and neither blocked nor targeted until a box
      // fills it.
      assertTrue(hole.marked && hole.hidden && !hole.blocked && !hole.targeted);
   }

   @Test
   public void sortSpritesOrdersTheDrawListByY()
   {
      LevelScene world = load(1);
      int count = (Integer) field(LevelScene.class, null, "spriteCount");
      // One sortSprites call per object, enough passes for the whole list to come into order.
      for (int pass = 0; pass < count; pass++)
         world.sortSprites();
      int index = (Integer) field(LevelScene.class, null, "firstSpriteIndex");
      // Walks the nextIndex chain from firstSpriteIndex, checking that y never falls; the last
      // object ends the chain with -2.
      for (int n = 1; n < count; n++)
      {
         int next = LevelScene.sprites[index].nextIndex;
         assertTrue(LevelScene.sprites[index].getY() <= LevelScene.sprites[next].getY());
         index = next;
      }
      assertEquals(-2, LevelScene.sprites[index].nextIndex);
   }

   @Test
   public void objectsBlockPushOrLetTheFrogThrough()
   {
      LevelScene world = load(2);
      // The wanderer is locked, so its cell counts as free.
      assertTrue("a locked wanderer leaves its cell free", LevelScene.isFree(6, 11));
      assertFalse(LevelScene.isFree(7, 8));
      assertTrue(LevelScene.hasPickup(6, 4));
      assertTrue(LevelScene.hasPickup(10, 2));
      assertFalse(LevelScene.hasPickup(6, 8));
      // The pickup at (6,4) does not block a move into it.
      assertTrue("deadly objects never block", world.canMove(6, 4, 0, -1));
      LevelScene world1 = load(1);
      assertTrue(LevelScene.hasPickup(4, 6));
      assertFalse(LevelScene.hasPickup(6, 8));
      // The box at (10,6) cannot be pushed into the wall to its right.
      assertFalse("the box against the wall", world1.canMove(10, 6, 1, 0));
      assertNotNull(LevelScene.sprites[1].spawned);
      // The box at (4,6) can move left, and it then has 4 steps left.
      assertTrue(world1.canMove(4, 6, -1, 0));
      assertEquals(4, LevelScene.sprites[0].stepsLeft);
   }

   @Test
   public void anObjectOfATypePastTheTableIsLeftOut()
   {
      int spike = LevelScene.tileTypeIds[12];
      // Points tile id 12 at a sprite type past the end of the table; the object is left out,
      // which leaves 6 objects, and the finally block restores the id.
      LevelScene.tileTypeIds[12] = LevelScene.spriteTypes.length + 2;
      try
      {
         load(1);
      }
      finally
      {
         LevelScene.tileTypeIds[12] = spike;
      }
      assertEquals(6, field(LevelScene.class, null, "spriteCount"));
   }

   @Test
   public void hurtWaitsForItsCooldownButDeathDoesNot()
   {
      LevelScene world = load(1);
      // Cell (6,8) of level 1 hurts by 3 and sets a cooldown of 20, so a second call during the
      // cooldown leaves health at 7.
      world.setCursor(6, 8);
      world.checkTileEnter();
      assertEquals(7, LevelScene.health);
      assertEquals(20, world.hurtCooldown);
      world.checkTileEnter();
      assertEquals(7, LevelScene.health);
      world.hurtCooldown = 0;
      // Once the cooldown is cleared the hurt applies again (7 to 4); at health 0 the level ends
      // regardless of the cooldown.
      world.checkTileEnter();
      assertEquals(4, LevelScene.health);
      LevelScene.health = 0;
      world.checkTileEnter();
      assertTrue(LevelScene.levelDone);
   }

   @Test
   public void pickupHealsUpToTen()
   {
      LevelScene world = load(1);
      world.setCursor(6, 9);
      // 8 plus the pickup's heal is capped at 10.
      LevelScene.health = 8;
      world.checkTile();
      assertEquals(10, LevelScene.health);
      assertFalse(sprite(2).isVisible());
   }

   @Test
   public void trapWaterAndFallEndTheFrogsLife()
   {
      LevelScene world = load(2);
      // The trap at (6,8) kills on entering the cell.
      world.setCursor(6, 8);
      world.checkTileEnter();
      assertTrue("the trap", LevelScene.levelDone);

      world = load(2);
      // The water at (6,3) kills, hides the frog and shows a splash effect whose frame is an
      // eighth of the splash image's width.
      world.setCursor(6, 3);
      world.checkTile();
      assertTrue("the water", LevelScene.levelDone);
      assertFalse(LevelScene.playerSprite.isVisible());
      assertEquals(LevelData.splashImage.getWidth() / 8, LevelScene.effectSprite.getWidth());

      world = load(2);
      // A fall at (2,6) ends the level too, with a dust effect a quarter of the dust image's
      // width.
      world.setCursor(2, 6);
      world.checkTile();
      assertTrue("the fall", LevelScene.levelDone);
      assertEquals(LevelData.dustImage.getWidth() / 4, LevelScene.effectSprite.getWidth());
   }

   @Test
   public void lockedObjectOnATrapDies()
   {
      LevelScene world = load(2);
      Frog wanderer = sprite(9);
      // Moving the locked wanderer onto the trap at (6,8) means a single updateSprites marks it
      // collected.
      wanderer.cellX = 6;
      wanderer.cellY = 8;
      world.updateSprites();
      assertTrue(wanderer.collected);
   }
}
