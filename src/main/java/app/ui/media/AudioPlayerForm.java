package app.ui.media;

import app.session.AppBootstrap;
import app.store.DataUtils;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;

import com.codename1.components.MediaPlayer;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Util;
import com.codename1.media.Media;
import com.codename1.media.MediaManager;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.Slider;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.util.UITimer;
import com.codename1.util.StringUtil;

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
    
    private Button playButton;
    private Button stopButton;
    private Slider progressBar;
    private Label timeLabel;
    
    public AudioPlayerForm(int mode, Media media)
    {
        super("Media Player", false, false);
        
        this.mode = mode;
        this.media = media;
        
        prepareView();
        revalidate();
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
        UITimer.timer(1000, true, this, new Runnable() {
            public void run() {
               // Update the progress bar based on playback position
               updateTimeLabel();
               // Uses >= because the reported position can pass the duration; stopping here
               // rewinds to 0 so the next Play starts from the beginning.
               if (media.getTime() >= media.getDuration()) {
                  // If playback has reached the end, stop the audio and reset position
                  stopPlayback();
               }
               revalidate();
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
            mediaPlayer.cleanup();
            mediaPlayer = null;
        }
        
        FileSystemStorage fs = FileSystemStorage.getInstance();
        if( fs.exists(audioFile) )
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
            String basePath = DataUtils.getBaseFolder() + "Capture" + fs.getFileSystemSeparator();
            // The archive path is the audio path with the capture base folder replaced by an empty
            // string, i.e. the part relative to that folder.
            String archivePath = StringUtil.replaceAll(audioFile, basePath, "");
            
            // This is the downlod URL for this data file
            String dataUrl = AppBootstrap.getServerProtocol() + "://" + AppBootstrap.getServerHost() + ":" + AppBootstrap.getServerPort() + "/" + archivePath;
            
            // Download the file to the local path
            if (Util.downloadUrlToFile(dataUrl, audioFile, true))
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
       if (media.isPlaying()) {
          // If playing, pause
          playButton.setIcon(DataUtils.scaleImage(AppBootstrap.getThemeResources().getImage("Play.png"), Display.getInstance().getDisplayWidth()/6, 0));
          playButton.repaint();
          revalidate();

          media.pause();
          updateTimeLabel();
       } else {
          playButton.setIcon(DataUtils.scaleImage(AppBootstrap.getThemeResources().getImage("pause.png"), Display.getInstance().getDisplayWidth()/6, 0));
          playButton.repaint();
          revalidate();

          // If not playing, start playback
          media.play();
          updateTimeLabel();
       }
    }

    private void stopPlayback() {
       // Pause the audio and reset position to start
       media.pause();
       media.setTime(0);
       // Resets the icon to Play because stopping from either state leaves the media paused.
       playButton.setIcon(DataUtils.scaleImage(AppBootstrap.getThemeResources().getImage("Play.png"), Display.getInstance().getDisplayWidth()/6, 0));
       updateTimeLabel();
       playButton.repaint();
       revalidate();
    }

    /**
     * Formats as mm:ss with no hours; e.g. 754000 ms gives 754 s, 12 min 34 s, "12:34", and 65000
     * ms gives "01:05". Past 99 minutes the minutes grow to three digits.
     */
    private void updateTimeLabel() {
       int time = media.getTime();  // Current playback position in milliseconds
       progressBar.setProgress(time);
       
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
       
       time = media.getDuration(); // total duration of the audio in milliseconds   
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
       
       timeLabel.setText(currentTime + " of " + totalTime);
    }

    @Override
    protected void prepareView()
    {
        setLayout(new BorderLayout());

        // Content area
        Container contentPanel = new Container(new BorderLayout());
        
        switch(mode)
        {
            case 0:
                // Use video player
                media.prepare();
                MediaPlayer videoCmp = new MediaPlayer(media);
                contentPanel.add("Center", videoCmp);
                
                break;
            case 1:
                // Use audio controls
                
               // Create time label
               timeLabel = new Label();
               timeLabel.getAllStyles().setAlignment(Component.CENTER);
               
               // Create progress bar
               progressBar = new Slider();
               // The bar's range is 0 to the media duration in milliseconds, matching the
               // positions passed in updateTimeLabel.
               progressBar.setMinValue(0);
               progressBar.setMaxValue(media.getDuration());
               progressBar.setEditable(false);
   
               // Must run after progressBar and timeLabel are created, since it writes to both.
               updateTimeLabel();
               
               // Panel holding the progress bar and time label
               Container topPnl = new Container(new BoxLayout(BoxLayout.Y_AXIS));
               topPnl.add(progressBar);
               topPnl.add(timeLabel);
               
               // Play button
               // Only the icon is set: a button made with an icon also keeps it as its pressed and rollover
               // icons, which a tapped (focused) button draws, and togglePlayback changes the icon alone
               playButton = new Button();
               playButton.setIcon(DataUtils.scaleImage(AppBootstrap.getThemeResources().getImage("Play.png"), Display.getInstance().getDisplayWidth()/6, 0));
               playButton.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent evt) {
                     togglePlayback();
                  }
               });

               // Stop button
               stopButton = new Button(DataUtils.scaleImage(AppBootstrap.getThemeResources().getImage("Stop.png"), Display.getInstance().getDisplayWidth()/6, 0));
               stopButton.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent evt) {
                     stopPlayback();
                  }
               });
               
               // Lower panel
               Container buttonPnl = new Container(new GridLayout(0b10));
               buttonPnl.add(playButton);
               buttonPnl.add(stopButton);

               // Layout the panels
               contentPanel.add("Center", topPnl);
               contentPanel.add("South", buttonPnl);

               // Schedule updates to the progress bar
               scheduleProgressUpdates();
                
                break;
            default:
                break;
        }
        add("Center", contentPanel);
        
        Button backButton = new Button("Back");
        backButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                // Returning home does not stop or release the player; the next playAudio call
                // releases it.
                goHome();
            }
        });
        add("South", backButton);
    }
    
}
