import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class AssetCache {

  private ScreenPainter device=null;
  
  /** names for mapping from symbol to resource path */
    private static final String[] miscNames={
        "setlist", 
        "bg_intro", // 1
        "bg_main",  // 2
        "logo_ho",  // 3
        "logo_av",  // 4
        "logo_att",
    };
    
    private static final String[] spriteNames={
        "arrow_newsong",      //0
        "char01_icon",        //1
        "char02_icon",        //2
        "drum_icon",          //3
        "guitar_icon",        //4
        "popup_action",       //5
        "popup_wait",         //6
        "popup_system",       //7
        "text_messages",      //8
        "text_option",        //9
        "vs_battle_popup",    //10
        "venue_icon_0",       //11
        "venue_icon_1",       //12
        "venue_icon_2",       //13
        "gh4_logo",           //14
        "arrow",              //15
        "bg_intro_left",      //16
        "bg_intro_right",     //17
        "char1_bg",           //18
        "char2_bg",           //19
        "scrollup",           //20
        "scrolldn",           //21
        "choose",             //22
        "choose_left",        //23
        "choose_right",       //24
        "guitar1_bg",         //25
        "guitar2_bg",         //26
        "guitar3_bg",         //27
        "guitar4_bg",         //28
        "fire",               //29
        "UI_speaker_l",       //30
        "UI_speaker_r",       //31
        "picks",              //32
        "venue_icon_3",       //33
    };

    AssetCache(ScreenPainter device){
        this.device = device;
        init();
    }
    
    private void init(){
        miscImages  = new Image[miscNames.length];
        spriteImages = new Image[spriteNames.length];
        sheets=new FrameSet[1];
        sprites = new AnimatedSprite[19];
        loadedBits = new long[7];
        purgeModes = new int[7];
        purgeLevels = new int[7];
        int PURGE_TIME=1, PURGE_ON_REQ=2;
        int purge_mode;
        int keepVisited=2;
        
        // GFX are purged on request unless the setting turns it off
        String DEFAULT="MAM-Purge-GFX-On-Request";
        boolean b=MathUtil.getBoolean(DEFAULT, true);
        purge_mode = b?PURGE_ON_REQ :PURGE_TIME ;
        for(int a=0;a<7;a++){
        	purgeLevels[a]=keepVisited;
            purgeModes[a] = purge_mode;
        }
                
        // SFX are purged on request unless the setting turns it off
        String RELEASE_SFX_ON_REQ="MAM-Purge-SFX-On-Request";
        b=MathUtil.getBoolean(RELEASE_SFX_ON_REQ, true);
        purge_mode = b?PURGE_ON_REQ:PURGE_TIME;
        purgeModes[5] = purge_mode;
    }

private boolean isNotLoaded(int type, int res){
    boolean b = (loadedBits[type]&(1L<<res))==0;
    return b;
}

private void markLoaded(int type, int res){
    loadedBits[type] |= (1L<<res);
}

/** Obtain a resource from the cache, loading it if missing. */
private Image loadAsset(int index, int symbol, String[] names, Image[] images){
    if(purging){
        return null;
    }

    Image img  = images[symbol];
    if(img!=null){
      return img;
    }

    /* Not in the cache, so load it while holding the lock
     * on the resource name. */

    synchronized(names[symbol]){
      img = images[symbol];
      if(img!=null){
        return img;
      }

      if(purging){
        return null;
      }

      if(isNotLoaded(index,symbol)){
        Image i = GameOptions.loadImage(names[symbol]);

        if(purging){
          return null;
        }

        images[symbol] = i;

        if(images[symbol]==null){
          markLoaded(index, symbol);
        }

        return i;
      } else {
          return null;
      }
    }
}

public final Image getMiscImage(int i){
    return loadAsset(0,i,miscNames, miscImages);
}

public final Image getSpriteImage(int i){
    return loadAsset(1,i,spriteNames, spriteImages);
}

public final Object getAsset(int type, int i){
    final int ASSET_MISC = 0, ASSET_SPRITE = 1;
    if(purging){
      return null;
    }

    Object ret = null;
    switch(type){
      case ASSET_MISC:
        ret = getMiscImage(i); break;
      case ASSET_SPRITE:
        ret = getSpriteImage(i); break;
    }
    return ret;
}
    
	    private AnimatedSprite[] sprites;
	    private Image[] miscImages;
	    private Image[] spriteImages;
    private FrameSet[] sheets;    
    private long[] loadedBits;
    private AnimatedSprite createSprite(int index, int imgIndex, int x, int y){
        if(purging){
          return null;
        }

        if (this.sprites[index]==null) {
            if (this.spriteImages[imgIndex]==null) {
                this.spriteImages[imgIndex] =
                GameOptions.loadImage( spriteNames[imgIndex] );
            }
            if ( this.spriteImages[imgIndex] != null ){
                this.sprites[index] =
                new AnimatedSprite(this.spriteImages[imgIndex], x, y);
            }
        }
        return this.sprites[index];
    }
    
 private AnimatedSprite createSpriteFromSheet(int index, String suffix, int num_col, int num_rows ) {
        if (sprites[index]==null) {
            FrameSet spriteAnim = FrameSet.load( suffix, num_col, num_rows );
            if (spriteAnim!=null) {
                sprites[index] =
                    new AnimatedSprite( spriteAnim, 0, 0, 0 );               
            }
         }
         return sprites[index];
    }
    
 /**
* Returns the sprite for a symbol, creating it on first use.
*/
    public final AnimatedSprite getSprite(final int symbol) {
        
    	if(purging){
                return null;
        }

        if(this.sprites[symbol]==null&&this.isNotLoaded(4,symbol)){
        AnimatedSprite SPR=null;
        
        switch(symbol){
        	case 0: // gh4_logo
	    			{ Image I = getSpriteImage (14);
					if(I!=null) {
	    				SPR=createSprite( 0, 14, (device.width/2), I.getHeight()/2);
	    				SPR.setVelocity(0,0); 
	    			}
	    		}
				break;
        	
        	case 1:// arrow
	    			SPR = createSprite(1, 15, 0, 0);
	    		break;

        	case 2: // bg_intro_left
        		{ Image I = getSpriteImage(16);
	    		  if (I!=null) {
	    		  		SPR = createSprite(2, 16,
	    		  			I.getWidth()/2,
	    		  			device.height - I.getHeight()/2 ); 
	    		  		}
	    		}
				break;
        	case 3: // bg_intro_right
        		{ Image I = getSpriteImage(17); 
	    		  if (I!=null) {
	   			SPR = createSprite( 3, 17,
	   				device.width - I.getWidth()/2, 
	   				device.height - I.getHeight()/2 );  }
	   			}
				break;
        	case 4: // char1_bg
        		{ Image I = getSpriteImage( 18 );  
				 if (I!=null) {SPR = createSprite( 4, 18, device.width/2, device.height - I.getHeight()/2 );  }   
				}
				break;
        	case 5: // char2_bg
        		{ Image I = getSpriteImage( 19 );  
				 if (I!=null) {SPR = createSprite( 5, 19, device.width/2-10, device.height - I.getHeight()/2 );  }   
				}
				break;
        	case 6: // scrollup
        		{Image I = GameOptions.loadImage(spriteNames[20]);
        		 if(I!=null) {
					if (I.getWidth()>7) {
						SPR = createSpriteFromSheet( symbol, spriteNames[20], 3, 1 ); 
						if (SPR!=null) {
							SPR.frameDelay = 100;
						}
					} else {
						MathUtil.log(">>>>MAM:appSpecificSpriteHandler: Creating Single Frame Sprite");
						SPR = createSprite( 6, 20, 0, 0);
					}
        		}
				}
				break;
        	case 7: // scrolldn
        		{Image I = GameOptions.loadImage(spriteNames[21]);
        		 if(I!=null) {
					if (I.getWidth()>7) {
						SPR = createSpriteFromSheet( symbol, spriteNames[21], 3, 1 ); 
						if (SPR!=null) {
							SPR.frameDelay = 100;
						}
					} else {
						SPR = createSprite( 7, 21, 0,0);
					}
				}
        		}
				break;
        	case 8: // choose
        		{ Image I = getSpriteImage( 22 );  
				 if (I!=null) {
					 SPR = createSprite( 8, 22, device.width/2, device.height - I.getHeight()/2 );  
				 }   
				}
				break;
				
        	case 9: // choose_left
	    		{                 
        		AnimatedSprite UP=getSprite(8);
        		if(UP!=null) {
	    			Image I = getSpriteImage( 23 );  
	    			if (I!=null) {
				 SPR = createSprite( 9, 23, 
					UP.posX-I.getWidth()+4, 
					UP.posY+2
				);                      
			}}}
			break;
        	case 10: // choose_right
	    		{
        		AnimatedSprite UP=getSprite(8);
        		if(UP!=null){
	    			Image img = getSpriteImage( 24 );  
	    			if (img!=null) {
				 SPR = createSprite( 10, 24, 
					UP.posX+img.getWidth()-4, 
					UP.posY+2);  }
				}
			}
			break;
        	case 11: // guitar1_bg 
        	case 12: // guitar2_bg
        	case 13: // guitar3_bg
        	case 14: // guitar4_bg 
				{                                    
				int[] spriteIdxArray = {25,26,27,28};
				int arrayIdx = symbol - 11; // 0..3
				AnimatedSprite fireSprite=getSprite(15);
				Image spriteSheet = getSpriteImage( spriteIdxArray[arrayIdx] );
				SPR = createSprite( symbol, spriteIdxArray[arrayIdx],
					device.width/2,
					device.height - spriteSheet.getHeight()/2 - fireSprite.sequence.getFrameHeight(0,0) + fireSprite.sequence.getFrameHeight(0,0)/2);
			}
	    		break;
        	case 15: // fire    
        	SPR = createSpriteFromSheet(symbol, spriteNames[29] , 1, 4); 
        	if (SPR!=null) {
				SPR.posX=device.width/2;
				SPR.posY= device.height- SPR.sequence.getFrameHeight(0,0)/2; 
				SPR.frameDelay = 100;
			}
    		break;
        	case 16: // UI_speaker_l
				SPR = createSpriteFromSheet(symbol, spriteNames[30] , 1, 4); 
        		if(SPR!=null){
        		int footerOffset = GameOptions.getFooterY();
        		SPR.posX=SPR.sequence.getWidth()/2;
        		SPR.posY=footerOffset;
        		SPR.frameDelay = 100;
        		}
        		break;
        	case 17: // UI_speaker_r
				SPR = createSpriteFromSheet(symbol, spriteNames[31] , 1, 4); 
        		if(SPR!=null){
        		int footerOffset = GameOptions.getFooterY();
        		SPR.posX=device.width - SPR.sequence.getWidth()/2;
        		SPR.posY=footerOffset;
        		SPR.frameDelay = 100;
        		}
        		break;
        	case 18: // picks
        		SPR = createSpriteFromSheet(symbol, spriteNames[32] , 1, 14); 
        		if(SPR!=null){
        	SPR.frameDelay = -1;
        		}
				break;
        }
        
        this.sprites[symbol]= SPR;
        if(this.sprites[symbol]==null){
            markLoaded(4, symbol);
        }}

        return this.sprites[symbol];
    }
    

    private int[] purgeModes;
    private int[] purgeLevels;
    private void purgeAssets(int index) {
        Object[] a =  null;
        switch(index){
          case 0:
            a = miscImages;
            break;
          case 1:
            a = spriteImages;
            break;
          case 2:
            a = sheets;
            break;
          
          case 4:
            a = sprites;
            break;
          
        }
        for(int i = 0; i<a.length; i++){
          if(5 == index){
            Player p = (Player)a[i];
            if(p!=null){
              try { p.close();} catch (Throwable e) {}
            }
          }
          a[i] = null;
        }
      }
public final void purgeAll( Object critSec ) {
    	synchronized(critSec) {
            purging = true;
            if(purgeModes[0]==2){
              purgeAssets(0);
            }
            if(purgeModes[1]==2){
        	purgeAssets(1);
            }
            if(purgeModes[2]==2){
        	purgeAssets(2);
            }
            if(purgeModes[4]==2){
        	purgeAssets(4);
            }
        }                
        MathUtil.collectGarbage();
    }
    private static boolean purging=false;
    public static boolean isPurging(){
        return AssetCache.purging;
    }
    
    public static void resetPurging(){
      AssetCache.purging = false;
    }
}
