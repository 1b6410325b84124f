/*
 * Runs the splash, the main menu and the menu's screens in name order on one game. Each test
 * starts from the menu item where the test before it left off: job03 leaves item 1 selected, and
 * each later test moves DOWN to the next item, ending on the exit. The class setup confirms the
 * sound screen so that job03 starts on the splash.
 */
package nuts;

import static nuts.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 to 7: the splash, the main menu and its screens, and the exit last of all. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
   @BeforeClass
   public static void startGame()
   {
      start();
      waitFor("the sound screen", () -> NutsCanvas.screenState == 11);
      // FIRE confirms the sound screen, which leads to the splash (state 0).
      tap(FIRE);
   }

   static int menuIndex()
   {
      // Reads the private menu index by reflection.
      return (Integer) field(NutsCanvas.class, canvas, "menuIndex");
   }

   @Test
   public void job03SplashOpensTheMenuWhoseItemsWrap()
   {
      assertEquals(0, NutsCanvas.screenState);
      key(FIRE, "the main menu", () -> NutsCanvas.screenState == 6);
      tap(UP);
      // UP from item 0 wraps to the last item, 5.
      assertEquals(5, menuIndex());
      tap(DOWN);
      assertEquals(0, menuIndex());
      tap(DOWN);
      assertEquals(1, menuIndex());
   }

   @Test
   public void job04VolumeStartsMusicAndIsKeptOrPutBack() throws Exception
   {
      tap(FIRE);
      assertEquals(13, NutsCanvas.screenState);
      // Volume 1 starts the music, so the player exists before the volume is changed further.
      tap(DOWN);
      Player music = (Player) field(Utils.class, null, "player");
      assertNotNull("music starts at volume 1", music);
      tap(DOWN);
      tap(DOWN);
      tap(UP);
      assertEquals(2, NutsCanvas.volume);
      // LEFT leaves without keeping the choice, so the volume goes back to 0.
      tap(LEFT);
      assertEquals(6, NutsCanvas.screenState);
      assertEquals(0, NutsCanvas.volume);

      tap(FIRE);
      tap(DOWN);
      tap(DOWN);
      // FIRE keeps volume 2 and saves it as byte 1 of the record.
      tap(FIRE);
      assertEquals(6, NutsCanvas.screenState);
      assertEquals(2, saved()[1]);
   }

   @Test
   public void job05ScrollSettingToggles() throws Exception
   {
      tap(DOWN);
      // Item 2 toggles scrolling on each FIRE and saves it as byte 3 (1 when on, 0 when off).
      tap(FIRE);
      assertTrue(LevelScene.scrollEnabled);
      assertEquals(1, saved()[3]);
      tap(FIRE);
      assertFalse(LevelScene.scrollEnabled);
      assertEquals(0, saved()[3]);
   }

   @Test
   public void job06RulesAndCreditsOpenAndGoBack()
   {
      tap(DOWN);
      // Item 3 opens the rules (7) and item 4 the credits (8); LEFT returns from each.
      tap(FIRE);
      assertEquals(7, NutsCanvas.screenState);
      tap(LEFT);
      assertEquals(6, NutsCanvas.screenState);
      tap(DOWN);
      tap(FIRE);
      assertEquals(8, NutsCanvas.screenState);
      key(LEFT, "the main menu", () -> NutsCanvas.screenState == 6);
   }

   @Test
   public void job07ExitEndsTheLoopAndTheMidlet() throws Exception
   {
      Thread loop = (Thread) field(Nuts.class, midlet, "thread");
      // Item 5 is the exit: the run loop's thread must end within two seconds and the MIDlet must
      // be marked destroyed.
      tap(DOWN);
      tap(FIRE);
      loop.join(2000);
      assertFalse(loop.isAlive());
      assertTrue((Boolean) field(MIDlet.class, midlet, "destroyed"));
   }
}
