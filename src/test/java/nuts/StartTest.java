/*
 * Runs the first start, the sound screen, a second start and the host's calls, in name order so
 * they follow each other as a player would meet them. job23 destroys the first MIDlet and builds a
 * second one, which job24 then pauses and destroys. The last test rewrites the saved record and
 * builds one more MIDlet.
 */
package nuts;

import static nuts.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1, 2, 23 and 24 in the order a player meets them: the first start, the sound screen, the
 * next start that reads the saved progress back, and the host's calls.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
   /**
    * Taken before start() so the title's minimum length can be timed.
    */
   private static long started;
   /**
    * The second MIDlet, built in job23 and used by job24.
    */
   private static Nuts next;

   @BeforeClass
   public static void startGame()
   {
      started = System.currentTimeMillis();
      start();
   }

   @Test
   public void job01TitleForFiftyFramesThenTheSoundScreen()
   {
      assertEquals(10, NutsCanvas.screenState);
      // Setup runs while the title shows: a 176-pixel-wide screen, a half height of 110, level 1
      // selected and the tile layer loaded.
      waitFor("setupScreen", () -> NutsCanvas.screenWidth == 176 && NutsCanvas.halfHeight == 110);
      assertEquals(1, NutsCanvas.currentLevel);
      assertNotNull(LevelScene.tileLayer);
      waitFor("the sound screen", () -> NutsCanvas.screenState == 11);
      // The title lasts at least fifty frames of 66 ms each.
      assertTrue(System.currentTimeMillis() - started >= 50 * 66);
   }

   @Test
   public void job02SoundScreenTogglesAndConfirms() throws Exception
   {
      assertEquals(0, NutsCanvas.volume);
      // DOWN and UP both toggle the volume: 0 to 1 to 0, and the second UP brings it back to 1.
      tap(DOWN);
      assertEquals(1, NutsCanvas.volume);
      tap(UP);
      assertEquals(0, NutsCanvas.volume);
      tap(UP);
      // RIGHT confirms the choice, leading to the splash and marking the first run done; the
      // record holds {1, 1, 1, 0}.
      tap(RIGHT);
      assertEquals(0, NutsCanvas.screenState);
      assertEquals(1, NutsCanvas.introDone);
      assertArrayEquals(new byte[] {1, 1, 1, 0}, saved());
   }

   @Test
   public void job23ProgressIsReadBackAtTheNextStart() throws Exception
   {
      key(FIRE, "the main menu", () -> NutsCanvas.screenState == 6);
      NutsCanvas.maxLevel = 2;
      tap(DOWN);
      // Item 2 toggles scrolling on, which saves {2, 1, 1, 1}, now with maxLevel 2 at byte 0.
      tap(DOWN);
      tap(FIRE);
      assertArrayEquals(new byte[] {2, 1, 1, 1}, saved());

      midlet.destroyApp(true);
      // Clearing volume and scrolling before the new MIDlet is built shows that its constructor
      // reads both back from the record.
      NutsCanvas.volume = 0;
      LevelScene.scrollEnabled = false;
      next = new Nuts();
      assertEquals(2, NutsCanvas.maxLevel);
      assertEquals(2, NutsCanvas.currentLevel);
      assertEquals(1, NutsCanvas.volume);
      assertTrue(LevelScene.scrollEnabled);
      // Level 2 is selected again, with its 120 time.
      assertEquals(120, LevelScene.timeLeft);

      // The first-run screen was confirmed, so the title leads to the splash.
      next.startApp();
      waitFor("the splash", () -> NutsCanvas.screenState == 0);
   }

   @Test
   public void job24HostCallsStopSoundAndTheLoop() throws Exception
   {
      // The splash came with music, as the volume is on.
      assertNotNull(field(Utils.class, null, "player"));
      // Pausing stops the music and drops the player.
      next.pauseApp();
      assertNull(field(Utils.class, null, "player"));

      Thread loop = (Thread) field(Nuts.class, next, "thread");
      // Destroying the MIDlet must end the run loop's thread within two seconds.
      next.destroyApp(true);
      loop.join(2000);
      assertFalse(loop.isAlive());
   }

   @Test
   public void savedLevelWithoutResourceFallsBackToLevelOne() throws Exception
   {
      RecordStore store = RecordStore.openRecordStore("Nuts", false);
      // A saved level of 9 has no level resource, so the new MIDlet falls back to level 1 for both
      // maxLevel and currentLevel.
      store.setRecord(1, new byte[] {9, 1, 1, 0}, 0, 4);
      store.closeRecordStore();
      new Nuts();
      assertEquals(1, NutsCanvas.maxLevel);
      assertEquals(1, NutsCanvas.currentLevel);
   }
}
