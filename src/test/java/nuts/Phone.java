package nuts;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet nuts.Nuts in MicroEmulator without a display and drives it with key codes, as
 * the phone does: through the emulator's key path, so the game's key handlers run on its event
 * thread. Each test class runs in a JVM of its own, so it starts the game afresh.
 */
final class Phone
{
   static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
      FIRE = Canvas.FIRE;
   /** Facing after a move, as moveState 20 + this: up, down, left, right. */
   private static final int[] FACING = {UP, DOWN, LEFT, RIGHT};

   static Nuts midlet;
   static NutsCanvas canvas;

   static void start()
   {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "nuts.Nuts"});
      midlet = (Nuts) MIDletBridge.getCurrentMIDlet();
      canvas = midlet.view;
   }

   static void waitFor(String what, BooleanSupplier condition)
   {
      long end = System.currentTimeMillis() + 8000;
      while (!condition.getAsBoolean())
      {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         sleep(1);
      }
   }

   static void sleep(long ms)
   {
      try
      {
         Thread.sleep(ms);
      }
      catch (InterruptedException e)
      {
         throw new RuntimeException(e);
      }
   }

   /** Holds the key of a game action until the condition holds, then lets it go. */
   static void key(int action, String what, BooleanSupplier until)
   {
      int code = canvas.getKeyCode(action);
      DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
      display.keyPressed(code);
      taken(display);
      waitFor(what, until);
      display.keyReleased(code);
      taken(display);
   }

   /** Waits until the event thread has handled the keys queued so far, or the MIDlet has ended. */
   private static void taken(DisplayAccess display)
   {
      AtomicBoolean done = new AtomicBoolean();
      display.getDisplay().callSerially(() -> done.set(true));
      waitFor("the key to be taken", () -> done.get() || (Boolean) field(MIDlet.class, midlet, "destroyed"));
   }

   /** A press on a screen that handles keys at once. */
   static void tap(int action)
   {
      key(action, "", () -> true);
   }

   static void waitFrames(int frames)
   {
      long target = NutsCanvas.frameCount + frames;
      waitFor(frames + " frames", () -> NutsCanvas.frameCount >= target);
   }

   /** From the start, through the first-run screen if it shows, to the main menu. */
   static void toMenu()
   {
      waitFor("the title to end", () -> NutsCanvas.screenState == 11 || NutsCanvas.screenState == 0);
      if (NutsCanvas.screenState == 11)
         tap(FIRE);
      key(FIRE, "the main menu", () -> NutsCanvas.screenState == 6);
   }

   /** From any screen of a started game back to the main menu. */
   static void backToMenu()
   {
      while (NutsCanvas.screenState != 6)
      {
         int state = NutsCanvas.screenState;
         if (state == 11 || state == 0 || state == 10)
            toMenu();
         else if (state == 2 && !LevelScene.levelDone && !LevelScene.levelFinished && idle())
            key(FIRE, "the pause menu", () -> NutsCanvas.screenState == 12);
         else if (state == 12)
         {
            while ((Integer) field(NutsCanvas.class, canvas, "optionIndex") != 2)
               tap(DOWN);
            tap(FIRE);
         }
         else if (state == 1 || state == 5)
            tap(LEFT);
         else
            sleep(5);
      }
   }

   /** From the main menu, its first item, start the level chosen on the level list. */
   static void play(int level)
   {
      tap(FIRE);
      while (NutsCanvas.currentLevel > level)
         tap(UP);
      while (NutsCanvas.currentLevel < level)
         tap(DOWN);
      tap(FIRE);
      waitFor("play", () -> NutsCanvas.screenState == 2);
   }

   static boolean idle()
   {
      return NutsCanvas.screenState != 2 || LevelScene.levelDone || LevelScene.levelFinished
         || NutsCanvas.moveKeyState == 0xFF && LevelScene.moveFrame == 0
            && LevelScene.playerSprite.getFrame() == 0;
   }

   /** One press in play: a turn, a step, a push or a bump, played out to the end. */
   static void press(int action)
   {
      waitFor("the frog at rest", Phone::idle);
      // The key is taken on the next frame; letting go two frames on stops a held key repeating.
      long target = NutsCanvas.frameCount + 2;
      key(action, "2 frames", () -> NutsCanvas.frameCount >= target);
      waitFrames(1);
      waitFor("the frog at rest", Phone::idle);
   }

   /** Turns to the direction if needed, then takes the given number of steps. */
   static void walk(int action, int steps)
   {
      if (NutsCanvas.moveState < 20 || NutsCanvas.moveState > 23 || FACING[NutsCanvas.moveState - 20] != action)
         press(action);
      for (int i = 0; i < steps; i++)
         press(action);
   }

   static Frog sprite(int kind)
   {
      for (int i = 0; i < (Integer) field(LevelScene.class, null, "spriteCount"); i++)
         if (LevelScene.sprites[i].kind == kind)
            return LevelScene.sprites[i];
      throw new AssertionError("no object of kind " + kind);
   }

   /** The record the game saved in its store "Nuts". */
   static byte[] saved() throws Exception
   {
      RecordStore store = RecordStore.openRecordStore("Nuts", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   static Object field(Class<?> type, Object owner, String name)
   {
      try
      {
         Field f = type.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(owner);
      }
      catch (ReflectiveOperationException e)
      {
         throw new RuntimeException(e);
      }
   }
}
