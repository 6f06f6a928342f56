import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The listener and run methods are empty; sound goes through the static MidiPlayer.
 */
public final class SfxPlayer implements PlayerListener,Runnable {


    public Game   game;
    public Player currentPlayer;
    private boolean muted;


    public SfxPlayer(Game pGame){

    game=pGame;

    }

    public final void playerUpdate(Player player, String s, Object obj) {

    }

    public final void run() {

    }
    
   
    public final boolean play(byte pSfx, int pCount )
    {
        // Sound effects use song slots 0 to 5 and need soundOn to be on.
        if((game==null) || (game.soundOn==false) || (pSfx<0) || (pSfx>=6) || muted)
        {
            System.out.println("Returning false from PlaySfx");
            return false;
        }
        
        MidiPlayer.playSong(pSfx,pCount);
        currentPlayer = MidiPlayer.player;
        return true;
    }
    
    
     public final boolean playMusic(byte pTune, int pCount )
    {
        // Music plays only while sfx is off; theme 1 or 2 moves to slots 6 or 7, which must
        // exist in songs.
        if((game==null) || (game.musicOn==false) || (game.soundOn) || (pTune<0) || (pTune>=6) || muted)
        {
            return false;
        }
        if(game.theme == 1)
            pTune =6;
            else if(game.theme == 2)
            pTune =7;
            
        System.out.println("btTune "+pTune);
        MidiPlayer.playSong(pTune,pCount);
        currentPlayer = MidiPlayer.player;
        return true;
       
            
    }
     
   public final void stop()
     {
         MidiPlayer.stopSong();
         currentPlayer = null;
     }

}
