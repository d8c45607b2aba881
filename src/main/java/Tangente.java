/*
 * Draws an analog watch: init reads layout parameters, loads a background image, builds an
 * off-screen buffer and three hands, and reads the current time. start schedules a ClockTask on a
 * Timer every 200 ms, and each tick calls run. run copies hour, minute, second and millisecond
 * from the calendar under the applet's lock and asks for a repaint. paint holds the same lock
 * while it redraws the background into the buffer, turns each hand from those fields, draws hour
 * and minute hands about one pivot and the second hand about another, then copies the buffer to
 * the screen. main hosts the applet in a frame, and PageStub supplies its parameters and code
 * base.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JApplet;
import javax.swing.JFrame;

// Watch applet
public class Tangente extends JApplet implements Runnable
{
  static final String version = "V1.0";

  Label loadLabel;

  /**
   * Pixel position in the background image about which the hour and minute hands turn; the html
   * parameters centerX and centerY override it.
   */
  int centerX = 145;
  int centerY = 183;
  /**
   * Separate pivot for the second hand, by default 49 pixels below the main one, as a small
   * seconds dial.
   */
  int secondCenterX = 145;
  int secondCenterY = 232;
  /**
   * Multiplies the hands' unit-length paths into pixels: with 110 the minute hand runs from 5.5 to
   * 110 pixels from its pivot.
   */
  float handScale = 110;
  float hourHandWidth = 3;
  float minuteHandWidth = 2.5f;
  float secondHandWidth = 2;
  Color BGColor = Color.white;

  String BGImage = "Tangente-310x360.png";
  Image BG;

  /**
   * paint composes each whole frame here, sized w by h from the image, before it goes to the
   * screen.
   */
  BufferedImage buffer;
  Graphics2D bufferGraphics;

  int w, h;

  Timer timer;
  ClockTask clockTask = new ClockTask(this);
  GregorianCalendar calendar;
  TimeZone tz;
  Date date;
  /**
   * Written by run on the timer thread and read by paint; both take the applet's lock, so paint
   * never sees a half-updated time.
   */
  int hour, minute, second, drawnSecond;
  int millisecond = -1;
  int drawnMillisecond = -1;

  SecondHand secondHand;
  MinuteHand minuteHand;
  HourHand hourHand;

  /**
   * Translations to the two pivots, set once in init; paint installs them on the buffer so hand
   * paths can stay centered on the origin.
   */
  AffineTransform transformCenter = new AffineTransform();
  AffineTransform transformSecondCenter = new AffineTransform();

  /**
   * initialized becomes true only when init finishes with a usable image; start and paint do
   * nothing before that. running keeps start from creating a second timer.
   */
  boolean initialized = false;
  boolean running = false;

  public Tangente ()
  {
  }

  public void init ()
  {
    System.out.println ("Nomos Tangente Java Applet " + version + " by Alex Sample.");
    String s;
    loadLabel = new Label ("Initializing ...", Label.CENTER);
    getContentPane ().add ("Center", loadLabel);
    // Retrieve parameters from html
    try
    {
      s = getParameter ("centerX");
      if (s != null)
        centerX = Integer.parseInt (s);
      s = getParameter ("centerY");
      if (s != null)
        centerY = Integer.parseInt (s);
      s = getParameter ("secondCenterX");
      if (s != null)
        secondCenterX = Integer.parseInt (s);
      s = getParameter ("secondCenterY");
      if (s != null)
        secondCenterY = Integer.parseInt (s);
      s = getParameter ("handScale");
      if (s != null)
        handScale = Float.parseFloat (s);
      s = getParameter ("hourHandWidth");
      if (s != null)
        hourHandWidth = Float.parseFloat (s);
      s = getParameter ("minuteHandWidth");
      if (s != null)
        minuteHandWidth = Float.parseFloat (s);
      s = getParameter ("secondHandWidth");
      if (s != null)
        secondHandWidth = Float.parseFloat (s);
      s = getParameter ("BGColor");
      if (s != null)
        BGColor = Color.decode (s);
    } catch (NumberFormatException e)
    {
      System.out.println ("Wrong number format: " + e.getMessage ());
      System.out.println ("Using default value.");
    }

    s = getParameter ("BGImage");
    if (s != null)
      BGImage = s;

    getContentPane ().remove (loadLabel);
    loadLabel = new Label ("Loading background image ...", Label.CENTER);
    getContentPane ().add ("Center", loadLabel);
    // Up to three attempts, stopping at the first one that reports success.
    for (int i = 0; i < 3; ++i)
    {
      if (loadImage ())
        break;
    }
    // A width or height of zero or less means the image did not load; init then returns with
    // initialized still false and the label showing the error.
    w = BG.getWidth (this);
    h = BG.getHeight (this);
    if (w <= 0 || h <= 0)
    {
      loadLabel.setText ("Image '" + BGImage + "' not found.");
      System.out.println ("Error: Cannot load image '" + BGImage + "'.");
      return;
    }
    getContentPane ().remove (loadLabel);
    setPreferredSize (new Dimension (w, h));
    buffer = new BufferedImage (w, h, BufferedImage.TYPE_INT_ARGB);
    bufferGraphics = buffer.createGraphics ();

    bufferGraphics.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    bufferGraphics.setRenderingHint (RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    bufferGraphics.setRenderingHint (RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    bufferGraphics.setRenderingHint (RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

    // Clearing with BGColor first makes any transparent parts of the image show that color.
    bufferGraphics.setBackground (BGColor);
    bufferGraphics.clearRect (0, 0, w, h);
    bufferGraphics.drawImage (BG, 0, 0, this);
    transformCenter.translate (centerX, centerY);
    transformSecondCenter.translate (secondCenterX, secondCenterY);
    secondHand = new SecondHand (handScale, secondHandWidth);
    minuteHand = new MinuteHand (handScale, minuteHandWidth);
    hourHand = new HourHand (handScale, hourHandWidth);
    // Time is read here as well, so a paint before the timer's first tick still has a time to
    // show.
    tz = TimeZone.getDefault ();
    calendar = new GregorianCalendar (tz);
    date = new java.util.Date ();
    calendar.setTime (date);
    // When the zone reports being in daylight time without using it, the hour moves forward one;
    // roll wraps HOUR within 0 to 11 and leaves the day alone.
    if (!tz.useDaylightTime () && tz.inDaylightTime (date))
      calendar.roll (Calendar.HOUR, true);
    hour = calendar.get (Calendar.HOUR);
    minute = calendar.get (Calendar.MINUTE);
    second = calendar.get (Calendar.SECOND);
    millisecond = calendar.get (Calendar.MILLISECOND);
    initialized = true;
  }

  /**
   * Blocks on a MediaTracker until loading ends; returns false if getImage gives null, the wait is
   * interrupted or any exception occurs. A true result does not prove the image loaded, which is
   * why init checks the size.
   */
  public boolean loadImage ()
  {
    BG = getImage (getCodeBase (), BGImage);
    if (BG == null)
    {
      loadLabel.setText ("Image '" + BGImage + "' not found.");
      System.out.println ("Error: Image '" + BGImage + "' not found.");
      return false;
    }
    try
    {
      MediaTracker tracker = new MediaTracker (this);
      tracker.addImage (BG, 0);
      loadLabel.setText ("Loading background image ...");
      try
      {
        tracker.waitForID (0);
      } catch (InterruptedException e)
      {
        return false;
      }
    } catch (Exception e)
    {
      System.out.println ("Error in loadImage ()");
      System.out.println (e.getMessage ());
      loadLabel.setText (e.getMessage ());
      return false;
    }
    return true;
  }

  /**
   * Takes effect at the next paint, which clears the buffer with BGColor; null or an undecodable
   * string leaves the color unchanged.
   */
  public void setBGColor (String cName)
  {
    if (cName != null)
    {
      try
      {
        BGColor = Color.decode (cName);
      } catch (NumberFormatException ex)
      {
        System.out.println ("Wrong number format: " + ex.getMessage ());
        System.out.println ("Background color not changed.");
      }
    }
  }

  public String getAppletInfo ()
  {
    return "Nomos Tangente Watch by Alex Sample";
  }

  // Applet has been (re)started by browser
  public void start ()
  {
    // Fixed-rate scheduling with no delay: the first tick comes at once, and ticks missed under
    // load run in quick succession to catch up.
    if (initialized && !running )
    {
      timer = new Timer();
      clockTask = new ClockTask (this);
      timer.scheduleAtFixedRate(clockTask, 0, 200);
      running = true;
    }
  }

  // Applet has been stopped by browser
  public void stop ()
  {
    if (running)
    {
      // A cancelled Timer cannot be reused, nor can its TimerTask, so start() creates a new Timer
      // and a new clockTask for it.
      timer.cancel ();
      running = false;
    }
  }

  // Runs ~ 5x/sec to fire a new timestamp
  public void run ()
  {
    // Runs on the Timer's thread; catching every exception matters because an exception escaping a
    // TimerTask ends the Timer and the clock would stop.
    try
    {
      date = new java.util.Date ();
      calendar.setTime (date);
      if (!tz.useDaylightTime () && tz.inDaylightTime (date))
        calendar.roll (Calendar.HOUR, true);
      // paint () holds the applet's lock while it reads these, so it draws one time, not a mix.
      synchronized (this)
      {
        hour = calendar.get (Calendar.HOUR);
        minute = calendar.get (Calendar.MINUTE);
        second = calendar.get (Calendar.SECOND);
        millisecond = calendar.get (Calendar.MILLISECOND);
      }
      repaint ();
    } catch (Exception e)
    {
      System.out.println (e.getMessage ());
    }
  }

  public synchronized void paint (Graphics g)
  {
    Graphics2D screen = (Graphics2D) g;
    if (!initialized)
      return;
    AffineTransform saveTransform = bufferGraphics.getTransform ();
    bufferGraphics.setTransform (saveTransform);

    bufferGraphics.setBackground (BGColor);
    bufferGraphics.clearRect (0, 0, w, h);
    bufferGraphics.drawImage (BG, 0, 0, this);
    // setToRotation replaces each hand's previous rotation instead of adding to it, so the angles
    // come only from the current time fields.
    hourHand.setToRotation (hour, minute, second);
    minuteHand.setToRotation (minute, second);
    secondHand.setToRotation (second, millisecond);
    // A hand's rotation is applied to its path first and this translation afterwards, so each hand
    // turns about its own pivot.
    bufferGraphics.setTransform (transformCenter);
    hourHand.draw (bufferGraphics);
    minuteHand.draw (bufferGraphics);
    bufferGraphics.setTransform (transformSecondCenter);
    secondHand.draw (bufferGraphics);
    drawnSecond = second;
    drawnMillisecond = millisecond;

    // The finished frame goes out in one drawImage, so the screen never shows a partly drawn
    // watch.
    screen.drawImage (buffer, null, 0, 0);
    // Putting back the transform saved on entry keeps the next frame's clear and background draw
    // in plain image coordinates.
    bufferGraphics.setTransform (saveTransform);
  }

  public static void main (String[] args)
  {
    JFrame frame = new JFrame("Tangente");
    frame.addWindowListener (new WindowAdapter()
    {
      public void windowClosing (WindowEvent e)
      {
        System.exit(0);
      }
    });
    JApplet applet = new Tangente();
    // The stub must be set before init, because init's getParameter and getImage calls go through
    // it; pack then uses the preferred size init took from the image.
    applet.setStub (new PageStub (args));
    frame.getContentPane().add("Center", applet);
    applet.init();
    applet.start();
    frame.pack();
    frame.show();
  }

  /**
   * Forwards timer ticks to the given Runnable.
   */
  static class ClockTask extends TimerTask
  {
    Runnable runner;

    public ClockTask (Runnable runner)
    {
      this.runner = runner;
    }
    public void run ()
    {
      runner.run ();
    }
  }

  /**
   * Plays the page's part for main: each argument name=value stands for a param tag, the code base
   * is the folder this class was loaded from, and images load through the Toolkit.
   */
  static class PageStub implements AppletStub, AppletContext
  {
    private final String[] args;

    public PageStub (String[] args)
    {
      this.args = args;
    }

    /**
     * The first argument starting with "name=" wins, so "centerX=150" gives "150"; with no match
     * the result is null and init keeps its default.
     */
    public String getParameter (String name)
    {
      for (String arg : args)
      {
        if (arg.startsWith (name + "="))
          return arg.substring (name.length () + 1);
      }
      return null;
    }

    public URL getCodeBase ()
    {
      try
      {
        // Resolving "." against the class file's URL gives the folder holding it.
        return new URL (Tangente.class.getResource ("Tangente.class"), ".");
      } catch (MalformedURLException e)
      {
        return null;
      }
    }

    public AppletContext getAppletContext ()
    {
      // Returning itself as the context routes the applet's getImage calls to the Toolkit-based
      // getImage below.
      return this;
    }

    public Image getImage (URL url)
    {
      return Toolkit.getDefaultToolkit ().getImage (url);
    }

    /**
     * This and the remaining members answer false or null, or do nothing.
     */
    public boolean isActive ()
    {
      return false;
    }

    public URL getDocumentBase ()
    {
      return null;
    }

    public void appletResize (int width, int height)
    {
    }

    public AudioClip getAudioClip (URL url)
    {
      return null;
    }

    public Applet getApplet (String name)
    {
      return null;
    }

    public Enumeration<Applet> getApplets ()
    {
      return null;
    }

    public void showDocument (URL url)
    {
    }

    public void showDocument (URL url, String target)
    {
    }

    public void showStatus (String status)
    {
    }

    public void setStream (String key, InputStream stream)
    {
    }

    public InputStream getStream (String key)
    {
      return null;
    }

    public Iterator<String> getStreamKeys ()
    {
      return null;
    }
  }

  // Basisklasse der Zeiger
  class Hand
  {
    protected GeneralPath path = new GeneralPath();

    protected float scale = 100;
    protected float width = 2;
    /**
     * Rotation about the origin, set by each subclass's setToRotation and applied to the path in
     * draw and getRotatedShape.
     */
    protected AffineTransform rotation = new AffineTransform();
    protected Color fillColor = new Color (32, 32, 32);
    protected Color drawColor = fillColor;
    protected BasicStroke stroke;

    public Hand (float scale, float width)
    {
      this.scale = scale;
      this.width = width;
      stroke = new BasicStroke (width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
    }

    public Shape getRotatedShape ()
    {
      return path.createTransformedShape (rotation);
    }

    public void draw (Graphics2D g)
    {
      // Hand zeichnen
      Shape transformedShape = path.createTransformedShape (rotation);
      g.setPaint (fillColor);
      g.fill (transformedShape);
      g.setColor (drawColor);
      g.setStroke (stroke);
      g.draw (transformedShape);
    }
  }

  class SecondHand extends Hand
  {
    public SecondHand (float scale, float width)
    {
      super(scale, width);
      // Two segments with a gap at the pivot: a tail from 0.1 to 0.025 below center and a pointer
      // from 0.025 to 0.265 above; at scale 110 the pointer reaches about 29 pixels.
      path.moveTo(0.0f, 0.1f);
      path.lineTo(0.0f, 0.025f);
      path.moveTo(0.0f, -0.025f);
      path.lineTo(0.0f, -0.265f);
      path.transform(AffineTransform.getScaleInstance(scale, scale));
    }

    public void setToRotation(int second, int millisecond)
    {
      // Six degrees per second, with milliseconds giving steps between seconds: 15 s 500 ms gives
      // 15.5 times 6, that is 93 degrees.
      rotation.setToRotation ((second + millisecond / 1000.0) * Math.PI / 30.0);
    }

  }


  class MinuteHand extends Hand
  {
    public MinuteHand (float scale, float width)
    {
      super(scale, width);
      path.moveTo(0.0f, -.05f);
      path.lineTo(0.0f, -1.0f);
      path.transform(AffineTransform.getScaleInstance (scale, scale));
    }

    // Winkel setzen mit Minute UND Sekunde
    public void setToRotation(int minute, int second)
    {
      // Six degrees per minute plus the seconds' share: 20 min 30 s gives 20.5 times 6, that is
      // 123 degrees.
      rotation.setToRotation((minute + (second / 60.0)) * Math.PI / 30.0);
    }
  }

  class HourHand extends Hand
  {
    public HourHand(float scale, float width)
    {
      super(scale, width);
      path.moveTo(0.0f, -0.05f);
      path.lineTo(0.0f, -0.65f);
      path.transform(AffineTransform.getScaleInstance(scale, scale));
    }

    // Winkel setzen mit Stunde, Minute UND Sekunde
    public void setToRotation(int hour, int minute, int second)
    {
      // Thirty degrees per hour on a 0 to 11 hour, where 0 points at twelve: 3:30:00 gives 3.5
      // times 30, that is 105 degrees.
      rotation.setToRotation((hour + (minute / 60.0) + (second / 3600.0)) * Math.PI / 6.0);
    }
  }
}
