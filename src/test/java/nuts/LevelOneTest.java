/*
 * Plays the first level in the emulator through the Phone helpers and checks the statics of
 * NutsCanvas and LevelScene after each key press. The game is started once for the class, and
 * every test runs on that same running game. Whatever screen a test leaves behind, the @Before
 * method returns it to the main menu, then the test plays level 1 (or level 2 in job08). Tests
 * that change shared tables put them back in a finally block, so later tests see the shipped data.
 */
package nuts;

import static nuts.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 to 12 and 15 to 21, each from the main menu on the first level. */
public class LevelOneTest
{
   @BeforeClass
   public static void startGame()
   {
      start();
   }

   @Before
   public void fromTheMenu()
   {
      backToMenu();
      // Scrolling is off for every test unless the test turns it on itself, as job10 does to check
      // the camera.
      LevelScene.scrollEnabled = false;
   }

   /**
    * Checks the cursor cell, which the walks and presses below move as the frog's position.
    */
   static void assertAt(int x, int y)
   {
      assertEquals("cursor x", x, LevelScene.cursorX);
      assertEquals("cursor y", y, LevelScene.cursorY);
   }

   @Test
   public void job08LevelListChoosesUnlockedLevelsOnly()
   {
      // FIRE on the menu's first item opens the level list, screen state 1.
      tap(FIRE);
      assertEquals(1, NutsCanvas.screenState);
      tap(UP);
      // With maxLevel at 1, DOWN cannot pass level 1, so locked levels are skipped.
      NutsCanvas.maxLevel = 1;
      tap(DOWN);
      assertEquals(1, NutsCanvas.currentLevel);
      NutsCanvas.maxLevel = 2;
      tap(DOWN);
      assertEquals(2, NutsCanvas.currentLevel);
      // LEFT leaves the list for the main menu (6); two FIREs then reopen the list and start level
      // 2, which begins with 120 time.
      tap(LEFT);
      assertEquals(6, NutsCanvas.screenState);
      tap(FIRE);
      tap(FIRE);
      assertEquals(2, NutsCanvas.screenState);
      assertEquals(120, LevelScene.timeLeft);
   }

   @Test
   public void job09LevelStartsWithMapObjectsHudAndMusic()
   {
      // Volume 1 makes the level start its music, so Utils.player is set; putting the volume back
      // to 0 keeps later tests silent.
      NutsCanvas.volume = 1;
      // The timer's frame count runs on through the menus: a full period keeps the first tick away.
      NutsCanvas.tickCounter = 15;
      play(1);
      NutsCanvas.volume = 0;
      assertNotNull(field(Utils.class, null, "player"));
      assertEquals(90, LevelScene.timeLeft);
      assertEquals(10, LevelScene.health);
      assertEquals(13, LevelScene.tileLayer.getColumns());
      // Cell (2,6) holds tile type 4, the hole that job11 fills with the box at column 4.
      assertEquals(4, LevelScene.tileAt(2, 6).type);
      assertEquals(4, sprite(0).cellX);
      assertAt(6, 6);
   }

   @Test
   public void job10TurnThenStepWallsStopAndCameraFollows()
   {
      play(1);
      int mapX = LevelScene.tileLayer.getX();
      // The first LEFT only turns, so the cursor stays at (6,6); the second LEFT steps, and the
      // map shifts 24 pixels to follow.
      press(LEFT);
      assertAt(6, 6);
      press(LEFT);
      assertAt(5, 6);
      assertEquals(mapX + 24, LevelScene.tileLayer.getX());
      // walk turns first and then presses five times, but rows 6 to 2 are four steps, so the last
      // press is stopped by a wall.
      walk(UP, 5);
      assertAt(5, 2);

      LevelScene.scrollEnabled = true;
      // With scrolling on, a turn starts a camera pan that takes scrollSteps frames and ends at
      // xOffsets[3].
      press(RIGHT);
      waitFrames(LevelScene.scrollSteps + 2);
      assertEquals(NutsCanvas.xOffsets[3], LevelScene.cameraOffsetX);
      press(RIGHT);
      assertAt(6, 2);
   }

   @Test
   public void job11PushSlidesIntoHoleSlipsOneCellOrBumps()
   {
      play(1);
      Frog box = sprite(0);
      // The frog steps to (5,6), then pushes the box from column 4; the box slides into the hole
      // at column 2 and hides, while the frog stays put.
      walk(LEFT, 2);
      waitFor("the box in the hole", () -> !box.isVisible());
      assertAt(5, 6);
      // The filled hole becomes tile 9, both blocked and targeted, so the frog can cross it.
      assertEquals(9, LevelScene.tileLayer.getCell(2, 6));
      assertTrue(LevelScene.tileAt(2, 6).blocked && LevelScene.tileAt(2, 6).targeted);

      walk(RIGHT, 4);
      // This press is a bump: the frog stays at (9,6), the object at column 10 does not move, and
      // currentMode is 15.
      press(RIGHT);
      assertEquals(15, LevelScene.currentMode);
      assertAt(9, 6);
      assertEquals(10, LevelScene.sprites[1].cellX);

      // Turning towards the ice already pushes it.
      walk(UP, 2);
      Frog ice = sprite(1);
      press(LEFT);
      // The press only turns the frog, which stays at (9,4), yet the ice slips to column 7.
      waitFrames(10);
      assertEquals(7, ice.cellX);
      assertAt(9, 4);

      // A box slides down with its down frames, though its up sequence is longer.
      FrameSequence[] sequences = LevelScene.spriteTypes[0].sequences;
      FrameSequence up = sequences[3];
      // Swaps type 0's sequence 3 for the longer up sequence; the finally block restores it so
      // other tests see the shipped table.
      sequences[3] = LevelScene.actionUpSequence;
      try
      {
         walk(RIGHT, 1);
         walk(DOWN, 1);
         press(DOWN);
         Frog other = LevelScene.sprites[1];
         // The slide must finish at row 9 with no steps left, showing that its length comes from
         // the down frames and not from the swapped sequence.
         waitFor("the box slid down", () -> other.cellY == 9 && other.stepsLeft == 0);
      }
      finally
      {
         sequences[3] = up;
      }
   }

   @Test
   public void job12HazardsHurtAndThePickupHeals()
   {
      play(1);
      press(DOWN);
      press(DOWN);
      // Stepping onto the hazard costs 3 health (10 to 7) and starts the hurt cooldown.
      assertEquals(7, LevelScene.health);
      LevelScene world = (LevelScene) field(NutsCanvas.class, canvas, "world");
      assertTrue(world.hurtCooldown > 0);
      // From health 4, the pickup heals to 9 and the pickup object (kind 2) is hidden.
      LevelScene.health = 4;
      press(DOWN);
      assertEquals(9, LevelScene.health);
      assertFalse(sprite(2).isVisible());
      walk(LEFT, 1);
      walk(UP, 1);
      // After the frog steps back left and up, the frozen spike takes another 3 (9 to 6).
      waitFor("the frozen spike to hurt", () -> LevelScene.health == 6);
   }

   @Test
   public void job15TimerCountsEveryFifteenFramesAndKillsAtZero()
   {
      play(1);
      int time = LevelScene.timeLeft;
      long first = frameShowing(time - 1);
      // The first two ticks come exactly 15 frames apart.
      assertEquals(15, frameShowing(time - 2) - first);
      // Setting the time to 1 makes the next tick reach zero, which ends the level.
      LevelScene.timeLeft = 1;
      waitFor("death", () -> LevelScene.levelDone);
   }

   /**
    * The count of the first frame that ends with the time left at the value. The tick comes at the
    * start of a frame and the count at its end, so both are read just after the count changes.
    */
   private static long frameShowing(int time)
   {
      // Kept in an array so the lambda can update the count it saw on its last poll.
      long[] counted = {NutsCanvas.frameCount};
      waitFor("time " + time, () -> {
         long frame = NutsCanvas.frameCount;
         // A match counts only on a poll where the frame count has moved, so the value returned is
         // the count of the frame that just ended.
         boolean ended = frame != counted[0];
         counted[0] = frame;
         return ended && LevelScene.timeLeft == time;
      });
      return counted[0];
   }

   @Test
   public void job16DeathShowsTheResultThenTheList()
   {
      play(1);
      // With health at 1, the 3-point hurt kills the frog.
      LevelScene.health = 1;
      press(DOWN);
      press(DOWN);
      waitFor("the result screen", () -> NutsCanvas.screenState == 4);
      long shown = System.currentTimeMillis();
      waitFor("the level list", () -> NutsCanvas.screenState == 1);
      // The result screen stays for at least 49 times 66 ms, the same frame time StartTest uses
      // for its fifty frames.
      assertTrue(System.currentTimeMillis() - shown >= 49 * 66);
   }

   @Test
   public void job17PauseMenuWrapsAndLeftResumes()
   {
      play(1);
      key(FIRE, "the pause menu", () -> NutsCanvas.screenState == 12);
      // UP from option 0 wraps to option 2, and DOWN from option 2 wraps back to 0.
      tap(UP);
      assertEquals(2, field(NutsCanvas.class, canvas, "optionIndex"));
      tap(DOWN);
      assertEquals(0, field(NutsCanvas.class, canvas, "optionIndex"));
      // LEFT resumes play without turning on map view.
      tap(LEFT);
      assertEquals(2, NutsCanvas.screenState);
      assertFalse((Boolean) field(NutsCanvas.class, canvas, "mapView"));
   }

   @Test
   public void job18MapViewPansAndFireReturns()
   {
      play(1);
      key(FIRE, "the pause menu", () -> NutsCanvas.screenState == 12);
      // FIRE on option 0 opens map view at offsets (5, 7); LEFT raises offsetX and DOWN lowers
      // offsetY.
      tap(FIRE);
      assertTrue((Boolean) field(NutsCanvas.class, canvas, "mapView"));
      assertEquals(5, canvas.offsetX);
      assertEquals(7, canvas.offsetY);
      key(LEFT, "a pan", () -> canvas.offsetX > 5);
      key(DOWN, "a pan", () -> canvas.offsetY < 7);
      key(FIRE, "play", () -> !(Boolean) field(NutsCanvas.class, canvas, "mapView"));
      assertEquals(2, NutsCanvas.screenState);
   }

   @Test
   public void job19RestartShowsTheResultAndStartsAgain()
   {
      play(1);
      // One step up first, so the restart can be seen putting the frog back at (6,6).
      walk(UP, 1);
      key(FIRE, "the pause menu", () -> NutsCanvas.screenState == 12);
      // Option 1 restarts the level: the result screen shows, then the level plays again.
      tap(DOWN);
      tap(FIRE);
      waitFor("the result screen", () -> NutsCanvas.screenState == 4);
      waitFor("the level again", () -> NutsCanvas.screenState == 2 && !LevelScene.levelDone);
      assertAt(6, 6);
   }

   @Test
   public void job20PauseMenuLeadsBackToTheMenu()
   {
      play(1);
      key(FIRE, "the pause menu", () -> NutsCanvas.screenState == 12);
      // Option 2 leads back to the main menu.
      tap(DOWN);
      tap(DOWN);
      tap(FIRE);
      assertEquals(6, NutsCanvas.screenState);
   }

   @Test
   public void job21ExitUnlocksAndSavesTheNextLevel() throws Exception
   {
      // Level 2 starts locked, so reaching the exit must unlock it.
      NutsCanvas.maxLevel = 1;
      play(1);
      walk(UP, 4);
      walk(RIGHT, 4);
      // Reaching the exit shows the level number screen (3), then the list with level 2 selected,
      // unlocked and saved as byte 0 of the record.
      waitFor("the level number", () -> NutsCanvas.screenState == 3);
      waitFor("the level list", () -> NutsCanvas.screenState == 1);
      assertEquals(2, NutsCanvas.currentLevel);
      assertEquals(2, NutsCanvas.maxLevel);
      assertEquals(2, saved()[0]);
   }
}
