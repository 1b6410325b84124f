/*
 * Animates one grid object: Sprite holds the pixel position, while cellX and cellY hold the map
 * cell, re-derived from pixels after every per-frame move. tryMove starts a push toward a
 * neighbouring cell; update, run once per tick, plays one frame per call, with stepsLeft counting
 * the frames left and dirIndex selecting the sequence. Behaviour follows the flags of
 * LevelScene.spriteTypes[kind]: slippery kinds slide one cell, solid kinds keep sliding while the
 * next cell allows it and rewrite map cells, and locked kinds wander at random. A finished slide
 * leaves a splash or dust sprite in spawned, with its offset in spawnOffsetX and spawnOffsetY.
 */
package nuts;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Frog extends Sprite
{
   /**
    * Index into LevelScene.spriteTypes, which supplies the flags, size, origin and sequences read
    * by every method here.
    */
   public byte kind;
   private int targetX, targetY;
   /**
    * tryMove stores cell minus target, so pushing right from cell 3 to 4 gives dirX -1, and after
    * the move the solid branch looks ahead at 4 - (-1) = 5. startStep instead stores the
    * LevelData.directions entry itself, and the locked branch adds it.
    */
   private int dirX, dirY = 0;
   public int stepsLeft = 0;
   /**
    * Current sequence: 0 idle, 1 to 4 the steps in LevelData.directions (1 +x, 2 -x, 3 -y, 4 +y),
    * 5 the death sequence set by die.
    */
   private int dirIndex = 0;
   public int cellX, cellY;
   public int phase = 0;
   public boolean collected = false;
   public Frog spawned = null;
   public int spawnOffsetX = 0;
   public int spawnOffsetY = 0;
   public int nextIndex, prevIndex;

   public final void setCell(int x, int y)
   {
      cellX = x;
      cellY = y;
      checkBounds();
   }

   public final void updatePosition()
   {
      // The bounds test sees the cell from before this move.
      checkBounds();
      // Pixel to column is (x - originX - scrollX + mapOffsetX) / cellWidth. With x 50, originX 2,
      // scrollX -32, mapOffsetX 0 and cellWidth 16 that is 80 / 16 = 5. Integer division truncates
      // toward zero, so -15 also yields column 0.
      cellX = (-LevelScene.spriteTypes[kind].originX + getX() - Utils.scrollX + Utils.mapOffsetX) / Utils.cellWidth;
      cellY = (-LevelScene.spriteTypes[kind].originY + getY() - Utils.scrollY + Utils.mapOffsetY) / Utils.cellHeight;
   }

   public final void syncPosition()
   {
      cellX = (-LevelScene.spriteTypes[kind].originX + getX() - Utils.scrollX + Utils.mapOffsetX) / Utils.cellWidth;
      cellY = (-LevelScene.spriteTypes[kind].originY + getY() - Utils.scrollY + Utils.mapOffsetY) / Utils.cellHeight;
   }

   /**
    * Returns true when the sprite is invisible, for locked kinds (without animating), or once a
    * push animation (or the idle sequence, for its own cell) has started. Returns false when steps
    * and flag are both 0, a pickup occupies the cell, the cell is neither blocked nor a marked
    * cell pushed by a solid kind, or a move is still playing.
    */
   public final boolean tryMove(int x, int y, int steps, int flag)
   {
      if (!isVisible())
         return true;

      if (steps == 0 && flag == 0 || LevelScene.hasPickup(x, y))
         return false;

      if (!LevelScene.tileAt(x, y).blocked && (!LevelScene.tileAt(x, y).marked
         || !LevelScene.spriteTypes[kind].flagSolid))
         return false;

      if (LevelScene.spriteTypes[kind].flagLocked)
         return true;

      if (this.stepsLeft > 0)
         return false;

      this.targetX = x;
      this.targetY = y;
      // This is the negated step, and the look-ahead in update undoes the sign.
      this.dirX = this.cellX - this.targetX;
      this.dirY = this.cellY - this.targetY;

      // x is tested first, so a diagonal target animates horizontally.
      if (x > this.cellX)
         startAnim(LevelScene.blockedRightSequence.frameIndices, 11, 1,
            LevelScene.spriteTypes[kind].sequences[1].frameIndices, 0, 0);
      else if (x < this.cellX)
         startAnim(LevelScene.blockedLeftSequence.frameIndices, 10, 2,
            LevelScene.spriteTypes[kind].sequences[2].frameIndices, 2, 0);
      else if (y > this.cellY)
         startAnim(LevelScene.blockedDownSequence.frameIndices, 9, 4,
            LevelScene.spriteTypes[kind].sequences[4].frameIndices, 0, 2);
      else if (y < this.cellY)
         startAnim(LevelScene.blockedUpSequence.frameIndices, 8, 3,
            LevelScene.spriteTypes[kind].sequences[3].frameIndices, 0, 1);
      else
      {
         this.stepsLeft = 0;
         this.setFrameSequence(LevelScene.spriteTypes[this.kind].sequences[0].frameIndices);
         this.dirIndex = 0;
      }

      return true;
   }

   /**
    * One tick per frame, because stepsLeft becomes frames.length; the other arguments go to
    * NutsCanvas.setupSprite unchanged.
    */
   public final void startAnim(int[] playerFrames, int playerMoveState, int dir, int[] frames, int transform, int playerImage)
   {
      this.setFrameSequence(frames);
      this.stepsLeft = frames.length;
      NutsCanvas.setupSprite(playerFrames, playerMoveState, transform, playerImage);
      this.dirIndex = dir;
   }

   /**
    * Only the first matching branch runs, in the order slippery, solid, locked.
    */
   public final void update(int dt)
   {
      int nextX, nextY;

      if (this.collected && this.stepsLeft == 0)
         this.setVisible(false);

      if (LevelScene.spriteTypes[this.kind].flagSlippery)
      {
         if (this.stepsLeft > 0)
         {
            // The frame index rises as stepsLeft falls: with 4 frames, stepsLeft 4 plays delta 0
            // and stepsLeft 1 plays delta 3.
            int frame = LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveX.length - this.stepsLeft;
            this.move(LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveX[frame],
               LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveY[frame]);
            this.updatePosition();
            stepsLeft--;
            // Ending on a type-3 cell hides the sprite and spawns an 8-frame splash; any other
            // cell gets a 4-frame dust effect.
            if (stepsLeft == 0)
            {
               if (LevelScene.tileAt(cellX, cellY).type == 3)
               {
                  spawned = new Frog(LevelData.splashImage, LevelData.splashImage.getWidth() / 8, LevelData.splashImage.getHeight());
                  spawnOffsetX = 1;
                  spawnOffsetY = -13;
                  this.setVisible(false);
               }
               else
               {
                  spawned = new Frog(LevelData.dustImage, LevelData.dustImage.getWidth() / 4, LevelData.dustImage.getHeight());
                  spawnOffsetX = -5;
                  spawnOffsetY = 8;
               }
            }
         }
         else
         {
            this.setFrameSequence(LevelScene.spriteTypes[this.kind].sequences[0].frameIndices);
         }
      }
      else if (LevelScene.spriteTypes[this.kind].flagSolid)
      {
         // The cell one step further in the current direction.
         nextX = this.cellX - this.dirX;
         nextY = this.cellY - this.dirY;

         // In the last two frames of a move, or at rest, a marked cell beneath is converted once:
         // it gets the next tile image, turns blocked instead of marked, and its type rises by 1.
         if (this.stepsLeft < 3 && LevelScene.tileAt(this.cellX, this.cellY).marked)
         {
            LevelScene.tileLayer.setCell(this.cellX, this.cellY, LevelScene.tileLayer.getCell(this.cellX, this.cellY) + 1);

            LevelScene.tileAt(this.cellX, this.cellY).marked = false;
            LevelScene.tileAt(this.cellX, this.cellY).blocked = true;
            LevelScene.tileAt(this.cellX, this.cellY).type = (byte) (LevelScene.tileAt(this.cellX, this.cellY).type + 1);
         }

         // This continuation test is the exact negation of the stop test further down, apart from
         // stepsLeft. So a slide not stopped there resumes here on the next tick, heading toward
         // next.
         if (this.stepsLeft == 0 && !LevelScene.tileAt(this.cellX, this.cellY).hidden &&
            (LevelScene.tileAt(nextX, nextY).blocked && !LevelScene.hasPickup(nextX, nextY) ||
               LevelScene.tileAt(nextX, nextY).marked))
         {
            if (nextX > this.cellX)
            {
               this.stepsLeft = LevelScene.spriteTypes[this.kind].sequences[1].frameIndices.length;
               this.dirIndex = 1;
            }
            else if (nextX < this.cellX)
            {
               this.stepsLeft = LevelScene.spriteTypes[this.kind].sequences[2].frameIndices.length;
               this.dirIndex = 2;
            }
            else if (nextY > this.cellY)
            {
               this.stepsLeft = LevelScene.spriteTypes[this.kind].sequences[4].frameIndices.length;
               this.dirIndex = 4;
            }
            else if (nextY < this.cellY)
            {
               this.stepsLeft = LevelScene.spriteTypes[this.kind].sequences[3].frameIndices.length;
               this.dirIndex = 3;
            }
            else
            {
               this.stepsLeft = 0;
               this.dirIndex = 0;
            }

            this.setPosition(LevelScene.scrollDeltaX + LevelScene.spriteTypes[this.kind].originX +
               Utils.scrollX + this.cellX * Utils.cellWidth,
               LevelScene.scrollDeltaY + LevelScene.spriteTypes[this.kind].originY +
               Utils.scrollY + this.cellY * Utils.cellHeight);
            int frame = LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveX.length - this.stepsLeft;
            this.move(LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveX[frame],
               LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveY[frame]);
            this.updatePosition();
            this.stepsLeft--;
         }
         else if (this.stepsLeft > 0)
         {
            int frame = LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveX.length - this.stepsLeft;
            this.move(LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveX[frame],
               LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveY[frame]);
            this.updatePosition();
            this.stepsLeft--;

            // With the last frame done, the sprite snaps to the cell's pixel spot and recomputes
            // its cell before testing what lies ahead.
            if (this.stepsLeft == 0)
            {
               this.setPosition(LevelScene.scrollDeltaX + LevelScene.spriteTypes[this.kind].originX +
                  Utils.scrollX + this.cellX * Utils.cellWidth,
                  LevelScene.scrollDeltaY + LevelScene.spriteTypes[this.kind].originY +
                  Utils.scrollY + this.cellY * Utils.cellHeight);
               this.updatePosition();

               if (LevelScene.tileAt(this.cellX, this.cellY).type == 3)
               {
                  spawned = new Frog(LevelData.splashImage, LevelData.splashImage.getWidth() / 8, LevelData.splashImage.getHeight());
                  this.setVisible(false);
                  spawnOffsetX = 1;
                  spawnOffsetY = -13;
                  return;
               }

               // This is the stop test; it reads nextX and nextY as computed from the cell at the
               // start of this tick.
               if (LevelScene.tileAt(this.cellX, this.cellY).hidden ||
                  (!LevelScene.tileAt(nextX, nextY).blocked || LevelScene.hasPickup(nextX, nextY)) &&
                  !LevelScene.tileAt(nextX, nextY).marked)
               {
                  spawned = new Frog(LevelData.dustImage, LevelData.dustImage.getWidth() / 4, LevelData.dustImage.getHeight());
                  spawnOffsetX = -4;
                  spawnOffsetY = 8;
                  this.stepsLeft = 0;
                  this.dirIndex = 0;
                  this.dirX = 0;
                  this.dirY = 0;
               }
            }
         }
         else
         {
            // Stopping on a cell not yet targeted absorbs the sprite. The tile image advances, the
            // cell is flagged targeted, its hidden flag is cleared, and its type is read from
            // tileKinds at the new tile index minus one.
            if (!LevelScene.tileAt(this.cellX, this.cellY).targeted)
            {
               LevelScene.tileLayer.setCell(this.cellX, this.cellY, LevelScene.tileLayer.getCell(this.cellX, this.cellY) + 1);
               LevelScene.tileAt(this.cellX, this.cellY).targeted = true;
               LevelScene.tileAt(this.cellX, this.cellY).hidden = false;
               LevelScene.tileAt(this.cellX, this.cellY).type = (byte)LevelScene.tileKinds[LevelScene.tileLayer.getCell(this.cellX, this.cellY) - 1];
               this.setVisible(false);
               this.collected = true;
            }

            this.setFrameSequence(LevelScene.spriteTypes[this.kind].sequences[0].frameIndices);
         }
      }
      else if (LevelScene.spriteTypes[this.kind].flagLocked)
      {
         if (!this.collected)
         {
            int dx = 0;
            int dy = 0;


            if (this.stepsLeft <= 0)
            {
               dx = this.cellX + this.dirX;
               dy = this.cellY + this.dirY;

               // current direction is blocked: pick a random one
               if (!LevelScene.tileAt(dx, dy).targeted || !LevelScene.tileAt(dx, dy).blocked ||
                  dx == this.cellX && dy == this.cellY || !LevelScene.isFree(dx, dy))
               {
                  this.dirIndex = Utils.randomInt(5);
               }

               // Only index 1 gets transform 2 (Sprite.TRANS_MIRROR). randomInt(5) yields 0 to 4,
               // and 0 idles for one idle sequence.
               switch (this.dirIndex)
               {
                  case 0:
                     startStep(0, 0, 0);
                     break;
                  case 1:
                     startStep(1, 0, 2);
                     break;
                  case 2:
                     startStep(-1, 0, 0);
                     break;
                  case 3:
                     startStep(0, -1, 0);
                     break;
                  case 4:
                     startStep(0, 1, 0);
                     break;
                  default:
                     break;
               }

               dx = this.cellX + this.dirX;
               dy = this.cellY + this.dirY;

               // The new choice must pass the same test: the target cell must be targeted,
               // blocked, free and not the sprite's own cell. Otherwise the sprite idles.
               if (!LevelScene.tileAt(dx, dy).targeted || !LevelScene.tileAt(dx, dy).blocked ||
                  dx == this.cellX && dy == this.cellY || !LevelScene.isFree(dx, dy))
               {
                  this.dirIndex = 0;
                  startStep(0, 0, 0);
               }
            }

            int frame = LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveX.length - this.stepsLeft;
            this.move(LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveX[frame],
               LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].moveY[frame]);
            this.updatePosition();

         }

         // This counts down even while collected, so the death sequence started by die runs out
         // and hides the sprite.
         this.stepsLeft--;

         if (this.stepsLeft == 0 && this.collected)
            this.setVisible(false);
      }
   }

   /**
    * dirIndex must be set first, because it selects both the step (index 3 gives (0, -1)) and the
    * sequence; the sprite then snaps to its cell's pixel spot.
    */
   private void startStep(int stepX, int stepY, int transform)
   {
      this.setTransform(transform);
      this.stepsLeft = LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].frameIndices.length;
      this.dirX = LevelData.directions[this.dirIndex][0];
      this.dirY = LevelData.directions[this.dirIndex][1];
      this.setFrameSequence(LevelScene.spriteTypes[this.kind].sequences[this.dirIndex].frameIndices);
      this.setPosition(LevelScene.scrollDeltaX + LevelScene.spriteTypes[this.kind].originX +
         Utils.scrollX + this.cellX * Utils.cellWidth,
         LevelScene.scrollDeltaY + LevelScene.spriteTypes[this.kind].originY +
         Utils.scrollY + this.cellY * Utils.cellHeight);
   }

   /**
    * Columns 0..mapWidth-2 are valid (0..10 for width 12), and rows likewise. Leaving that range
    * hides the sprite, and this method never makes it visible again.
    */
   public final boolean checkBounds()
   {
      if (cellX <= LevelScene.mapWidth - 2 && cellX >= 0 &&
         cellY <= LevelScene.mapHeight - 2 && cellY >= 0)
         return true;
      this.setVisible(false);
      return false;
   }

   /**
    * Tests whether the kind's width × height box overlaps the screen; touching an edge counts as
    * on screen.
    */
   public final boolean isOnScreen()
   {
      if (getX() + LevelScene.spriteTypes[this.kind].width < 0 || getX() > NutsCanvas.screenWidth)
         return false;

      if (getY() + LevelScene.spriteTypes[this.kind].height < 0 || getY() > NutsCanvas.screenHeight)
         return false;

      return true;
   }

   /**
    * Moving kinds switch to frogImage cut into 24×30 frames. Setting collected along with a full
    * stepsLeft makes update hide the sprite once the sequence has counted down.
    */
   public final void die()
   {
      if (LevelScene.spriteTypes[this.kind].flagMoving)
         setImage(LevelData.frogImage, 24, 30);
      this.setFrameSequence(LevelScene.spriteTypes[this.kind].sequences[5].frameIndices);
      this.setFrame(0);
      this.dirIndex = 0;
      this.stepsLeft = LevelScene.spriteTypes[this.kind].sequences[5].frameIndices.length;
      this.collected = true;
   }

   /**
    * width and height give the frame size, so image width / 8 cuts an 8-frame strip.
    */
   public Frog(Image image, int width, int height)
   {
      super(image, width, height);
   }
}
