import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator
{
  public SpriteSheet sheet;
  
  public int posX;
  public int posY;
  
  public int sequence;
  
  public int frameIndex;
  
  public int frameTime;
  
  public int flags;
  
  // 2 - sequence follows the progress thresholds
  // 3 - sequence follows the game state offset
  public byte kind;
  
  // index into the sprite sheet table
  public int sheetIndex;
  
  public int baseSequence;
  
  public int savedClipX = 0;
  
  public int savedClipY = 0;
  
  public int savedClipWidth = 0;
  
  public int savedClipHeight = 0;
  
  
  public SpriteAnimator( short[] spriteData )
  {
    // The first byte selects a sheet offset: group 0 adds 10, group 2 adds 16, so a raw index 1 in
    // group 2 maps to sheet 17. The array is changed in place.
    switch ( spriteData[0] & 255 )
    {
      case 0:
        spriteData[4] += 10;
        break;
        
      case 1:
        break;
        
      case 2:
        spriteData[4] += 16;
        break;
    }
    
    sheet = GameState.hudSprites[spriteData[4]];
    sheetIndex = spriteData[4];
    
    sequence = 0;
    frameTime = 0;
    
    // Fields 5, 6 and 7 are checked in that order; the first non-negative one picks a frame, a
    // module, or an animation.
    if ( spriteData[5] >= 0 )
    {
      frameTime = -1;
      sequence = spriteData[5];
    }
    else if ( spriteData[6] >= 0 )
    {
      frameTime = -1;
      sequence = -1;
      frameIndex = spriteData[6];
    }
    else if ( spriteData[7] >= 0 )
    {
      sequence = spriteData[7];
      frameIndex = spriteData[8];
      baseSequence = sequence;
    }
    
    posX = spriteData[2];
    posY = spriteData[3];
    flags = spriteData[9];
    kind = (byte) spriteData[10];
  }
  
  public final void update()
  {
    tick();
    
    switch ( kind )
    {
      case 0:
        return;

      case 1:
        return;

      case 2:
        int state;

        if ( GameState.starPowerActive ) {
          state = 0;
        } else if ( GameState.lifeLevel >= GameState.getTripleMultiplierLife() ) {
          state = 1;
        } else if ( GameState.lifeLevel >= GameState.getDoubleMultiplierLife() ) {
          state = 2;
        } else {
          state = 3;
        }

        // The four progress states map to four consecutive sequences starting at baseSequence, so
        // e.g. base 4 with state 2 gives 6.
        setSequence( baseSequence + state );
        return;
        
        
      case 3:
        setSequence( baseSequence + GameState.stageType );
        return;
    }
  }

  public final void move( int dx, int dy )
  {
    posX += dx;
    posY += dy;
  }

  private final void setSequence( int newSequence )
  {
    // Reselecting the current sequence is ignored so the animation does not restart every update.
    if ( newSequence == sequence ) return;

    sequence = newSequence;
    frameIndex = 0;
    frameTime = 0;
  }

  
  private final void tick()
  {
    // A negative tick count marks a static sprite (set for both static modes in the constructor),
    // and sequence -1 marks a single module; neither ever advances.
    if ( sheet == null || frameTime < 0 || sequence == -1 ) return;

    frameTime += (int) GameState.frameDelta;

    if ( frameTime < GameState.frameDelay ) return;
    if ( kind == 2 && !GameState.beatChanged ) return;
    if ( sheetIndex == 10 && !GameState.beatChanged ) return;
    if ( sheetIndex == 11 && !GameState.beatChanged ) return;
    if ( sheetIndex == 14 && !GameState.beatChanged ) return;
    
    if ( kind == 3 && GameState.gameMode == 1 && GameState.introPhase == 4 ) return;
    if ( kind == 3 && GameState.gameMode == 1 && GameState.introPhase == 1 ) return;
    if ( kind == 3 && GameState.gameMode == 2 && sequence == 6 ) return;

    // On the last frame a sequence loops to 0 only when frameDelay is positive; the phase checks
    // below hold certain sequences on their final frame instead.
    if ( frameIndex < sheet.getFrameCount( sequence ) - 1 )
    {
      frameIndex += 1;
      frameTime = 0;
    }
    else if ( GameState.frameDelay > 0 )
    {
      if ( kind == 3 && GameState.gameMode == 4 && ( sequence == 7 || sequence == 8 ) )
      {
        if (
             GameState.songEndPhase == 3 &&
             GameState.gameMode == 4 &&
             GameState.songEndPhase < 4
           )
        {
          GameState.songEndPhase = 4;
        }
        
        return;
      }
      
      if (
           kind == 3 &&
           GameState.gameMode == 1
         )
      {
        // Sub-phase 3 jumps to frame 13 and moves to sub-phase 4, which then freezes the animation
        // through the check above.
        if ( GameState.introPhase == 3 )
        {
          frameIndex = 13;
          frameTime = 0;
          GameState.introPhase = 4;
        }

        return;
      }
      
      frameIndex = 0;
      frameTime = 0;
    }
  }

  public final void setFrame( int newFrame )
  {
    if (
         sheetIndex != 10 &&
         sheetIndex != 11 &&
         sheetIndex != 14
       )
    {
      return;
    }
    
    frameIndex = newFrame;
    frameTime = 0;
  }
  
  private void drawAt( int x, int y )
  {
    if ( sheet == null ) return;
    
    // The clip is saved, and narrowed on a layer with a star-power area, so it can be restored at
    // the end of the sheet 12 draw.
    if ( sheetIndex == 12 )
    {
      savedClipX = SpriteSheet.getTarget().getClipX();
      savedClipY = SpriteSheet.getTarget().getClipY();
      savedClipWidth = SpriteSheet.getTarget().getClipWidth();
      savedClipHeight = SpriteSheet.getTarget().getClipHeight();
      
      if ( GameState.hasStarPowerArea() ) SpriteSheet.getTarget().setClip(
                                         0, 20,
                                         240, 121
                                     );
    }
    
    // The mode is picked by the sign of frameTime, then sequence, then frameIndex, matching the three
    // constructor branches; a sprite built with all three fields negative draws nothing.
    if ( frameTime >= 0 ) sheet.drawSequence( sequence, frameIndex, x, y, flags );
    else if ( sequence >= 0 ) sheet.drawFrame( sequence, x, y, flags );
    else if ( frameIndex >= 0 ) sheet.drawStatic( frameIndex, x, y, flags );
    
    if ( sheetIndex == 12 )
    {
      for ( int idx = 0; idx < GameState.frameSetCounts[GameState.sceneLayer]; ++idx )
      {
        if ( GameState.frameSets[GameState.sceneLayer][idx].sheetIndex == 10 )
        {
          final int bounds[] = new int[4];
          
          sheet.getBounds(
                              bounds,
                              sequence,
                              frameIndex,
                              x,
                              y,
                              flags
                          );
          
          // On a layer with a star-power area the clip bottom is pinned to 141, the lower edge of
          // the 20 to 141 area set above.
          if ( GameState.hasStarPowerArea() ) bounds[3] = 141;
          
          SpriteSheet.getTarget().setClip(
                                              bounds[0], bounds[1],
                                              bounds[2] - bounds[0], bounds[3] - bounds[1]
                                          );

          // The first sheet 10 animator in the current group is forced to the target frame and
          // drawn inside this sprite's bounds, so it shows only where this sprite is.
          GameState.frameSets[GameState.sceneLayer][idx].frameIndex = GameState.bufferIndex;
          GameState.frameSets[GameState.sceneLayer][idx].frameTime = 0;
          GameState.frameSets[GameState.sceneLayer][idx].draw();
          
          break;
        }
      }
    }
    
    // This restores the clip saved at the start of the draw.
    if ( sheetIndex == 12 )
    {
      SpriteSheet.getTarget().setClip(
                                          savedClipX, savedClipY,
                                          savedClipWidth, savedClipHeight
                                      );
    }
  }

  public final void draw()
  {
    drawAt( posX, posY );
  }

  public final void drawInto( Graphics mainBuffer, Graphics secondaryBuffer, int yOffset )
  {
    // The main buffer is the target only for this draw; the secondary buffer is set afterwards
    // whatever the target was before.
    SpriteSheet.setTarget( mainBuffer );
    
    drawAt( posX, posY - yOffset );
    
    SpriteSheet.setTarget( secondaryBuffer );
  }
}
