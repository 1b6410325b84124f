/*
 * Runs one tile-map level of a grid game on MIDP. It reads asset and rule tables from two resource
 * streams, builds a TiledLayer and per-cell state from a level stream, and places sprite objects
 * on cells. Each frame it scrolls the camera, depth-sorts the sprites, and draws and animates them
 * around a player fixed near the screen centre. Nearly all state is static and shared with
 * NutsCanvas, Utils, Frog and LevelData, so constructing an instance only loads missing images and
 * resets the scroll fields. loadLevel must run before updateSprites or tick, because both index
 * tables that it and its first-call loaders fill; tick then resolves what the player's cell does:
 * damage, healing, death or finishing.
 */
package nuts;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class LevelScene
{
	public LevelScene()
	{
    	try
		{
			// Each image loads only while its static field is null, so constructing another
			// LevelScene reuses what is already loaded. All the loads share one try, so an
			// IOException on one skips every load after it; for example, a missing hit image
			// leaves the title images null too.
			if (LevelScene.happyImage == null)
			{
				LevelScene.happyImage=Image.createImage(Utils.imagePath+"happy");
			}
			if (LevelScene.hitImage == null)
			{
				LevelScene.hitImage=Image.createImage(Utils.imagePath+"hit");
			}
			// Title, side, background and watermark images are only loaded when titles are shown,
			// and drawTitle and drawLogo only use them under the same flag or a null check.
			if (LevelScene.showTitle == true)
			{
				if (LevelScene.titleLeftImage == null)
				{
					LevelScene.titleLeftImage=Image.createImage(Utils.imagePath+"title_l");
				}
				if (LevelScene.titleImage == null)
				{
					LevelScene.titleImage=Image.createImage(Utils.imagePath+"title");
				}
				if (LevelScene.titleBackImage == null)
				{
					LevelScene.titleBackImage=Image.createImage(Utils.imagePath+"title_b");
				}
				if (LevelScene.watermarkImage == null)
				{
					LevelScene.watermarkImage=Image.createImage(Utils.imagePath+"wm");
				}
			}
		}
		catch(IOException ioException)
		{
		}
		
		// Number of frames one camera glide takes: the mean of screen height and screen width,
		// each divided by 12. For a 176x208 screen, 208/12=17 and 176/12=14, so (17+14)/2=15
		// steps.
		LevelScene.scrollSteps=(NutsCanvas.screenHeight/12+NutsCanvas.screenWidth/12)/2;
		
		// With scrollReset set, updateSprites zeroes the camera and starts gliding only once
		// currentMode is no longer 254, the value loadLevel stores there.
		LevelScene.scrollReset=true;
		
		LevelScene.scrollBaseX=0;
		LevelScene.scrollBaseY=0;
		// scrollStep counts down from scrollSteps+1 to 1; at scrollSteps+1 the glide formula in
		// updateSprites yields about the start offset, and at 1 it yields the target.
		LevelScene.scrollStep=LevelScene.scrollSteps+1;
		
		LevelScene.prevScrollY=0;
		LevelScene.prevScrollX=0;
		LevelScene.scrollDeltaX=0;
		LevelScene.scrollDeltaY=0;
		LevelScene.cameraOffsetX=0;
		LevelScene.cameraOffsetY=0;
    }    
    
    /**
     * Maps a cell to its row-major slot in cells. Outside the map it returns -1, which tileAt then
     * uses as an array index, so an ArrayIndexOutOfBoundsException is thrown. With mapWidth 20,
     * cell (3,2) gives 2*20+3=43.
     */
    private static int cellIndex(int x, int y)
    {
    	if ((x < 0) || (x >= LevelScene.mapWidth) || (y < 0) || (y >= LevelScene.mapHeight))
    	{
    		return -1;
    	}
    	
    	return y * LevelScene.mapWidth + x;
    }
	    
    /**
     * The cursor is the map cell under the player's centre. updateSprites and shiftView recompute
     * it, and checkTile, checkTileEnter and die read it.
     */
    public final void setCursor(int x,int y)
    {
    	LevelScene.cursorX=x;
    	LevelScene.cursorY=y;
    }
      
    /**
     * Parses map.ini in a fixed byte order, so each read must match the file even when its value
     * is discarded. It fills the player frame data, the HUD and tile images, the four tile-kind
     * flag tables, the sprite-type table with its flags, and the player animation sequences.
     */
    public final void loadSprites(InputStream inputStream)
    {
    	// Set before any read, so loadLevel will not call this again even if parsing stops early.
    	LevelScene.streamLoaded=true;
    	
    	// A leading byte that is read and not used.
    	int n=Utils.readByte(inputStream);
    	try
    	{
	    	// Five player image entries, each holding a name, an unused byte, frame width and
	    	// height, then a draw offset. A createImage failure ends the loop early, leaving later
	    	// entries and playerSprite unset, and parsing goes on from wherever the stream stands.
	    	for (int i=0;i<=4;i++)
	    	{
	    		String s=Utils.imagePath+Utils.readString(inputStream);
				n=Utils.readByte(inputStream);
				LevelScene.frameWidths[i]=Utils.readInt(inputStream);
				LevelScene.frameHeights[i]=Utils.readInt(inputStream);
				LevelScene.spriteOffsetX[i]=Utils.readInt(inputStream);
				LevelScene.spriteOffsetY[i]=Utils.readInt(inputStream);
				LevelScene.playerImages[i]=Image.createImage(s);
	    	}
	    	// Entry 2 matches the default playerFrameIndex, whose offsets place the player and
	    	// feed the cursor formula.
	    	LevelScene.playerSprite=new Sprite(LevelScene.playerImages[2], LevelScene.frameWidths[2], LevelScene.frameHeights[2]);
    	}
    	catch(IOException ioException)
    	{
    	}
	
		// The tile image name is read even when tileImage is already loaded, which keeps the
		// stream aligned. The overlay name comes next, and that image is reloaded on every call.
		String s=Utils.imagePath+Utils.readString(inputStream);
    	try
    	{
			LevelScene.overlayImage=Image.createImage(Utils.imagePath+Utils.readString(inputStream));		
			if (LevelScene.tileImage == null)
			{
				LevelScene.tileImage=Image.createImage(s);
			}
			// The four HUD images share a nested try, so one failed image skips the rest of them
			// but not the parsing that follows.
			try
			{		
				LevelScene.hudImage=Image.createImage(Utils.imagePath+Utils.readString(inputStream));
				LevelScene.healthImage=Image.createImage(Utils.imagePath+Utils.readString(inputStream));
				LevelScene.timerImage=Image.createImage(Utils.imagePath+Utils.readString(inputStream));
				LevelScene.digitSheet=Image.createImage(Utils.imagePath+Utils.readString(inputStream));
			}
			catch(IOException ioException)
			{
			}
			
			// Tile size is mirrored into Utils, with half a tile as its map offset; a 24x24 tile
			// gives offsets of 12.
			LevelScene.tileWidth=Utils.readInt(inputStream);
			LevelScene.tileHeight=Utils.readInt(inputStream);
			Utils.cellHeight=LevelScene.tileHeight;
			Utils.mapOffsetY=LevelScene.tileHeight/2;
			Utils.cellWidth=LevelScene.tileWidth;
			Utils.mapOffsetX=LevelScene.tileWidth/2;
			
			// Fixed capacity: loadLevel adds objects without a bound check, so a level may place
			// at most 256.
			LevelScene.sprites=new Frog[256];
			
			// Four tables follow, one byte per tile kind each, with a single ignored byte after
			// each table; 74 means true and any other value means false. loadLevel copies them
			// into each CellState as blocked, targeted, hidden and marked, in that order.
			LevelScene.tileKindCount=Utils.readInt(inputStream);
			LevelScene.solidFlags=new boolean[LevelScene.tileKindCount];
			LevelScene.blockFlags=new boolean[LevelScene.tileKindCount];
			LevelScene.hazardFlags=new boolean[LevelScene.tileKindCount];
			LevelScene.exitFlags=new boolean[LevelScene.tileKindCount];
			for (int i=0;i<LevelScene.tileKindCount;i++)
			{
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.solidFlags[i]=true;
				}
				else
				{
					LevelScene.solidFlags[i]=false;
				}
			}
			n=Utils.readByte(inputStream);
			for (int i=0;i<LevelScene.tileKindCount;i++)
			{
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.blockFlags[i]=true;
				}
				else
				{
					LevelScene.blockFlags[i]=false;
				}
			}
			n=Utils.readByte(inputStream);
			for (int i=0;i<LevelScene.tileKindCount;i++)
			{
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.hazardFlags[i]=true;
				}
				else
				{
					LevelScene.hazardFlags[i]=false;
				}
			}
			n=Utils.readByte(inputStream);
			for (int i=0;i<LevelScene.tileKindCount;i++)
			{
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.exitFlags[i]=true;
				}
				else
				{
					LevelScene.exitFlags[i]=false;
				}
			}
			n=Utils.readByte(inputStream);
			
			// Each sprite-type record starts with a name for LevelData, then a byte. Only when
			// that byte is 32 is it followed by a byte for flagSlippery. Then come ten flag bytes
			// in the order below, each true only for 74, and one trailing byte.
			LevelScene.spriteTypes=new LevelData[Utils.readInt(inputStream)];
			for (int i=0;i<LevelScene.spriteTypes.length;i++)
			{
				s=Utils.readString(inputStream);
				LevelScene.spriteTypes[i]=new LevelData(s);
				n=Utils.readByte(inputStream);
				if (n == 32)
				{
					n=Utils.readByte(inputStream);
					if (n == 74)
					{
						LevelScene.spriteTypes[i].flagSlippery=true;
					}
					else
					{
						LevelScene.spriteTypes[i].flagSlippery=false;
					}
				}
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.spriteTypes[i].flagSolid=true;
				}
				else
				{
					LevelScene.spriteTypes[i].flagSolid=false;
				}
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.spriteTypes[i].flagSticky=true;
				}
				else
				{
					LevelScene.spriteTypes[i].flagSticky=false;
				}
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.spriteTypes[i].flagDeadly=true;
				}
				else
				{
					LevelScene.spriteTypes[i].flagDeadly=false;
				}
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.spriteTypes[i].flagBurning=true;
				}
				else
				{
					LevelScene.spriteTypes[i].flagBurning=false;
				}
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.spriteTypes[i].flagHidden=true;
				}
				else
				{
					LevelScene.spriteTypes[i].flagHidden=false;
				}
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.spriteTypes[i].flagLocked=true;
				}
				else
				{
					LevelScene.spriteTypes[i].flagLocked=false;
				}
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.spriteTypes[i].flagOpen=true;
				}
				else
				{
					LevelScene.spriteTypes[i].flagOpen=false;
				}
				// Moving and frozen types get mode 20, the number of frames updateSprites holds
				// their animation at frame 0 between cycles.
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.spriteTypes[i].flagMoving=true;
					LevelScene.spriteTypes[i].mode=20;
				}
				else
				{
					LevelScene.spriteTypes[i].flagMoving=false;
				}
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.spriteTypes[i].flagFrozen=true;
					LevelScene.spriteTypes[i].mode=20;
				}
				else
				{
					LevelScene.spriteTypes[i].flagFrozen=false;
				}
				n=Utils.readByte(inputStream);
				if (n == 74)
				{
					LevelScene.spriteTypes[i].flagSpecial=true;
				}
				else
				{
					LevelScene.spriteTypes[i].flagSpecial=false;
				}
				n=Utils.readByte(inputStream);
				LevelScene.spriteTypes[i].packFlags();
			}
			
			// Three sequences are read and dropped, then 22 player animations in a fixed order,
			// right, left, up, down within each group. Moving a line here would shift every later
			// sequence.
			Utils.readSequence(inputStream); 
			Utils.readSequence(inputStream); 
			Utils.readSequence(inputStream); 
			LevelScene.idleSequence=Utils.readSequence(inputStream); 
			LevelScene.stepRightSequence=Utils.readSequence(inputStream); 
			LevelScene.stepLeftSequence=Utils.readSequence(inputStream); 
			
			LevelScene.stepUpSequence=Utils.readSequence(inputStream); 
			LevelScene.stepDownSequence=Utils.readSequence(inputStream); 
			LevelScene.turnRightSequence=Utils.readSequence(inputStream); 
			LevelScene.turnLeftSequence=Utils.readSequence(inputStream); 
			
			LevelScene.turnUpSequence=Utils.readSequence(inputStream); 
			LevelScene.turnDownSequence=Utils.readSequence(inputStream); 
			LevelScene.finishRightSequence=Utils.readSequence(inputStream); 
			LevelScene.finishLeftSequence=Utils.readSequence(inputStream); 
			
			LevelScene.finishUpSequence=Utils.readSequence(inputStream); 
			LevelScene.finishDownSequence=Utils.readSequence(inputStream); 
			LevelScene.deathSequence=Utils.readSequence(inputStream); 
			LevelScene.actionRightSequence=Utils.readSequence(inputStream); 
			LevelScene.actionLeftSequence=Utils.readSequence(inputStream); 
			LevelScene.actionUpSequence=Utils.readSequence(inputStream); 
			LevelScene.actionDownSequence=Utils.readSequence(inputStream); 
			
			LevelScene.blockedRightSequence=Utils.readSequence(inputStream); 
			LevelScene.blockedLeftSequence=Utils.readSequence(inputStream); 
			LevelScene.blockedUpSequence=Utils.readSequence(inputStream); 
			LevelScene.blockedDownSequence=Utils.readSequence(inputStream); 		
						
			LevelScene.playerDrawX=this.getTileWidth()-((NutsCanvas.screenWidth%this.getTileWidth())*2)-(this.getTileWidth()/2);
			LevelScene.playerDrawY=this.getTileHeight()-((NutsCanvas.screenHeight%this.getTileHeight())*2)-(this.getTileHeight()/2);
			
			// Both draw offsets end up at -12 pixels from the screen centre. playerStart and the
			// cursor formula add them to halfWidth and halfHeight.
			LevelScene.playerDrawX=-12;
			LevelScene.playerDrawY=-12;
			// The stream is closed here once the whole of map.ini has been read.
			inputStream.close();
		}
		catch (IOException ioException)
		{
			return;
		}    	
	}
	
	/**
	 * Parses level.ini: a format flag, the level count, an ignored byte, then a time limit per
	 * level. The object-type and tile-kind tables are stored once, right after the first level's
	 * time, so they are read only when i is 0.
	 */
	public final void loadTileKinds(InputStream inputStream)
	{
    	LevelScene.levelFormatFlag=Utils.readByte(inputStream);
    	
    	LevelScene.levelCount=Utils.readByte(inputStream);
    	int i=Utils.readByte(inputStream);    	
    	
    	LevelScene.levelTimes=new int[LevelScene.levelCount];
    	for (i=0;i<LevelScene.levelCount;i++)
    	{
    		LevelScene.levelTimes[i]=(int) Utils.readShort(inputStream);
    		if (i == 0)
    		{
	    		// Three shorts, the last of which is the length of tileTypeIds, then an ignored
	    		// byte.
	    		long n=Utils.readShort(inputStream);
	    		n=Utils.readShort(inputStream);
	    		n=Utils.readShort(inputStream);
	    		Utils.readByte(inputStream);
	    		LevelScene.tileTypeIds=new int[(int) n];
	    		for (long j=0;j<n;j++)
	    		{
	    			// Each value is narrowed to a signed byte, so a stored 200 becomes -56.
	    			byte b=(byte) Utils.readByte(inputStream);
	    			LevelScene.tileTypeIds[(int) j]=b;
	    		}
	    		
	    		// A short count and an ignored byte precede tileKinds. Map value n selects
	    		// tileKinds[n-1], which in turn indexes the four flag tables from loadSprites.
	    		n=Utils.readShort(inputStream);
	    		Utils.readByte(inputStream);
	    		LevelScene.tileKinds=new int[(int) n];
	    		for (long j=0;j<n;j++)
	    		{
	    			byte b=(byte) Utils.readByte(inputStream);
	    			LevelScene.tileKinds[(int) j]=b;
	    		}
    		}
    	}
		try
		{
			inputStream.close();
		}
		catch (IOException ioException)
		{
		}
	}
	
	public final void loadLevel(InputStream inputStream)
	{
		// Per-level reset. Mode 254 holds back camera gliding in updateSprites until shiftView
		// sets a real mode; health refills to 10, both end flags clear and the sprite list
		// empties.
		currentMode=254;
		health=10;
		levelDone=false;
		levelFinished=false;
		LevelScene.spriteCount=0;
		playerFrameIndex=2;
		
		// The shared tables load only on the first call; later levels reuse them.
		if (LevelScene.streamLoaded == false)
		{
	    	loadTileKinds(this.getClass().getResourceAsStream("level.ini"));
	    	loadSprites(this.getClass().getResourceAsStream("map.ini"));
		}
		
		// currentLevel is 1-based and must not exceed levelCount. The value from level.ini
		// becomes the level's time limit.
		timeLeft=LevelScene.levelTimes[NutsCanvas.currentLevel-1];
		
		// Level stream layout: a short header, width and height bytes, and one ignored byte. Then
		// come one value per cell, row by row, a second header, the object records, and one more
		// header when the first header exceeds 2.
		int b=0;
		final long mapHeader=Utils.readShort(inputStream);
		LevelScene.mapWidth=Utils.readByte(inputStream);
		LevelScene.mapHeight=Utils.readByte(inputStream);
		long n=Utils.readByte(inputStream);
		n=0;
		LevelScene.cells=new CellState[LevelScene.mapWidth*LevelScene.mapHeight];
		// Both layers share the map size. The overlay uses the same tile indices on an image whose
		// tiles are scaled down by overlayScale, for example 8x8 for 24x24 tiles.
		LevelScene.tileLayer=new TiledLayer(LevelScene.mapWidth, LevelScene.mapHeight, LevelScene.tileImage, this.getTileWidth(), this.getTileHeight());
		LevelScene.overlayLayer=new TiledLayer(LevelScene.mapWidth, LevelScene.mapHeight, LevelScene.overlayImage, this.getTileWidth()/LevelScene.overlayScale, this.getTileHeight()/LevelScene.overlayScale);

		// format flag 74 means cell and object values are stored as two bytes
		for (int y=0;y<LevelScene.mapHeight;y++)
		{
			for (int x=0;x<LevelScene.mapWidth;x++)
			{
				if (LevelScene.levelFormatFlag == 74)
				{
					n=(long) Utils.readShort(inputStream);					
				}
				else
				{
					n=Utils.readByte(inputStream);
				}
				final int cellIndex=x+(y*LevelScene.mapWidth);
				// Values 1 to tileKinds.length become tiles; value 5 gives layer tile 5 and kind
				// tileKinds[4]. A value of 0, or a larger one, leaves the layer cell empty and
				// cells[cellIndex] null, so tileAt there returns null.
				if ((n != 0) && (n > 0) && (n <= LevelScene.tileKinds.length))
				{
					LevelScene.tileLayer.setCell(x, y, (int) n);
					LevelScene.cells[cellIndex]=new CellState();
					LevelScene.cells[cellIndex].type=(byte) LevelScene.tileKinds[(int) (n-1)];
					LevelScene.cells[cellIndex].blocked=LevelScene.solidFlags[LevelScene.cells[cellIndex].type];
					LevelScene.cells[cellIndex].targeted=LevelScene.blockFlags[LevelScene.cells[cellIndex].type];
					LevelScene.cells[cellIndex].hidden=LevelScene.hazardFlags[LevelScene.cells[cellIndex].type];							
					LevelScene.cells[cellIndex].marked=LevelScene.exitFlags[LevelScene.cells[cellIndex].type];							
				}
			}
		}	
		// Second layer header: a short, an extra byte in two-byte format, a byte, the width and
		// height again, and one more byte.
		n=Utils.readShort(inputStream);
		if (LevelScene.levelFormatFlag == 74)
		{
			n=Utils.readByte(inputStream);
		}
		n=Utils.readByte(inputStream);
		LevelScene.mapWidth=Utils.readByte(inputStream);
		LevelScene.mapHeight=Utils.readByte(inputStream);
		n=Utils.readByte(inputStream);
		
		// Each object record is a cell position (a short) and an object id stored one higher than
		// its tileTypeIds index. Reading stops at position 65535, or when id-1 is 254, as a raw
		// byte 255 gives.
		n=Utils.readShort(inputStream);	
		if (LevelScene.levelFormatFlag == 74)
		{
			b=(int) (Utils.readShort(inputStream)-1);
		}
		else
		{
			b=Utils.readByte(inputStream)-1;		
		}
		while ((b != 254) && (n != 65535))
		{
			// Position is row-major in the map: width 20 and position 43 give x=3, y=2.
			final int x=(int) (n%LevelScene.mapWidth);
			final int y=(int) (n/LevelScene.mapWidth);
			final int spriteType=LevelScene.tileTypeIds[b];
			// Type 1 only records the player spawn cell. Other types index spriteTypes at type-2,
			// and types below 1 or past the table are skipped.
			if (spriteType == 1)
			{
				LevelScene.spawnTileX=x;
				LevelScene.spawnTileY=y;
			}
			else
			{
				final int spriteTypeIndex=spriteType-2;
				if ((spriteTypeIndex >= 0) && (spriteTypeIndex < LevelScene.spriteTypes.length))
				{							
					// Types 4, 7 and 10 borrow type 11's image and type 5 borrows type 9's, each
					// with an MIDP Sprite transform: 5 is TRANS_ROT90, 1 is TRANS_MIRROR_ROT180, 4
					// is TRANS_MIRROR_ROT270 and 2 is TRANS_MIRROR. kind still records the
					// object's own type, so its flags, origin and sequences come from that type.
					if (spriteTypeIndex == 4)	
					{
						// Frame size is the image size divided by the whole number of frames that
						// fit. A 100-pixel-wide image with width 32 fits 3 columns, giving
						// 33-pixel frames; when width divides evenly, the result equals width.
						final int cols=LevelScene.spriteTypes[11].image.getWidth()/LevelScene.spriteTypes[11].width;
						final int rows=LevelScene.spriteTypes[11].image.getHeight()/LevelScene.spriteTypes[11].height;
						LevelScene.sprites[LevelScene.spriteCount]=new Frog(LevelScene.spriteTypes[11].image, LevelScene.spriteTypes[11].image.getWidth()/cols, LevelScene.spriteTypes[11].image.getHeight()/rows);	
						LevelScene.sprites[LevelScene.spriteCount].setTransform(5);
					}
					else if (spriteTypeIndex == 7)
					{
						final int cols=LevelScene.spriteTypes[11].image.getWidth()/LevelScene.spriteTypes[11].width;
						final int rows=LevelScene.spriteTypes[11].image.getHeight()/LevelScene.spriteTypes[11].height;
						LevelScene.sprites[LevelScene.spriteCount]=new Frog(LevelScene.spriteTypes[11].image, LevelScene.spriteTypes[11].image.getWidth()/cols, LevelScene.spriteTypes[11].image.getHeight()/rows);	
						LevelScene.sprites[LevelScene.spriteCount].setTransform(1);
					}
					else if (spriteTypeIndex == 10)
					{
						final int cols=LevelScene.spriteTypes[11].image.getWidth()/LevelScene.spriteTypes[11].width;
						final int rows=LevelScene.spriteTypes[11].image.getHeight()/LevelScene.spriteTypes[11].height;
						LevelScene.sprites[LevelScene.spriteCount]=new Frog(LevelScene.spriteTypes[11].image, LevelScene.spriteTypes[11].image.getWidth()/cols, LevelScene.spriteTypes[11].image.getHeight()/rows);	
						LevelScene.sprites[LevelScene.spriteCount].setTransform(4);
					}					
					else if (spriteTypeIndex == 5)
					{
						final int cols=LevelScene.spriteTypes[9].image.getWidth()/LevelScene.spriteTypes[9].width;
						final int rows=LevelScene.spriteTypes[9].image.getHeight()/LevelScene.spriteTypes[9].height;
						LevelScene.sprites[LevelScene.spriteCount]=new Frog(LevelScene.spriteTypes[9].image, LevelScene.spriteTypes[9].image.getWidth()/cols, LevelScene.spriteTypes[9].image.getHeight()/rows);	
						LevelScene.sprites[LevelScene.spriteCount].setTransform(2);
					}
					else
					{
						final int cols=LevelScene.spriteTypes[spriteTypeIndex].image.getWidth()/LevelScene.spriteTypes[spriteTypeIndex].width;
						final int rows=LevelScene.spriteTypes[spriteTypeIndex].image.getHeight()/LevelScene.spriteTypes[spriteTypeIndex].height;
						LevelScene.sprites[LevelScene.spriteCount]=new Frog(LevelScene.spriteTypes[spriteTypeIndex].image, LevelScene.spriteTypes[spriteTypeIndex].image.getWidth()/cols, LevelScene.spriteTypes[spriteTypeIndex].image.getHeight()/rows);
					}
					LevelScene.sprites[LevelScene.spriteCount].kind=(byte) spriteTypeIndex;
					// Pixel position is the cell's top-left corner plus the type's origin offset.
					// With 24-pixel tiles, cell (3,2) and origin (0,-8) give (72,40).
					LevelScene.sprites[LevelScene.spriteCount].setPosition((x*this.getTileWidth())+LevelScene.spriteTypes[spriteTypeIndex].originX, (y*this.getTileHeight())+LevelScene.spriteTypes[spriteTypeIndex].originY);
					LevelScene.sprites[LevelScene.spriteCount].setCell(x,y); 
					LevelScene.sprites[LevelScene.spriteCount].tryMove(x,y,0,0);
					LevelScene.sprites[LevelScene.spriteCount].setFrameSequence(LevelScene.spriteTypes[LevelScene.sprites[LevelScene.spriteCount].kind].sequences[0].frameIndices); 
					++LevelScene.spriteCount;
				}
			}			
			n=Utils.readShort(inputStream);
			if (LevelScene.levelFormatFlag == 74)
			{
				b=(int) (Utils.readShort(inputStream)-1);
			}
			else
			{
				b=Utils.readByte(inputStream)-1;
			}
		}
			
		// Header values above 2 add one more layer header. Its width and height again overwrite
		// mapWidth and mapHeight, which cellIndex and clearOverlay then use.
		if (mapHeader > 2)
		{
			LevelScene.mapWidth=Utils.readByte(inputStream);
			LevelScene.mapHeight=Utils.readByte(inputStream);
			n=Utils.readByte(inputStream);
			n=Utils.readShort(inputStream);	
			if (LevelScene.levelFormatFlag == 74)
			{
				n=Utils.readShort(inputStream);	
			}
			else
			{
				n=Utils.readByte(inputStream);
			}
		}
		
		// The player stays at the screen centre plus entry 2's offset; the map and sprites move
		// under it instead.
		LevelScene.playerSprite.setRefPixelPosition(0, 0);
		LevelScene.playerSprite.setPosition(NutsCanvas.halfWidth+LevelScene.spriteOffsetX[2], NutsCanvas.halfHeight+LevelScene.spriteOffsetY[2]);
		NutsCanvas.setupSprite(LevelScene.idleSequence.frameIndices, 21, 0, 2);
		
		LevelScene.playerStartX=LevelScene.playerSprite.getX();
		LevelScene.playerStartY=LevelScene.playerSprite.getY();			
		// playerStart is anchored at the centre plus the -12 draw offsets. Dust, splash, hit and
		// happy effects are placed relative to it plus the camera offset.
		LevelScene.playerStartX=NutsCanvas.halfWidth+LevelScene.playerDrawX;						
		LevelScene.playerStartY=NutsCanvas.halfHeight+LevelScene.playerDrawY;											
					
		LevelScene.playerSprite.setVisible(true);	
		
		// Gives the draw list array order; sortSprites then reorders it by Y, one pass per frame.
		linkSprites();
	}

	/**
	 * Per-frame update and draw. It counts down the hurt cooldown, sorts once and glides the
	 * camera, then scrolls and paints the tile layer. Next it walks the draw list, painting
	 * sprites and the player in depth order, and it ends with the HUD.
	 */
	public final void updateSprites()
	{
		boolean playerUpdated=false;
		
		if (this.hurtCooldown > 0)
		{
			this.hurtCooldown--;
		}
		
		sortSprites();
	
		// Direction index: modes 0-3, 4-7 and 20-23 all fold to 0-3, and 254 folds to 2.
		final int modeIndex=currentMode%4;
		if (LevelScene.scrollEnabled == true)
		{  
	    	if (LevelScene.scrollReset == true)
	    	{
	    		if (currentMode != 254)
	    		{
					LevelScene.scrollReset=false;
					
					LevelScene.scrollBaseX=0;
					LevelScene.scrollBaseY=0;
					LevelScene.scrollStep=LevelScene.scrollSteps+1;
					
					LevelScene.lastMode=modeIndex;
					LevelScene.prevScrollX=0;
					LevelScene.prevScrollY=0;
					LevelScene.scrollDeltaX=0;
					LevelScene.scrollDeltaY=0;
					LevelScene.cameraOffsetX=0;
					LevelScene.cameraOffsetY=0;
	    		}
	    	} else {
	    		// On a direction change, the new glide starts from the current camera offset,
	    		// which becomes scrollBaseX/Y, and the step count restarts.
	    		if (modeIndex != LevelScene.lastMode)
	    		{
					LevelScene.scrollBaseX=LevelScene.cameraOffsetX;
					LevelScene.scrollBaseY=LevelScene.cameraOffsetY;
					LevelScene.scrollStep=LevelScene.scrollSteps+1;
					LevelScene.lastMode=modeIndex;
	    		}
	    	}
			
	    	if ((LevelScene.scrollEnabled == true) && (LevelScene.scrollReset == false))
	    	{
				
				LevelScene.prevScrollX=LevelScene.cameraOffsetX;
				LevelScene.prevScrollY=LevelScene.cameraOffsetY;
				if (levelFinished == false)
				{					
					// Linear glide. The first term shrinks scrollBase toward 0, and the second
					// grows the direction target xOffsets[modeIndex] from near 0 to full as
					// scrollStep falls to 1. With 15 steps, base 0 and target 30: step 16 gives
					// 30-2*15=0, step 8 gives 30-2*7=16, and step 1 gives 30. Integer division can
					// leave a start offset; a target of 20 starts at 20-1*15=5.
					LevelScene.cameraOffsetX= LevelScene.scrollBaseX-((LevelScene.scrollBaseX*100/LevelScene.scrollSteps*(LevelScene.scrollSteps-(LevelScene.scrollStep-1)))/100);
					LevelScene.cameraOffsetY= LevelScene.scrollBaseY-((LevelScene.scrollBaseY*100/LevelScene.scrollSteps*(LevelScene.scrollSteps-(LevelScene.scrollStep-1)))/100);
					
					LevelScene.cameraOffsetX+=NutsCanvas.xOffsets[modeIndex]-((NutsCanvas.xOffsets[modeIndex]/LevelScene.scrollSteps)*(LevelScene.scrollStep-1));
					LevelScene.cameraOffsetY+=NutsCanvas.yOffsets[modeIndex]-((NutsCanvas.yOffsets[modeIndex]/LevelScene.scrollSteps)*(LevelScene.scrollStep-1));
					
					if (LevelScene.scrollStep > 1)  
					{
						LevelScene.scrollStep--;
					} 
				} else {				
					// After the level is finished, only the base term is applied, so the offset
					// heads toward 0 instead of toward a direction target.
					LevelScene.cameraOffsetX=LevelScene.scrollBaseX-((LevelScene.scrollBaseX*100/LevelScene.scrollSteps*(LevelScene.scrollSteps-(LevelScene.scrollStep-1)))/100);
					LevelScene.cameraOffsetY=LevelScene.scrollBaseY-((LevelScene.scrollBaseY*100/LevelScene.scrollSteps*(LevelScene.scrollSteps-(LevelScene.scrollStep-1)))/100);
					if (LevelScene.scrollStep > 1) 
					{
						LevelScene.scrollStep--;
					}
				}
				// The delta is how far the camera offset moved back this frame. The layer,
				// sprites, player and effect are all moved by its negative, so they shift
				// together.
				LevelScene.scrollDeltaX=LevelScene.prevScrollX-LevelScene.cameraOffsetX; 
				LevelScene.scrollDeltaY=LevelScene.prevScrollY-LevelScene.cameraOffsetY;
			} else {
				LevelScene.prevScrollX=0;
				LevelScene.prevScrollY=0;
				LevelScene.scrollDeltaX=0;
				LevelScene.scrollDeltaY=0;
				LevelScene.cameraOffsetX=0;
				LevelScene.cameraOffsetY=0;
			}
		}	
		
		if (LevelScene.scrollEnabled == true)
		{
			LevelScene.tileLayer.move(-LevelScene.scrollDeltaX, -LevelScene.scrollDeltaY);
    	}
  		
		// Cursor cell: the player's centre in screen pixels, minus the layer's position, plus the
		// camera offset, divided by tile size. A centre x of 88-12+12=88, layer x -152, camera 0
		// and 24-pixel tiles give (88+152)/24=10.
		setCursor((((NutsCanvas.halfWidth+LevelScene.playerDrawX)+((LevelScene.playerSprite.getWidth()/2)+LevelScene.spriteOffsetX[playerFrameIndex]))-LevelScene.tileLayer.getX()+cameraOffsetX)/getTileWidth(), (((NutsCanvas.halfHeight+LevelScene.playerDrawY)+((LevelScene.playerSprite.getHeight()/2)+LevelScene.spriteOffsetY[playerFrameIndex]))-LevelScene.tileLayer.getY()+cameraOffsetY)/getTileHeight());
		Utils.setScroll(LevelScene.tileLayer.getX(), LevelScene.tileLayer.getY());
		LevelScene.tileLayer.paint(NutsCanvas.graphics); 

		
		// Copied once, so the inner scan uses the same bound.
		final int maxSprites=LevelScene.spriteCount;
		int currentSprite=0;
		
		// Walks the linked draw order, not the array. nextIndex ends at -2. The walk takes exactly
		// spriteCount steps, so the list must hold every sprite once.
		for (int spriteNo=0;spriteNo<maxSprites;spriteNo++)
		{      
			if (spriteNo == 0)
			{
				currentSprite=LevelScene.firstSpriteIndex;
			}
			else
			{
				currentSprite=LevelScene.sprites[currentSprite].nextIndex;
			}

			final byte kind=LevelScene.sprites[currentSprite].kind;		
			
			// Frozen, moving and locked sprites that are not yet collected are re-shown each
			// frame, then tested against the other sprites in the same cell. Only a non-frozen,
			// non-moving, uncollected sprite with flagSpecial counts.
			if ((LevelScene.spriteTypes[kind].flagFrozen == true) || (LevelScene.spriteTypes[kind].flagMoving == true) || (LevelScene.spriteTypes[kind].flagLocked == true))
			{
				if (LevelScene.sprites[currentSprite].collected == false)
				{
					LevelScene.sprites[currentSprite].setVisible(true);
					int otherSprite=LevelScene.firstSpriteIndex;
					for (int spriteNo2=0;spriteNo2<maxSprites;spriteNo2++)
					{      
						if (spriteNo2 == 0)
						{
							otherSprite=LevelScene.firstSpriteIndex;
						}
						else
						{
							otherSprite=LevelScene.sprites[otherSprite].nextIndex;
						}
						
						final byte otherKind=LevelScene.sprites[otherSprite].kind;
						if ((LevelScene.spriteTypes[otherKind].flagFrozen == false) && (LevelScene.spriteTypes[otherKind].flagMoving == false) && (LevelScene.sprites[currentSprite].collected == false) && (LevelScene.sprites[otherSprite].collected == false))
						{
							if ((LevelScene.sprites[currentSprite].cellY == LevelScene.sprites[otherSprite].cellY) && (LevelScene.sprites[currentSprite].cellX == LevelScene.sprites[otherSprite].cellX) && (LevelScene.spriteTypes[otherKind].flagSpecial == true))
							{
								// A frozen sprite stays hidden only while such a sprite shares its
								// cell, since the step above re-shows it on the next frame.
								if (LevelScene.spriteTypes[kind].flagFrozen == true)
								{
									LevelScene.sprites[currentSprite].setVisible(false);
									break;
								} 
								
								LevelScene.sprites[currentSprite].die();
				
								// Kinds 5, 6, 9 and 12 also collect a frozen sprite in the
								// neighbouring cell: to the left, below, to the right and above,
								// respectively.
								if (kind == 5) 
								{
									collectAt(LevelScene.sprites[currentSprite].cellX-1, LevelScene.sprites[currentSprite].cellY);
								}
								if (kind == 6) 
								{
									collectAt(LevelScene.sprites[currentSprite].cellX, LevelScene.sprites[currentSprite].cellY+1);
								}
								if (kind == 9) 
								{
									collectAt(LevelScene.sprites[currentSprite].cellX+1, LevelScene.sprites[currentSprite].cellY);
								}
								if (kind == 12) 
								{
									collectAt(LevelScene.sprites[currentSprite].cellX, LevelScene.sprites[currentSprite].cellY-1);
								}
								break;
							}
						}
					}
				}
			}
			
			// Invisible sprites with no pending spawned effect keep running only if frozen. They
			// still scroll and count their pause or advance frames, so they stay in step while
			// hidden.
			if ((LevelScene.sprites[currentSprite].isVisible() == false) && (LevelScene.sprites[currentSprite].spawned == null))
			{
				if (LevelScene.spriteTypes[kind].flagFrozen == true)
				{
					if (LevelScene.sprites[currentSprite].isVisible() == true)
					{
						LevelScene.sprites[currentSprite].update(currentSprite);
					}
					if (LevelScene.scrollEnabled == true)  
					{
						LevelScene.sprites[currentSprite].move(-LevelScene.scrollDeltaX, -LevelScene.scrollDeltaY);
		    		}
					LevelScene.sprites[currentSprite].updatePosition();	
					if ((LevelScene.sprites[currentSprite].phase != 0) && (LevelScene.sprites[currentSprite].collected == false))
					{
						LevelScene.sprites[currentSprite].phase--;
					}
					else
					{
						LevelScene.sprites[currentSprite].nextFrame();
						if ((LevelScene.sprites[currentSprite].getFrame() == 0) && (LevelScene.spriteTypes[kind].mode != 0))
						{
							LevelScene.sprites[currentSprite].phase=LevelScene.spriteTypes[kind].mode;
							if (LevelScene.sprites[currentSprite].collected == true)
							{
								LevelScene.sprites[currentSprite].setVisible(false);
							}
						}
					}
				}
			} else {
				// Visible sprites, and hidden ones still playing a spawned effect, get the full
				// update.
				if (LevelScene.sprites[currentSprite].isVisible() == true)
				{
					LevelScene.sprites[currentSprite].update(currentSprite);
				}
				
				if (LevelScene.sprites[currentSprite].checkBounds() == true)
				{
					// The player is painted just before the first visible sprite whose Y minus
					// half its height lies more than 10 pixels below the player's Y. Because the
					// list is Y-sorted, lower sprites then overlap the player, and playerUpdated
					// keeps it to one paint.
					if ((LevelScene.sprites[currentSprite].isVisible() == true) && (playerUpdated == false) && ((LevelScene.sprites[currentSprite].getY()-(LevelScene.sprites[currentSprite].getHeight()/2)) > (LevelScene.playerSprite.getY()+10)))
					{
						updatePlayer();
						playerUpdated=true;
					}
					
					if (LevelScene.scrollEnabled == true)    
					{
						LevelScene.sprites[currentSprite].move(-LevelScene.scrollDeltaX, -LevelScene.scrollDeltaY);
		    		}
					LevelScene.sprites[currentSprite].syncPosition();	
					
					if ((LevelScene.sprites[currentSprite].isOnScreen() == true) && (LevelScene.sprites[currentSprite].isVisible() == true))
					{
						LevelScene.sprites[currentSprite].paint(NutsCanvas.graphics);
					}
					
					// A spawned effect follows its owner at the stored offset, plays one cycle and
					// is dropped once its frame wraps back to 0.
					if (LevelScene.sprites[currentSprite].spawned != null)
					{
						LevelScene.sprites[currentSprite].spawned.setPosition((LevelScene.sprites[currentSprite].getX()+LevelScene.sprites[currentSprite].spawnOffsetX), (LevelScene.sprites[currentSprite].getY()+LevelScene.sprites[currentSprite].spawnOffsetY));
						LevelScene.sprites[currentSprite].spawned.paint(NutsCanvas.graphics);
						LevelScene.sprites[currentSprite].spawned.nextFrame();
						if (LevelScene.sprites[currentSprite].spawned.getFrame() == 0)
						{
							LevelScene.sprites[currentSprite].spawned=null;
						}
					}
					
					// phase is a pause counter: while it is nonzero and the sprite is not
					// collected, the frame holds. When the animation wraps to frame 0 and the
					// type's mode is nonzero, phase is set to mode, giving 20 held frames for
					// moving or frozen types. A collected sprite disappears at that point.
					if ((LevelScene.sprites[currentSprite].phase != 0) && (LevelScene.sprites[currentSprite].collected == false))
					{
						LevelScene.sprites[currentSprite].phase--;
					}
					else if (LevelScene.sprites[currentSprite].isVisible() == true)
					{
						LevelScene.sprites[currentSprite].nextFrame();
						if ((LevelScene.sprites[currentSprite].getFrame() == 0) && (LevelScene.spriteTypes[kind].mode != 0))
						{
							LevelScene.sprites[currentSprite].phase=LevelScene.spriteTypes[kind].mode;
							if (LevelScene.sprites[currentSprite].collected == true)
							{
								LevelScene.sprites[currentSprite].setVisible(false);
							}
						}
					}
				}
			}
		}

		// If no sprite lies below the player, the player is painted last, on top of every sprite.
		if (playerUpdated == false)
		{
			updatePlayer();
		}

	
		// The health bar width is health tenths of the image: a 60-pixel image at health 7 draws
		// 42 pixels, and health 0 draws nothing.
		NutsCanvas.graphics.drawImage(LevelScene.hudImage,3,3,0);
	    if (LevelScene.health >= 0)
	    {
	    	NutsCanvas.graphics.drawRegion(LevelScene.healthImage, 0, 0, (LevelScene.healthImage.getWidth()/10)*LevelScene.health, LevelScene.healthImage.getHeight(), 0, 14, 10, 0);
	    }


		drawHud();
    }
	
	public final void linkSprites()
	{
		// Rebuilds the draw list in array order. prevIndex is the previous index (-1 at the head) and
		// nextIndex is the next (-2 at the tail).
		LevelScene.firstSpriteIndex=0;
		for (int i=0;i<LevelScene.spriteCount;i++)
		{
			if (i == 0)
			{
				LevelScene.sprites[i].prevIndex=-1;
			}
			else
			{	
				LevelScene.sprites[i].prevIndex=i-1;
			}
			
			// A single sprite gets -1 and -2 as its two ends.
			if (i == (LevelScene.spriteCount-1))
			{
				LevelScene.sprites[i].nextIndex=-2;
			}
			else
			{
				LevelScene.sprites[i].nextIndex=i+1;	
			}
		}
	}
	
	// One swap pass over the linked draw list, moving sprites with a larger Y further back.
	public final void sortSprites()
	{
		int currentSprite=0;
				
		for (int spriteNo=0;spriteNo<LevelScene.spriteCount-1;spriteNo++)
		{      
			// A negative index means the walk ran past the tail after a swap.
			if (currentSprite < 0)
			{
				break;
			}
							
			if (spriteNo  == 0)
			{
				currentSprite=LevelScene.firstSpriteIndex;
			}
			else
			{
				currentSprite=LevelScene.sprites[currentSprite].nextIndex;
			}
			
			if ((currentSprite < 0) || (LevelScene.sprites[currentSprite].nextIndex < 0))
			{
				continue;
			}
			
			// Out of order means the current sprite's Y is larger than the next one's. The pair is
			// swapped by relinking to prev, next, current, after. List A(y 50), B(y 30), C becomes
			// B, A, C, and B becomes the head when the swap happens at spriteNo 0.
			if (LevelScene.sprites[currentSprite].getY() > LevelScene.sprites[LevelScene.sprites[currentSprite].nextIndex].getY())
			{
				int currentSlotX=0;
				int currentSlotY=0;
				int currentSprite2=0;
				int swapSlotY=-1;
				int swapSlotX=-1;
				currentSprite2=LevelScene.sprites[currentSprite].nextIndex;
				currentSlotY=LevelScene.sprites[currentSprite].prevIndex;  
											
				if (currentSprite2 >= 0)
				{
					swapSlotX=LevelScene.sprites[currentSprite2].nextIndex;
					swapSlotY=currentSprite;
				}
		    	
				if (LevelScene.sprites[currentSprite].prevIndex >= 0)
				{
					LevelScene.sprites[LevelScene.sprites[currentSprite].prevIndex].nextIndex=currentSprite2;
				}
		    	
				LevelScene.sprites[currentSprite].nextIndex=swapSlotX;
				LevelScene.sprites[currentSprite].prevIndex=currentSprite2;
						    	
				if (swapSlotX >= 0)
				{
					LevelScene.sprites[swapSlotX].prevIndex=currentSprite;
				}
				  
				if (currentSprite2 >= 0)
				{
					LevelScene.sprites[currentSprite2].nextIndex=swapSlotY;
					LevelScene.sprites[currentSprite2].prevIndex=currentSlotY;
				}
				
				if (spriteNo == 0)
				{
					LevelScene.firstSpriteIndex=currentSprite2;
				}
				// After a swap the walk resumes past the pair, so a sprite moves at most one place
				// per pass, and the order settles over several frames.
				currentSprite=swapSlotX;
			}
		}
	}
	
	/**
	 * Scrolls and paints the player, then the one-shot effect sprite. During the hurt cooldown the
	 * player skips one frame in three: 20%3=2 hides it, while 19 and 18 show it.
	 */
	public final void updatePlayer()   
	{
		if (LevelScene.scrollEnabled == true)  
		{
			LevelScene.playerSprite.move(-LevelScene.scrollDeltaX, -LevelScene.scrollDeltaY);
		}
    	if (((this.hurtCooldown%3) <= 1))
    	{
    		LevelScene.playerSprite.paint(NutsCanvas.graphics); 
    	}

    	if (LevelScene.effectSprite != null)
    	{
    		if (LevelScene.scrollEnabled == true)  
			{
    			LevelScene.effectSprite.move(-LevelScene.scrollDeltaX, -LevelScene.scrollDeltaY);
			}
    		LevelScene.effectSprite.paint(NutsCanvas.graphics);
    		LevelScene.effectSprite.nextFrame();
    		// Effects play one cycle and are cleared when the frame returns to 0, which lets
    		// spawnDust start a new one.
    		if (LevelScene.effectSprite.getFrame() == 0)
    		{
    			LevelScene.effectSprite=null;
    		}
    	}
	}

    /**
     * The timer shows one minute digit, the tens of seconds and the seconds. For 125 this gives
     * 125/60=2, (5-5)/10=0 and 5, which reads as 2:05.
     */
    public final void drawHud()
    {
    	 NutsCanvas.graphics.drawImage(LevelScene.timerImage, NutsCanvas.screenWidth-LevelScene.timerImage.getWidth()-3,3,0);
    	 drawDigit(LevelScene.timeLeft/60,NutsCanvas.screenWidth-LevelScene.timerImage.getWidth()+4-3,9);
    	 drawDigit((LevelScene.timeLeft%60-LevelScene.timeLeft%10)/10,NutsCanvas.screenWidth-LevelScene.timerImage.getWidth()+12-3,9);
    	 drawDigit((LevelScene.timeLeft%10), NutsCanvas.screenWidth-LevelScene.timerImage.getWidth()+16-3,9);
    }

	/**
	 * Digits are 4x6 cells side by side in digitSheet, with digit n starting at x=n*4.
	 */
	public final void drawDigit(int n,int x,int y)
	{
		NutsCanvas.graphics.drawRegion(LevelScene.digitSheet, n*4, 0, 4, 6, 0, x, y, 0);
	}
		
	/**
	 * Copies every non-empty tile into the overlay layer at the same cell, using the smaller
	 * overlay tiles; empty cells are left as they were.
	 */
	public final void clearOverlay()
	{
		for (int y=0;y<LevelScene.mapHeight;y++)
		{
			for (int x=0;x<LevelScene.mapWidth;x++)
			{
				if (LevelScene.tileLayer.getCell(x, y) > 0)
				{
					LevelScene.overlayLayer.setCell(x, y, LevelScene.tileLayer.getCell(x, y));
				}
			}
		}
	}
	
	/**
	 * Draws the overlay map with its top-left at (tileX,tileY) in overlay cells, then an icon per
	 * visible sprite from column kind+1 of LevelData.mapImage, then the cursor from column 0. With
	 * 24-pixel cells and scale 3, icons are 8 pixels and kind 2 reads from x=24.
	 */
	public final void drawTiles(int tileX,int tileY)
	{
		LevelScene.overlayLayer.setPosition(tileX*(Utils.cellWidth/LevelScene.overlayScale), tileY*(Utils.cellHeight/LevelScene.overlayScale));
		LevelScene.overlayLayer.paint(NutsCanvas.graphics); 

		for (int i=0;i<LevelScene.spriteCount;i++)
		{
			final int sheetX=(LevelScene.sprites[i].kind+1)*(Utils.cellWidth/LevelScene.overlayScale);
			int sheetY=0;
			// Sprites with flagOpen, and the cursor, blink: frameCount%10 above 5 shows them in
			// frames 6 to 9 of every 10.
			if ((LevelScene.sprites[i].isVisible() == true) && (LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagOpen == false || NutsCanvas.frameCount%10 > 5))
			{
				NutsCanvas.graphics.drawRegion(LevelData.mapImage, sheetX, sheetY, Utils.cellWidth/LevelScene.overlayScale, Utils.cellHeight/LevelScene.overlayScale, 0, (Utils.cellWidth/LevelScene.overlayScale)*(LevelScene.sprites[i].cellX+tileX), (Utils.cellHeight/LevelScene.overlayScale)*(LevelScene.sprites[i].cellY+tileY), 0);
			}
		}
	
		if (NutsCanvas.frameCount%10 > 5)
		{
			NutsCanvas.graphics.drawRegion(LevelData.mapImage, 0, 0, Utils.cellWidth/LevelScene.overlayScale, Utils.cellHeight/LevelScene.overlayScale, 0, (Utils.cellWidth/LevelScene.overlayScale)*(LevelScene.cursorX+tileX), (Utils.cellHeight/LevelScene.overlayScale)*(LevelScene.cursorY+tileY), 0);
		}	
	}
	
	/**
	 * Sets the mode and shifts the map and every sprite by (x,y) pixels, then recomputes the
	 * cursor with the same formula as updateSprites. The player sprite is not moved.
	 */
	public final void shiftView(int x,int y,int mode)
	{
		LevelScene.currentMode=mode;
		LevelScene.tileLayer.move(x,y);
		setCursor((((NutsCanvas.halfWidth+LevelScene.playerDrawX)+((LevelScene.playerSprite.getWidth()/2)+LevelScene.spriteOffsetX[playerFrameIndex]))-LevelScene.tileLayer.getX()+cameraOffsetX)/getTileWidth(), (((NutsCanvas.halfHeight+LevelScene.playerDrawY)+((LevelScene.playerSprite.getHeight()/2)+LevelScene.spriteOffsetY[playerFrameIndex]))-LevelScene.tileLayer.getY()+cameraOffsetY)/getTileHeight());
		Utils.setScroll(LevelScene.tileLayer.getX(), LevelScene.tileLayer.getY());
		for (int i=0;i<LevelScene.spriteCount;i++)
		{
			LevelScene.sprites[i].move(x,y);
			LevelScene.sprites[i].syncPosition();
		}
	}
	
	/**
	 * Tests whether the player may enter cell (fromX,fromY) moving by (toX,toY), and a marked tile
	 * there hurts for 3. For each non-deadly sprite in that cell, tryMove is called with the next
	 * cell along and 4 pixels per unit of direction; a false result blocks entry. Moving right
	 * into (5,3) tries (6,3).
	 */
	public final boolean canMove(int fromX,int fromY,int toX,int toY)
	{
		if (tileAt(fromX, fromY).marked == true)
   		{
   			hurt(3);
   		}
		
		for (int i=0;i<LevelScene.spriteCount;i++)
		{
			if ((fromX == LevelScene.sprites[i].cellX) && (fromY == LevelScene.sprites[i].cellY))
			{
				if (LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagDeadly == false)
				{
					if (LevelScene.sprites[i].tryMove(fromX+toX,fromY+toY, toX*4, toY*4) == false)
					{
						// A blocked solid or slippery sprite shows dust only when no effect is
						// pending on it and its stepsLeft is 0.
						if (((LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagSolid == true) || (LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagSlippery == true)) && (LevelScene.sprites[i].spawned == null) && (LevelScene.sprites[i].stepsLeft == 0))
						{
							LevelScene.sprites[i].spawned=new Frog(LevelData.dustImage,LevelData.dustImage.getWidth()/4,LevelData.dustImage.getHeight());
							LevelScene.sprites[i].spawnOffsetX=-5;
							LevelScene.sprites[i].spawnOffsetY=8;
						}
						return false;
					}
				}
			}
		}

		return true;
	}


	/**
	 * Returns false when a visible sprite without flagLocked occupies the cell; hidden and locked
	 * sprites do not count.
	 */
	public final static boolean isFree(int x,int y)
	{
		for (int i=0;i<LevelScene.spriteCount;i++)
		{
			if (LevelScene.sprites[i].isVisible() == true)
			{
				if ((x == LevelScene.sprites[i].cellX) && (y == LevelScene.sprites[i].cellY) && (LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagLocked == false))
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns true when a visible sprite in the cell has any of the slippery, solid, open, hidden
	 * or sticky flags.
	 */
	public final static boolean hasPickup(int x,int y)
	{
		for (int i=0;i<LevelScene.spriteCount;i++)
		{
			if (LevelScene.sprites[i].isVisible() == true)
			{
				if ((x == LevelScene.sprites[i].cellX) && (y == LevelScene.sprites[i].cellY) && ((LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagSlippery == true) || (LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagSolid == true) || (LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagOpen == true) || (LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagHidden == true) || (LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagSticky == true)))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * checkTileEnter runs on every call, and checkTile only when moveFrame is 0, which is also
	 * the return value.
	 */
	public final boolean tick()
	{
		if (LevelScene.moveFrame == 0)
		{
			// checkTileEnter runs first, so a 5-pixel lift it applies for a hidden-flag sprite is
			// undone by checkTile within the same call.
			this.checkTileEnter(); 		
			this.checkTile(); 		
		} else {
			this.checkTileEnter();
		}
		
		if (LevelScene.moveFrame == 0)
		{
			return true;
		}
		
		return false;
	}

	
	/**
	 * Hides every frozen-type sprite in the cell and marks it collected; collected keeps
	 * updateSprites from showing it again.
	 */
	public final void collectAt(int x,int y)
	{
		for (int i=0;i<LevelScene.spriteCount;i++)
		{
			if ((LevelScene.sprites[i].cellX == x) && (LevelScene.sprites[i].cellY == y) && (LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagFrozen == true))
			{
				LevelScene.sprites[i].setVisible(false);
				LevelScene.sprites[i].collected=true;
			}
		}
	}
	
	/**
	 * Resolves the player's current cell once the action timer is 0. A tile without the targeted
	 * flag is fatal; otherwise each sprite is checked for a reset, healing, an action animation or
	 * the finish.
	 */
	public final void checkTile()
	{
		if (LevelScene.actionTimer == 0)
		{
			// tileAt needs the cursor cell to be on the map and non-empty, since empty cells hold
			// null.
			if (tileAt(LevelScene.cursorX, LevelScene.cursorY).targeted == false)
			{
				if (tileAt(LevelScene.cursorX, LevelScene.cursorY).blocked == true)
				{
					// A blocked tile other than type 3 ends the level with dust and the death
					// animation, without die's levelFinished check. Type 3 and unblocked tiles go
					// through die, which itself picks the splash for type 3.
					if (tileAt(LevelScene.cursorX, LevelScene.cursorY).type != 3)
					{
						LevelScene.effectSprite=new Frog(LevelData.dustImage,LevelData.dustImage.getWidth()/4,LevelData.dustImage.getHeight());
						LevelScene.effectSprite.setPosition(LevelScene.playerStartX-4+cameraOffsetX, LevelScene.playerStartY+18+cameraOffsetY);
						LevelScene.playerSprite.setVisible(false);
						NutsCanvas.setupSprite(LevelScene.deathSequence.frameIndices, 253, 0, 2);
						LevelScene.levelDone=true;
						NutsCanvas.moveState=253;
						LevelScene.playerSprite.nextFrame();
						LevelScene.levelFinished=false;
					}
					else
					{
						die();
					}
				}
				else
				{
					die();
				}
			}
			for (int i=0;i<LevelScene.spriteCount;i++)
			{
				// Hidden-flag sprites the player is not standing on go back to sequence 0; the one
				// under the player gets sequence 2 below.
				if (((LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagHidden == true) && ((LevelScene.cursorX != LevelScene.sprites[i].cellX) || (LevelScene.cursorY != LevelScene.sprites[i].cellY))))
				{
					LevelScene.sprites[i].setFrameSequence(LevelScene.spriteTypes[LevelScene.sprites[i].kind].sequences[0].frameIndices);
				}
				
				if ((LevelScene.cursorX == LevelScene.sprites[i].cellX) && (LevelScene.cursorY == LevelScene.sprites[i].cellY))
				{
					if ((LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagSticky == true) && (LevelScene.sprites[i].isVisible() == true))
					{
						LevelScene.sprites[i].setVisible(false);
						// Healing adds 5, capped at 10: health 7 becomes 10.
						LevelScene.health+=5;
						if (LevelScene.health > 10)
						{
							LevelScene.health=10;
						}
					}
					if ((LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagHidden == true))
					{				
						// The 5-pixel lift from checkTileEnter is undone before the action
						// animation starts.
						if (LevelScene.jumpOffset != 0)
						{
							LevelScene.playerSprite.move(0, -LevelScene.jumpOffset);
							LevelScene.jumpOffset=0;
						}
						LevelScene.sprites[i].setFrameSequence(LevelScene.spriteTypes[LevelScene.sprites[i].kind].sequences[2].frameIndices);
						// The action direction comes from currentMode: 0, 4 and 20 are up; 1, 5
						// and 21 down; 2, 6 and 22 left; 3, 7 and 23 right. actionTimer becomes
						// the sequence length plus one, and both checks do nothing while it is
						// nonzero. Any other mode starts no action.
						switch(LevelScene.currentMode)
						{
							case 20:
							case 0:
							case 4:
								NutsCanvas.setupSprite(LevelScene.actionUpSequence.frameIndices, 4, 0, 3);
								LevelScene.actionTimer=LevelScene.actionUpSequence.frameIndices.length+1;
								break;
							case 1:
							case 5:
							case 21:
								NutsCanvas.setupSprite(LevelScene.actionDownSequence.frameIndices, 5, 0, 3);
								LevelScene.actionTimer=LevelScene.actionDownSequence.frameIndices.length+1;
								break;
							case 2:
							case 6:
							case 22:
								NutsCanvas.setupSprite(LevelScene.actionLeftSequence.frameIndices, 6, 2, 3);
								LevelScene.actionTimer=LevelScene.actionLeftSequence.frameIndices.length+1;
								break;
							case 3:
							case 7:
							case 23:
								NutsCanvas.setupSprite(LevelScene.actionRightSequence.frameIndices, 7, 0, 3);
								LevelScene.actionTimer=LevelScene.actionRightSequence.frameIndices.length+1;
								break;
						}
					}
					// Reaching an open sprite hides it, sets levelFinished, plays the finish
					// animation for modes 0 to 3 and shows the happy effect above the player.
					if ((LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagOpen == true))
					{
						LevelScene.sprites[i].setVisible(false);
						LevelScene.levelFinished=true;
						if (LevelScene.currentMode == 0)
						{
							NutsCanvas.setupSprite(LevelScene.finishUpSequence.frameIndices, 253, 0, 4);
						}
						if (LevelScene.currentMode == 1)
						{
							NutsCanvas.setupSprite(LevelScene.finishDownSequence.frameIndices, 253, 0, 4);
						}
						if (LevelScene.currentMode == 2)
						{
							NutsCanvas.setupSprite(LevelScene.finishLeftSequence.frameIndices, 253, 2, 4);
						}
						if (LevelScene.currentMode == 3)
						{
							NutsCanvas.setupSprite(LevelScene.finishRightSequence.frameIndices, 253, 0, 4);
						}
						
						LevelScene.playerSprite.nextFrame();
						// The happy image holds six frames stacked vertically, and happyFrames
						// indexes them.
						LevelScene.effectSprite=new Frog(LevelScene.happyImage,LevelScene.happyImage.getWidth(),LevelScene.happyImage.getHeight()/6);	
						LevelScene.effectSprite.setFrameSequence(LevelScene.happyFrames);
						LevelScene.effectSprite.setPosition(LevelScene.playerStartX-20+cameraOffsetX, LevelScene.playerStartY-35+cameraOffsetY);
					}
				}
			}
		}
	}
	
	/**
	 * Per-move effects of the cursor cell while no action runs. It lifts the player on a
	 * hidden-flag sprite, kills on a visible special one and hurts 3 on a visible burning one. It
	 * finishes on an open one, as checkTile does.
	 */
	public final void checkTileEnter()
	{
		if (LevelScene.actionTimer == 0)
		{
			for (int i=0;i<LevelScene.spriteCount;i++)
			{
				if ((LevelScene.cursorX == LevelScene.sprites[i].cellX) && (LevelScene.cursorY == LevelScene.sprites[i].cellY))
				{
					// jumpOffset guards the lift so it is applied once, until checkTile resets it.
					if ((LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagHidden == true) && (LevelScene.jumpOffset == 0))
					{				
						LevelScene.jumpOffset=-5;
						LevelScene.playerSprite.move(0, LevelScene.jumpOffset);
					}
					if ((LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagSpecial == true) && (LevelScene.sprites[i].isVisible() == true))
					{
						die();
					}
					if ((LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagBurning == true) && (LevelScene.sprites[i].isVisible() == true))
					{	
						hurt(3);
					}
					if ((LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagOpen == true))
					{
						LevelScene.sprites[i].setVisible(false);
						LevelScene.levelFinished=true;
						if (LevelScene.currentMode == 0)
						{
							NutsCanvas.setupSprite(LevelScene.finishUpSequence.frameIndices, 253, 0, 4);
						}
						if (LevelScene.currentMode == 1)
						{
							NutsCanvas.setupSprite(LevelScene.finishDownSequence.frameIndices, 253, 0, 4);
						}
						if (LevelScene.currentMode == 2)
						{
							NutsCanvas.setupSprite(LevelScene.finishLeftSequence.frameIndices, 253, 2, 4);
						}
						if (LevelScene.currentMode == 3)
						{
							NutsCanvas.setupSprite(LevelScene.finishRightSequence.frameIndices, 253, 0, 4);
						}
						
						LevelScene.playerSprite.nextFrame();
						LevelScene.effectSprite=new Frog(LevelScene.happyImage,LevelScene.happyImage.getWidth(),LevelScene.happyImage.getHeight()/6);	
						LevelScene.effectSprite.setFrameSequence(LevelScene.happyFrames);
						LevelScene.effectSprite.setPosition(LevelScene.playerStartX-20+cameraOffsetX, LevelScene.playerStartY-35+cameraOffsetY);
					}
					// Frozen sprites hurt only while animating past frame 1, not during their
					// phase pause.
					if ((LevelScene.spriteTypes[LevelScene.sprites[i].kind].flagFrozen == true) && (LevelScene.sprites[i].isVisible() == true) && (LevelScene.sprites[i].phase == 0) && (LevelScene.sprites[i].getFrame() > 1))
					{
						hurt(3);
					}
				}
			}
		}
	}
		
	/**
	 * Reaching 0 kills the player; a count of 1 becomes 0 here and calls die.
	 */
	public final void decrementTimer()
	{
		LevelScene.timeLeft--;
		if (LevelScene.timeLeft <= 0)
		{
			die();
		}
	}
	
	/**
	 * Damage applies only when no cooldown is running. Each hit sets a 20-frame cooldown, which
	 * makes the player blink, and shows a hit effect near the player, while the death check runs
	 * on every call. From 10, three hits of 3 leave 1, and a fourth gives -2 and calls die.
	 */
	private void hurt(int damage)
	{
		if (this.hurtCooldown == 0)
		{
			LevelScene.effectSprite=new Frog(LevelScene.hitImage,LevelScene.hitImage.getWidth()/5,LevelScene.hitImage.getHeight());	
			LevelScene.effectSprite.setFrameSequence(LevelScene.hitFrames);
			LevelScene.effectSprite.setPosition(LevelScene.playerStartX+Utils.randomInt(10)-10+cameraOffsetX, LevelScene.playerStartY+Utils.randomInt(10)+cameraOffsetY);
			
			LevelScene.health-=damage;
			
			this.hurtCooldown=this.hurtCooldownMax;
		}
		
    	// levelDone stops the death setup from repeating once dying has begun.
    	if ((LevelScene.health <= 0) && (LevelScene.levelDone == false))
    	{
    		die();
    	}
	}
	
	/**
	 * Starts the death animation and sets levelDone unless the level is finished. On a type 3 tile
	 * the player is hidden and a splash plays instead of the player being drawn dying.
	 */
	public final void die()
	{
		if (LevelScene.levelFinished == false)
		{
			if (tileAt(LevelScene.cursorX, LevelScene.cursorY).type != 3)
			{
				NutsCanvas.setupSprite(LevelScene.deathSequence.frameIndices, 253, 0, 2);
				LevelScene.levelDone=true;
				NutsCanvas.moveState=253;
				LevelScene.playerSprite.nextFrame();
				LevelScene.levelFinished=false;
			}
			else
			{
				LevelScene.playerSprite.setVisible(false);
				spawnSplash();
				NutsCanvas.setupSprite(LevelScene.deathSequence.frameIndices, 253, 0, 2);
				LevelScene.levelDone=true;
				NutsCanvas.moveState=253;
				LevelScene.playerSprite.nextFrame();
			}
		}
	}
	
	/**
	 * Tiles the background image across the screen, then places the title and the side image.
	 * Below 200 pixels of height, the title is centred and the side image sits at the bottom
	 * centre.
	 */
	public final void drawTitle()
	{
		if (LevelScene.titleBackImage != null)
		{
			for (int i=0;i<NutsCanvas.screenHeight;i+=LevelScene.titleBackImage.getHeight())
			{					
				for (int j=0;j<NutsCanvas.screenWidth;j+=LevelScene.titleBackImage.getWidth())
				{
					NutsCanvas.graphics.drawRegion(LevelScene.titleBackImage, 0, 0, LevelScene.titleBackImage.getWidth(), LevelScene.titleBackImage.getHeight(), 0, j, i, 0);
				}
			}
		}
		if (LevelScene.showTitle == true)
		{
			if (LevelScene.titleImage != null)
			{
				if (NutsCanvas.screenHeight < 200)
				{
					NutsCanvas.graphics.drawImage(LevelScene.titleImage,(NutsCanvas.screenWidth-LevelScene.titleImage.getWidth())/2,(NutsCanvas.screenHeight-LevelScene.titleImage.getHeight())/2,0);
				}
				else
				{
					// When the gap above a centred title exceeds the side image's height, the
					// title drops by half that height and the side image sits just above it.
					// Height 320, title 100 and side 60 give 110>60, title y=(320-100+60)/2=140
					// and side y=110-60=50. This branch reads both images, so both must be loaded.
					if (((NutsCanvas.screenHeight-LevelScene.titleImage.getHeight())/2) > LevelScene.titleLeftImage.getHeight())
					{
						NutsCanvas.graphics.drawImage(LevelScene.titleImage,(NutsCanvas.screenWidth-LevelScene.titleImage.getWidth())/2,(NutsCanvas.screenHeight-LevelScene.titleImage.getHeight()+LevelScene.titleLeftImage.getHeight())/2,0);
					}
					else
					{
						NutsCanvas.graphics.drawImage(LevelScene.titleImage,(NutsCanvas.screenWidth-LevelScene.titleImage.getWidth())/2,(NutsCanvas.halfHeight-(LevelScene.titleImage.getHeight()/2)+LevelScene.titleLeftImage.getHeight()/2),0);
					}
				}
			}
			if (LevelScene.titleLeftImage != null)
			{
				if (NutsCanvas.screenHeight < 200)
				{
					NutsCanvas.graphics.drawImage(LevelScene.titleLeftImage,(NutsCanvas.screenWidth-LevelScene.titleLeftImage.getWidth())/2,(NutsCanvas.screenHeight-LevelScene.titleLeftImage.getHeight()),0);
				}
				else
				{
					if (((NutsCanvas.screenHeight-LevelScene.titleImage.getHeight())/2) > LevelScene.titleLeftImage.getHeight())
					{
						NutsCanvas.graphics.drawImage(LevelScene.titleLeftImage,(NutsCanvas.screenWidth-LevelScene.titleLeftImage.getWidth())/2,(NutsCanvas.screenHeight-LevelScene.titleImage.getHeight())/2  - LevelScene.titleLeftImage.getHeight(),0);
					}
					else
					{
						NutsCanvas.graphics.drawImage(LevelScene.titleLeftImage,(NutsCanvas.screenWidth-LevelScene.titleLeftImage.getWidth())/2, LevelScene.titleLeftImage.getHeight()/2,0);
					}
				}
			}
		}
	}
	
	/**
	 * Clears the screen and centres the watermark when titles are shown.
	 */
	public final void drawLogo()
	{
		NutsCanvas.clearScreen();
		
		if (LevelScene.showTitle == true)
		{
			if (LevelScene.watermarkImage != null)
			{
				NutsCanvas.graphics.drawImage(LevelScene.watermarkImage,(NutsCanvas.screenWidth-LevelScene.watermarkImage.getWidth())/2,(NutsCanvas.screenHeight-LevelScene.watermarkImage.getHeight())/2,0);
			}
		}
	}
	
    /**
     * Starts dust under the player only when no effect is playing, so it never cuts one short.
     */
    public final static void spawnDust()
    {
    	if (LevelScene.effectSprite == null)
		{
    		LevelScene.effectSprite=new Frog(LevelData.dustImage,LevelData.dustImage.getWidth()/4,LevelData.dustImage.getHeight());
			LevelScene.effectSprite.setPosition(LevelScene.playerStartX-6+LevelScene.cameraOffsetX, LevelScene.playerStartY+14+LevelScene.cameraOffsetY);
		}
    }
    
    /**
     * Replaces any running effect with the eight-frame splash, offset by (+1,-4) from the player's
     * anchor.
     */
    public final static void spawnSplash()
    {
    	LevelScene.effectSprite=new Frog(LevelData.splashImage, LevelData.splashImage.getWidth()/8,LevelData.splashImage.getHeight());
		LevelScene.effectSprite.setPosition(LevelScene.playerStartX+LevelScene.cameraOffsetX+1, LevelScene.playerStartY-4+LevelScene.cameraOffsetY);
    }
    
    /**
     * Groups levels by tens: 0 to 9 give 23, 10 to 19 give 24, and anything higher gives 25.
     */
    public static final int levelGroupLabel(int levelNo)
    {
    	if (levelNo < 10)
    	{
    		return 23;
    	}
    
    	
    	if (levelNo < 20)
    	{
    		return 24;
    	}
    
    	
    	return 25;
    }
    
    /**
     * Returns the number within the group, 1-based with a leading space, so level 12 gives " 3".
     */
    public static final String levelLabel(int levelNo)
    {
    	if (levelNo < 10)
    	{
    		return " "+(levelNo+1);
    	}
    
    
    	if (levelNo < 20)
    	{
    		return " "+(levelNo+1-10);
    	}
    
    	return " "+(levelNo+1-20);
    }
    
    public final int getSpawnTileX()
    {
    	return LevelScene.spawnTileX;
    }
    
    public final int getSpawnTileY()
    {
    	return LevelScene.spawnTileY;
    }
       
    public final int getTileWidth()
    {
    	return LevelScene.tileWidth;
    }
    
    public final int getTileHeight()
    {
    	return LevelScene.tileHeight;
    }
    
    /**
     * Callers must pass an on-map cell that holds a tile: an off-map cell gives index -1 and an
     * exception, and an empty cell gives null.
     */
    public static final CellState tileAt(int x,int y)
    {
    	return LevelScene.cells[LevelScene.cellIndex(x, y)];
    }
    
    /**
     * The level's objects in load order, in slots 0 to spriteCount-1; draw order is held
     * separately by the prevIndex/nextIndex links.
     */
    public static Frog sprites[];
    /**
     * Indexed by Frog.kind.
     */
    public static LevelData spriteTypes[];
    /**
     * Row-major by cellIndex; null where the map value was 0 or past tileKinds.
     */
    public static CellState cells[]; 
    public static int tileKinds[];
    /**
     * Indexed by object id minus 1 from the level stream; values are signed bytes.
     */
    public static int tileTypeIds[];
    private static int spawnTileX;
    private static int spawnTileY;
    public static int tileWidth;
    public static int tileHeight;
    public static int cursorX=0;
    public static int cursorY=0;
    public static boolean levelFinished=false;
    /**
     * Holds 254 after loadLevel until shiftView sets a mode; updateSprites uses it modulo 4, and
     * checkTile uses the exact value.
     */
    public static int currentMode;
    public static int levelCount=0;
    public static int levelTimes[];
    /**
     * Overlay cells are the tile size divided by this.
     */
    public static int overlayScale = 3;
    public static boolean streamLoaded = false;
    public static Image hudImage=null;
    public static Image healthImage=null;
    public static Image timerImage=null;
    public static Image digitSheet=null;
    public static int timeLeft=0;
    public static int mapWidth;
    public static int mapHeight;
    public static Image happyImage=null;
    public static Image hitImage=null;
    /**
     * Healing caps it at 10, while hurt can take it below 0; the HUD bar draws it in tenths.
     */
    public static int health=10;
    public static boolean scrollEnabled = false;
    public static Image titleLeftImage=null;
    public static int cameraOffsetX = 0;
    public static int cameraOffsetY = 0;
    public static int scrollBaseX=0;
    public static int scrollBaseY=0;
    public static int scrollDeltaX=0;
    public static int scrollDeltaY=0;
    public static int prevScrollX=0;
    public static int prevScrollY=0;
    public static int scrollSteps=20;
    /**
     * Counts from scrollSteps+1 down to 1 during a camera glide, then stays at 1.
     */
    public static int scrollStep=1;
    public static int lastMode=0;
    /**
     * True from construction until updateSprites first sees a mode other than 254.
     */
    public static boolean scrollReset=false;
    public static Sprite playerSprite;
    /**
     * At most one effect plays at a time, and it clears itself after one cycle.
     */
    public static Sprite effectSprite=null;
    /**
     * While nonzero, checkTile and checkTileEnter do nothing.
     */
    public static int actionTimer=0;
    public static boolean showTitle=true;
    public static int playerStartX=0;
    public static int playerStartY=0;
    /**
     * Per instance, unlike the rest of the state; 0 means the player can be hurt.
     */
    public int hurtCooldown=0;
    public int hurtCooldownMax=20;
    /**
     * Either 0 or -5, the lift applied while standing on a hidden-flag sprite.
     */
    public static int jumpOffset=0;
    public static int playerDrawX=0;
    public static int playerDrawY=0;
    public static Image titleImage=null;
    public static Image titleBackImage=null;
    public static Image watermarkImage=null;
    
    /**
     * The number of used slots in sprites, which is also the length of the draw list.
     */
    private static int spriteCount=0;
    /**
     * Head of the draw list; sortSprites may move it.
     */
    private static int firstSpriteIndex = 0;
    private static Image tileImage=null;
    private static Image overlayImage=null;
    public static TiledLayer tileLayer;
    public static TiledLayer overlayLayer;
    public static boolean levelDone;
    private static boolean solidFlags[];
    private static boolean blockFlags[];
    private static boolean hazardFlags[];
    private static boolean exitFlags[];
    private static int tileKindCount;
    public static FrameSequence idleSequence;
    public static FrameSequence stepRightSequence; 
    public static FrameSequence stepLeftSequence;
    public static FrameSequence stepDownSequence; 
    public static FrameSequence stepUpSequence;
    public static FrameSequence turnRightSequence; 
    public static FrameSequence turnLeftSequence;
    public static FrameSequence turnDownSequence; 
    public static FrameSequence turnUpSequence;
    public static FrameSequence actionRightSequence; 
    public static FrameSequence actionLeftSequence;
    public static FrameSequence actionDownSequence; 
    public static FrameSequence actionUpSequence;
    public static FrameSequence finishRightSequence; 
    public static FrameSequence finishLeftSequence;
    public static FrameSequence finishDownSequence; 
    public static FrameSequence finishUpSequence;
    public static FrameSequence deathSequence; 
    public static FrameSequence blockedRightSequence;
    public static FrameSequence blockedLeftSequence; 
    public static FrameSequence blockedDownSequence;
    public static FrameSequence blockedUpSequence; 
    
    /**
     * Plays frames 0 to 3, repeats 2 and 3 four times, then ends on 4 and 5: thirteen steps.
     */
    public static int happyFrames[]={0,1,2,3,2,3,2,3,2,3,2,4,5};
    /**
     * One pass over the five frames of the hit image.
     */
    public static int hitFrames[]={0,1,2,3,4};

	public static int moveFrame=0;
	/**
	 * Replaced by the first byte of level.ini.
	 */
	public static int levelFormatFlag = 74;
	public static int pickupOffsets[]={-15,-7,-3,0,0,0,3,7,15, 0, 0};
	/**
	 * Five player entries filled by loadSprites, indexed in the same way as playerFrameIndex.
	 */
	public static Image playerImages[]=new Image[5];
	public static int frameWidths[]=new int[5];
	public static int frameHeights[]=new int[5];
	public static int spriteOffsetX[]=new int[5];
	public static int spriteOffsetY[]=new int[5];
	/**
	 * Selects which entry's draw offsets position the player and feed the cursor formula.
	 */
	public static int playerFrameIndex=2;

}
