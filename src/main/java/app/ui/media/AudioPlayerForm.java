package app.ui.media;

import app.session.AppBootstrap;
import app.store.DataUtils;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;

import b.a.i.v;
import b.a.q.g0;
import b.a.q.q;
import b.a.q.t;
import b.a.q.v0;

import com.codename1.media.Media;
import com.codename1.media.MediaManager;

import java.io.IOException;

// This class is used to create the play audio form

public class AudioPlayerForm extends BaseScreen
{
    /**
     * Only one player is kept across all forms; playAudio releases it before loading the next
     * file, so two clips never hold the device at once.
     */
    private static Media mediaPlayer;
    
    /**
     * 0 shows the media in a video component, 1 builds the play/stop/progress controls; any other
     * value leaves the content panel empty.
     */
    private int mode = 0;
    private Media media;
    
    private b.a.q.f playButton;
    private b.a.q.f stopButton;
    private v0 progressBar;
    private g0 timeLabel;
    
    public AudioPlayerForm(int mode, Media media)
    {
        super("Media Player", false, false);
        
        this.mode = mode;
        this.media = media;
        
        prepareView();
        W7();
    }
    
    /**
     * On IOException mediaPlayer is left null rather than rethrown, so callers must check it for
     * null after every call.
     */
    private static void loadMedia(String audioFile, boolean isVideo)
    {        
        try {
            mediaPlayer = MediaManager.createMedia(audioFile, isVideo);
        } catch(IOException ex) {
            // mediaPlayer stays null; the caller reports the failure
        }
    }
    
    private void scheduleProgressUpdates() {
        // Repeats every 1000 ms, so the progress bar and label lag playback by up to one second,
        // and the end-of-clip check may fire up to a second late.
        b.a.q.n1.e.e(1000, true, this, new Runnable() {
            public void run() {
               // Update the progress bar based on playback position
               updateTimeLabel();
               // Uses >= because the reported position can pass the duration; stopping here
               // rewinds to 0 so the next Play starts from the beginning.
               if (media.h() >= media.p()) {
                  // If playback has reached the end, stop the audio and reset position
                  stopPlayback();
               }
               W7();
            }
        });
    }

    /**
     * The file is loaded straight from local storage when it exists; otherwise it is downloaded to
     * the same path first, so a second call for the same file skips the download.
     */
    public static void playAudio(String audioFile)
    {
        // Release any previous player before loading another
        if( mediaPlayer != null )
        {
            mediaPlayer.w();
            mediaPlayer = null;
        }
        
        b.a.i.j fs = b.a.i.j.f();
        if( fs.b(audioFile) )
        {
            // It is a real file in the local file system
            loadMedia(audioFile, false);
            
            if( mediaPlayer != null )
            {
                new AudioPlayerForm(1, mediaPlayer);
            }
            else
            {
                Dialogs.showMessage("Audio", "Failed to load the audio. Please try again");
            }
        }
        else
        {
            // It is not a local file yet, so download it from the server
            // using its path relative to the capture folder
            String basePath = DataUtils.getBaseFolder() + "Capture" + fs.e();
            // The archive path is the audio path with the capture base folder replaced by an empty
            // string, i.e. the part relative to that folder.
            String archivePath = b.a.r.l.a(audioFile, basePath, "");
            
            // This is the downlod URL for this data file
            String dataUrl = AppBootstrap.getServerProtocol() + "://" + AppBootstrap.getServerHost() + ":" + AppBootstrap.getServerPort() + "/" + archivePath;
            
            // Download the file to the local path
            if (v.i(dataUrl, audioFile, true))
            {
                // Load the downloaded audio into the player
                loadMedia(audioFile, false);
                if( mediaPlayer != null )
                {
                    new AudioPlayerForm(1, mediaPlayer);
                }
                else
                {
                    Dialogs.showMessage("Audio", "Failed to load the audio. Please try again");
                }
            }
            else
            {
                Dialogs.showMessage("Audio", "Failed do download the audio. Please try again");
            }
        }
        
    }

    private void togglePlayback() {
       // The icon is swapped before the media call so the button shows the action the next tap
       // will perform: Pause while playing, Play while paused.
       if (media.A()) {
          // If playing, pause
          playButton.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("Play.png"), t.l0().d0()/6, 0));
          playButton.O4();
          W7();

          media.c();
          updateTimeLabel();
       } else {
          playButton.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("pause.png"), t.l0().d0()/6, 0));
          playButton.O4();
          W7();

          // If not playing, start playback
          media.k();
          updateTimeLabel();
       }
    }

    private void stopPlayback() {
       // Pause the audio and reset position to start
       media.c();
       media.G(0);
       // Resets the icon to Play because stopping from either state leaves the media paused.
       playButton.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("Play.png"), t.l0().d0()/6, 0));
       updateTimeLabel();
       playButton.O4();
       W7();
    }

    /**
     * Formats as mm:ss with no hours; e.g. 754000 ms gives 754 s, 12 min 34 s, "12:34", and 65000
     * ms gives "01:05". Past 99 minutes the minutes grow to three digits.
     */
    private void updateTimeLabel() {
       int time = media.h();  // Current playback position in milliseconds
       progressBar.q7(time);
       
       String currentTime;
       // Integer division truncates, so partial seconds are dropped rather than rounded.
       int seconds = time/1000;
       int mins = seconds/60;
       int secs = seconds - mins*60;
       if( mins < 10 )
           currentTime = "0";
       else
           currentTime = "";
       currentTime = currentTime + mins +":";
       if( secs < 10 )
           currentTime += "0";
       currentTime += secs;
       
       time = media.p(); // total duration of the audio in milliseconds   
       seconds = time/1000;
       mins = seconds/60;
       secs = seconds - mins*60;
       String totalTime;
       if( mins < 10 )
           totalTime = "0";
       else
           totalTime = "";
       totalTime = totalTime + mins +":";
       if( secs < 10 )
           totalTime += "0";
       totalTime += secs;
       
       timeLabel.z7(currentTime + " of " + totalTime);
    }

    @Override
    protected void prepareView()
    {
        f8(new b.a.q.h1.a_2());

        // Content area
        q contentPanel = new q(new b.a.q.h1.a_2());
        
        switch(mode)
        {
            case 0:
                // Use video player
                media.i();
                b.a.f.f videoCmp = new b.a.f.f(media);
                contentPanel.w6("Center", videoCmp);
                
                break;
            case 1:
                // Use audio controls
                
               // Create time label
               timeLabel = new g0();
               timeLabel.c1().f0(4);
               
               // Create progress bar
               progressBar = new v0();
               // The bar's range is 0 to the media duration in milliseconds, matching the
               // positions passed in updateTimeLabel.
               progressBar.p7(0);
               progressBar.o7(media.p());
               progressBar.n7(false);
   
               // Must run after progressBar and timeLabel are created, since it writes to both.
               updateTimeLabel();
               
               // Panel holding the progress bar and time label
               q topPnl = new q(new b.a.q.h1.b_2(0b10));
               topPnl.v6(progressBar);
               topPnl.v6(timeLabel);
               
               // Play button
               // Only the icon is set: a button made with an icon also keeps it as its pressed and rollover
               // icons, which a tapped (focused) button draws, and togglePlayback changes the icon alone
               playButton = new b.a.q.f();
               playButton.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("Play.png"), t.l0().d0()/6, 0));
               playButton.e7(new b.a.q.e1.b_2() {
                  public void F(b.a.q.e1.a_2 evt) {
                     togglePlayback();
                  }
               });

               // Stop button
               stopButton = new b.a.q.f(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("Stop.png"), t.l0().d0()/6, 0));
               stopButton.e7(new b.a.q.e1.b_2() {
                  public void F(b.a.q.e1.a_2 evt) {
                     stopPlayback();
                  }
               });
               
               // Lower panel
               q buttonPnl = new q(new b.a.q.h1.g(0b10));
               buttonPnl.v6(playButton);
               buttonPnl.v6(stopButton);

               // Layout the panels
               contentPanel.w6("Center", topPnl);
               contentPanel.w6("South", buttonPnl);

               // Schedule updates to the progress bar
               scheduleProgressUpdates();
                
                break;
            default:
                break;
        }
        w6("Center", contentPanel);
        
        b.a.q.f backButton = new b.a.q.f("Back");
        backButton.e7(new b.a.q.e1.b_2()
        {
            public void F(b.a.q.e1.a_2 ev)
            {
                // Returning home does not stop or release the player; the next playAudio call
                // releases it.
                goHome();
            }
        });
        w6("South", backButton);
    }
    
}
