/*
 * Plays level 2 in name order on one running game, returning to the main menu and starting the
 * level again before every test. Forcing maxLevel to 2 lets play(2) pick the level from the list
 * without first finishing level 1.
 */
package nuts;

import static nuts.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 13, 14 and 22 on the second and last level, which the first one unlocks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTwoTest
{
   @BeforeClass
   public static void startGame()
   {
      start();
   }

   @Before
   public void playTheSecondLevel()
   {
      backToMenu();
      NutsCanvas.maxLevel = 2;
      play(2);
   }

   @Test
   public void job13PadLiftsTheFrogAndItJumpsOverWater()
   {
      walk(UP, 1);
      // The press takes the frog from row 3 over the water at (6,3) to (6,2); the level goes on
      // and the jump offset is back at 0.
      press(UP);
      assertEquals(6, LevelScene.cursorX);
      assertEquals(2, LevelScene.cursorY);
      assertFalse(LevelScene.levelDone);
      assertEquals(0, LevelScene.jumpOffset);
   }

   @Test
   public void job14WanderersWalkAndTrapsKillAndCollect()
   {
      Frog wanderer = sprite(9);
      int from = wanderer.cellX;
      // Every cell the wanderer (kind 9) stands on during the wait must be targeted; the wait ends
      // once it leaves its first column.
      waitFor("the wanderer to walk", () ->
      {
         assertTrue(LevelScene.tileAt(wanderer.cellX, wanderer.cellY).targeted);
         return wanderer.cellX != from;
      });

      Frog toad = sprite(6), frozenBelow = sprite(11);
      // The frozen object of kind 4 sits on a trap and is hidden from the start.
      assertFalse("frozen on a trap is hidden", sprite(4).isVisible());
      walk(RIGHT, 2);
      walk(DOWN, 2);
      // The push sends the toad (kind 6) onto the trap, where it dies, and the frozen object of
      // kind 11 below it is collected and hidden too.
      press(LEFT);
      waitFor("the toad to die on the trap", () -> toad.collected);
      assertTrue(frozenBelow.collected);
      assertFalse(frozenBelow.isVisible());
   }

   @Test
   public void job22LastExitShowsTheClosingScreen() throws Exception
   {
      walk(UP, 2);
      walk(RIGHT, 4);
      // The last exit shows the closing screen (5) and keeps currentLevel at 2.
      waitFor("the closing screen", () -> NutsCanvas.screenState == 5);
      assertEquals(2, NutsCanvas.currentLevel);
      assertNotNull(LevelScene.effectSprite);
      // Held over a few frames of the run loop, as a player's press is: the list stays.
      long until = System.currentTimeMillis() + 300;
      key(LEFT, "a held press", () -> System.currentTimeMillis() >= until);
      assertEquals(1, NutsCanvas.screenState);

      Thread loop = (Thread) field(Nuts.class, midlet, "thread");
      // Putting the closing screen back and pressing FIRE must end the run loop's thread within
      // two seconds.
      NutsCanvas.screenState = 5;
      tap(FIRE);
      loop.join(2000);
      assertFalse(loop.isAlive());
   }
}
